/*
 * Describes one voucher timeframe: a start day, a start time, a length and display text. It reads
 * them from the JSON keys Day, Time, Len and Text and writes them to a Parcel in that same order.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyVoucherTimeframe implements Parcelable
{

	public int StartDay;
	public int StartTimeSeconds;
	public int TimeframeSeconds;
	public String FriendlyText;
	
	public LoyaltyVoucherTimeframe()
	{
		
	}
	
	/**
	 * Any missing key throws. A null jObject leaves the ints at 0 and FriendlyText null.
	 */
	public LoyaltyVoucherTimeframe(JSONObject jObject) throws JSONException
	{
		//Check that the object is not null
		if(jObject != null)
		{
			try 
			{
				StartDay = jObject.getInt("Day");
				StartTimeSeconds = jObject.getInt("Time");
				TimeframeSeconds = jObject.getInt("Len");
				FriendlyText = jObject.getString("Text");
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
		// LoyaltyVoucher nests these records in its own parcel, so this layout must stay in step
		// with the private reader below, or the voucher's later fields misalign.
		dest.writeInt(StartDay);
		dest.writeInt(StartTimeSeconds);
		dest.writeInt(TimeframeSeconds);
		dest.writeString(FriendlyText);
	}
	
	public static final Parcelable.Creator<LoyaltyVoucherTimeframe> CREATOR = new Parcelable.Creator<LoyaltyVoucherTimeframe>() 
	{
		public LoyaltyVoucherTimeframe createFromParcel(Parcel in) 
		{
			return new LoyaltyVoucherTimeframe(in);
		}

		public LoyaltyVoucherTimeframe[] newArray(int size) 
		{
			return new LoyaltyVoucherTimeframe[size];
		}
    };	
    
    private LoyaltyVoucherTimeframe(Parcel in) 
    {
    	StartDay = in.readInt(); 
    	StartTimeSeconds = in.readInt(); 
    	TimeframeSeconds = in.readInt();
    	FriendlyText = in.readString();
	}

}
