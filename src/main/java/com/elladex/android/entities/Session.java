/*
 * Holds a session key, its expiry date and app information, parsed from one JSON object. SK,
 * Expires and AppInfo are all required, Expires is converted by Utils.JsonDateToDate, and a null
 * object leaves every field null.
 */
package com.elladex.android.entities;

import com.elladex.android.helpers.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    public String SessionKey;
    public Date Expires;

    public AppInfo AppInfo;

    public Session() {
    }

    public Session(JSONObject jSession) throws JSONException {
        if (jSession != null) {
            try {
                this.SessionKey = jSession.getString("SK");
                this.Expires = Utils.JsonDateToDate(jSession.getString("Expires"));

                AppInfo = new AppInfo(jSession.getJSONObject("AppInfo"));

            } catch (JSONException ex) {
                throw ex;
            }
        }
    }

}
