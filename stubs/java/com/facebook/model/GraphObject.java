package com.facebook.model;

import org.json.JSONObject;

// Stand-in for the Facebook Android SDK 3.x GraphObject: a Graph API object backed by a JSONObject.
public class GraphObject {
    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    // The raw JSON value (String, Number, JSONObject, JSONArray...), or null when absent.
    public Object getProperty(String name) {
        Object value = json.opt(name);
        return value == JSONObject.NULL ? null : value;
    }
}
