package com.elladex.android.entities;

import com.elladex.android.enums.AppUpdateRequired;

import org.json.JSONObject;

/**
 * App information sent with the session. A missing "UpdateRequired" reads as NO.
 */
public class AppInfo {
    public AppUpdateRequired UpdateRequired;

    public AppInfo(JSONObject jAppInfo) {
        this.UpdateRequired = AppUpdateRequired.fromInteger(jAppInfo.optInt("UpdateRequired"));
    }
}
