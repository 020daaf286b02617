/*
 * Delivers a typed result on success, or an error message and code.
 */
package com.elladex.android.interfaces;

import org.json.JSONException;

public interface Callback<T> {
	public void success(T object) throws JSONException;
	public void failure(String error, int errorCode);
}
