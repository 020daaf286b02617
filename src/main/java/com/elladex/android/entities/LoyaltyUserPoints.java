/*
 * Holds a user's earned, redeemed and balance point totals read from JSON, along with a creation
 * timestamp and a result flag.
 */
package com.elladex.android.entities;

import com.elladex.android.helpers.Globals;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyUserPoints
{
	public int PointsEarned;
	public int PointsRedeemed;
	/**
	 * Stays -1 unless the JSON constructor reads Balance, so -1 marks totals that were not loaded.
	 */
	public int PointsBalance = -1;
	public Date Timestamp = new Date();
	public boolean Result;
	
	public LoyaltyUserPoints()
	{
		
	}
	
	public LoyaltyUserPoints(JSONObject jObject) throws JSONException
	{
		//Check that the object is not null
		if(jObject != null)
		{
			try 
			{
				PointsEarned = jObject.getInt("Earned");
				PointsRedeemed = jObject.getInt("Redeemed");
				PointsBalance = jObject.getInt("Balance");
			}
			catch(JSONException e) 
			{
				//throw the error to the parent
				throw e;
			}
		}
	}
	
	/**
	 * Clears the shared Globals.CurrentUserPoints slot for every caller.
	 */
	public static void flush()
	{
		Globals.CurrentUserPoints = null;	
	}
	
	//region getters and setters
	
	public boolean getResult() {
		return Result;
	}

	public void setResult(boolean result) {
		Result = result;
	}
	
	//endregion
}
