/*
 * Builds an advert from a JSON object and carries it between Android components as a Parcelable.
 * The JSON constructor and the Parcel constructor fill the same five fields.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Advert class which contains details required to display an advert.
 * 
 */
public class Advert implements Parcelable{
	public int AdvertId;
	public int AdvertType;
	public int LinkType;
	public String LinkUrl;
	public String ImageUrl;
    public Advert() {
    	
    }
    /**
     * A null object leaves the ids at 0 and both URLs null. A missing key or wrong value type
     * throws JSONException to the caller, so no advert is returned.
     */
    public Advert(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){
			try {
				
				AdvertId = jsonObject.getInt("Id");
				AdvertType = jsonObject.getInt("Type");
				LinkType = jsonObject.getInt("LType");
				LinkUrl = jsonObject.getString("Link");
				ImageUrl = jsonObject.getString("IA");

			} catch (JSONException e) {
				throw e;
			}
		}
	}
	public static final Parcelable.Creator<Advert> CREATOR = new Parcelable.Creator<Advert>() {
        public Advert createFromParcel(Parcel in) {
            return new Advert(in);
        }

        public Advert[] newArray(int size) {
            return new Advert[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(AdvertId);
		out.writeInt(AdvertType);
		out.writeInt(LinkType);
		out.writeString(LinkUrl);
		out.writeString(ImageUrl);
		
	}
	/**
	 * Reads three ints and then two strings, in the same order writeToParcel wrote them, because a
	 * Parcel is read back by position.
	 */
	private Advert(Parcel in) {
		AdvertId  = in.readInt();
		AdvertType  = in.readInt();
		LinkType  = in.readInt();
		LinkUrl  = in.readString();
		ImageUrl  = in.readString();
    }
    
}
