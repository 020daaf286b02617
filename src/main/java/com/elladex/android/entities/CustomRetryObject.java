/*
 * Carries what is needed to repeat a request: session and authentication flags, a tag, the
 * callback, a user and the call details. It extends JSONObject, but these values live in Java
 * fields rather than JSON keys, so toString and the JSON getters do not see them.
 */
package com.elladex.android.entities;

import com.elladex.android.interfaces.Callback;

import org.json.JSONObject;

/**
 * CustomRetryObject extends JSONObject class. Contains setters and getters
 * 
 */

public class CustomRetryObject<T> extends JSONObject{
		private boolean useSession;
		private boolean useAuthentication;
		private String tag;
		private Callback<T> callback;
		private User user;
		private CustomAPICallDetails customAPICallDetails;

		/**
		 * Callback, user and call details start null. The flags start false and the tag starts
		 * empty rather than null.
		 */
		public CustomRetryObject() {
     		useSession = false;
     		useAuthentication = false;
            tag = "";
		}

		/**
		 * Copies these six fields only. The implicit super() starts an empty JSONObject, so no
		 * JSON keys from source carry over, and callback, user and call details stay shared
		 * references.
		 */
		public CustomRetryObject(CustomRetryObject<T> source){
			this.callback    = source.getCallback();
			this.useSession  = source.getUseSession();
			this.useAuthentication = source.getUseAuthentication();
			this.tag         = source.getTag();
			this.user        = source.getUser();
			this.customAPICallDetails = source.getCustomAPICallDetails();
		}

		public Callback<T> getCallback() {
			return callback;
		}

		public void setCallback(Callback<T> callback) {
			this.callback = callback;
		}

		public boolean getUseSession() {
			return useSession;
		}

		public void setUseSession(boolean useSession) {
			this.useSession = useSession;
		}

		public boolean getUseAuthentication() {
			return useAuthentication;
		}

		public void setUseAuthentication(boolean useAuthentication) {
			this.useAuthentication = useAuthentication;
		}
		
		public String getTag() {
			return tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}

		public CustomAPICallDetails getCustomAPICallDetails() {
			return customAPICallDetails;
		}

		public void setCustomAPICallDetails(CustomAPICallDetails customAPICallDetails) {
			this.customAPICallDetails = customAPICallDetails;
		}

		
	}
