package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericResponse implements Parcelable
{
	public boolean Result;
	public String ReturnId;
	public int Code;
	
	public GenericResponse()
	{
		
	}
	
	/**
	 * Only "Result" and "Id" are read, and Code stays 0 unless set. getString turns a numeric id
	 * into its text form.
	 */
	public GenericResponse(JSONObject jObject) throws JSONException
	{
		//Check that the object is not null
		if(jObject != null)
		{
			try 
			{
				Result = jObject.getBoolean("Result");
				ReturnId = jObject.getString("Id");
			}
			catch(JSONException e) 
			{
				//throw the error to the parent
				throw e;
			}
		}
	}
	
	//region getters and setters
	
	public boolean getResult() {
		return Result;
	}

	public void setResult(boolean result) {
		Result = result;
	}
	
	public String getReturnId() {
		return ReturnId;
	}

	public void setReturnId(String returnId) {
		ReturnId = returnId;
	}
	
	//endregion
	
	public int getCode() {
		return Code;
	}

	public void setCode(int code) {
		Code = code;
	}

	//region parcelable
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The boolean is stored as one byte, 1 or 0. The reader treats only 1 as true.
		dest.writeByte((byte) (Result ? 1:0));  
    	dest.writeString(ReturnId);
    	dest.writeInt(Code);
	}
	
	public static final Parcelable.Creator<GenericResponse> CREATOR = new Parcelable.Creator<GenericResponse>() 
	{
		public GenericResponse createFromParcel(Parcel in) 
		{
			return new GenericResponse(in);
		}

		public GenericResponse[] newArray(int size) 
		{
			return new GenericResponse[size];
		}
    };
    
    /**
     * Reads in the same order as writeToParcel: the byte, the id string, then the code.
     */
    private GenericResponse(Parcel in) 
    {
    	Result = in.readByte() == 1;
    	ReturnId = in.readString();
    	Code = in.readInt();
	}
	
	//endregion

}
