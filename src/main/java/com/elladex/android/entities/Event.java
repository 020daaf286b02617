/*
 * Builds an event listing from a JSON object and moves it between Android components as a
 * Parcelable, with an inner comparator for sorting by date. The JSON constructor, writeToParcel
 * and the Parcel constructor each handle the same twenty fields. writeToParcel and the Parcel
 * constructor must list them in the same order, since a Parcel is read back by position.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.helpers.Utils;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event class which contains the details required to display an event.
 * 
 */
public class Event implements Parcelable{
	public int EventId;
	public int VenueId;
	public Date EventDate;
    public String Title;
	public String Description;
	public String VenueName;
	public String Town;
	public String Region;
	public String RegionGroup;
	public String Country;
	public int TownId;
	public boolean IsFeatured;
	public int GuestlistId;
	public String Url;
	public String ThumbnailImageUrl;
	public int ThumbnailImageWidth;
	public int ThumbnailImageHeight;
	public String FlyerImageUrl;
	public int FlyerImageWidth;
	public int FlyerImageHeight;
    public Event() {
    	
    }
    /**
     * A null object leaves every field at its default, including a null EventDate. A missing key
     * or wrong value type throws JSONException. The "Date" string is turned into a Date by
     * Utils.JsonDateToDate.
     */
    public Event(JSONObject jsonObject) throws JSONException{
		if(jsonObject != null){
			try {
				EventId = jsonObject.getInt("Id");
				VenueId = jsonObject.getInt("VId");
				EventDate = Utils.JsonDateToDate(jsonObject.getString("Date"));
			    Title = jsonObject.getString("Title");
			    Description = jsonObject.getString("Desc");
			    VenueName = jsonObject.getString("VName");
			    Town = jsonObject.getString("Town");
			    Region = jsonObject.getString("Region");
			    RegionGroup = jsonObject.getString("RegionGroup");
			    Country = jsonObject.getString("Country");
			    TownId = jsonObject.getInt("TId");
			    IsFeatured = jsonObject.getBoolean("Feat");
			    GuestlistId = jsonObject.getInt("GLId");
			    Url = jsonObject.getString("Url");
	            ThumbnailImageUrl = jsonObject.getString("ITh");
	    		ThumbnailImageWidth = jsonObject.getInt("IThW");
	    		ThumbnailImageHeight = jsonObject.getInt("IThH");
	    		FlyerImageUrl = jsonObject.getString("IF");
	    		FlyerImageWidth = jsonObject.getInt("IFW");
	    		FlyerImageHeight = jsonObject.getInt("IFH");
			} catch (JSONException e) {
				throw e;
			}
		}
	}
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(EventId);
		out.writeInt(VenueId);
		// The date travels as milliseconds since the epoch and is rebuilt with new Date, so
		// EventDate must be non-null before parceling.
		out.writeLong(EventDate.getTime());
		out.writeString(Title);
		out.writeString(Description);
		out.writeString(VenueName);
		out.writeString(Town);
		out.writeString(Region);
		out.writeString(RegionGroup);
		out.writeString(Country);
		out.writeInt(TownId);
		// The boolean is written as a byte: true becomes 1 and false becomes 0. The reader treats
		// only 1 as true.
		out.writeByte((byte) (IsFeatured ? 1 : 0));
		out.writeInt(GuestlistId);
		out.writeString(Url);
		out.writeString(ThumbnailImageUrl);
		out.writeInt(ThumbnailImageWidth);
		out.writeInt(ThumbnailImageHeight);
		out.writeString(FlyerImageUrl);
		out.writeInt(FlyerImageWidth);
		out.writeInt(FlyerImageHeight);
	}
	private Event(Parcel in) {
		EventId  = in.readInt();
		VenueId  = in.readInt();
		EventDate  = new Date(in.readLong());
	    Title  = in.readString();
	    Description  = in.readString();
	    VenueName  = in.readString();
	    Town  = in.readString();
	    Region  = in.readString();
	    RegionGroup  = in.readString();
	    Country  = in.readString();
	    TownId  = in.readInt();
	    IsFeatured  = in.readByte() == 1;
	    GuestlistId  = in.readInt();
	    Url  = in.readString();
		ThumbnailImageUrl  = in.readString();
		ThumbnailImageWidth  = in.readInt();
		ThumbnailImageHeight  = in.readInt();
		FlyerImageUrl  = in.readString();
		FlyerImageWidth  = in.readInt();
		FlyerImageHeight  = in.readInt();
    }
	
	/**
	 * This is an inner class, not a static one, so it must be created through an Event instance,
	 * for example someEvent.new EventDateComparator(true). The comparator does not use that
	 * instance's fields.
	 */
	public class EventDateComparator implements Comparator<Event>{
	    private boolean mAscending;
		public EventDateComparator(boolean ascending){
	    	this.mAscending = ascending;
	    }
	    /**
	     * With ascending true, an earlier e1 gives a negative result and sorts first. With false
	     * the arguments are swapped, so the later event comes first. A null EventDate on either
	     * event throws NullPointerException.
	     */
	    public int compare(Event e1, Event e2) {
	    	if(mAscending)
	        	return e1.EventDate.compareTo(e2.EventDate);
	    	else 
	    		return e2.EventDate.compareTo(e1.EventDate);
	    }

	}
}
