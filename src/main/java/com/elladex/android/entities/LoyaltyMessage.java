/*
 * Holds one loyalty message, with its points, status, tag and optional recipient, parsed from
 * JSON.
 */
package com.elladex.android.entities;

import com.elladex.android.enums.LoyaltyUserActionStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyMessage
{
	public int Points;
	public LoyaltyUserActionStatus Status;
	public String Tag;
	public String To;
	
	public LoyaltyMessage()
	{
		
	}
	
	public LoyaltyMessage(JSONObject jObject) throws JSONException
	{
		//Check that the object is not null
		if(jObject != null)
		{
			try 
			{
				Status = LoyaltyUserActionStatus.fromInteger(jObject.getInt("Status"));
				Points = jObject.getInt("Points");
				// The isNull guards keep a JSON null as a Java null instead of a text value.
				// GenericLoyaltyResponse relies on this, because it counts only messages whose To
				// is null.
				Tag = jObject.isNull("Tag") ? null : jObject.getString("Tag");
				To = jObject.isNull("To") ? null : jObject.getString("To"); 
			}
			catch(JSONException e) 
			{
				//throw the error to the parent
				throw e;
			}
		}
	}
	
}
