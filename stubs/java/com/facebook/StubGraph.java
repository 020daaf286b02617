/*
 * Stands in for the Graph API server rather than an SDK class: the data file is read again on
 * every request, and posted objects live in static memory shared by all sessions, never cleared.
 */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

// Part of the Facebook SDK stand-in: an in-memory Graph API. "me", "me/friends" come from the file
// "facebook.stub.data" (default stubs/facebook/graph.json); POSTs are kept and read back by id.
class StubGraph {
    private static final Map<String, JSONObject> objects = new HashMap<String, JSONObject>();
    private static int lastId = 0;

    static Response answer(Request request) {
        if (request.session == null || !request.session.isOpened()) {
            return error(190, "The stand-in's session is not open.");
        }
        try {
            JSONObject data = readData();
            String path = request.graphPath;
            String fields = request.parameters.getString("fields");
            if (request.httpMethod == HttpMethod.POST) {
                JSONObject posted = post(data, request);
                return new Response(new GraphObject(new JSONObject().put("id", posted.getString("id"))), null);
            }
            if ("me".equals(path)) {
                JSONObject me = new JSONObject(data.toString());
                me.remove("friends");
                return new Response(new GraphUser(select(me, fields)), null);
            }
            if ("me/friends".equals(path)) {
                return new Response(new GraphObject(new JSONObject().put("data", data.getJSONArray("friends"))), null);
            }
            if (objects.containsKey(path)) {
                return new Response(new GraphObject(select(objects.get(path), fields)), null);
            }
            return error(100, "The stand-in's graph has nothing at " + path + ".");
        } catch (Exception e) {
            return error(-1, e.getMessage());
        }
    }

    // Keeps the string parameters; "tags" (comma list of user ids) becomes with_tags.data.
    private static JSONObject post(JSONObject data, Request request) throws JSONException {
        JSONObject posted = new JSONObject();
        // Ids take the Graph API's userid_postid form, whatever path was posted to: with data id
        // "123", the first post gets "123_1" and the next "123_2".
        posted.put("id", data.getString("id") + "_" + (++lastId));
        for (String key : request.parameters.keySet()) {
            Object value = request.parameters.get(key);
            if (value instanceof String && !key.equals("tags")) {
                posted.put(key, value);
            }
        }
        String tags = request.parameters.getString("tags");
        if (tags != null && tags.trim().length() > 0) {
            JSONArray tagged = new JSONArray();
            for (String id : tags.split(",")) {
                JSONObject tag = new JSONObject().put("id", id.trim());
                String name = friendName(data, id.trim());
                if (name != null) {
                    tag.put("name", name);
                }
                tagged.put(tag);
            }
            posted.put("with_tags", new JSONObject().put("data", tagged));
        }
        objects.put(posted.getString("id"), posted);
        return posted;
    }

    private static String friendName(JSONObject data, String id) throws JSONException {
        JSONArray friends = data.getJSONArray("friends");
        for (int i = 0; i < friends.length(); i++) {
            if (id.equals(friends.getJSONObject(i).getString("id"))) {
                return friends.getJSONObject(i).getString("name");
            }
        }
        return null;
    }

    // The id plus the listed fields that exist, or a copy of everything when fields is null.
    private static JSONObject select(JSONObject object, String fields) throws JSONException {
        if (fields == null) {
            return new JSONObject(object.toString());
        }
        JSONObject selected = new JSONObject().put("id", object.get("id"));
        for (String field : fields.split(",")) {
            if (object.has(field.trim())) {
                selected.put(field.trim(), object.get(field.trim()));
            }
        }
        return selected;
    }

    private static JSONObject readData() throws Exception {
        String path = System.getProperty("facebook.stub.data", "stubs/facebook/graph.json");
        return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    private static Response error(int code, String message) {
        return new Response(null, new FacebookRequestError(code, message));
    }
}
