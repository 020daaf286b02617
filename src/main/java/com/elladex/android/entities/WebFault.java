/*
 * Carries a numeric fault code and a message parsed from the JSON keys Code and Message, and
 * passes them between Android components as a Parcel.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class WebFault implements Parcelable {
    public int Code;
    public String Message;
    public WebFault() {

    }

    /**
     * Both keys are required, or a JSONException is thrown; a null object leaves Code at 0 and
     * Message null.
     */
    public WebFault(JSONObject jWebFault) throws JSONException {
        if (jWebFault != null) {
            try {
                Code = jWebFault.getInt("Code");
                Message =  jWebFault.getString("Message");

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
     * Writes Code, then Message; WebFault(Parcel) reads them back in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Code);
        dest.writeString(Message);
    }

    private WebFault(Parcel in) {
        Code = in.readInt();
        Message = in.readString();
    }

    public static final Creator<WebFault> CREATOR = new Creator<WebFault>() {
        @Override
        public WebFault createFromParcel(Parcel in) {
            return new WebFault(in);
        }

        @Override
        public WebFault[] newArray(int size) {
            return new WebFault[size];
        }
    };
}
