/*
 * Holds one keyed configuration value with a data type, parsed from JSON and carried through a
 * Parcel. It offers typed reads of its string Value, which succeed only when DataType matches.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.enums.AttributeDataType;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting implements Parcelable {
    public int SettingId;
    public int ParentSettingId;
    public String Key;
    public String Value;
    public AttributeDataType DataType;

    public Setting() {

    }

    public Setting(JSONObject jSetting) throws JSONException {
        try {
            if (jSetting != null) {

                this.SettingId = jSetting.getInt("Id");

                // A null PId is stored as -1, meaning no parent setting.
                this.ParentSettingId = jSetting.isNull("PId") ? -1 : jSetting.getInt("PId");

                Key = jSetting.getString("Key");

                this.Value = jSetting.getString("Value");

                this.DataType = AttributeDataType.fromInteger(jSetting.getInt("DType"));

            }
        } catch (JSONException ex) {
            throw ex;
        }
    }

    /**
     * Returns false unless DataType is BOOLEAN. In that case it returns true for "true" in any
     * case, for "-1", or for "y" or "Y", so "1" and "yes" both give false.
     */
    public boolean getBoolean() {
        if (this.DataType == AttributeDataType.BOOLEAN)
            return Boolean.parseBoolean(this.Value) || "-1".equals(this.Value) || "Y".equals(this.Value.toUpperCase());
        else
            return false;
    }

    /**
     * Returns null for any DataType other than NUMBER and for text that parseInt rejects, so "42"
     * gives 42 while "4.2" gives null.
     */
    public Integer getInteger() {
        if (this.DataType == AttributeDataType.NUMBER) {
            try {
                return Integer.parseInt(this.Value);
            } catch (Exception ex) {
                return null;
            }
        } else
            return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * DataType is written by constant name, so it must be set before parceling; the read order in
     * Setting(Parcel) mirrors this write order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(SettingId);
        dest.writeInt(ParentSettingId);
        dest.writeString(Key);
        dest.writeString(Value);
        dest.writeString(DataType.name());
    }

    private Setting(Parcel in) {
        SettingId = in.readInt();
        ParentSettingId = in.readInt();
        Key = in.readString();
        Value = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not an AttributeDataType
        // constant.
        DataType = AttributeDataType.valueOf(in.readString());
    }

    public static final Creator<Setting> CREATOR = new Creator<Setting>() {
        @Override
        public Setting createFromParcel(Parcel in) {
            return new Setting(in);
        }

        @Override
        public Setting[] newArray(int size) {
            return new Setting[size];
        }
    };
}
