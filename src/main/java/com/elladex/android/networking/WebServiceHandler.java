/*
 * Wraps each remote service operation in a blocking method that builds a JSON request body, posts
 * it through WebServiceClient.doPost and turns the "d" member of the reply into entity objects: a
 * list for array replies, a single object otherwise. Requests need the app key from resources, the
 * device type and, where sent, enum ordinals and dates formatted by Utils.DateToJsonDate. Loyalty
 * points are shared through Globals.CurrentUserPoints, which GetLoyaltyUserPoints reuses for two
 * minutes; the check-in, share, photo and purchase posts flush it when the server reports success,
 * and a redemption flushes it after any reply that parses. Facebook sign-in may call AddUser and
 * then retry authentication once.
 */
package com.elladex.android.networking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.model.GraphUser;
import com.elladex.android.R;
import com.elladex.android.entities.Advert;
import com.elladex.android.entities.AuthToken;
import com.elladex.android.entities.Colours;
import com.elladex.android.entities.Event;
import com.elladex.android.entities.Gallery;
import com.elladex.android.entities.GenericLoyaltyResponse;
import com.elladex.android.entities.GenericResponse;
import com.elladex.android.entities.Guestlist;
import com.elladex.android.entities.LoyaltyAction;
import com.elladex.android.entities.LoyaltyUserPoints;
import com.elladex.android.entities.LoyaltyUserRedemption;
import com.elladex.android.entities.LoyaltyVoucher;
import com.elladex.android.entities.Metadata;
import com.elladex.android.entities.Photo;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.SectionContent;
import com.elladex.android.entities.Session;
import com.elladex.android.entities.Setting;
import com.elladex.android.entities.User;
import com.elladex.android.entities.Venue;
import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.Gender;
import com.elladex.android.enums.UserConsent;
import com.elladex.android.enums.WebFaultCode;
import com.elladex.android.helpers.Constants;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.Installation;
import com.elladex.android.helpers.MyFacebookHandler;
import com.elladex.android.helpers.Utils;
import com.elladex.android.helpers.EllaDexRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state but the application context, so one instance can serve any number of calls; each
 * call opens its own WebServiceClient and blocks until the reply arrives, so callers must run
 * these methods off the main thread.
 */
public class WebServiceHandler {
	
   /**
    * Set once in the constructor and read by every call for resources, package data, the
    * installation id and the WebServiceClient it opens.
    */
   private Context context;
   
   /**
    * Thrown by GetSession when the handshake reply carries a non-empty Message. It also appears in
    * the throws lists of methods that call doPost and pass its exceptions on.
    */
   public static class SessionException extends Exception {
	   private static final long serialVersionUID = 1L;
	   public  SessionException (String msg) {
		   super (msg);
	   }
   }
	
   /**
    * Carries a numeric fault code next to the message. AuthenticateUserUsingFacebookCredentials
    * branches on the code, and UpdateUser and AddUser raise it with WebFaultCode.UNKNOWN for any
    * local failure.
    */
   public static class WebFaultException extends Exception {
	   
	    private static final long serialVersionUID = 1L;
	    /**
	     * Compared with WebFaultCode constants such as USER_AUTHENTICATION_FAILED and UNKNOWN.
	     */
	    private int Code;
	    
	    public int getCode () { return Code; }
	    public WebFaultException(int code, String message) {
	    	super(message);
	    	Code = code;
	    }
	    
   };
	
   /**
    * The Context passed in must not be null, because its application context is read at once.
    */
   public WebServiceHandler (Context context) {
	   // Keeps only the application context, so a handler kept alive longer than an Activity does
	   // not hold that Activity.
	   this.context = context.getApplicationContext();
   }
   
