/*
 * Builds and sends the app's requests to the venue service's JSON endpoints, one static method per
 * endpoint (getLoyaltyActions is the instance exception). Each method fills a request body, either
 * a JSONObject or a Gson-serialized User, and wraps the caller's Callback in an
 * IWebAPIGenericResponse typed by a TypeToken. It then passes URL, body, handler, a true flag,
 * useSession, useAuthentication and a tag string to a helper inherited from WebAPIBase. Several
 * create/update calls first record their arguments in UIApplication's shared retry object, and the
 * register/login/password calls read the session key EllaDexRunner already holds. When building
 * the body throws a caught exception, it is logged under "WebAPIBase" and the callback is not
 * called.
 */
package com.elladex.android.networking;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.facebook.Session;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.entities.CustomAPICallDetails;
import com.elladex.android.entities.User;
import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.UserConsent;
import com.elladex.android.helpers.Constants;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.Installation;
import com.elladex.android.helpers.Utils;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.interfaces.IWebAPIGenericResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call goes through a helper inherited from WebAPIBase. Each helper call ends with
 * the same argument order: true, useSession, useAuthentication, tag. Keep that order when adding
 * endpoints.
 */
public class WebAPI extends WebAPIBase
{
	
	/**
	 * Device handshake. The body describes the app and device: app key resource, installed version
	 * name, app and device type constants, model, OS name and version, and a per-install id. Both
	 * flags are forwarded unchanged to the request helper.
	 */
	public static void getSessionKey(boolean useSession, boolean useAuthentication, final Callback<JSONObject> callback)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/DeviceHandshake";
		final String mApiTag = "getSessionKey";

		
		try
		{
			// Looks up this app's own package to read versionName. The checked
			// NameNotFoundException is handled by the first catch below, in which case no request
			// is sent.
			PackageInfo pInfo = UIApplication.getAppContext().getPackageManager().getPackageInfo(UIApplication.getAppContext().getPackageName(), 0);
			
			JSONObject json = new JSONObject();
			json.put("appKey", UIApplication.getAppContext().getResources().getString(R.string.app_key));
			json.put("installedVersion", pInfo.versionName);
			json.put("appType", Constants.APP_TYPE);
			json.put("deviceType", Constants.DEVICE_TYPE);
			// The value joins manufacturer and model with a spaced bar. For example, manufacturer
			// "Maker" and model "M1" give "Maker | M1".
			json.put("deviceModel", Build.MANUFACTURER + " | " + Build.MODEL);
			json.put("deviceOSName", "Android");
			json.put("deviceOSVersion", Build.VERSION.RELEASE);
			// The id comes from Installation.id for the application context, so the same value is
			// sent on every handshake from this install.
			json.put("udid", Installation.id(UIApplication.getAppContext()));
			
			// This anonymous subclass overrides success to hand the parsed JSONObject straight to
			// the caller's callback, with no transformation. The same pattern repeats in every
			// JSONObject endpoint below.
			newJsonObjectWithContentHeaders(mUrl, json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// In both catch branches the exception is only logged. Nothing is sent and callback
			// receives no call, so a caller waiting on it sees no response.
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
		catch (JSONException e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	/**
	 * Registers an email/password account. The body is a fresh User holding only the session key,
	 * email, first and last name and password, serialized by Gson. The map built below is not what
	 * gets sent.
	 */
	public static void userRegister(
			final User user, 
			final Callback<User> callback)
	{
		User myObj = new User();
		Gson gson = new Gson();

		// Requires that EllaDexRunner's session object already exists, otherwise this throws a
		// NullPointerException to the caller. The key travels inside the serialized body, not as a
		// header.
		myObj.setSk(EllaDexRunner.getInstance().getSession().SessionKey);
		myObj.setEmail(user.getEmail());
		myObj.setFirstName(user.getFirstName());
		myObj.setLastName(user.getLastName());
		myObj.setPassword(user.getPassword());
			
		// With Gson's default settings, reference fields left null on myObj are omitted from the
		// JSON. The body therefore carries only what was set above, plus any primitive fields User
		// may have.
		String jsonStr = gson.toJson(myObj);
		
		final HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("firstName", user.getFirstName());
		params.put("lastName", user.getLastName());
		params.put("email", user.getEmail());
		params.put("password", user.getPassword());
		
		
		@SuppressWarnings("unused")
		JSONObject temp1 = new JSONObject(params);
		// The response handler is not subclassed here. How the reply reaches callback as a User is
		// decided by IWebAPIGenericResponse itself, using the User type token. This uses the
		// string-body helper without content headers.
		newJsonStringCallNoHeader("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/PersonRegister",
				jsonStr, 
				new IWebAPIGenericResponse<User>(callback, new TypeToken<User>(){}.getType()), 				
				true,
				"userRegister");
	}

	/**
	 * Facebook registration posts to the same PersonRegister endpoint as userRegister and with the
	 * same tag, "userRegister". Anything matching on that tag affects both calls. The body comes
	 * from a string map rather than Gson, and no session key is added.
	 */
	public static void userFacebookRegister(
			final User user, 
			final Callback<User> callback)
	{

		
		final HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("firstName", user.getFirstName());
		params.put("lastName", user.getLastName());
		params.put("email", user.getEmail());
		params.put("facebookId", user.getFacebookUserId());
		params.put("facebookaccesstoken", user.getFacebookToken());
		params.put("password", user.getPassword());
		
		// The map's entries become top-level JSON keys. The key spelling here, such as
		// "facebookaccesstoken", is what the server receives.
		JSONObject jsonParams = new JSONObject(params);
		
		// Sent with newJsonObjectCallXToken, a different helper from the content-header one the
		// later endpoints use.
		newJsonObjectCallXToken("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/PersonRegister",
				jsonParams, 
				new IWebAPIGenericResponse<User>(callback, new TypeToken<User>(){}.getType()), 				
				true,
				"userRegister");
	}

	/**
	 * Email/password login. As in userRegister, a User carrying the session key, email and
	 * password is serialized by Gson. Null fields drop out, and the result is sent as a string
	 * body.
	 */
	public static void userLogin(
			final User user, 
			final Callback<User> callback)
	{
		User myObj = new User();
		Gson gson = new Gson();

		// Same precondition as registration: EllaDexRunner must already hold a session, or this
		// line throws before anything is sent.
		myObj.setSk(EllaDexRunner.getInstance().getSession().SessionKey);
		myObj.setEmail(user.getEmail());
		myObj.setPassword(user.getPassword());
		
		String jsonStr = gson.toJson(myObj);
		
		newJsonStringCallNoHeader("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/PersonLogin",
				jsonStr, 
				new IWebAPIGenericResponse<User>(callback, new TypeToken<User>(){}.getType()), 				
				true,
				"userLogin");
	}

	/**
	 * Facebook login sends only the Facebook user id and access token from the given User. It uses
	 * the same X-token helper as userFacebookRegister.
	 */
	public static void facebookLogin(
			final User user, 
			final Callback<User> callback)
	{
	
		final HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("facebookId", user.getFacebookUserId());
		params.put("facebookaccesstoken", user.getFacebookToken());
		
		
		JSONObject jsonParams = new JSONObject(params);
		
		newJsonObjectCallXToken("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/FacebookLogin",
				jsonParams, 
				new IWebAPIGenericResponse<User>(callback, new TypeToken<User>(){}.getType()), 				
				true,
				"facebookLogin");
	}


	/**
	 * Requests a password reset for the email. The Boolean type token tells the generic response
	 * which type to hand callback. The body is a Gson-serialized User carrying only the session
	 * key and email.
	 */
	public static void forgotPassword
	(
			final String email,
			final Callback<Boolean> callback)
	{
		User myObj = new User();
		Gson gson = new Gson();

		myObj.setSk(EllaDexRunner.getInstance().getSession().SessionKey);
		myObj.setEmail(email);
		
		String jsonStr = gson.toJson(myObj);
		
		newJsonStringCallNoHeader("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/ForgotPassword", 
				jsonStr,
				new IWebAPIGenericResponse<Boolean>(callback, new TypeToken<Boolean>(){}.getType()), 
				true, 
				"forgotPassword");
	}
	
	/**
	 * Fetches advertisements for this app key and device type. This read call records no retry
	 * details.
	 */
	public static void getAdverts
	(
			boolean useSession,
			boolean useAuthentication,
			final Callback<JSONObject> callback)
	{

		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetAdvertisements";
		final String mApiTag = "getAdverts";
		
		try
		{
			JSONObject json = new JSONObject();
			json.put("appKey", UIApplication.getAppContext().getResources().getString(R.string.app_key));
			json.put("deviceType", Constants.DEVICE_TYPE);
			
			newJsonObjectWithContentHeaders(mUrl, json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
		}
		catch (JSONException e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Posts a check-in at a place for a user with optional tagged friends. Before sending, the
	 * call is recorded as the retry candidate unless one with this tag is already stored.
	 */
	public static void addCheckin
	(
			final AccountProvider placeAccountProvider,
			final String providerPlaceId,
			final AccountProvider userAccountProvider,
			final String providerUserId,
			final ArrayList<String> providerFriendUserIds,
			final double latitude,
			final double longitude,
			final String comment,
			boolean useSession,
			boolean useAuthentication,
			final Callback<JSONObject> callback)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddCheckin";
		final String mApiTag = "addCheckin";
		
		// Check-ins carry no image or consent. An empty image string and a null consent fill those
		// slots in the shared details type also used by addPhoto.
		CustomAPICallDetails mCustomAPICallDetails = new CustomAPICallDetails(
				placeAccountProvider,
				providerPlaceId,
				userAccountProvider,
				providerUserId,
				"",
				latitude,
				longitude,
				comment,
				null,
				providerFriendUserIds);
		
		try
		{
			JSONObject json = new JSONObject();
			// Enums are sent as ordinal() positions. Reordering or inserting AccountProvider
			// constants changes the numbers the server receives. For example, the first constant
			// is sent as 0.
			json.put("placeAccountProvider", placeAccountProvider.ordinal());
			json.put("providerPlaceId", providerPlaceId);
			json.put("userAccountProvider", userAccountProvider.ordinal());
			json.put("providerUserId", providerUserId);
			// The friend id list becomes a JSON array in list order. An empty list is sent as [].
			json.put("providerFriendUserIds", new JSONArray(providerFriendUserIds));
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("comment", comment);
			
			// getRetryObj() and its tag must be non-null here. The tag comparison ignores case. If
			// the stored retry object already has this tag, it is left untouched, so a second
			// addCheckin keeps the first call's recorded arguments. Otherwise this call's
			// callback, flags and details replace whatever was stored.
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, null, mCustomAPICallDetails);
			
			newJsonObjectWithContentHeaders(mUrl, json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
			
		} 
		catch (JSONException e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Requests events in a window from 32 hours before now until the start of 2100. It reads up to
	 * 9999 records from index 0.
	 */
	public static void getEvents
	(
			boolean useSession,
			boolean useAuthentication,
			final Callback<JSONObject> callback)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetEvents";
		final String mApiTag = "getEvents";
		
		try
		{
			// Events from 32 hours ago (UTC) onward
			Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Calendar.HOUR shifts the instant itself. For example, if now is 12:00 on the 10th,
			// the start is 04:00 on the 9th, measured in UTC. The UTC zone does not change the
			// instant getTime() returns.
			c1.add(Calendar.HOUR, -32);
			Date startDate = c1.getTime();
			
			// This end calendar uses the device's default time zone. The end instant is therefore
			// local midnight on 1 January 2100, not UTC midnight.
			Calendar c2 = new GregorianCalendar(2100, Calendar.JANUARY, 1, 0,0,0);
			Date endDate = c2.getTime();
			
			JSONObject json = new JSONObject();
			json.put("appKey", UIApplication.getAppContext().getResources().getString(R.string.app_key));
			json.put("deviceType", Constants.DEVICE_TYPE);
			json.put("startDate", Utils.DateToJsonDate(startDate));
			json.put("endDate", Utils.DateToJsonDate(endDate));
			json.put("startIndex", 0);
			// startIndex 0 with maxRecords 9999 asks for all events in one page, up to that count.
			json.put("maxRecords", 9999);
			
			newJsonObjectWithContentHeaders(mUrl, json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
		} 
		catch (JSONException e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Fetches galleries for this app key and device type, first page of up to 9999 records. No
	 * retry details are stored.
	 */
	public static void getGalleries
	(
			boolean useSession,
			boolean useAuthentication,
			final Callback<JSONObject> callback)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetGalleries";
		final String mApiTag = "getGalleries";
		
		try
		{
			JSONObject json = new JSONObject();
			json.put("appKey", UIApplication.getAppContext().getResources().getString(R.string.app_key));
			json.put("deviceType", Constants.DEVICE_TYPE);
			json.put("startIndex", 0);
			json.put("maxRecords", 9999);
			
			newJsonObjectWithContentHeaders(mUrl, json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
		} 
		catch (JSONException e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Submits a guest-list request built from guestlistUser's fields. getGender() must be
	 * non-null, since ordinal() is called on it. Only JSONException is caught, so a
	 * NullPointerException reaches the caller.
	 */
	public static void addGuestlist
	(
			final User guestlistUser,
			boolean useSession,
			boolean useAuthentication,
			final Callback<JSONObject> callback)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddGuestlistRequest";
		final String mApiTag = "addGuestlist";

		try
		{
			JSONObject json = new JSONObject();
			json.put("guestlistId", guestlistUser.getGuestlistId());
			json.put("firstname", guestlistUser.getFirstName());
			json.put("lastname", guestlistUser.getLastName());
			// The date of birth goes through Utils.DateToJsonDate, the same converter used for
			// every date sent by this class.
			json.put("dob", Utils.DateToJsonDate(guestlistUser.getDOB()));
			json.put("gender", guestlistUser.getGender().ordinal());
			json.put("email", guestlistUser.getEmail());
			json.put("mobileNo", guestlistUser.getMobileNo());
			json.put("guestRequestCount", guestlistUser.getPeople());
			json.put("comment", guestlistUser.getComment());
			
			// Here the guest-list User goes into the retry object's user slot, and the
			// custom-details slot is null. This is the reverse of the calls that use
			// CustomAPICallDetails.
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, guestlistUser, null);
			
			newJsonObjectWithContentHeaders(mUrl, json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
		}
		catch (JSONException e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Fetches guest lists from the current instant until local midnight on 1 January 2100. Unlike
	 * getEvents, no hours are subtracted, and no paging fields are sent.
	 */
	public static void getGuestlists
	(
			boolean useSession,
			boolean useAuthentication,
			final Callback<JSONObject> callback)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetGuestlists";
		final String mApiTag = "getGuestlists";

		try
		{
			JSONObject json = new JSONObject();
			
			// As in getEvents, the UTC calendar does not change the instant. startDate is simply
			// now.
			Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Date startDate = c1.getTime();
			
			Calendar c2 = new GregorianCalendar(2100, Calendar.JANUARY, 1, 0,0,0);
			Date endDate = c2.getTime();
			
			
			json.put("appKey", UIApplication.getAppContext().getResources().getString(R.string.app_key));
			json.put("deviceType", Constants.DEVICE_TYPE);
			json.put("startDate", Utils.DateToJsonDate(startDate));
			json.put("endDate", Utils.DateToJsonDate(endDate));
			
			newJsonObjectWithContentHeaders(mUrl, json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
		} 
		catch (JSONException e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * The only instance method here. Calling it needs a WebAPI object. Session and authentication
	 * are both fixed to true. It sends an empty JSON object via getJsonObjectWithContentHeaders
	 * rather than the new-request helper the static calls use.
	 */
	public void getLoyaltyActions(final Callback<JSONObject> callback)
	{
		final String url  = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetLoyaltyActions";
		final String tag = "getLoyaltyActions";
		final boolean useSession = true;
		final boolean useAuthentication = true;

		try 
		{
			JSONObject json = new JSONObject();
			
			getJsonObjectWithContentHeaders(url, json, new IWebAPIGenericResponse<JSONObject>
			(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException
				{
					callback.success(json);
				}
			}
			, true, useSession, useAuthentication, tag);
		}
		catch (Exception e)
		{
			Log.e("WebAPIBase", "getLoyaltyActions: " + e.getMessage());
		}
	}
	
	/**
	 * Fetches the user's loyalty points with an empty body. It records a retry entry with no user
	 * or details, so only the callback, flags and tag can be replayed from it.
	 */
	public static void getLoyaltyUserPoints(boolean useSession, boolean useAuthentication, final Callback<JSONObject> callback)
	{
		final String mUrl  = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetLoyaltyUserPoints";
		final String mApiTag = "getLoyaltyUserPoints";
		
		try 
		{
			JSONObject json = new JSONObject();
			
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, null, null);

			newJsonObjectWithContentHeaders(mUrl, json, 
							new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
												public void success(JSONObject json) throws JSONException
												{
													callback.success(json);
												}
			} , true, useSession, useAuthentication, mApiTag);
		}
		catch (Exception e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Same shape as getLoyaltyUserPoints: empty body, retry entry recorded under its own tag, and
	 * every Exception caught and logged.
	 */
	public static void getLoyaltyVouchers(boolean useSession, boolean useAuthentication, final Callback<JSONObject> callback)
	{
		final String mUrl  = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetLoyaltyVouchers";
		final String mApiTag = "getLoyaltyVouchers";
		
		try 
		{
			JSONObject json = new JSONObject();
			
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, null, null);
			
			newJsonObjectWithContentHeaders(mUrl, json, 
							new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
							public void success(JSONObject json) throws JSONException
							{
								callback.success(json);
							}
		} , true, useSession, useAuthentication, mApiTag);
		}
		catch (Exception e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Fetches metadata with an empty body. Like the loyalty reads, it records a bare retry entry
	 * and catches every Exception.
	 */
	public static void getMetadata(boolean useSession, boolean useAuthentication, final Callback<JSONObject> callback)
	{
		final String mUrl  = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetMetadata";
		final String mApiTag = "getMetadata";
		
		try 
		{
			JSONObject json = new JSONObject();
			
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, null, null);
			
			newJsonObjectWithContentHeaders(mUrl, json, 
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
									public void success(JSONObject json) throws JSONException
									{
										callback.success(json);
									}
					} , true, useSession, useAuthentication, mApiTag);
		}
		catch (Exception e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}

	
	/**
	 * Uploads a photo string with place, user, location, comment and consent. The image goes into
	 * the body as given, with no encoding done here. The same arguments are kept in retry details
	 * before sending.
	 */
	public static void addPhoto
	(
		final AccountProvider placeAccountProvider,
		final String providerPlaceId,
		final AccountProvider userAccountProvider,
		final String providerUserId,
		final String encodedImage,
		final double latitude,
		final double longitude,
		final String comment,
		final UserConsent consent,
		boolean useSession,
		boolean useAuthentication,
		final Callback<JSONObject> callback)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddPhoto";
		final String mApiTag = "addPhoto";
		
		CustomAPICallDetails mCustomAPICallDetails = new CustomAPICallDetails(
				placeAccountProvider,
				providerPlaceId,
				userAccountProvider,
				providerUserId,
				encodedImage,
				latitude,
				longitude,
				comment,
				consent,
				null);

		try
		{
			JSONObject json = new JSONObject();
			json.put("placeAccountProvider", placeAccountProvider.ordinal());
			json.put("providerPlaceId", providerPlaceId);
			json.put("userAccountProvider", userAccountProvider.ordinal());
			json.put("providerUserId", providerUserId);
			json.put("image", encodedImage);
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("comment", comment);
			// consent must be non-null because its ordinal is sent. A null consent throws a
			// NullPointerException that the JSONException catch does not handle.
			json.put("consent", consent.ordinal());
			
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, null, mCustomAPICallDetails);
			
			newJsonObjectWithContentHeaders(mUrl, json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
		} 
		catch (JSONException e) 
		{	
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Fetches one gallery's photos. The tag is "getPhoto", singular, so any tag-based cancel must
	 * use that exact string.
	 */
	public static void getPhotos
	(
		final int galleryId,
		boolean useSession,
		boolean useAuthentication,
		final Callback<JSONObject> callback)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetPhotosByGalleryId";
		final String mApiTag = "getPhoto";
		
		try
		{
			JSONObject json = new JSONObject();
			json.put("appKey", UIApplication.getAppContext().getResources().getString(R.string.app_key));
			json.put("deviceType", Constants.DEVICE_TYPE);
			json.put("galleryId", galleryId);

			
			newJsonObjectWithContentHeaders(mUrl, json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
		} 
		catch (JSONException e) 
		{	
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Records a purchase: value, validation code, location and a list of key/value field maps. The
	 * full argument set is stored as retry details before sending.
	 */
	public static void addPurchase
	(
			final AccountProvider placeAccountProvider,
			final String providerPlaceId,
			final AccountProvider userAccountProvider,
			final String providerUserId,
			final double value,
			final String validationCode,
			final ArrayList<HashMap<String,String>> fields,
			final double latitude,
			final double longitude,
			boolean useSession,
			boolean useAuthentication,
			final Callback<JSONObject> callback)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddPurchase";
		final String mApiTag = "addPurchase";
		
		// This constructor takes purchase values rather than image or consent, so the details
		// object holds whichever shape its caller built.
		CustomAPICallDetails mCustomAPICallDetails = new CustomAPICallDetails(
				placeAccountProvider,
				providerPlaceId,
				userAccountProvider,
				providerUserId,
				value,
				validationCode,
				fields,
				latitude,
				longitude);
		
		try
		{
			JSONObject json = new JSONObject();
			json.put("placeAccountProvider", placeAccountProvider.ordinal());
			json.put("providerPlaceId", providerPlaceId);
			json.put("userAccountProvider", userAccountProvider.ordinal());
			json.put("providerUserId", providerUserId);
			json.put("value", value);
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("validationCode", validationCode);
			
			JSONArray fieldsJson = new JSONArray();
			// Each map becomes one JSON object, appended in list order. For example, two maps,
			// {"a":"1"} and {"b":"2"}, give "fields": [{"a":"1"},{"b":"2"}]. An empty list sends
			// []. A null list throws on size() before anything is sent.
			for(int i = 0; i < fields.size(); i++)
			{
				JSONObject fieldJson = new JSONObject(fields.get(i));
				fieldsJson.put(fieldJson);
			}
			
			
			json.put("fields", fieldsJson);
			
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, null, mCustomAPICallDetails);
			
			newJsonObjectWithContentHeaders(mUrl, json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
		}
		catch (JSONException e)
		{	
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Registers the given push registration id as this device's token. The id alone is stored as
	 * retry details.
	 */
	public static void addPushNotificationsDeviceToken
	(
			final String regId,
			boolean useSession,
			boolean useAuthentication,
			final Callback<JSONObject> callback
	)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/RegisterRemoteNotificationsDeviceToken";
		final String mApiTag = "addPushNotificationsDeviceToken";
		
		CustomAPICallDetails mCustomAPICallDetails = new CustomAPICallDetails(regId);

		try
		{
			JSONObject json = new JSONObject();
			json.put("deviceToken", regId);
			
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, null, mCustomAPICallDetails);
			
			newJsonObjectWithContentHeaders(mUrl, json, 
						new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException
				{
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
		}
		catch(JSONException e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Fetches sections with an empty body and no retry entry. Any Exception is caught and logged.
	 */
	public static void getSections
	(
			boolean useSession,
			boolean useAuthentication,
			final Callback<JSONObject> callback
	)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetSections";
		final String mApiTag = "getSections";
		
		try
		{
			JSONObject json = new JSONObject();
			
			newJsonObjectWithContentHeaders(mUrl, json, 
						new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
						public void success(JSONObject json) throws JSONException
						{
							callback.success(json);
						}
			}, true, useSession, useAuthentication, mApiTag);
		}
		catch(Exception e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Fetches one section's content by id, plus app key and device type. No retry entry is stored.
	 */
	public static void getSectionContent
	(
			final int sectionId,
			boolean useSession,
			boolean useAuthentication,
			final Callback<JSONObject> callback
	)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetSectionContentBySectionId";
		final String mApiTag = "getSectionContent";
		
		try
		{
			JSONObject json = new JSONObject();
			json.put("appKey", UIApplication.getAppContext().getResources().getString(R.string.app_key));
			json.put("deviceType", Constants.DEVICE_TYPE);
			json.put("sectionId", sectionId);
			
			newJsonObjectWithContentHeaders(mUrl, json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
		}
		catch(JSONException e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Validates a user's provider credentials with the server. The body carries provider ordinal,
	 * user id, token, secret and expiry date.
	 */
	public static void authenticateUserCredentials
	(
      		final AccountProvider accountProvider,
    		final String providerUserId,
    		final String providerToken,
    		final String providerSecret,
    		final Date tokenExpires,
	    	final Callback<JSONObject> callback)
	{
		// Session use is forced on and authentication off for this call, whatever the caller
		// wants, because it carries its own credentials.
		final boolean useSession = true;
		final boolean useAuthentication = false;
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/ValidateUser";
		final String mApiTag = "authenticateUserCredentials";
		
		// The retry details keep provider, user id, token and expiry but not providerSecret. This
		// leaves a shape that matches the Facebook path, which always sends an empty secret.
		CustomAPICallDetails mCustomAPICallDetails = new CustomAPICallDetails(
    		accountProvider,
    		providerUserId,
    		providerToken,
    		tokenExpires);
		
		try
		{			
			JSONObject json = new JSONObject();
			json.put("userAccountProvider", accountProvider.ordinal());
			json.put("providerUserId", providerUserId);
			json.put("providerToken", providerToken);
			json.put("providerSecret", providerSecret);
			// tokenExpires passes through Utils.DateToJsonDate. Whatever that converter does with
			// null decides what a missing expiry sends.
			json.put("tokenExpires", Utils.DateToJsonDate(tokenExpires));
			
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, null, mCustomAPICallDetails);
			
			newJsonObjectWithContentHeaders(mUrl, json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, mApiTag);
		} 
		catch (JSONException e) 
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Validates the current Facebook user. This requires Globals.FBUser and
	 * Session.getActiveSession() to be non-null. The token and expiry come from the active
	 * session, and the secret is an empty string.
	 */
	public static void authenticateUserUsingFacebookCredentials(final Callback<JSONObject> callback)
	{
		authenticateUserCredentials(
				AccountProvider.FACEBOOK,
				Globals.FBUser.getId(),
				Session.getActiveSession().getAccessToken(),
				"",
				Session.getActiveSession().getExpirationDate(),
				callback);
	}
	
	/**
	 * Creates a server-side user from a full User profile, including provider credentials. The
	 * whole User is kept in retry details before sending.
	 */
	public static void addUser
	(
			final User user,
    		boolean useSession,
    		boolean useAuthentication,
			final Callback<JSONObject> callback)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddUser";
		final String mApiTag = "addUser";
		
		CustomAPICallDetails mCustomAPICallDetails = new CustomAPICallDetails(user);
		int mMarketingConsent;
		
		UserConsent mc = user.getMarketingConsent();
		// A missing marketing consent is sent as UserConsent.IMPLIED's ordinal. Any set value is
		// sent as its own ordinal.
		if(mc == null)
			mMarketingConsent =  UserConsent.IMPLIED.ordinal();
		else
			mMarketingConsent = user.getMarketingConsent().ordinal();

		try
		{
			JSONObject json = new JSONObject();
			json.put("email", user.getEmail());
			json.put("firstname", user.getFirstName());
			json.put("lastname", user.getLastName());
			json.put("dob", Utils.DateToJsonDate(user.getDOB()));
			json.put("mobileNo", user.getMobileNo());
			// getGender() and, further down, getUserAccountProvider() must be non-null, since
			// their ordinals are read. A null throws before the request is built.
			json.put("gender", user.getGender().ordinal());
			json.put("marketingConsent", mMarketingConsent);
			json.put("password", user.getPassword());
			json.put("userAccountProvider", user.getUserAccountProvider().ordinal());
			json.put("providerUserId", user.getProviderUserId());
			json.put("providerToken", user.getProviderToken());
			json.put("providerSecret", user.getProviderSecret());
			json.put("tokenExpires", Utils.DateToJsonDate(user.getTokenExpires()));
			
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, null, mCustomAPICallDetails);

			newJsonObjectWithContentHeaders(mUrl, json, 
									new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
														public void success(JSONObject json) throws JSONException
														{
															callback.success(json);
														}
			} , true, useSession, useAuthentication, mApiTag);
		}
		catch (JSONException e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Fetches the current user with an empty body. It records a bare retry entry and catches every
	 * Exception.
	 */
	public static void getUser
	(
    		boolean useSession,
    		boolean useAuthentication,
			final Callback<JSONObject> callback) 
	{
		final String mUrl  = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetUser";
		final String mApiTag = "getUser";
		
		try 
		{
			JSONObject json = new JSONObject();
			
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, null, null);

			newJsonObjectWithContentHeaders(mUrl, json, 
								new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
																	public void success(JSONObject json) throws JSONException
																	{
																		callback.success(json);
																	}
								} , true, useSession, useAuthentication, mApiTag);
		}
		catch (Exception e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Updates the profile fields of an existing user and keeps the User in retry details. It sends
	 * no password or provider credentials.
	 */
	public static void updateUser(
			final User user,
    		boolean useSession,
    		boolean useAuthentication,
			final Callback<JSONObject> callback)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/UpdateUser";
		final String mApiTag = "updateUser";
		
		CustomAPICallDetails mCustomAPICallDetails = new CustomAPICallDetails(user);
		
		try
		{
			JSONObject json = new JSONObject();
			json.put("email", user.getEmail());
			json.put("firstname", user.getFirstName());
			json.put("lastname", user.getLastName());
			json.put("dob", Utils.DateToJsonDate(user.getDOB()));
			json.put("mobileNo", user.getMobileNo());
			json.put("gender", user.getGender().ordinal());
			// Unlike addUser there is no IMPLIED fallback, so marketing consent must be set. A
			// null throws a NullPointerException that escapes, because only JSONException is
			// caught.
			json.put("marketingConsent", user.getMarketingConsent().ordinal());
			
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, null, mCustomAPICallDetails);

			newJsonObjectWithContentHeaders(mUrl, json, 
									new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
									public void success(JSONObject json) throws JSONException
									{
										callback.success(json);
									}
			}, true, useSession, useAuthentication, mApiTag);
		}
		catch (JSONException e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Redeems a quantity of one loyalty voucher at a location. The four values are stored as retry
	 * details before sending.
	 */
	public static void addUserRedemption(final int loyaltyVoucherId, final int quantity, final double latitude, final double longitude, boolean useSession,
			boolean useAuthentication, final Callback<JSONObject> callback)
	{
		final String mUrl = "https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddLoyaltyUserRedemption";
		final String mApiTag = "addUserRedemption";
		
		CustomAPICallDetails mCustomAPICallDetails = new CustomAPICallDetails(loyaltyVoucherId, quantity, latitude, longitude);
		
		try
		{
			JSONObject json = new JSONObject();
			json.put("loyaltyVoucherId", loyaltyVoucherId);
			json.put("quantity", quantity);
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			
			if(!UIApplication.getRetryObj().getTag().equalsIgnoreCase(mApiTag))
				UIApplication.setRetryObj(callback, useSession, useAuthentication, mApiTag, null, mCustomAPICallDetails);
			
			newJsonObjectWithContentHeaders(mUrl, json, 
							new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
							public void success(JSONObject json) throws JSONException
							{
								callback.success(json);
							}
		}, true, useSession, useAuthentication, mApiTag);
		}
		catch(JSONException e)
		{
			Log.e("WebAPIBase", mApiTag + ": " + e.getMessage());
		}
	}
	
	/**
	 * Fetches venues for this app key and device type. URL and tag are written inline, and no
	 * retry entry is recorded.
	 */
	public static void getVenues
	(
			final boolean useSession,
			final boolean useAuthentication,
			final Callback<JSONObject> callback) 
	{
		try 
		{
			JSONObject json = new JSONObject();
			json.put("appKey", UIApplication.getAppContext().getResources().getString(R.string.app_key));
			json.put("deviceType", Constants.DEVICE_TYPE);
			
			newJsonObjectWithContentHeaders("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetVenues", json,
					new IWebAPIGenericResponse<JSONObject>(callback, new TypeToken<JSONObject>(){}.getType()){
				public void success(JSONObject json) throws JSONException {
					callback.success(json);
				}
			}, true, useSession, useAuthentication, "getVenues");
		} 
		catch (JSONException e) 
		{	
			Log.e("WebAPIBase", "getVenues: " + e.getMessage());
		}
	}
	
	/**
	 * Cancels requests in the application's request queue whose tag matches the given object. Each
	 * method above passes its tag string to the request helper, such as "getEvents".
	 */
	public static void removeFromQueue(String tag)
	{
		UIApplication.getInstance().getRequestQueue().cancelAll(tag);
	}
	
	/**
	 * Invalidates the request cache entry keyed by this URL. The true argument asks for the entry
	 * to be treated as fully expired, so the next request for it cannot be served from cache.
	 */
	public static void invalidateCache(String url)
	{
		UIApplication.getInstance().getRequestQueue().getCache().invalidate(url, true);
	}
}
