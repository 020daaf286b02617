/*
 * Saves an access token and a user login as Gson JSON strings in one private SharedPreferences
 * file, under the TOKEN and LOGIN keys, and reads them back. Writes go through storeObject and the
 * login read goes through getObject. The token read instead builds a fresh AccessToken that
 * carries only the stored secret.
 */
package com.elladex.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.elladex.android.entities.AccessToken;
import com.elladex.android.entities.User;

import java.lang.reflect.Type;

public class PreferencesHelper {

	public static final String SHARED_PREFERENCES = "sharedPreferences";

	public static final String TOKEN = "token";
	public static final String LOGIN = "login";

	public static void storeAccessToken(AccessToken accessToken, Context context) {
		storeObject(TOKEN, accessToken, context);
	}

	public static AccessToken getAccessToken(Context context) {
		// Never returns null: when nothing is stored under TOKEN, the token returned holds the
		// default string as its secret.
		AccessToken accTkn = new AccessToken();
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String result = sharedPref.getString(TOKEN, "");
		// storeAccessToken keeps the whole token as JSON; its secret is the value.
		accTkn.setSecret(result.isEmpty() ? result : new Gson().fromJson(result, AccessToken.class).getSecret());
		return accTkn;
	}

	public static void storeUserLogin(User userLogin, Context context) {
		storeObject(LOGIN, userLogin, context);
	}

	public static User getUserLogin(Context context) {
		return (User)getObject(LOGIN, User.class, context);
	}

	private static void storeObject(String key, Object object, Context context) {
		if (context != null) {
			SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
			Gson gson = new Gson();
			// apply() commits in the background without reporting failure; a null context skips
			// the write silently.
			sharedPref.edit().putString(key, gson.toJson(object)).apply();
		}
	}

	private static Object getObject(String key, Type type, Context context) {
		String result = "";
		if (context != null) {
			SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
			result = sharedPref.getString(key, "");
		}
		// A null context or a missing key yields null rather than an object.
		return result.isEmpty() ? null : new Gson().fromJson(result, type);
	}

}
