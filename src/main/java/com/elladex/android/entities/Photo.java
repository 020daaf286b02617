package com.elladex.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo
{
	public int PhotoId;
	public String ThumbnailImageUrl;
	public String LargeImageUrl;
	public int Width;
	public int Height;
	
	public Photo()
	{
		
	}
	
	/**
	 * All five keys are required. "ITh" and "IPh" fill the two URL fields, and a null object
	 * leaves the defaults.
	 */
	public Photo(JSONObject jObject) throws JSONException
	{
		//Check that the object is not null
		if(jObject != null)
		{
			try 
			{
				PhotoId = jObject.getInt("Id");
				ThumbnailImageUrl = jObject.getString("ITh");
				LargeImageUrl = jObject.getString("IPh");
				Width = jObject.getInt("Width");
				Height = jObject.getInt("Height");
			}
			catch(JSONException e) 
			{
				//throw the error to the parent
				throw e;
			}
		}
	}

}
