/*
 * Describes one loyalty action with its points, limits and proximity, parsed from JSON or moved
 * through a Parcel. Every field is an int except PointsText, and the Parcel layout writes them in
 * declaration order. A static helper picks an action from a list by its type id through the shared
 * Predicate helper.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.helpers.Predicate;
import com.elladex.android.interfaces.IPredicate;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyAction implements Parcelable
{
	public int LoyaltyActionId;
	public int LoyaltyActionStatusId;
	public int LoyaltyActionTypeId;
	public int Points;
	public int LimitOccurences;
	public int LimitTimeoutSeconds;
	public int Proximity;
	public String PointsText;
	
	public LoyaltyAction()
	{
		
	}
	
	/**
	 * Strict getters throw on any missing key, so a reply that lacks Prox or PointsText fails as a
	 * whole. A null jObject leaves every field at its default.
	 */
	public LoyaltyAction(JSONObject jObject) throws JSONException
	{
		//Check that the object is not null
		if(jObject != null)
		{
			try 
			{
				LoyaltyActionId = jObject.getInt("Id");
				LoyaltyActionStatusId = jObject.getInt("Status");
				LoyaltyActionTypeId = jObject.getInt("Type");
				Points = jObject.getInt("Points");
				LimitOccurences = jObject.getInt("LimO");
				LimitTimeoutSeconds = jObject.getInt("LimT");
				Proximity = jObject.getInt("Prox");
				PointsText = jObject.getString("PointsText");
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
		// The layout is positional, so any field added here must be read at the same point in
		// LoyaltyAction(Parcel).
		dest.writeInt(LoyaltyActionId);
		dest.writeInt(LoyaltyActionStatusId);
		dest.writeInt(LoyaltyActionTypeId);
		dest.writeInt(Points);
		dest.writeInt(LimitOccurences);
		dest.writeInt(LimitTimeoutSeconds);
		dest.writeInt(Proximity);
		dest.writeString(PointsText);
	}
	
	public static final Parcelable.Creator<LoyaltyAction> CREATOR = new Parcelable.Creator<LoyaltyAction>() 
	{
		public LoyaltyAction createFromParcel(Parcel in) 
		{
			return new LoyaltyAction(in);
		}

		public LoyaltyAction[] newArray(int size) 
		{
			return new LoyaltyAction[size];
		}
    };
    
    private LoyaltyAction(Parcel in) 
    {
    	LoyaltyActionId = in.readInt(); 	
    	LoyaltyActionStatusId = in.readInt(); 	
    	LoyaltyActionTypeId = in.readInt(); 	
    	Points = in.readInt(); 	
    	LimitOccurences = in.readInt(); 	
    	LimitTimeoutSeconds = in.readInt(); 	
    	Proximity = in.readInt(); 	
    	PointsText = in.readString(); 	
	}
    
    //region filter
    
    public static LoyaltyAction FilterLoyaltyActionByLoyaltyActionTypeId(final List<LoyaltyAction> actions, final int loyaltyActionTypeId)
    {
    	// The predicate keeps actions whose LoyaltyActionTypeId equals the argument.
    	// loyaltyActionTypeId is final so that the anonymous class can capture it.
    	IPredicate<LoyaltyAction> filter = new IPredicate<LoyaltyAction>() 
    	{
    	    public boolean apply(LoyaltyAction action) 
    	    {
    	        return action.LoyaltyActionTypeId == loyaltyActionTypeId;
    	    }
    	};
    	
    	// The result is whatever single LoyaltyAction Predicate.select returns for this filter.
    	return Predicate.select(actions, filter);
    }

    //endregion

}
