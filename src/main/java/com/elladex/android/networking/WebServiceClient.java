package com.elladex.android.networking;

import android.content.Context;
import android.util.Log;

import com.facebook.Session;
import com.elladex.android.enums.WebFaultCode;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.EllaDexRunner;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceClient {

    private final static String TAG = "WebServiceClient";
    private Context context;
    private int mFailedCount = 0;

    public WebServiceClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public String doGet(String url) throws IOException {
        InputStream is = null;
        BufferedReader br = null;
        
        URL urlToRequest = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
        
        try {
            is = new BufferedInputStream(urlConnection.getInputStream());
            br = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = br.readLine()) != null)
                response.append(inputLine);
            
            return response.toString();
            
        }
        finally {
            if (is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    Log.i(TAG, "Error closing BufferedInputStream");
                }
            }
            if (br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    Log.i(TAG, "Error closing BufferedReader");
                }
            }
            urlConnection.disconnect();
        }
    }

    /**
     * Perform a POST request against the WebService
     * 
     * @param url
     *            URL of the POST method to call
     * @param postParams
     *            JSONObject to pass as parameter to the POST method
     * @param useSession
     *            Append the current session key to the parameters sent
     * @param useAuthentication
     *            Append the current authentication token to the parameters sent
     * @return String the text returned by the request
     * @throws IOException
     *             This is raised when accessing the HTTP body but is not a
     *             WebService fault
     * @throws SessionException
     *             This is raised when the WebService requires you to
     *             re-authenticate
     * @throws WebFaultException
     *             This is raised when a known exception occurs on the
     *             WebService
     */
    public String doPost(String url, JSONObject postParams, boolean useSession, boolean useAuthentication) throws JSONException, IOException, WebServiceHandler.WebFaultException, WebServiceHandler.SessionException {
        
        String result = "";
        InputStream is = null;
        BufferedReader br = null;

        // append session key and authentication key if required
        if (useSession) {
            postParams.put("sk", EllaDexRunner.getInstance().getSession().SessionKey);
        }
        if (useAuthentication){
            postParams.put("tk", Globals.CurrentAuthToken!= null ? Globals.CurrentAuthToken.Token : "");
        }

        URL urlToRequest = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
        
        try {
            
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            
            String postData = postParams.toString();
            byte[] postDataBytes = postData.getBytes("UTF-8");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            
            urlConnection.getOutputStream().write(postDataBytes);
  
            // get InputStream, falling back to the error stream on failure
            try {
                is = urlConnection.getInputStream();
            } catch (IOException e) {
                is = urlConnection.getErrorStream();
            }

            String response = "";
            if (is != null) {
                br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String inputLine;
                while ((inputLine = br.readLine()) != null)
                    sb.append(inputLine);
                
                response = sb.toString();
            }
            
            // check for exceptions:
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                // we're good! return string response
                result = response;
                mFailedCount = 0;
            } 
            else {
                // WebService handled an error.
                try {
                    Log.d(TAG, "Exception from WebService, response: " + response);
                    JSONObject jresult = new JSONObject(response);
                    
                    // if the JSONObject has a 'Code', convert it
                    if (jresult.has("Code")) {
                        String faultMessage = "";
                        if (jresult.has("Message")) {
                            faultMessage = jresult.getString("Message");
                        }
                        
                        int faultCode;
                        try {
                        	faultCode = jresult.getInt("Code");
                        }catch (JSONException nfe){
                        	throw new WebServiceHandler.WebFaultException(WebFaultCode.UNKNOWN, faultMessage);
                        }
                        
                        // session expired: renew the session and retry
                        if (faultCode == WebFaultCode.INVALID_SESSION && mFailedCount < WebAPIConstants.MAX_RETRIES - 1) {
                            mFailedCount++;
                            EllaDexRunner.getInstance().setSession(new WebServiceHandler(context).GetSession());
                            return doPost(url, postParams, useSession, useAuthentication);
                        }
                        // authentication expired: re-authenticate and retry
                        if (faultCode == WebFaultCode.INVALID_AUTHENTICATION_TOKEN && mFailedCount < WebAPIConstants.MAX_RETRIES - 1){
                        	mFailedCount++;
                        	Globals.CurrentAuthToken = new WebServiceHandler(context).AuthenticateUserUsingFacebookCredentials(Session.getActiveSession(), Globals.FBUser, true);
                        	return doPost(url, postParams, useSession, useAuthentication);
                        }

                        // throw fault to calling activity; a later call may renew the session again
                        mFailedCount = 0;
                        throw new WebServiceHandler.WebFaultException(faultCode, faultMessage);
                    }
                    // no fault code, not a WebService fault
                    throw new IOException(urlConnection.getResponseMessage());
                }
                catch (JSONException e) {
                    // couldn't access JSONObject, throw to calling method
                    throw new IOException(urlConnection.getResponseMessage());
                }
            }
            
        }
        finally {
            if (is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    Log.i(TAG, "Error closing BufferedInputStream");
                }
            }
            if (br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    Log.i(TAG, "Error closing BufferedReader");
                }
            }
            urlConnection.disconnect();
        }

        return result;
}
}
