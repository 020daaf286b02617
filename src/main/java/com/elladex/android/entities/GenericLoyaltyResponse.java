/*
 * Parses a loyalty reply into a result flag, an id, a code and a list of messages. It then sums
 * the points and folds the statuses of the messages that have a null To. Both summary methods walk
 * Messages, so the JSON constructor must have filled that list first.
 */
package com.elladex.android.entities;

import com.elladex.android.enums.LoyaltyUserActionStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericLoyaltyResponse 
{
	public boolean Result;
	public int ReturnId;
	public int LoyaltyResponseCode;
	public List<LoyaltyMessage> Messages;
	
	public GenericLoyaltyResponse()
	{
		
	}
	
	public GenericLoyaltyResponse(JSONObject jObject) throws JSONException
	{
		//Check that the object is not null
		if(jObject != null)
		{
			try 
			{
				Result = jObject.getBoolean("Result");
				ReturnId = jObject.getInt("Id");
				LoyaltyResponseCode = jObject.getInt("LCode"); 
				
				// LMsgs must be present as an array; each element becomes a LoyaltyMessage, kept
				// in array order.
				JSONArray jArray = jObject.getJSONArray("LMsgs");
				
				Messages = new ArrayList<LoyaltyMessage>();
				
				for(int i=0; i<jArray.length();i++)
				{
					JSONObject jLoyaltyObject = jArray.getJSONObject(i);
					LoyaltyMessage lm = new LoyaltyMessage(jLoyaltyObject);
					Messages.add(lm);
				}
			}
			catch(JSONException e) 
			{
				//throw the error to the parent
				throw e;
			}
		}
	}
	
	/**
	 * Adds the Points of messages whose To is null: points 10 and 5 with To null, plus 20 with To
	 * set, give 15. An empty list gives 0.
	 */
	public int getMyPointsEarned()
	{
		int points=0;
		for (LoyaltyMessage message : Messages) 
		{
			if(message.To==null)
				points+=message.Points;
		}
		return points;
	}
	
	public LoyaltyUserActionStatus getMyPointsStatus()
	{
		int pending=0;
		int invalid=0;
		
		for (LoyaltyMessage message : Messages) 
		{
			if(message.To==null)
			{
				if(message.Status == LoyaltyUserActionStatus.PENDING)
					pending+=1;
				else if(message.Status == LoyaltyUserActionStatus.INVALID)
					invalid+=1;
			}
		}
		
		// PENDING outranks INVALID, which outranks VALID: one pending message alongside any number
		// of invalid ones yields PENDING, and no counted messages yields VALID.
		return pending>0 
				? LoyaltyUserActionStatus.PENDING 
				: invalid > 0 
					? LoyaltyUserActionStatus.INVALID
					: LoyaltyUserActionStatus.VALID;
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
