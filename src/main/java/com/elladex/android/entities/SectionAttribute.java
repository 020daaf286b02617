/*
 * Represents one named, typed value attached to a section. It is read from the JSON keys Id, Name,
 * Value and DType, and is carried through a Parcel with the data type stored as its enum constant
 * name. FilterSectionAttributeByName looks one up by name in a list.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.enums.AttributeDataType;
import com.elladex.android.helpers.Predicate;
import com.elladex.android.interfaces.IPredicate;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionAttribute implements Parcelable {
    public int SectionAttributeId;
    public String Name;
    public String Value;
    public AttributeDataType DataType;

    public SectionAttribute() {
    }

    /**
     * All four keys are required, or a JSONException is thrown; a null object leaves every field
     * at its default, with DataType null.
     */
    public SectionAttribute(JSONObject jAttribute) throws JSONException {
        if (jAttribute != null) {
            try {
                this.SectionAttributeId = jAttribute.getInt("Id");
                this.Name = jAttribute.getString("Name");
                this.Value = jAttribute.getString("Value");
                this.DataType = AttributeDataType.fromInteger(jAttribute.getInt("DType"));
            } catch (JSONException ex) {
                throw ex;
            }
        }
    }

    /**
     * Matches by exact, case-sensitive String.equals on Name, so each attribute tested needs a
     * non-null Name; the result is whatever Predicate.select returns for the list.
     */
    public static SectionAttribute FilterSectionAttributeByName(List<SectionAttribute> attributes, final String attributeName) {

        IPredicate<SectionAttribute> predicate = new IPredicate<SectionAttribute>() {
            @Override
            public boolean apply(SectionAttribute attribute) {
                return attribute.Name.equals(attributeName);
            }
        };

        return Predicate.select(attributes, predicate);
    }

    public String getName() {
        return this.Name;
    }

    public String getValue() {
        return this.Value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * DataType is written by constant name and must be set before parceling;
     * SectionAttribute(Parcel) reads the three values back in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(SectionAttributeId);
        dest.writeString(Name);
        dest.writeString(Value);
        dest.writeString(DataType.name());
    }

    private SectionAttribute(Parcel in) {
        SectionAttributeId = in.readInt();
        Name = in.readString();
        Value = in.readString();
        // valueOf needs the exact constant name that writeToParcel wrote, and throws
        // IllegalArgumentException for any other name.
        DataType = AttributeDataType.valueOf(in.readString());
    }

    public static final Creator<SectionAttribute> CREATOR = new Creator<SectionAttribute>() {
        @Override
        public SectionAttribute createFromParcel(Parcel in) {
            return new SectionAttribute(in);
        }

        @Override
        public SectionAttribute[] newArray(int size) {
            return new SectionAttribute[size];
        }
    };
}
