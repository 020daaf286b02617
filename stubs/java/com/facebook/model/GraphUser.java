package com.facebook.model;

import org.json.JSONObject;

// Stand-in for the Facebook Android SDK 3.x GraphUser: a user object of the Graph API.
public class GraphUser extends GraphObject {
    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return string("id");
    }

    public String getName() {
        return string("name");
    }

    public String getFirstName() {
        return string("first_name");
    }

    public String getLastName() {
        return string("last_name");
    }

    // "MM/dd/yyyy"
    public String getBirthday() {
        return string("birthday");
    }

    private String string(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }
}
