/*
 * Holds one loyalty voucher with its date range, points, limits, category and a list of
 * timeframes, built from JSON or copied through a Parcel. The end date may be absent: a JSON null
 * becomes a null field, and the Parcel layout carries it as 0. Timeframes nest as a typed list, so
 * LoyaltyVoucherTimeframe's own Parcel code runs inside this one.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.helpers.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyVoucher implements Parcelable
{
	public int LoyaltyVoucherId;
	public int LoyaltyVoucherStatusId;
	public Date LoyaltyVoucherStartDate;
	public Date LoyaltyVoucherEndDate;
	public String Title;
	public String Description;
	public String Code;
	public int Points;
	public int LimitOccurences;
	public int LimitTimeoutSeconds;
	public List<LoyaltyVoucherTimeframe> Timeframes;
	public int CategoryId;
	public String CategoryName;
	
	public LoyaltyVoucher()
	{
		
	}
	
	public LoyaltyVoucher(JSONObject jObject) throws JSONException
	{
		//Check that the object is not null
		if(jObject != null)
		{
			try 
			{
				LoyaltyVoucherId = jObject.getInt("Id");
				LoyaltyVoucherStatusId = jObject.getInt("Status");
				LoyaltyVoucherStartDate = Utils.JsonDateToDate(jObject.getString("StartDate"));
				// EndDate may be JSON null, which gives a null LoyaltyVoucherEndDate; StartDate
				// has no such guard and must be present.
				LoyaltyVoucherEndDate = jObject.isNull("EndDate") ? null : Utils.JsonDateToDate(jObject.getString("EndDate"));
				Title = jObject.getString("Title"); 
				Description = jObject.getString("Desc"); 
				Code = jObject.getString("Code");
				Points = jObject.getInt("Points");
				LimitOccurences = jObject.getInt("LimO");
				LimitTimeoutSeconds = jObject.getInt("LimT");
				CategoryId = jObject.getInt("CId");
				CategoryName = jObject.getString("Cat");
				
				// TF must be an array; an empty array gives an empty but non-null Timeframes list.
				JSONArray jArray = jObject.getJSONArray("TF");
				
				Timeframes = new ArrayList<LoyaltyVoucherTimeframe>();
				
				for(int i=0; i<jArray.length();i++)
				{
					JSONObject jLoyaltyVoucherTimeframeObject = jArray.getJSONObject(i);
					LoyaltyVoucherTimeframe lt = new LoyaltyVoucherTimeframe(jLoyaltyVoucherTimeframeObject);
					Timeframes.add(lt);
				}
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
		// The field order must equal LoyaltyVoucher(Parcel), and on both sides the typed list sits
		// between LimitTimeoutSeconds and CategoryId.
		dest.writeInt(LoyaltyVoucherId);
		dest.writeInt(LoyaltyVoucherStatusId);
		// The start date must be non-null, because getTime is called without a check.
		dest.writeLong(LoyaltyVoucherStartDate.getTime());
		// A null end date is written as 0, so the long slot is always present.
		dest.writeLong(LoyaltyVoucherEndDate != null ? LoyaltyVoucherEndDate.getTime() : 0);
		dest.writeString(Title);
		dest.writeString(Description);
		dest.writeString(Code);
		dest.writeInt(Points);
		dest.writeInt(LimitOccurences);
		dest.writeInt(LimitTimeoutSeconds);		
		// writeTypedList writes the element count, then each timeframe through its own
		// writeToParcel.
		dest.writeTypedList(Timeframes);
		dest.writeInt(CategoryId);
		dest.writeString(CategoryName);
	}
	
	public static final Parcelable.Creator<LoyaltyVoucher> CREATOR = new Parcelable.Creator<LoyaltyVoucher>() 
	{
		public LoyaltyVoucher createFromParcel(Parcel in) 
		{
			return new LoyaltyVoucher(in);
		}

		public LoyaltyVoucher[] newArray(int size) 
		{
			return new LoyaltyVoucher[size];
		}
    };
    
    private LoyaltyVoucher(Parcel in) 
    {
    	LoyaltyVoucherId = in.readInt(); 	
    	LoyaltyVoucherStatusId = in.readInt(); 	
    	LoyaltyVoucherStartDate = new Date(in.readLong());  
    	// A value of 0 read back becomes a null end date, undoing the mapping in writeToParcel.
    	long loyaltyVoucherEndDate = in.readLong();
    	LoyaltyVoucherEndDate = loyaltyVoucherEndDate == 0 ? null : new Date(loyaltyVoucherEndDate); 
    	Title = in.readString();
    	Description = in.readString();
    	Code = in.readString();
    	Points = in.readInt();
    	LimitOccurences = in.readInt();
    	LimitTimeoutSeconds = in.readInt();	
    	
    	// readTypedList fills an existing list, so the list is created first; each element is
    	// rebuilt through LoyaltyVoucherTimeframe.CREATOR.
    	Timeframes = new ArrayList<LoyaltyVoucherTimeframe>();
    	in.readTypedList(Timeframes, LoyaltyVoucherTimeframe.CREATOR);
    	CategoryId = in.readInt();
    	CategoryName = in.readString();
	}

}
