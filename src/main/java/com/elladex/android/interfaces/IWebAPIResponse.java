/*
 * Receives a web call's JSON on success, or an error message and code.
 */
package com.elladex.android.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public interface IWebAPIResponse {
	public void success(JSONObject json) throws JSONException;
	public void failure(String error, int errorCode);
}
