/*
 * Builds Volley JSON requests for the app's web service, queues them on the application's shared
 * request queue, and turns each reply into a success or failure call on an IWebAPIResponse. The
 * request methods choose GET or POST and attach credentials in one of several ways: an X-Token
 * header, an Authorization header, or session and token fields written into the body. In most of
 * them a reply whose Code field is absent or 0 counts as success, and a non-zero Code becomes a
 * failure carrying that code. Two methods also recover from an invalid session or sign-in token by
 * fetching a new one and then replaying the call. The static one does this through the app-wide
 * failure count and retry object held in UIApplication. The instance one uses its own counter and
 * a recursive call.
 */
package com.elladex.android.networking;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elladex.android.UIApplication;
import com.elladex.android.entities.AccessToken;
import com.elladex.android.entities.AuthToken;
import com.elladex.android.entities.CustomAPICallDetails;
import com.elladex.android.entities.CustomRetryObject;
import com.elladex.android.entities.Session;
import com.elladex.android.entities.User;
import com.elladex.android.entities.WebFault;
import com.elladex.android.enums.WebFaultCode;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.PreferencesHelper;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.interfaces.IWebAPIResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most members are static and need no instance; getJsonObjectWithContentHeaders and its failure
 * counter belong to one instance.
 */
public class WebAPIBase {
    public static final String TAG = "WebAPIBase";
    /**
     * Counts errors already met by getJsonObjectWithContentHeaders on this instance, across every
     * call made through it; once it reaches 2, a fault goes straight to the caller with no new
     * handshake. The static methods never touch it and use the count kept in UIApplication
     * instead.
     */
    private int mFailedCount = 0;

