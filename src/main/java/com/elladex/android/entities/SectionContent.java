/*
 * Holds one block of text that belongs to a section, linked by SectionId. It is read from the JSON
 * keys Id, SId and Text and passed between Android components as a Parcel.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionContent implements Parcelable {

    public int SectionContentId;
    public int SectionId;
    public String Text;

    public SectionContent() {
    }

    /**
     * All three keys are required, or a JSONException is thrown; a null object leaves both ids at
     * zero and Text null.
     */
    public SectionContent(JSONObject jSectionContent) throws JSONException {
        if (jSectionContent != null) {
            try {
                this.SectionContentId = jSectionContent.getInt("Id");
                this.SectionId = jSectionContent.getInt("SId");
                this.Text = jSectionContent.getString("Text");
            } catch (JSONException ex) {
                throw ex;
            }
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * The field order here must match the Parcel constructor below.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(SectionContentId);
        dest.writeInt(SectionId);
        dest.writeString(Text);
    }

    /**
     * Reads the two ints and the string in the order writeToParcel wrote them.
     */
    private SectionContent(Parcel in) {
        SectionContentId = in.readInt();
        SectionId = in.readInt();
        Text = in.readString();
    }

    public static final Creator<SectionContent> CREATOR = new Creator<SectionContent>() {
        @Override
        public SectionContent createFromParcel(Parcel in) {
            return new SectionContent(in);
        }

        @Override
        public SectionContent[] newArray(int size) {
            return new SectionContent[size];
        }
    };

}
