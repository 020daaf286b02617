/*
 * Adapts a raw JSON web response to a typed Callback. On success it deserializes the value under
 * key "d" into the given Type with the shared Gson instance. On failure it forwards errors to the
 * callback, but filters out some session-related codes.
 */
package com.elladex.android.interfaces;

import android.util.Log;

import com.elladex.android.enums.WebFaultCode;
import com.elladex.android.networking.HttpFactory;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class IWebAPIGenericResponse<T> implements IWebAPIResponse {
	private static final String TAG = "IWebAPIGenericResponse";
	protected Callback<T> callback;
	protected Type type;
	
	public IWebAPIGenericResponse(Callback<T> callback, Type type){
		this.callback = callback;
		this.type = type;
	}
	
	@Override
	public void success(JSONObject json) throws JSONException {
		try{
			if (callback != null){
				// Any exception here, such as a missing "d" key, a Gson type mismatch or one
				// thrown by callback.success, is caught below and routed to failure with code 0.
				T result = HttpFactory.getGson().fromJson(json.get("d").toString(), type);			
				callback.success(result);
				
			}else{
				Log.i(TAG, "Must pass valid callback into IWebAPIGenericResponse constructor.");
			}
		}catch(Exception e){
			Log.e(TAG, "success: " + e.getMessage());
			failure("Response invalid", 0);
		}
	}

	@Override
	public void failure(String error, int code) {
		try{
			if (callback != null){
				// Unknown, invalid-session and invalid-authentication codes are only logged and
				// never reach the callback.
				if (code != WebFaultCode.UNKNOWN && code != WebFaultCode.INVALID_SESSION && code != WebFaultCode.INVALID_AUTHENTICATION_TOKEN){
					callback.failure(error, code);
				}else{
					Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
				}
			}else{
				Log.i(TAG, "Must pass valid callback into IWebAPIGenericResponse  constructor.");
			}
		}catch(Exception e){
			Log.e(TAG, "failure: " + e.getMessage());
		}
	}
}