    /**
     * Posts to the service's fixed endpoint with a one-field body and a JSON content type. Success
     * needs two things: no non-zero Code, and a d field holding a string. No retry policy is set,
     * so Volley's default applies, and the request is queued without a tag, unlike the other
     * request methods here.
     */
    protected static void newJsonObjectCallToken(final IWebAPIResponse callback) {
        String url = "https://wcf.service.example/EllaDexService.svc/json/2012/09";
        Map<String, String> params = new HashMap<String, String>();
        params.put("secret", "");
        JSONObject requestBody = new JSONObject(params);
        Log.d(TAG, "requestURL: " + url);
        Log.d(TAG, "requestMethod: POST");
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    Log.d(TAG, "response: " + jsonObject.toString());
                    // Code starts at 0, so a reply without it, or with one getInt cannot read as
                    // an int, is judged by the d check alone.
                    int mCode = 0;
                    if (jsonObject.has("Code")) {
                        try {
                            mCode = jsonObject.getInt("Code");
                        } catch (JSONException ex) {
                            Log.e(TAG, "newJsonObjectCallToken: " + ex.getMessage());
                        }
                    }
                    // Both tests must hold. {"d":"abc"} succeeds. {"d":{}} fails with code 0, and
                    // {"Code":5,"d":"abc"} fails with code 5.
                    if (mCode == 0 && jsonObject.opt("d") instanceof String) {
                        callback.success(jsonObject);
                    } else {
                        callback.failure("Response invalid", mCode);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                VolleyLog.d(TAG, "Error: " + err.getMessage());
                // Any transport or HTTP error is reported as UNKNOWN without reading the error
                // body, unlike newJsonStringCallNoHeader, which passes the body's code on.
                callback.failure("Network error", WebFaultCode.UNKNOWN);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        UIApplication.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Sends a request to the given URL with the stored access token's secret in an X-Token header.
     * A reply whose Code is absent or 0 is a success, any other Code is a failure carrying it, and
     * any network or HTTP error is reported as UNKNOWN.
     */
    protected static void newJsonObjectCallXToken(String url, final JSONObject requestBody, final IWebAPIResponse callback, boolean isPost, final String tag) {
        // GET unless isPost; the body object is handed to Volley either way.
        int method = Request.Method.GET;
        if (isPost) {
            method = Request.Method.POST;
        }
        Log.d(TAG, "requestURL: " + " ApiTag: " + tag + ": " + url);
        Log.d(TAG, "requestMethod: " + " ApiTag: " + tag + ": " + (isPost ? "POST" : "GET"));
        // requestBody must not be null, since toString is called on it here, before anything is
        // queued.
        Log.d(TAG, "requestBody: " + " ApiTag: " + tag + ": " + requestBody.toString());
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    Log.d(TAG, "response: " + " ApiTag: " + tag + ": " + jsonObject.toString());
                    int mCode = 0;
                    if (jsonObject.has("Code")) {
                        try {
                            mCode = jsonObject.getInt("Code");
                        } catch (JSONException ex) {
                            Log.e(TAG, "newJsonObjectCallXToken: " + ex.getMessage());
                        }
                    }
                    // Unlike newJsonObjectCallToken, no d field is required; {"Code":0} alone
                    // succeeds.
                    if (mCode == 0) {
                        callback.success(jsonObject);
                    } else {
                        callback.failure("Response invalid", mCode);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                VolleyLog.v(TAG, "Error: " + err.getMessage());
                callback.failure("Network error", WebFaultCode.UNKNOWN);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                // Read when Volley builds the headers rather than when the call is queued, so a
                // secret stored after queuing is still sent. An empty secret leaves the header
                // out, and getSecret must not return null.
                AccessToken accessToken = PreferencesHelper.getAccessToken(UIApplication.getInstance().getApplicationContext());
                if (!accessToken.getSecret().equalsIgnoreCase("")) {
                    headers.put("X-Token", accessToken.getSecret());
                }
                return headers;
            }
        };
        // With a backoff multiplier of 1.0, Volley's DefaultRetryPolicy adds the current timeout
        // to itself on each retry. A timeout T therefore gives waits of T, 2T, 4T and so on, for
        // up to MAX_RETRIES retries after the first attempt.
        RetryPolicy policy = new DefaultRetryPolicy(WebAPIConstants.SOCKET_TIMEOUT, WebAPIConstants.MAX_RETRIES, 1.0f);
        jsonObjReq.setRetryPolicy(policy);
        // Queued under the caller's tag, the same string that labels this call's log lines.
        UIApplication.getInstance().addToRequestQueue(jsonObjReq, tag);
    }

    /**
     * Same reply handling as newJsonObjectCallXToken. The credential here is the signed-in user's
     * stored access token, sent as the Authorization header exactly as stored, with no scheme
     * prefix added.
     */
    protected static void newJsonObjectCallAuthHeader(String url, final JSONObject requestBody, final IWebAPIResponse callback, boolean isPost, final String tag) {
        int method = Request.Method.GET;
        if (isPost) {
            method = Request.Method.POST;
        }
        Log.d(TAG, "requestURL: " + " ApiTag: " + tag + ": " + url);
        Log.d(TAG, "requestMethod: " + " ApiTag: " + tag + ": " + (isPost ? "POST" : "GET"));
        Log.d(TAG, "requestBody: " + " ApiTag: " + tag + ": " + requestBody.toString());
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    Log.d(TAG, "response: " + " ApiTag: " + tag + ": " + jsonObject.toString());
                    int mCode = 0;
                    if (jsonObject.has("Code")) {
                        try {
                            mCode = jsonObject.getInt("Code");
                        } catch (JSONException ex) {
                            Log.e(TAG, "newJsonObjectCallAuthHeader: " + ex.getMessage());
                        }
                    }
                    if (mCode == 0) {
                        callback.success(jsonObject);
                    } else {
                        callback.failure("Response invalid", mCode);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                VolleyLog.v(TAG, "Error: " + err.getMessage());
                callback.failure("Network error", WebFaultCode.UNKNOWN);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                // Looked up from preferences when headers are built; the user and its token must
                // not be null, since equalsIgnoreCase is called on the token.
                User user = PreferencesHelper.getUserLogin(UIApplication.getAppContext());
                String accessToken = user.getAccessToken();
                if (!accessToken.equalsIgnoreCase("")) {
                    headers.put("Authorization", accessToken);
                }
                return headers;
            }
        };
        RetryPolicy policy = new DefaultRetryPolicy(WebAPIConstants.SOCKET_TIMEOUT, WebAPIConstants.MAX_RETRIES, 1.0f);
        jsonObjReq.setRetryPolicy(policy);
        UIApplication.getInstance().addToRequestQueue(jsonObjReq, tag);
    }

