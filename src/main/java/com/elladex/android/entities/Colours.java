/*
 * Holds one colour setting parsed from JSON and passes it between Android components as a
 * Parcelable. The JSON and Parcel constructors fill the same five fields, and writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.enums.AttributeDataType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Colours class which contains a single colour setting (key, value and data type).
 * 
 */
public class Colours implements Parcelable{
	public int SettingId;
    public int ParentSettingId;
    public String Key;
	public String Value;
	public AttributeDataType DataType;  
    public Colours() {
    	
    }
	public Colours(JSONObject jsonObject) throws JSONException{
		try {
			if(jsonObject != null){
				SettingId = jsonObject.getInt("Id");
				// isNull is true both for a missing key and for a JSON null, so a setting without
				// a parent gets -1 instead of throwing.
				ParentSettingId = jsonObject.isNull("PId")?-1:jsonObject.getInt("PId");
			    Key = jsonObject.getString("Key");
			    Value = jsonObject.getString("Value");
			    DataType = AttributeDataType.fromInteger(jsonObject.getInt("DType"));  
			}
		}catch (JSONException e) {
			throw e;
		}
	}
	public static final Parcelable.Creator<Colours> CREATOR = new Parcelable.Creator<Colours>() {
        public Colours createFromParcel(Parcel in) {
            return new Colours(in);
        }

        public Colours[] newArray(int size) {
            return new Colours[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(SettingId);
		out.writeInt(ParentSettingId);
		out.writeString(Key);
		out.writeString(Value);
		// The enum is written by its constant name and rebuilt with valueOf. DataType must
		// therefore be set before parceling, which a no-arg instance or one built from a null JSON
		// object does not do.
		out.writeString(DataType.name());
	}
	private Colours(Parcel in) {
		SettingId  = in.readInt();
		ParentSettingId  = in.readInt();
		Key  = in.readString();
		Value = in.readString();
		DataType = AttributeDataType.valueOf(in.readString());
    }
}
