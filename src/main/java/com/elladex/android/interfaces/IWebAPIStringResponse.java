/*
 * Specialises the generic response for plain string results, reading "d" directly as a string
 * instead of deserializing through Gson.
 */
package com.elladex.android.interfaces;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class IWebAPIStringResponse extends IWebAPIGenericResponse<String> {
	public static final String TAG = "IWebAPIStringResponse";
	public IWebAPIStringResponse(Callback<String> callback) {
		super(callback, new TypeToken<String>(){}.getType());
	}
	
	@Override
	public void success(JSONObject json) throws JSONException {
		try{
			// A JSONException, whether from a missing "d" key or from callback.success, goes
			// through the inherited failure filter.
			callback.success(json.getString("d"));
		}catch (JSONException ex){
			Log.e(TAG, "success: " + ex.getMessage());
			failure("Response invalid", 0);
		}
	}
}
