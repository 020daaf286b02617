/*
 * Holds one selectable choice of a form field, parsed from JSON and passed between components as a
 * Parcelable. FormField parses and parcels a list of these.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FormFieldChoice class which contains the details of choices that are displayed in a form field.
 * 
 */
public class FormFieldChoice implements Parcelable{
	public int FormFieldChoiceId;
	public String DisplayText;
	public String Value;
	public int Ordinal;

    public FormFieldChoice() {
    	
    }
    /**
     * The JSON key "Name" fills DisplayText. A null object leaves the id and ordinal at 0 and the
     * strings null, and a missing key throws JSONException.
     */
    public FormFieldChoice(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){
			try {
				FormFieldChoiceId = jsonObject.getInt("Id");
				DisplayText = jsonObject.getString("Name");
				Value = jsonObject.getString("Value");
				Ordinal = jsonObject.getInt("Ord");
			} catch (JSONException e) {
				throw e;
			}
		}
	}
	public static final Parcelable.Creator<FormFieldChoice> CREATOR = new Parcelable.Creator<FormFieldChoice>() {
        public FormFieldChoice createFromParcel(Parcel in) {
            return new FormFieldChoice(in);
        }

        public FormFieldChoice[] newArray(int size) {
            return new FormFieldChoice[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(FormFieldChoiceId);
		out.writeString(DisplayText);
		out.writeString(Value);
		out.writeInt(Ordinal);
	}
	/**
	 * Reads two ints and two strings in the order writeToParcel wrote them. FormField's
	 * readTypedList reaches this constructor through CREATOR.
	 */
	private FormFieldChoice(Parcel in) {
		FormFieldChoiceId  = in.readInt();
		DisplayText  = in.readString();
		Value = in.readString();
		Ordinal  = in.readInt();
    }
}
