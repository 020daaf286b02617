/*
 * Holds one guest list record with its three dates, read from JSON by short keys or restored from
 * a Parcel. writeToParcel and the private Parcel constructor share one positional layout, so any
 * new field must go into both at the same place. The inner comparator sorts by GuestlistDate in
 * either direction.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.helpers.Utils;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Guestlist implements Parcelable
{

	public int GuestlistId;
	public int Status;
	public int Type;
	public int VenueId;
	public int EventId;
	public Date GuestlistDate;
	public Date OpenDate;
	public Date CloseDate;
	public String Conditions;
	
	public String VenueName;
	public String Town;
	public String EventTitle;
	public String GuestlistName;
	
	public Guestlist()
	{
		
	}
	
	/**
	 * Each key uses a strict getter, so a missing key throws and aborts construction. A null
	 * jObject leaves the defaults: ints 0, dates and strings null.
	 */
	public Guestlist(JSONObject jObject) throws JSONException
	{		
		//Check that the object is not null
		if(jObject != null)
		{
			try 
			{
				GuestlistId = jObject.getInt("Id");
				Status = jObject.getInt("Status");
				Type = jObject.getInt("Type");
				VenueId = jObject.getInt("VId");
				EventId = jObject.getInt("EId");
				GuestlistDate = Utils.JsonDateToDate(jObject.getString("Date"));
				OpenDate = Utils.JsonDateToDate(jObject.getString("OpenDate"));
				CloseDate = Utils.JsonDateToDate(jObject.getString("CloseDate"));
				Conditions = jObject.getString("Cond");
				
				VenueName = jObject.getString("VName");
				Town = jObject.getString("Town");
				EventTitle = jObject.getString("ETitle");
				GuestlistName = jObject.getString("Name");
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
		// This order must mirror Guestlist(Parcel) exactly, or every later value is read into the
		// wrong field.
		dest.writeInt(GuestlistId);
		dest.writeInt(Status);
		dest.writeInt(Type);
		dest.writeInt(VenueId);
		dest.writeInt(EventId);
		// All three dates are written as epoch milliseconds and must be non-null, or getTime
		// fails.
		dest.writeLong(GuestlistDate.getTime());
		dest.writeLong(OpenDate.getTime());
		dest.writeLong(CloseDate.getTime());
		dest.writeString(Conditions);
		
		dest.writeString(VenueName);
		dest.writeString(Town);
		dest.writeString(EventTitle);
		dest.writeString(GuestlistName);
	}
	
	public static final Parcelable.Creator<Guestlist> CREATOR = new Parcelable.Creator<Guestlist>() 
	{
		public Guestlist createFromParcel(Parcel in) 
		{
			return new Guestlist(in);
		}

		public Guestlist[] newArray(int size) 
		{
			return new Guestlist[size];
		}
    };
    
    /**
     * Reads the ints first, then the dates in GuestlistDate, OpenDate, CloseDate order, then the
     * strings, matching writeToParcel.
     */
    private Guestlist(Parcel in) 
    {
    	GuestlistId = in.readInt();
    	Status = in.readInt(); 
    	Type = in.readInt();
    	VenueId = in.readInt(); 
    	EventId = in.readInt(); 
    	GuestlistDate = new Date(in.readLong());  
    	OpenDate = new Date(in.readLong());
    	CloseDate = new Date(in.readLong());  
    	Conditions = in.readString();
    	
    	VenueName = in.readString();
    	Town = in.readString();
    	EventTitle = in.readString();
    	GuestlistName = in.readString();
    }
	
	//Guestlist date comparator
    public class GuestlistDateComparator implements Comparator<Guestlist> 
    {
	     private boolean mAscending;
	     
	    public GuestlistDateComparator(boolean ascending){
	         mAscending = ascending;
	    }
		 
		@Override
		public int compare(Guestlist lhs, Guestlist rhs) 
		{
			// Descending swaps the operands rather than negating the result, and both
			// GuestlistDate values must be non-null. As an inner class, the comparator is created
			// as guestlist.new GuestlistDateComparator(true).
			if(mAscending)
				return lhs.GuestlistDate.compareTo(rhs.GuestlistDate);
			else
				return rhs.GuestlistDate.compareTo(lhs.GuestlistDate);
		}
		  	 
    }

}
