/*
 * Holds one voucher redemption. The JSON constructor fills the server's record, while the
 * four-argument constructor builds a request with only the voucher, quantity and position. Result
 * and Code are never read from JSON and are set through their setters.
 */
package com.elladex.android.entities;

import com.elladex.android.helpers.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyUserRedemption
{
	public int LoyaltyUserRedemptionId;
	public int LoyaltyVoucherId;
	public int LoyaltyUserRedemptionStatusId;
	public int Quantity;
	public Date DateRedeemed;
	public int Points;
	public String RedemptionCode;
	public boolean Result;
	public int Code;
	
	/**
	 * These are private, unlike the other fields, and are filled only by the four-argument
	 * constructor or the setters, never from JSON.
	 */
	private double Latitude;
	private double Longitude;
	
	public LoyaltyUserRedemption()
	{
		
	}
	
	/**
	 * Date and Code must be present. A null jObject leaves every field at its default, with
	 * DateRedeemed and RedemptionCode null.
	 */
	public LoyaltyUserRedemption(JSONObject jObject) throws JSONException
	{
		//Check that the object is not null
		if(jObject != null)
		{
			try 
			{
				LoyaltyUserRedemptionId = jObject.getInt("Id");
				LoyaltyVoucherId = jObject.getInt("LVId");
				LoyaltyUserRedemptionStatusId = jObject.getInt("Status");
				Quantity = jObject.getInt("Qty");
				DateRedeemed = Utils.JsonDateToDate(jObject.getString("Date"));
				Points = jObject.getInt("Points");
				RedemptionCode = jObject.getString("Code");
			}
			catch(JSONException e) 
			{
				//throw the error to the parent
				throw e;
			}
		}
	}
	
	//Light weight version: sets only the voucher, quantity and location
	public LoyaltyUserRedemption(int loyaltyVoucherId, int quantity, double latitude, double longitude)
	{
		LoyaltyVoucherId = loyaltyVoucherId;
		Quantity = quantity;
		
		// The redemption id, status, date, points and code stay at 0 or null.
		Latitude = latitude;
		Longitude = longitude;
	}
	
	//region getters and setters
	
	public boolean getResult() {
		return Result;
	}

	public void setResult(boolean result) {
		Result = result;
	}

	public int getCode() {
		return Code;
	}

	public void setCode(int code) {
		Code = code;
	}
	
	public String getRedemptionCode() {
		return RedemptionCode;
	}
	
	public Date getDateRedeemed() {
		return DateRedeemed;
	}

	public double getLatitude() {
		return Latitude;
	}

	public void setLatitude(double latitude) {
		Latitude = latitude;
	}
	
	public double getLongitude() {
		return Longitude;
	}

	public void setLongitude(double longitude) {
		Longitude = longitude;
	}

	//endregion
}
