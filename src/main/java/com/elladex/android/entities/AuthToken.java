package com.elladex.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The auth token returned by ValidateUser. It is sent as "tk" with every authenticated call.
 */
public class AuthToken {
    public String Token;

    public AuthToken(JSONObject jToken) throws JSONException {
        if (jToken != null) {
            this.Token = jToken.getString("Token");
        }
    }
}