   /**
    * Performs the device handshake and returns the Session built from the reply. It returns null,
    * instead of throwing, when the app's own package info cannot be read; callers must check for
    * that.
    */
   public Session GetSession () throws JSONException, WebFaultException, SessionException, IOException {
	   	   
	   PackageInfo pInfo = null;
	   // Flag 0 asks for no extra package data; only versionName is read below.
	   try{ pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); }
	   catch (PackageManager.NameNotFoundException nnfe) { return null; }
	   JSONObject json = new JSONObject();
	   json.put("appKey", context.getResources().getString(R.string.app_key));
	   // The installed version comes from the package, so the server sees the build that is
	   // actually running.
	   json.put("installedVersion", pInfo.versionName);
	   json.put("appType", Constants.APP_TYPE);
	   json.put("deviceType", Constants.DEVICE_TYPE);
	   // The model is sent as manufacturer and model joined by " | ", for example "Acme | X1".
	   json.put("deviceModel", Build.MANUFACTURER + " | " + Build.MODEL);
	   json.put("deviceOSName", "Android");
	   json.put("deviceOSVersion", Build.VERSION.RELEASE);
	   // Installation.id supplies the per-install identifier sent as udid.
	   json.put("udid", Installation.id(context));
	   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/DeviceHandshake", json, false, false);
	   JSONObject jresult = new JSONObject(result);
	   // Unlike the list calls, the handshake reply's "d" is one object, and its Message field
	   // doubles as the error channel.
	   JSONObject item = jresult.getJSONObject("d");
	   String message = item.getString("Message");
	   // Any non-empty Message turns into a SessionException and no Session is built; an empty or
	   // missing-text message lets parsing go on.
	   if (!TextUtils.isEmpty(message)) { throw new SessionException(message); }
	   Session session = new Session(item);
	   return session;
   }
   
   /**
    * Returns one Venue per element of the "d" array, in server order; an empty array gives an
    * empty list. JSON errors are thrown to the caller unchanged, as in the other list methods.
    */
   public List<Venue> GetVenues () throws Exception {
	   try{
		   List<Venue> venues = new ArrayList<Venue>();
		   JSONObject json = new JSONObject();
		   json.put("appKey", context.getResources().getString(R.string.app_key));
		   json.put("deviceType", Constants.DEVICE_TYPE);
		   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetVenues", json, false, false);
		   JSONObject jresult = new JSONObject(result);
		   // getJSONArray throws JSONException if "d" is absent or not an array, so a malformed
		   // reply never yields a partial list.
		   JSONArray jsonArray = jresult.getJSONArray("d");
		   for (int i=0; i<jsonArray.length(); i++) {
			   JSONObject item = jsonArray.getJSONObject(i);
			   Venue v = new Venue(item);
			   venues.add(v);
		   }
		   return venues;
	   } catch (JSONException e) { throw e; }
	   
   }
   
   /**
    * Fetches galleries as a single page.
    */
   public List<Gallery> GetGalleries () throws Exception {
	   try{
		   List<Gallery> galleries = new ArrayList<Gallery>();
		   JSONObject json = new JSONObject();
		   json.put("appKey", context.getResources().getString(R.string.app_key));
		   json.put("deviceType", Constants.DEVICE_TYPE);
		   // startIndex 0 with maxRecords 9999 asks for everything up to 9999 records in one
		   // reply; any galleries beyond that count are not fetched.
		   json.put("startIndex", 0);
		   json.put("maxRecords", 9999);
		   
		   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetGalleries", json, false, false);
		   JSONObject jresult = new JSONObject(result);
		   JSONArray jsonArray = jresult.getJSONArray("d");
		   for (int i=0; i<jsonArray.length(); i++) {
			   JSONObject item = jsonArray.getJSONObject(i);
			   Gallery g = new Gallery(item);
			   galleries.add(g);
		   }
		   return galleries;
	   } catch (JSONException e) { throw e; }
	   
   }
   
   /**
    * Fetches the photos of the gallery whose id is passed in.
    */
   public List<Photo> GetPhotos (int galleryId) throws Exception {
	   try{
		   List<Photo> photos = new ArrayList<Photo>();
		   JSONObject json = new JSONObject();
		   json.put("appKey", context.getResources().getString(R.string.app_key));
		   json.put("deviceType", Constants.DEVICE_TYPE);
		   json.put("galleryId", galleryId);
		   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetPhotosByGalleryId", json, false, false);
		   JSONObject jresult = new JSONObject(result);
		   JSONArray jsonArray = jresult.getJSONArray("d");
		   for (int i=0; i<jsonArray.length(); i++) {
			   JSONObject item = jsonArray.getJSONObject(i);
			   Photo p = new Photo(item);
			   photos.add(p);
		   }
		   return photos;
	   } catch (JSONException e) { throw e; }
	   
   }
   
   /**
    * Requests events from 32 hours ago up to the start of 2100, in one page of at most 9999
    * records.
    */
   public List<Event> GetEvents () throws Exception {
	   try{
		   List<Event> events = new ArrayList<Event>();
		   // Starts from the current instant; the UTC zone only affects field arithmetic, and Date
		   // values are zone-free instants.
		   Calendar c =Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		   // Goes back 32 hours so events that began earlier can still be returned. For example, a
		   // call at 12:00 UTC sends a start of 04:00 UTC on the previous day.
		   c.add(Calendar.HOUR, -32);
		   Date startDate = c.getTime();
		   // This GregorianCalendar uses the device's default time zone, so the end instant is
		   // midnight on 1 January 2100 local time.
		   GregorianCalendar gc=new GregorianCalendar(2100, Calendar.JANUARY, 1, 0, 0, 0);
	       Date endDate = gc.getTime(); 
		   JSONObject json = new JSONObject();
		   json.put("appKey", context.getResources().getString(R.string.app_key));
		   json.put("deviceType", Constants.DEVICE_TYPE);
		   json.put("startDate", Utils.DateToJsonDate(startDate));
		   json.put("endDate", Utils.DateToJsonDate(endDate));
		   json.put("startIndex", 0);
		   json.put("maxRecords", 9999);
		   WebServiceClient client = new WebServiceClient(context);
		   
		   String result = client.doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetEvents", json, false, false);
		   JSONObject jresult = new JSONObject(result);
		   JSONArray jsonArray = jresult.getJSONArray("d");
		   for (int i=0; i<jsonArray.length(); i++) {
			   JSONObject item = jsonArray.getJSONObject(i);
			   Event ev = new Event(item);
			   events.add(ev);
		   }
		   return events;
	   } catch (JSONException e) { throw e; }
	   
   }
   
   /**
    * Same window as GetEvents but starting now instead of 32 hours back, and with no startIndex or
    * maxRecords in the request.
    */
   public List<Guestlist> GetGuestlists () throws Exception {
	   try{
		   List<Guestlist> guestlists = new ArrayList<Guestlist>();
		   Calendar c =Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		   Date startDate = c.getTime();
		   GregorianCalendar gc = new GregorianCalendar(2100, Calendar.JANUARY, 1, 0, 0, 0);
	       Date endDate = gc.getTime();
		   JSONObject json = new JSONObject();
		   json.put("appKey", context.getResources().getString(R.string.app_key));
		   json.put("deviceType", Constants.DEVICE_TYPE);
		   json.put("startDate", Utils.DateToJsonDate(startDate));
		   json.put("endDate", Utils.DateToJsonDate(endDate));
		   WebServiceClient client = new WebServiceClient(context);
		   
		   String result = client.doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetGuestlists", json, false, false);
		   JSONObject jresult = new JSONObject(result);
		   JSONArray jsonArray = jresult.getJSONArray("d");
		   for (int i=0; i<jsonArray.length(); i++) {
			   JSONObject item = jsonArray.getJSONObject(i);
			   Guestlist g = new Guestlist(item);
			   guestlists.add(g);
		   }
		   return guestlists;
	   } catch (JSONException e) { throw e; }
   }
   
   /**
    * Returns one Advert per element of the "d" array, in server order.
    */
   public List<Advert> GetAdverts () throws Exception {
	   
	   try{
		   List<Advert> ads = new ArrayList<Advert>();
		   JSONObject json = new JSONObject();
		   json.put("appKey", context.getResources().getString(R.string.app_key));
		   json.put("deviceType", Constants.DEVICE_TYPE);
		   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetAdvertisements", json, false, false);
		   JSONObject jresult = new JSONObject(result);
		   JSONArray jsonArray = jresult.getJSONArray("d");
		   for (int i=0; i<jsonArray.length(); i++) {
			   JSONObject item = jsonArray.getJSONObject(i);
			   Advert ad = new Advert(item);
			   ads.add(ad);
		   }
		   return ads;
	   } catch (JSONException e) { throw e; }
	   
   }
   
   /**
    * Makes one request and splits the reply into sections, plain settings and colour entries, all
    * wrapped in a new Metadata.
    */
   public Metadata GetMetadata () throws Exception {
	   try{
		   List<Section> sections = new ArrayList<Section>();
		   List<Setting> settings = new ArrayList<Setting>();
		   List<Colours> colours = new ArrayList<Colours>();
		   JSONObject json = new JSONObject();
		   WebServiceClient client = new WebServiceClient(context);
		   // The body is empty, unlike the list calls above, and the first boolean flag is true
		   // here.
		   String result = client.doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetMetadata", json, true, false);
		   JSONObject jresult = new JSONObject(result);
		   // Sections and Settings are both read from the "d" object; if either array is missing,
		   // a JSONException stops the method and nothing is returned.
		   JSONArray jsonSections = jresult.getJSONObject("d").getJSONArray("Sections");
		   for (int i=0; i<jsonSections.length(); i++) {
			   JSONObject item = jsonSections.getJSONObject(i);
			   Section s = new Section(item);
			   sections.add(s);
		   }
		   JSONArray jsonSettings = jresult.getJSONObject("d").getJSONArray("Settings");
		   for (int i=0; i<jsonSettings.length(); i++) {
			   JSONObject item = jsonSettings.getJSONObject(i);
			   Setting s = new Setting(item);
			   // Settings whose key starts with "iOS" are colour values; the prefix is stripped from the key
			   if(!(s.Key.equalsIgnoreCase("")) && s.Key.contains("iOS"))
			   {
				   // The contains check above ensures the key has at least three characters, so
				   // substring(0, 3) cannot go out of range; this test requires the prefix to be
				   // at the start, in any letter case.
				   if(s.Key.substring(0, 3).equalsIgnoreCase("iOS"))
				   {
					   Colours c = new Colours(item);
					   // For example a key "iOSHeader" is stored in Colours with Key "Header", the
					   // remainder after the first three characters.
					   String clrKey = s.Key.substring(3);
					   c.Key = clrKey;
					   colours.add(c);
					   Log.d("Colour Key: ", clrKey);
				   }
			   }
			   else{
				   settings.add(s);
			   }
		   }
		   Metadata m = new Metadata();
		   m.Sections = sections;
		   m.Settings = settings;
		   m.Colours = colours;
		   return m;
	   } catch (JSONException e) { throw e; }
	   
   }
   
   /**
    * Sends the push registration id in the deviceToken field and returns the server's
    * GenericResponse unchanged; the caller must check its result.
    */
   public GenericResponse RegisterRemoteNotificationsDeviceToken (String regId) throws JSONException, IOException, WebFaultException, SessionException {
	   
	   JSONObject json = new JSONObject();
	   json.put("deviceToken", regId);
	   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/RegisterRemoteNotificationsDeviceToken", json, true, false);
	   JSONObject jresult = new JSONObject(result);
	   JSONObject item = jresult.getJSONObject("d");
	   GenericResponse r = new GenericResponse(item);
	   return r;
   }
   
   /**
    * Returns one Section per element of "d"; this is a separate call from the sections that
    * GetMetadata returns.
    */
   public List<Section> GetSections () throws Exception {
	   try{
		   List<Section> sections = new ArrayList<Section>();
		   JSONObject json = new JSONObject();
		   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetSections", json, true, true);
		   JSONObject jresult = new JSONObject(result);
		   JSONArray jsonArray = jresult.getJSONArray("d");
		   for (int i=0; i<jsonArray.length(); i++) {
			   JSONObject item = jsonArray.getJSONObject(i);
			   Section s = new Section(item);
			   sections.add(s);
		   }
		   return sections;
	   } catch (JSONException e) { throw e; }
	   
   }
   
   /**
    * Returns the content of one section as a single object parsed from "d".
    */
   public SectionContent GetSectionContent (int sectionId) throws Exception {
	   try{
		   JSONObject json = new JSONObject();
		   json.put("appKey", context.getResources().getString(R.string.app_key));
		   json.put("deviceType", Constants.DEVICE_TYPE);
		   json.put("sectionId", sectionId);
		   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetSectionContentBySectionId", json, false, false);
		   JSONObject jresult = new JSONObject(result);
		   JSONObject item = jresult.getJSONObject("d");
		   SectionContent sc = new SectionContent(item);
		   return sc;
	   } catch (JSONException e) { throw e; }
	   
   }
   
   /**
    * Returns one LoyaltyAction per element of "d"; the body is empty and both flags are true, as
    * in the other loyalty reads.
    */
   public List<LoyaltyAction> GetLoyaltyActions () throws Exception {
	   try{
		   List<LoyaltyAction> actions = new ArrayList<LoyaltyAction>();
		   JSONObject json = new JSONObject();
		   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetLoyaltyActions", json, true, true);
		   JSONObject jresult = new JSONObject(result);
		   JSONArray jsonArray = jresult.getJSONArray("d");
		   for (int i=0; i<jsonArray.length(); i++) {
			   JSONObject item = jsonArray.getJSONObject(i);
			   LoyaltyAction la = new LoyaltyAction(item);
			   actions.add(la);
		   }
		   return actions;
	   } catch (JSONException e) { throw e; }
   }
   
   /**
    * Returns one LoyaltyVoucher per element of "d". It does not catch JSONException, so parsing
    * errors reach the caller directly.
    */
   public List<LoyaltyVoucher> GetLoyaltyVouchers () throws JSONException, IOException, WebFaultException, SessionException {
	   
	   List<LoyaltyVoucher> vouchers = new ArrayList<LoyaltyVoucher>();
	   JSONObject json = new JSONObject();
	   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetLoyaltyVouchers", json, true, true);
	   JSONObject jresult = new JSONObject(result);
	   JSONArray jsonArray = jresult.getJSONArray("d");
	   for (int i=0; i<jsonArray.length(); i++) {
		   JSONObject item = jsonArray.getJSONObject(i);
		   LoyaltyVoucher v = new LoyaltyVoucher(item);
		   vouchers.add(v);
	   }
	   return vouchers;
   }
   
   /**
    * Returns the cached points when they are recent enough; otherwise it fetches them from the
    * server and replaces the cache.
    */
   public LoyaltyUserPoints GetLoyaltyUserPoints () throws JSONException, IOException, WebFaultException, SessionException {
	   LoyaltyUserPoints lp;
	   // The cut-off is two minutes before now in local time; the cache is fresh only if its
	   // Timestamp is strictly later.
	   Calendar cacheCutoff = Calendar.getInstance();
	   cacheCutoff.add(Calendar.MINUTE, -2);
	   // For example a Timestamp of 10:00:30 is reused for a call at 10:02:00 (cut-off 10:00:00)
	   // but not for one at 10:02:31 (cut-off 10:00:31).
	   if (Globals.CurrentUserPoints != null && Globals.CurrentUserPoints.Timestamp.after(cacheCutoff.getTime())) {
		   lp = Globals.CurrentUserPoints;
	   }
	   else {
		   JSONObject json = new JSONObject();
		   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetLoyaltyUserPoints", json, true, true);
		   JSONObject jresult = new JSONObject(result);
		   JSONObject item = jresult.getJSONObject("d");
		   lp = new LoyaltyUserPoints(item);
		   // The new object replaces the shared cache, so later calls within two minutes skip the
		   // network. The POST methods below clear it through LoyaltyUserPoints.flush.
		   Globals.CurrentUserPoints = lp;
	   }
	   
	   return lp;
   }
   
   /**
    * Fetches the current user's profile as a single User parsed from "d".
    */
   public User GetUser () throws JSONException, IOException, WebFaultException, SessionException {
	   try{
		   JSONObject json = new JSONObject();
		   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/GetUser", json, true, true);
		   JSONObject jresult = new JSONObject(result);
		   JSONObject item = jresult.getJSONObject("d");
		   User u = new User(item);
		   return u;
	   } catch (JSONException e) { throw e; }
   }
   
   /**
    * Exchanges third-party account credentials for an AuthToken. A failure reported by the server
    * comes back as WebFaultException, and its code tells an unknown user apart from other faults.
    */
   public AuthToken AuthenticateUser (AccountProvider accountProvider, String providerUserId, String providerToken, String providerSecret, Date tokenExpires) throws JSONException, IOException, WebFaultException, SessionException {
	   JSONObject json = new JSONObject();
	   // The provider is sent by ordinal, so reordering AccountProvider constants would change the
	   // value the server receives.
	   json.put("userAccountProvider", accountProvider.ordinal());
	   json.put("providerUserId", providerUserId);
	   json.put("providerToken", providerToken);
	   json.put("providerSecret", providerSecret);
	   // tokenExpires is formatted by Utils.DateToJsonDate, the format used for every date in
	   // these requests.
	   json.put("tokenExpires", Utils.DateToJsonDate(tokenExpires));
	   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/ValidateUser", json, true, false);
	   JSONObject jresult = new JSONObject(result);
	   JSONObject item = jresult.getJSONObject("d");
	   AuthToken token = new AuthToken(item);
	   return token;
   }
   
   /**
    * Signs in with a Facebook session and profile. When creation is allowed and the server rejects
    * the user, it registers the account from the profile and retries.
    */
   public AuthToken AuthenticateUserUsingFacebookCredentials (com.facebook.Session fbSession, GraphUser fbUser, boolean allowCreateUser) throws JSONException, IOException, SessionException, WebFaultException {
	   AuthToken token;
	   try {
		   // An empty string is sent as providerSecret; only the access token and its expiry
		   // describe the session.
		   token = AuthenticateUser(AccountProvider.FACEBOOK, fbUser.getId(), fbSession.getAccessToken(), "", fbSession.getExpirationDate());
	   }
	   catch (WebFaultException wfe) {
		   // 503 means the user is unknown: create the account once, then retry
		   if (wfe.getCode() == WebFaultCode.USER_AUTHENTICATION_FAILED) {
			   // Creation is allowed once per sign-in. Any other fault code, or a second
			   // authentication failure, is rethrown to the caller.
			   if (allowCreateUser) {
				   AddUser(MyFacebookHandler.getEmailFromFBUser(fbUser), fbUser.getFirstName(), fbUser.getLastName(), MyFacebookHandler.getDoBFromFBUser(fbUser), "", MyFacebookHandler.getGenderFromFBUser(fbUser), EllaDexRunner.getInstance().getMarketingConsent(), "", AccountProvider.FACEBOOK, fbUser.getId(), fbSession.getAccessToken(), "", fbSession.getExpirationDate());
				   // The retry passes false, so recursion stops after one retry; if AddUser itself
				   // fails, its WebFaultException propagates and no retry happens.
				   token = AuthenticateUserUsingFacebookCredentials(fbSession, fbUser, false);
			   }
			   else throw wfe;
		   }
		   else throw wfe;
	   }
	   return token;
   }
   
   /**
    * Sends the full profile and throws a WebFaultException if the update does not succeed. It has
    * no return value, so success is signalled only by the absence of an exception.
    */
   public void UpdateUser (String email, String firstname, String lastname, Date dob, String mobileNo, Gender gender, UserConsent marketingConsent) throws WebFaultException {
	   // The first catch rethrows WebFaultException as it is, so a server fault keeps its own
	   // code. Everything else, including JSON, IO and session errors, is mapped to UNKNOWN with
	   // an empty message.
	   try{
		   JSONObject json = new JSONObject();
		   json.put("email", email);
		   
		   json.put("firstname", firstname);
		   json.put("lastname", lastname);
		   json.put("dob", Utils.DateToJsonDate(dob));
		   json.put("mobileNo", mobileNo);
		   // gender and marketingConsent go out as ordinals; a null value for either fails here
		   // and is reported as UNKNOWN.
		   json.put("gender", gender.ordinal());
		   json.put("marketingConsent", marketingConsent.ordinal());
		   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/UpdateUser", json, true, true);
		   JSONObject jresult = new JSONObject(result);
		   JSONObject item = jresult.getJSONObject("d");
		   GenericResponse response = new GenericResponse(item);
		   // A reply that parses but has a false Result is reported the same way as a local
		   // failure: code UNKNOWN with an empty message.
		   if (!response.Result) throw new WebFaultException(WebFaultCode.UNKNOWN, "");
	   }
	   catch (WebFaultException ex) { throw ex; }
	   catch (Exception e) { throw new WebFaultException(WebFaultCode.UNKNOWN, ""); }
   }
   
   /**
    * Registers a user with profile, password and provider credentials in a single request; it
    * reports errors with the same mapping to WebFaultException as UpdateUser.
    */
   public void AddUser (String email, String firstname, String lastname, Date dob, String mobileNo, Gender gender, UserConsent marketingConsent, String password, AccountProvider userAccountProvider, String providerUserId, String providerToken, String providerSecret, Date tokenExpires) throws WebFaultException {
	   try {
		   JSONObject json = new JSONObject();
		   json.put("email", email);
		   json.put("firstname", firstname);
		   json.put("lastname", lastname);
		   json.put("dob", Utils.DateToJsonDate(dob));
		   json.put("mobileNo", mobileNo);
		   json.put("gender", gender.ordinal());
		   json.put("marketingConsent", marketingConsent.ordinal());
		   json.put("password", password);
		   json.put("userAccountProvider", userAccountProvider.ordinal());
		   json.put("providerUserId", providerUserId);
		   json.put("providerToken", providerToken);
		   json.put("providerSecret", providerSecret);
		   json.put("tokenExpires", Utils.DateToJsonDate(tokenExpires));

		   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddUser", json, true, false);
		   JSONObject jresult = new JSONObject(result);
		   JSONObject item = jresult.getJSONObject("d");
		   GenericResponse response = new GenericResponse(item);
		   // A false Result here is thrown out of the Facebook sign-in retry branch, so that
		   // sign-in fails with code UNKNOWN.
		   if (!response.Result) throw new WebFaultException(WebFaultCode.UNKNOWN, "");
	   }
	   catch (WebFaultException ex) { throw ex; }
	   catch (Exception e) { throw new WebFaultException(WebFaultCode.UNKNOWN, ""); }
   }
   
   /**
    * Asks for a place on a guestlist and returns the server's GenericResponse without checking its
    * result.
    */
   public GenericResponse PostGuestlistRequest (int guestlistId, String firstname, String lastname, Date dob, Gender gender, String email, String mobileNo, int people, String comment) throws JSONException, IOException, WebFaultException, SessionException {
	   JSONObject json = new JSONObject();
	   json.put("guestlistId", guestlistId);
	   json.put("firstname", firstname);
	   json.put("lastname", lastname);
	   json.put("dob", Utils.DateToJsonDate(dob));
	   json.put("gender", gender.ordinal());
	   json.put("email",  email);
	   json.put("mobileNo", mobileNo);
	   // The party size goes out under the server's field name guestRequestCount.
	   json.put("guestRequestCount", people);
	   json.put("comment", comment);
	   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddGuestlistRequest", json, true, false);
	   JSONObject jresult = new JSONObject(result);
	   JSONObject item = jresult.getJSONObject("d");
	   GenericResponse r = new GenericResponse(item);
	   return r;
   }
   
   /**
    * Records a check-in at a provider place and reports the loyalty outcome to the caller.
    */
   public GenericLoyaltyResponse PostCheckin (AccountProvider placeAccountProvider, String providerPlaceId, AccountProvider userAccountProvider, String providerUserId, ArrayList<String> providerFriendUserIds, double latitude, double longitude, String comment) throws JSONException, IOException, WebFaultException, SessionException {
	   JSONObject json = new JSONObject();
	   json.put("placeAccountProvider", placeAccountProvider.ordinal());
	   json.put("providerPlaceId", providerPlaceId);
	   json.put("userAccountProvider", userAccountProvider.ordinal());
	   json.put("providerUserId", providerUserId);
	   // The friend ids become a JSON array of strings; an empty list sends an empty array.
	   json.put("providerFriendUserIds", new JSONArray(providerFriendUserIds));
	   json.put("latitude", latitude);
	   json.put("longitude", longitude);
	   json.put("comment", comment);
	   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddCheckin", json, true, true);
	   JSONObject jresult = new JSONObject(result);
	   JSONObject item = jresult.getJSONObject("d");
	   GenericLoyaltyResponse lr = new GenericLoyaltyResponse(item);
	   // Only a successful check-in clears the cached points, so the next GetLoyaltyUserPoints
	   // call fetches fresh totals instead of reusing a value that is up to two minutes old.
	   if (lr.Result) LoyaltyUserPoints.flush();
	   return lr;
   }
   
   /**
    * Records an app share with optional friend ids and a location; on success it clears the cached
    * points, as PostCheckin does.
    */
   public GenericLoyaltyResponse PostAppShare (AccountProvider userAccountProvider, String providerUserId, ArrayList<String> providerFriendUserIds, double latitude, double longitude, String comment) throws JSONException, IOException, WebFaultException, SessionException {
	   JSONObject json = new JSONObject();
	   json.put("userAccountProvider", userAccountProvider.ordinal());
	   json.put("providerUserId", providerUserId);
	   json.put("providerFriendUserIds", new JSONArray(providerFriendUserIds));
	   json.put("latitude", latitude);
	   json.put("longitude", longitude);
	   json.put("comment", comment);
	   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddAppShare", json, true, true);
	   JSONObject jresult = new JSONObject(result);
	   JSONObject item = jresult.getJSONObject("d");
	   GenericLoyaltyResponse lr = new GenericLoyaltyResponse(item);
	   if (lr.Result) LoyaltyUserPoints.flush();
	   return lr;
   }
   
   /**
    * Uploads one photo as an already encoded string together with place, user, location and
    * consent.
    */
   public GenericLoyaltyResponse PostPhoto (AccountProvider placeAccountProvider, String providerPlaceId, AccountProvider userAccountProvider, String providerUserId, String encodedImage, double latitude, double longitude, String comment, UserConsent consent) throws JSONException, IOException, WebFaultException, SessionException {
	   JSONObject json = new JSONObject();
	   json.put("placeAccountProvider", placeAccountProvider.ordinal());
	   json.put("providerPlaceId", providerPlaceId);
	   json.put("userAccountProvider", userAccountProvider.ordinal());
	   json.put("providerUserId", providerUserId);
	   json.put("image", encodedImage);
	   json.put("latitude", latitude);
	   json.put("longitude", longitude);
	   json.put("comment", comment);
	   // Consent is sent as an ordinal, like the other enum fields.
	   json.put("consent", consent.ordinal());
	   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddPhoto", json, true, true);
	   JSONObject jresult = new JSONObject(result);
	   JSONObject item = jresult.getJSONObject("d");
	   GenericLoyaltyResponse lr = new GenericLoyaltyResponse(item);
	   if (lr.Result) LoyaltyUserPoints.flush();
	   return lr;
   }
   
   /**
    * Records a purchase value and validation code, plus extra key/value fields, and clears the
    * cached points when the server reports success.
    */
   public GenericLoyaltyResponse PostPurchase (AccountProvider placeAccountProvider, String providerPlaceId, AccountProvider userAccountProvider, String providerUserId, double value, String validationCode, ArrayList<HashMap<String, String>> fields, double latitude, double longitude) throws JSONException, IOException, WebFaultException, SessionException {
	   JSONObject json = new JSONObject();
	   json.put("placeAccountProvider", placeAccountProvider.ordinal());
	   json.put("providerPlaceId", providerPlaceId);
	   json.put("userAccountProvider", userAccountProvider.ordinal());
	   json.put("providerUserId", providerUserId);
	   json.put("value", value);
	   json.put("latitude", latitude);
	   json.put("longitude", longitude);
	   json.put("validationCode", validationCode);
	   // Each map in fields becomes one JSON object of its string pairs, in list order. For
	   // example two maps give a two-element array, and an empty list sends an empty array.
	   JSONArray fieldsJson = new JSONArray();
	   for (int i=0; i<fields.size(); i++) {
		   JSONObject fieldJson = new JSONObject(fields.get(i));
		   fieldsJson.put(fieldJson);
	   }
	   json.put("fields", fieldsJson);
	   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddPurchase", json, true, true);
	   JSONObject jresult = new JSONObject(result);
	   JSONObject item = jresult.getJSONObject("d");
	   GenericLoyaltyResponse lr = new GenericLoyaltyResponse(item);
	   if (lr.Result) LoyaltyUserPoints.flush();
	   return lr;
   }
   
   /**
    * Redeems a quantity of one voucher at a location and returns the redemption parsed from "d".
    */
   public LoyaltyUserRedemption PostUserRedemption (int loyaltyVoucherId, int quantity, double latitude, double longitude) throws JSONException, IOException, WebFaultException, SessionException {
	   JSONObject json = new JSONObject();
	   json.put("loyaltyVoucherId", loyaltyVoucherId);
	   json.put("quantity", quantity);
	   json.put("latitude", latitude);
	   json.put("longitude", longitude);
	   String result = new WebServiceClient(context).doPost("https://wcf.venuehost.example/EllaDexService.svc/json/2012/09/AddLoyaltyUserRedemption", json, true, true);
	   JSONObject jresult = new JSONObject(result);
	   JSONObject item = jresult.getJSONObject("d");
	   LoyaltyUserRedemption lr = new LoyaltyUserRedemption(item);
	   // The cache is cleared whatever the reply says, because a redemption changes the balance; a
	   // JSON or network failure earlier in the method skips the flush.
	   LoyaltyUserPoints.flush();
	   return lr;
   }
   
}
