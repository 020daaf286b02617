/*
 * Holds one section record, with a parent id, built either from a server JSON object or from a
 * Parcel. The JSON constructor reads the scalar fields, derives sectionType from the numeric type
 * code, and builds the child SectionAttribute and FormField lists. writeToParcel and the Parcel
 * constructor carry the same fields in one fixed order, so a Section can pass between Android
 * components. FilterSectionBySectionId looks a section up in a list, and SectionOrdinalComparator
 * orders sections by Ordinal.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.helpers.Predicate;
import com.elladex.android.interfaces.IPredicate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Section implements Parcelable {
    public int SectionId;
    public int ParentSectionId;
    public int SectionTypeId;
    public int Ordinal;
    public String Title;
    public String Subtitle;

    public String IconImageUrl;

    public String GroupName;
    public boolean ShowNavBar;
    public boolean ShowAdvert;

    /**
     * Both constructors that fill SectionTypeId also set this from it. It is not written to a
     * Parcel; on read it is rebuilt from SectionTypeId.
     */
    public SectionType sectionType;

    public List<SectionAttribute> Attributes;
    public List<FormField> Fields;

    public SectionType getSectionType() {
        return sectionType;
    }

    public Section() {
    }

    /**
     * Every key read with a plain getter must be present, or a JSONException is thrown; only PId,
     * Form and Form.Fields may be null. A null object leaves all fields at their defaults,
     * including null Attributes and Fields lists.
     */
    public Section(JSONObject jSection) throws JSONException {
        if (jSection != null) {
            try {
                this.SectionId = jSection.getInt("Id");
                // SectionTypeId is assigned inside the argument, before the lookup, and an
                // unrecognised code gives Unknown.
                sectionType = SectionType.forCode(SectionTypeId = jSection.getInt("Type"));
                // A null PId is stored as -1, the no-parent value.
                this.ParentSectionId = jSection.isNull("PId") ? -1 : jSection.getInt("PId");
                this.Ordinal = jSection.getInt("Ord");
                this.Title = jSection.getString("Title");
                this.Subtitle = jSection.getString("Subtitle");
                this.IconImageUrl = jSection.getString("IIco");

                this.GroupName = jSection.getString("Grp");

                this.ShowNavBar = jSection.getBoolean("ShowNavBar");
                this.ShowAdvert = jSection.getBoolean("ShowAd");

                JSONArray jAttributes = jSection.getJSONArray("Atts");

                Attributes = new ArrayList<SectionAttribute>();
                for (int i = 0; i < jAttributes.length(); i++) {
                    JSONObject jObject = jAttributes.getJSONObject(i);

                    SectionAttribute att = new SectionAttribute(jObject);
                    Attributes.add(att);
                }

                Fields = new ArrayList<FormField>();
                // Once JSON is parsed, Fields is a list rather than null; it stays empty when Form
                // or its Fields array is null.
                if (!jSection.isNull("Form")) {
                    JSONObject jForm = jSection.getJSONObject("Form");

                    if (!jForm.isNull("Fields")) {
                        JSONArray jFields = jForm.getJSONArray("Fields");

                        for (int i = 0; i < jFields.length(); i++) {
                            JSONObject jObject = jFields.getJSONObject(i);

                            FormField fld = new FormField(jObject);
                            Fields.add(fld);
                        }
                    }
                }
            } catch (JSONException ex) {
                throw ex;
            }
        }
    }

    /**
     * Wraps a SectionId equality test in an IPredicate and returns whatever Predicate.select
     * yields for the list.
     */
    public static Section FilterSectionBySectionId(List<Section> sections, final int sectionId) {

        IPredicate<Section> predicate = new IPredicate<Section>() {
            @Override
            public boolean apply(Section section) {
                return section.SectionId == sectionId;
            }
        };

        return Predicate.select(sections, predicate);
    }

    public int getSectionId() {
        return this.SectionId;
    }

    public int getSectionTypeId() {
        return this.SectionTypeId;
    }

    public int getParentSectionId() {
        return this.ParentSectionId;
    }

    public String getTitle() {
        return this.Title;
    }

    /**
     * Returns a new list holding the same elements, so callers can add or remove entries without
     * touching Attributes; Attributes must not be null here.
     */
    public ArrayList<SectionAttribute> getAttributes() {
        return new ArrayList<SectionAttribute>(this.Attributes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in Section(Parcel); each boolean goes as one byte,
     * 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(SectionId);
        dest.writeInt(ParentSectionId);
        dest.writeInt(SectionTypeId);
        dest.writeInt(Ordinal);
        dest.writeString(Title);
        dest.writeString(Subtitle);
        dest.writeString(IconImageUrl);
        dest.writeString(GroupName);
        dest.writeByte((byte) (ShowNavBar ? 1 : 0));
        dest.writeByte((byte) (ShowAdvert ? 1 : 0));
        dest.writeTypedList(Attributes);
        dest.writeTypedList(Fields);
    }

    /**
     * Reads fields in exactly writeToParcel's order; a byte of 1 gives true and any other value
     * gives false.
     */
    private Section(Parcel in) {
        SectionId = in.readInt();
        ParentSectionId = in.readInt();
        SectionTypeId = in.readInt();
        sectionType = SectionType.forCode(SectionTypeId);
        Ordinal = in.readInt();
        Title = in.readString();
        Subtitle = in.readString();
        IconImageUrl = in.readString();
        GroupName = in.readString();
        ShowNavBar = in.readByte() == 1;
        ShowAdvert = in.readByte() == 1;

        Attributes = new ArrayList<SectionAttribute>();
        in.readTypedList(Attributes, SectionAttribute.CREATOR);

        Fields = new ArrayList<FormField>();
        in.readTypedList(Fields, FormField.CREATOR);
    }

    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    /**
     * Returns a negative result when lhs has the lower Ordinal, so ordinals 2 and 5 give -3 and
     * lhs sorts first. As a non-static inner class it can only be created through a Section
     * instance.
     */
    public class SectionOrdinalComparator implements Comparator<Section> {
        @Override
        public int compare(Section lhs, Section rhs) {
            return lhs.Ordinal - rhs.Ordinal;
        }
    }
}