    /**
     * Sends a call whose credentials go in the body: sk carries the current session key when
     * useSession is set, and tk the current auth token when useAuthentication is set. An
     * invalid-session or invalid-token error starts one handshake through WebAPI; on its success
     * the saved retry details replay the call. This call's callback is told UNKNOWN straight away.
     * UIApplication's retry object must already hold this tag when the method runs, or nothing is
     * replayed.
     */
    protected static void newJsonObjectWithContentHeaders(String url, JSONObject requestBody, final IWebAPIResponse callback, boolean isPost, boolean useSession, boolean useAuthentication, final String tag) {
        try {
            // This call's retry details, copied now: other calls and the handshake's own success
            // replace the shared object before the call is replayed. Null when the call set none.
            final CustomRetryObject<JSONObject> retryObj = tag.equals(UIApplication.getRetryObj().getTag()) ? new CustomRetryObject<JSONObject>(UIApplication.getRetryObj()) : null;
            int method = Request.Method.GET;
            if (isPost) {
                method = Request.Method.POST;
            }
            if (useSession) {
                // Written into the caller's own JSONObject, so the caller's body keeps sk
                // afterwards, and a later put overwrites it with the key current then. getSession
                // must not return null.
                requestBody.put("sk", EllaDexRunner.getInstance().getSession().SessionKey);
            }
            if (useAuthentication) {
                // Without a current token, tk is sent as an empty string rather than left out.
                requestBody.put("tk", Globals.CurrentAuthToken != null ? Globals.CurrentAuthToken.Token : "");
            }
            // Content-Length is the UTF-8 byte count of the body after sk and tk are added; for
            // {"sk":"ab"} that is 11. A non-ASCII character counts as two or more bytes, so the
            // value can exceed the string's length.
            String postDataLength = "";
            try {
                byte[] postDataBytes = requestBody.toString().getBytes("UTF-8");
                postDataLength = String.valueOf(postDataBytes.length);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "newJsonObjectWithContentHeaders: UnsupportedEncodingException - " + e.getMessage());
            }
            final String fPostDataLength = postDataLength;
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, requestBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        // As in the other calls, a missing or unreadable Code counts as 0 and so
                        // as success.
                        int mCode = 0;
                        if (jsonObject.has("Code")) {
                            try {
                                mCode = jsonObject.getInt("Code");
                            } catch (JSONException ex) {
                                Log.e(TAG, "newJsonObjectCallAuthHeader: " + ex.getMessage());
                            }
                        }
                        if (mCode == 0) {
                            // An answered call ends the run of refusals, but not the handshake or
                            // the sign-in that precede a replay, or a refused call would never stop.
                            if (!tag.equals("getSessionKey") && !tag.equals("authenticateUserCredentials")) {
                                UIApplication.setFailedCount(0);
                            }
                            // Runs on every successful reply, the handshake's and sign-in's
                            // included, before the callback sees the result.
                            UIApplication.resetRetryObj();
                            callback.success(jsonObject);
                        } else {
                            // A 2xx reply with a non-zero Code fails here without recovery;
                            // session and token recovery runs only from the error listener below.
                            callback.failure("Response invalid", mCode);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, e.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {
                    try {
                        VolleyLog.v(TAG, "Error: " + err.getMessage());
                        NetworkResponse nr = err.networkResponse;
                        // Yields the server's fault object when the error body is JSON with a
                        // Code. It yields Code -1 when there is no body or no Code, and a body
                        // that is not JSON throws to the catch below.
                        JSONObject mVolleyErr = processVolleyErr(nr, tag);
                        //VolleyError Handling
                        if (UIApplication.getFailedCount() < 2) {
                            if (mVolleyErr.getInt("Code") == WebFaultCode.INVALID_SESSION) {
                                UIApplication.setFailedCount(1);
                                // If the handshake fails, the error is only logged and the call is
                                // not replayed; the caller has already been told UNKNOWN below.
                                WebAPI.getSessionKey(false, false, new Callback<JSONObject>() {
                                    @Override
                                    public void success(JSONObject result) throws JSONException {
                                        JSONObject item = result.getJSONObject("d");
                                        Session s = new Session(item);
                                        EllaDexRunner.getInstance().setSession(s);
                                        // When this call's tag did not match the shared retry
                                        // object, retryObj is null and nothing is replayed.
                                        retryOriginalAPICall(retryObj);
                                    }

                                    @Override
                                    public void failure(String error, int code) {
                                        Log.e("INVALID_SESSION", "Retry: " + String.valueOf(UIApplication.getFailedCount()) + " -- code: " + String.valueOf(code) + " error: " + error);
                                    }
                                });
                                // The caller gets UNKNOWN with an empty message at once; any
                                // result of the replay goes to the callback held in the retry
                                // details.
                                callback.failure("", WebFaultCode.UNKNOWN);
                            } else if (mVolleyErr.getInt("Code") == WebFaultCode.INVALID_AUTHENTICATION_TOKEN) {
                                UIApplication.setFailedCount(1);
                                // Signs in again through WebAPI; on success the new token becomes
                                // the global current token, which the replay then writes into tk.
                                WebAPI.authenticateUserUsingFacebookCredentials(new Callback<JSONObject>() {
                                    @Override
                                    public void success(JSONObject result) throws JSONException {
                                        JSONObject item = result.getJSONObject("d");
                                        Globals.CurrentAuthToken = new AuthToken(item);
                                        retryOriginalAPICall(retryObj);
                                    }

                                    @Override
                                    public void failure(String error, int code) {
                                        Log.e("INVALID_AUTH_TOKEN", "Retry: " + String.valueOf(UIApplication.getFailedCount()) + " -- code: " + String.valueOf(code) + " error: " + error);
                                    }
                                });
                                callback.failure("", WebFaultCode.UNKNOWN);
                            } else {
                                // Any other fault passes its own code through, for example -1 when
                                // the error carried no usable body.
                                callback.failure("", mVolleyErr.getInt("Code"));
                            }
                        } else {
                            // Once the count is 2 or more, the count and the shared retry object
                            // are reset before reporting, so a later error can start recovery
                            // again.
                            UIApplication.setFailedCount(0);
                            UIApplication.resetRetryObj();
                            if (mVolleyErr.getInt("Code") == WebFaultCode.INVALID_SESSION) {
                                callback.failure("", WebFaultCode.INVALID_SESSION);
                            } else if (mVolleyErr.getInt("Code") == WebFaultCode.INVALID_AUTHENTICATION_TOKEN) {
                                callback.failure("", WebFaultCode.INVALID_AUTHENTICATION_TOKEN);
                            }
                        }
                    } catch (JSONException e) {
                        // An error body that is not a JSON fault, such as a gateway's page, fails
                        // with code 0, as IWebAPIGenericResponse drops -1.
                        Log.e(TAG, "newJsonObjectWithContentHeaders: " + e.getMessage());
                        callback.failure("Response invalid", 0);
                    }
                }
            }) {
                // Volley takes the Content-Type from getBodyContentType below; these headers add
                // Accept and the length measured before queuing.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-Length", fPostDataLength);
                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    // Replaces JsonRequest's default type, which carries a charset suffix, with
                    // plain application/json.
                    return "application/json";
                }
            };
            RetryPolicy policy = new DefaultRetryPolicy(WebAPIConstants.SOCKET_TIMEOUT, WebAPIConstants.MAX_RETRIES, 1.0f);
            jsonObjReq.setRetryPolicy(policy);
            UIApplication.getInstance().addToRequestQueue(jsonObjReq, tag);
        } catch (JSONException e) {
            // A JSONException from writing sk or tk lands here; it is logged and nothing is
            // queued.
            Log.e(TAG, "newJsonObjectWithContentHeaders: " + e.getMessage());
        }
    }

    /**
     * Instance form of the body-credential call. It recovers by calling itself again with the same
     * arguments after a new session key or sign-in, guarded by this instance's mFailedCount rather
     * than the app-wide count and retry object. A failed handshake is passed on to the callback.
     * While a retry is running, the first error produces no callback at all.
     */
    protected void getJsonObjectWithContentHeaders(String url, JSONObject requestBody, final IWebAPIResponse callback, boolean isPost, boolean useSession, boolean useAuthentication, final String tag) {
        try {
            int method = Request.Method.GET;
            if (isPost) {
                method = Request.Method.POST;
            }
            // This is the same object as requestBody, not a copy. So sk and tk land in the
            // caller's body and in the Content-Length measured from requestBody. A recursive retry
            // passes that body back in, and put overwrites both fields with fresh values.
            JSONObject requestBodyExtended = requestBody;
            if (useSession) {
                requestBodyExtended.put("sk", EllaDexRunner.getInstance().getSession().SessionKey);
            }
            if (useAuthentication) {
                requestBodyExtended.put("tk", Globals.CurrentAuthToken != null ? Globals.CurrentAuthToken.Token : "");
            }
            String postDataLength = "";
            try {
                byte[] postDataBytes = requestBody.toString().getBytes("UTF-8");
                postDataLength = String.valueOf(postDataBytes.length);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "getJsonObjectWithContentHeaders: UnsupportedEncodingException - " + e.getMessage());
            }
            final String fPostDataLength = postDataLength;
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, requestBodyExtended, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        int code = 0;
                        if (jsonObject.has("Code")) {
                            try {
                                code = jsonObject.getInt("Code");
                            } catch (JSONException ex) {
                                Log.e(TAG, "getJsonObjectWithContentHeaders: " + ex.getMessage());
                            }
                        }
                        if (code == 0) {
                            callback.success(jsonObject);
                        } else {
                            callback.failure("Response invalid", code);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, e.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {
                    VolleyLog.v(TAG, "Error: " + err.getMessage());
                    NetworkResponse nr = err.networkResponse;
                    WebFault webFault = unpackWebFault(nr);
                    if (mFailedCount < 2) { // Try twice before catching error for specific Code and displaying error/doing something
                        // Incremented before the fault is examined, so it rises on any error,
                        // recoverable or not. Example: a first INVALID_SESSION makes it 1 and
                        // retries. The replay's INVALID_SESSION makes it 2 and retries again. A
                        // third error, met at 2, reports its fault directly.
                        mFailedCount++;
                        if (webFault.Code == WebFaultCode.INVALID_SESSION) {
                            WebAPI.getSessionKey(false, false, new Callback<JSONObject>() {
                                @Override
                                public void success(JSONObject result) throws JSONException {
                                    JSONObject item = result.getJSONObject("d");
                                    Session s = new Session(item);
                                    EllaDexRunner.getInstance().setSession(s);
                                    // Reruns the whole method, so a new request is built and sk
                                    // picks up the refreshed session; the counter carries over
                                    // because it is the same instance.
                                    getJsonObjectWithContentHeaders(url, requestBody, callback, isPost, useSession, useAuthentication, tag);
                                }

                                @Override
                                public void failure(String error, int code) {
                                    Log.e("INVALID_SESSION", "Retry: " + String.valueOf(UIApplication.getFailedCount()) + " -- code: " + String.valueOf(code) + " error: " + error);
                                    callback.failure(error, code);
                                }
                            });
                        } else if (webFault.Code == WebFaultCode.INVALID_AUTHENTICATION_TOKEN) {
                            WebAPI.authenticateUserUsingFacebookCredentials(new Callback<JSONObject>() {
                                @Override
                                public void success(JSONObject result) throws JSONException {
                                    JSONObject item = result.getJSONObject("d");
                                    Globals.CurrentAuthToken = new AuthToken(item);
                                    getJsonObjectWithContentHeaders(url, requestBody, callback, isPost, useSession, useAuthentication, tag);
                                }

                                @Override
                                public void failure(String error, int code) {
                                    Log.e("INVALID_AUTH_TOKEN", "Retry: " + String.valueOf(UIApplication.getFailedCount()) + " -- code: " + String.valueOf(code) + " error: " + error);
                                    callback.failure(error, code);
                                }
                            });
                        } else {
                            // Other faults, including UNKNOWN from an unreadable body, are
                            // reported with the server's Message when it has one, otherwise with
                            // an empty message.
                            callback.failure(webFault.Message, webFault.Code);
                        }
                    } else { // Error
                        callback.failure(webFault.Message, webFault.Code);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-Length", fPostDataLength);
                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            RetryPolicy policy = new DefaultRetryPolicy(WebAPIConstants.SOCKET_TIMEOUT, WebAPIConstants.MAX_RETRIES, 1.0f);
            jsonObjReq.setRetryPolicy(policy);
            UIApplication.getInstance().addToRequestQueue(jsonObjReq, tag);
        } catch (JSONException e) {
            Log.e(TAG, "getJsonObjectWithContentHeaders: " + e.getMessage());
        }
    }

    /**
     * Returns the server's own fault object when the error body parses as JSON with a Code, so its
     * Message and other fields survive; otherwise it returns a fresh object with Code -1 and an
     * empty message. Body text that is not JSON makes JSONObject throw, and the JSONException goes
     * to the caller.
     */
    private static JSONObject processVolleyErr(NetworkResponse networkResponse, String tag) throws JSONException {
        // No response body (e.g. timeout or no connection)
        if (networkResponse == null || networkResponse.data == null) {
            return new JSONObject("{\"Code\":-1,\"Message\":\"\"}");
        }
        try {
            // Decoded as UTF-8 whatever charset the response declares.
            String mError = new String(networkResponse.data, "UTF-8");
            Log.d(TAG, "response: " + " ApiTag: " + tag + ": " + " Error: " + mError);
            JSONObject object = new JSONObject(mError);
            if (object.has("Code")) {
                return object;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "processVolleyErr: " + e.getMessage());
        }
        // Reached for a JSON body with no Code; UTF-8 is a charset every Java platform must
        // support, so the encoding catch above is not expected to run.
        return new JSONObject("{\"Code\":-1,\"Message\":\"\"}");
    }

    /**
     * Like processVolleyErr, but it returns a WebFault and absorbs every failure. A null response
     * or body, text that is not JSON, or a missing Code all give UNKNOWN with an empty message. A
     * Code without a Message also gives an empty message.
     */
    private WebFault unpackWebFault(NetworkResponse networkResponse) {
        WebFault webFault;
        try {
            String responseData = new String(networkResponse.data, "UTF-8");
            JSONObject jsonReponse = new JSONObject(responseData);
            if (jsonReponse.has("Code")) {
                webFault = new WebFault();
                webFault.Code = jsonReponse.getInt("Code");
                webFault.Message = jsonReponse.has("Message") ? jsonReponse.getString("Message") : "";
                return webFault;
            }
        } catch (Exception e) {
            Log.e(TAG, "unpackWebFault: " + e.getMessage());
        }
        webFault = new WebFault();
        webFault.Code = WebFaultCode.UNKNOWN;
        webFault.Message = "";
        return webFault;
    }

    /**
     * Replays a call from its saved details, picking the WebAPI method by tag and passing the
     * stored callback and the session and auth flags. Tags whose case only breaks, and any
     * unlisted tag, replay nothing, as does a null retryObj. Any exception, such as null details
     * for a tag that reads them, is logged and swallowed.
     */
    private static void retryOriginalAPICall(CustomRetryObject<JSONObject> retryObj) {
        try {
            if (retryObj != null) {
                CustomAPICallDetails mCustomAPICallDetails = retryObj.getCustomAPICallDetails();
                switch (retryObj.getTag()) {
                    case "getSessionKey":
                        break;
                    case "authenticateUserCredentials":
                        // The fourth argument is always an empty string here, not a saved value.
                        WebAPI.authenticateUserCredentials(mCustomAPICallDetails.getPlaceAccountProvider(), mCustomAPICallDetails.getProviderUserId(), mCustomAPICallDetails.getProviderToken(), "", mCustomAPICallDetails.getTokenExpires(), retryObj.getCallback());
                        break;
                    case "getAdverts":
                        break;
                    case "getSections":
                        WebAPI.getSections(retryObj.getUseSession(), retryObj.getUseAuthentication(), retryObj.getCallback());
                        break;
                    case "getMetadata":
                        WebAPI.getMetadata(retryObj.getUseSession(), retryObj.getUseAuthentication(), retryObj.getCallback());
                        break;
                    case "getUser":
                        WebAPI.getUser(retryObj.getUseSession(), retryObj.getUseAuthentication(), retryObj.getCallback());
                        break;
                    case "getSectionContent":
                        break;
                    case "addUser":
                        WebAPI.addUser(mCustomAPICallDetails.getUser(), retryObj.getUseSession(), retryObj.getUseAuthentication(), retryObj.getCallback());
                        break;
                    case "updateUser":
                        WebAPI.updateUser(mCustomAPICallDetails.getUser(), retryObj.getUseSession(), retryObj.getUseAuthentication(), retryObj.getCallback());
                        break;
                    case "addPushNotificationsDeviceToken":
                        WebAPI.addPushNotificationsDeviceToken(mCustomAPICallDetails.getRegId(), retryObj.getUseSession(), retryObj.getUseAuthentication(), retryObj.getCallback());
                        break;
                    case "getLoyaltyUserPoints":
                        WebAPI.getLoyaltyUserPoints(retryObj.getUseSession(), retryObj.getUseAuthentication(), retryObj.getCallback());
                        break;
                    case "getLoyaltyVouchers":
                        WebAPI.getLoyaltyVouchers(retryObj.getUseSession(), retryObj.getUseAuthentication(), retryObj.getCallback());
                        break;
                    case "getLoyaltyActions":
                        break;
                    case "addUserRedemption":
                        break;
                    case "addCheckin":
                        WebAPI.addCheckin(mCustomAPICallDetails.getPlaceAccountProvider(), mCustomAPICallDetails.getProviderPlaceId(), mCustomAPICallDetails.getUserAccountProvider(), mCustomAPICallDetails.getProviderUserId(), mCustomAPICallDetails.getProviderFriendUserIds(), mCustomAPICallDetails.getLatitude(), mCustomAPICallDetails.getLongitude(), mCustomAPICallDetails.getComment(), retryObj.getUseSession(), retryObj.getUseAuthentication(), retryObj.getCallback());
                        break;
                    case "addPurchase":
                        WebAPI.addPurchase(mCustomAPICallDetails.getPlaceAccountProvider(), mCustomAPICallDetails.getProviderPlaceId(), mCustomAPICallDetails.getUserAccountProvider(), mCustomAPICallDetails.getProviderUserId(), mCustomAPICallDetails.getValue(), mCustomAPICallDetails.getValidationCode(), mCustomAPICallDetails.getFields(), mCustomAPICallDetails.getLatitude(), mCustomAPICallDetails.getLongitude(), retryObj.getUseSession(), retryObj.getUseAuthentication(), retryObj.getCallback());
                        break;
                    case "addPhoto":
                        WebAPI.addPhoto(mCustomAPICallDetails.getPlaceAccountProvider(), mCustomAPICallDetails.getProviderPlaceId(), mCustomAPICallDetails.getUserAccountProvider(), mCustomAPICallDetails.getProviderUserId(), mCustomAPICallDetails.getEncodedImage(), mCustomAPICallDetails.getLatitude(), mCustomAPICallDetails.getLongitude(), mCustomAPICallDetails.getComment(), mCustomAPICallDetails.getConsent(), retryObj.getUseSession(), retryObj.getUseAuthentication(), retryObj.getCallback());
                        break;
                    case "getEvents":
                        break;
                    case "getGalleries":
                        break;
                    case "getPhoto":
                        break;
                    case "addGuestlist":
                        // This case reads the user from the retry object itself, while addUser and
                        // updateUser read it from the call details.
                        WebAPI.addGuestlist(retryObj.getUser(), retryObj.getUseSession(), retryObj.getUseAuthentication(), retryObj.getCallback());
                        break;
                    case "getGuestlists":
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "retryOriginalAPICall: " + e.getMessage());
        }
    }

    /**
     * Sends a request whose body is given as a ready string and adds no headers of its own.
     * Success follows the same Code rule as the other calls. On error it reports the fault code
     * from processVolleyErr, which is -1 when there is no usable fault.
     */
    protected static void newJsonStringCallNoHeader(String url, String requestBody, final IWebAPIResponse callback, boolean isPost, final String tag) {
        int method = Request.Method.GET;
        if (isPost) {
            method = Request.Method.POST;
        }
        Log.d(TAG, "requestURL: " + " ApiTag: " + tag + ": " + url);
        Log.d(TAG, "requestMethod: " + " ApiTag: " + tag + ": " + (isPost ? "POST" : "GET"));
        Log.d(TAG, "requestBody: " + " ApiTag: " + tag + ": " + requestBody);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, requestBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    Log.d(TAG, "response: " + " ApiTag: " + tag + ": " + jsonObject.toString());
                    int mCode = 0;
                    if (jsonObject.has("Code")) {
                        try {
                            mCode = jsonObject.getInt("Code");
                        } catch (JSONException ex) {
                            Log.e(TAG, "newJsonObjectCallAuthHeader: " + ex.getMessage());
                        }
                    }
                    if (mCode == 0) {
                        callback.success(jsonObject);
                    } else {
                        callback.failure("Response invalid", mCode);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                VolleyLog.v(TAG, "Error: " + volleyError.getMessage());
                try {
                    // The message stays Network error whatever the server sent; only the code
                    // comes from the error body.
                    callback.failure("Network error", processVolleyErr(volleyError.networkResponse, tag).getInt("Code"));
                } catch (JSONException e) {
                    // An error body that is not a JSON fault fails with code 0, as
                    // IWebAPIGenericResponse drops -1.
                    callback.failure("Network error", 0);
                }
            }
        });

        RetryPolicy policy = new DefaultRetryPolicy(WebAPIConstants.SOCKET_TIMEOUT, WebAPIConstants.MAX_RETRIES, 1.0f);
        jsonObjReq.setRetryPolicy(policy);
        UIApplication.getInstance().addToRequestQueue(jsonObjReq, tag);
    }
}
