/*
 * Holds one photo gallery record, built from a JSON object by short keys or rebuilt from an
 * Android Parcel. writeToParcel and the private Parcel constructor must move the same fields in
 * the same order, because a Parcel is read back by position. The inner comparator orders galleries
 * by date in either direction.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.helpers.Utils;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Gallery implements Parcelable
{
	public int GalleryId;
	public int VenueId;
	public int PhotographerId;
	public Date GalleryDate;
	public String Title;
	
	public String VenueName;
	public String Town;
	public String Region;
	public String Country;
	
	public int PhotoCount;
	public String PhotographerUsername;
	public String PhotographerFirstname;
	public String PhotographerSurname;
	public int TownId;
	
	public String ThumbnailImageUrl;
	
	public int GalleryCount;
	
	public Gallery()
	{
		
	}
	
	/**
	 * Every key is read with a strict getter, so one absent or mistyped key throws JSONException
	 * and no partly filled Gallery reaches the caller. A null jObject leaves every field at its
	 * default: ints 0, strings and GalleryDate null.
	 */
	public Gallery(JSONObject jObject) throws JSONException
	{
		//Check that the object is not null
		if(jObject != null)
		{
			try 
			{
				GalleryId = jObject.getInt("Id");
				VenueId = jObject.getInt("VId");
				PhotographerId = jObject.getInt("PId");
				GalleryDate = Utils.JsonDateToDate(jObject.getString("Date"));
				Title = jObject.getString("Title");
				
				VenueName = jObject.getString("VName");
				Town = jObject.getString("Town");
				Region = jObject.getString("Region");
				Country = jObject.getString("Country");
				
				PhotoCount = jObject.getInt("PhotoCount");	
				
				PhotographerUsername = jObject.getString("PUsername");
				PhotographerFirstname = jObject.getString("PFirstname");
				PhotographerSurname = jObject.getString("PSurname");
				TownId = jObject.getInt("TId");
				
				ThumbnailImageUrl = jObject.getString("ITh");
				GalleryCount = jObject.getInt("GalleryCount");
			}
			catch(JSONException e) 
			{
				//throw the error to the parent
				throw e;
			}
		}
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The write order is the parcel layout, so it must match the reads in Gallery(Parcel)
		// field for field, or every later value lands in the wrong field.
		dest.writeInt(GalleryId);
		dest.writeInt(VenueId);
		dest.writeInt(PhotographerId);
		// The date travels as epoch milliseconds and must be non-null here, so a Gallery from the
		// no-arg constructor or from null JSON cannot be parcelled until GalleryDate is set.
		dest.writeLong(GalleryDate.getTime());
		dest.writeString(Title);
		
		dest.writeString(VenueName);
		dest.writeString(Town);
		dest.writeString(Region);
		dest.writeString(Country);
		
		dest.writeInt(PhotoCount);
		dest.writeString(PhotographerUsername);
		dest.writeString(PhotographerFirstname);
		dest.writeString(PhotographerSurname);
		dest.writeInt(TownId);
		
		dest.writeString(ThumbnailImageUrl);
		
		dest.writeInt(GalleryCount);
	}
	
	public static final Parcelable.Creator<Gallery> CREATOR = new Parcelable.Creator<Gallery>() 
	{
		public Gallery createFromParcel(Parcel in) 
		{
			return new Gallery(in);
		}

		public Gallery[] newArray(int size) 
		{
			return new Gallery[size];
		}
    };
    
    /**
     * Reads back in exactly the order writeToParcel wrote, rebuilding the date from its
     * millisecond value.
     */
    private Gallery(Parcel in) 
    {
    	GalleryId = in.readInt();
    	VenueId = in.readInt(); 
    	PhotographerId = in.readInt();
    	GalleryDate = new Date(in.readLong());  
    	Title = in.readString();
    	
    	VenueName = in.readString();
    	Town = in.readString();
    	Region = in.readString();
    	Country = in.readString();
    	
    	PhotoCount = in.readInt();
    	PhotographerUsername = in.readString();
    	PhotographerFirstname = in.readString();
    	PhotographerSurname = in.readString();			
    	TownId = in.readInt(); 
    	
    	ThumbnailImageUrl = in.readString();
    	
    	GalleryCount = in.readInt();
	}
    
    /**
     * This is an inner, non-static class, so it must be created through an existing instance, as
     * gallery.new GalleryDateComparator(false).
     */
    public class GalleryDateComparator implements Comparator<Gallery> 
    {
	     private boolean mAscending;
	     
	    public GalleryDateComparator(boolean ascending){
	         mAscending = ascending;
	    }
		 
		@Override
		public int compare(Gallery lhs, Gallery rhs) 
		{
			// Descending swaps the operands, so a gallery dated 1 June sorts before one dated 5
			// June only when ascending; both GalleryDate values must be non-null.
			if(mAscending)
				return lhs.GalleryDate.compareTo(rhs.GalleryDate);
			else
				return rhs.GalleryDate.compareTo(lhs.GalleryDate);
		}
		  	 
    }
}
