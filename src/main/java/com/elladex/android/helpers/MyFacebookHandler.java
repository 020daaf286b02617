package com.elladex.android.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.activities.FacebookLoginActivity;
import com.elladex.android.entities.AuthToken;
import com.elladex.android.entities.GenericResponse;
import com.elladex.android.entities.User;
import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.Gender;
import com.elladex.android.enums.WebFaultCode;
import com.elladex.android.events.AuthenticationStateEvent;
import com.elladex.android.events.SignInEvent;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;
import com.elladex.android.networking.WebServiceHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFacebookHandler {

	private static final String TAG = "MyFacebookHandler";
	
	private static final List<String> PERMISSIONS_REQUIRED_LEVEL1 = Arrays.asList("public_profile", "email", "user_friends", "user_birthday", "read_stream");
	private static final List<String> PERMISSIONS_REQUIRED_LEVEL2 = Arrays.asList("public_profile", "email", "user_friends", "user_birthday");

	private Context mContext = null;
	private String mProvidorName = "";

	/**
	 * A successful open fetches the Facebook profile, stores it in Globals.FBUser and then
	 * authenticates against the backend. An exception is only logged, and no event is posted.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			if (exception != null)
			{
				Log.e(TAG, "Facebook Status Callback Exception:" + exception.getMessage());
				return;
			}

			if (session.isOpened())
			{
				Request.GraphUserCallback fbCallBack = new Request.GraphUserCallback()
				{
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null)
						{
							Globals.FBUser = user;

							authenticateUserCredentialsAPI(true);
						}
					}
				};

				Request userMeRequest = Request.newMeRequest(session, fbCallBack);
				Bundle bundle = new Bundle();
				// getDoBFromFBUser, getEmailFromFBUser and getGenderFromFBUser read birthday,
				// email and gender. Each must stay in this field list, or the helper falls back to
				// null, "" or UNKNOWN.
				bundle.putString("fields", "id,name,first_name,last_name,gender,birthday,email");
				userMeRequest.setParameters(bundle);

				userMeRequest.executeAsync();

			}
			else if (session.isClosed())
			{
				// A closed session clears its cached token and both globals, then reports a
				// logged-out state with message id 0.
				session.closeAndClearTokenInformation();
				Globals.FBUser = null;
				Globals.CurrentAuthToken = null;
				if (state == SessionState.CLOSED_LOGIN_FAILED) {
				}
				EventBus.getDefault().post(new AuthenticationStateEvent(true, false, 0));
			}
		}
	};

	/**
	 * Every open and permission check goes through here, so they all follow the current
	 * AppSettings flag.
	 */
	private List<String> requiredPermissions() {
		if (AppSettings.getFBCanReadStream()) {
			return PERMISSIONS_REQUIRED_LEVEL1;
		} else {
			return PERMISSIONS_REQUIRED_LEVEL2;
		}
	}

	public MyFacebookHandler(Context context)
	{
		mContext = context;
	}

	public void initialiseSession()
	{
		Session activeSession = Session.getActiveSession();
		// Only a missing or closed session is replaced. An opened or token-loaded session is kept.
		if ((activeSession == null) || activeSession.isClosed())
		{
			// create a new session object
			Session session = new Session(mContext);

			// set the new session as the active session
			Session.setActiveSession(session);
		}
	}

	//Closes the session.
	public void closeAndClearTokenInformation()
	{
		Session activeSession = Session.getActiveSession();
		if (activeSession != null)
		{
			activeSession.closeAndClearTokenInformation();
			// The sign-out event is posted only when an active session existed.
			EventBus.getDefault().post(new SignInEvent(false, ""));
		}
	}

	//Clears Facebooks cached session  / tokens etc.
	public void resetFacebookSession()
	{
		//Make sure active session is set.
		Session activeSession = Session.getActiveSession();
		// A closed session is swapped for a fresh one before it is cleared. With no active
		// session, nothing is closed and no event is posted.
		if (activeSession != null)
		{
			//Create new session for Facebook if the current one is closed.
			this.initialiseSession();
		}

		//Close facebook, which clears tokens.
		this.closeAndClearTokenInformation();
	}

	//Attempts to open a session if not already open.
	//If allowLoginUI is true then login UI will be displayed (or back to application.)
	//If showLoginActivity is true, then login UI will be displayed in the FacebookLoginActivity.
	//If showNewTaskFlag is true, then the FacebookLoginActivity will be shown as a new task.
	//Returns indication of whether the session is open.
	public boolean openSession(Context context, boolean allowLoginUI, boolean showLoginActivity, boolean showNewTaskFlag)
	{
		//Make sure active session is set.
		Session activeSession = Session.getActiveSession();
		if ((activeSession == null) || activeSession.isClosed())
		{
			//No usable session exists, so create new session for Facebook.
			this.initialiseSession();

			//Get newly created session.
			activeSession = Session.getActiveSession();
		}

		//Open session if not already open.
		if (activeSession.isOpened() == false)
		{
			//Open session with read permissions if user allowed.
			if (allowLoginUI || (activeSession.getState() == SessionState.CREATED_TOKEN_LOADED))
			{
				//N.B. we don't use the login activity if session state is currently created token loaded i.e. it has been closed,
				//  but not logged out and the tokens are still loaded so this could be silently reopened without the UI.
				if (showLoginActivity && (activeSession.getState() != SessionState.CREATED_TOKEN_LOADED))
				{
					Intent intent = new Intent(context, FacebookLoginActivity.class);
					if (showNewTaskFlag)
					{
						//Create new task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}

					//Show activity!
					context.startActivity(intent);
				}
				else
				{
					//Configure callback to callback method.
					Session.OpenRequest op = new Session.OpenRequest((Activity)context);
					op.setCallback(callback);
					op.setPermissions(requiredPermissions());
					activeSession.openForRead(op);
				}
			}
		}

		//Return indication of whether session is open.
		return activeSession.isOpened();
	}

	//Returns true if all required read permissions are allowed.
	//As Facebook now allows individual permissions to be declined / removed etc. - we need to check here.
	public boolean checkReadPermissions(Activity activity, int requestCode)
	{
		return this.checkReadPermissions(activity, requestCode, null);
	}

	//Returns true if all required read permissions are allowed.
	//As Facebook now allows individual permissions to be declined / removed etc. - we need to check here.
	public boolean checkReadPermissions(Fragment fragment, int requestCode)
	{
		return this.checkReadPermissions(fragment, requestCode, null);
	}

	//Returns true if all required read permissions are allowed.
	//As Facebook now allows individual permissions to be declined / removed etc. - we need to check here.
	private boolean checkReadPermissions(Object activityOrFragment, int requestCode, Session.StatusCallback callback)
	{
		//Get activity from parameter - if fragment extract activity.
		Activity activity = null;
		if (activityOrFragment instanceof Fragment)
		{
			//Get fragment's activity.
			activity = ((Fragment)activityOrFragment).getActivity();
		}
		else
		{
			//Assume passed as or extends Activity.
			activity = (Activity)activityOrFragment;
		}

		//Open session if possible, without showing login UI.
		boolean hasPermission = true;
		// If no session can be opened without UI, hasPermission stays true and nothing is
		// requested.
		if (this.isSessionOpen(activity, true, false))
		{
			//Check that all required permissions are granted and none declined.
			Session activeSession = Session.getActiveSession();

			// Both conditions must hold: every required permission is granted and none of them
			// appears among the declined ones.
			hasPermission = activeSession.getPermissions().containsAll(requiredPermissions());
			for (String perm:requiredPermissions()) {
				if (activeSession.getDeclinedPermissions().contains(perm)) {
					hasPermission = false;
				}
			}

			//If does not have the permission, then request it explicitly.
			if (!hasPermission)
			{
				// The request runs asynchronously, and its result comes back to the activity or
				// fragment under requestCode. This call still returns false.
				this.requestReadPermissions(activityOrFragment, requestCode, callback);
			}
		}

		//Return indication of permission.
		return hasPermission;
	}

	//Requests read permissions from the user.
	public void requestReadPermissions(Fragment fragment, int permissionRequestCode)
	{
		this.requestReadPermissions(fragment, permissionRequestCode, null);
	}

	//Requests read permissions from the user.
	public void requestReadPermissions(Activity activity, int permissionRequestCode)
	{
		this.requestReadPermissions(activity, permissionRequestCode, null);
	}

	//Requests read permissions from the user.
	private void requestReadPermissions(Object activityOrFragment, int permissionRequestCode, Session.StatusCallback callback)
	{
		//Get activity from parameter - if fragment extract activity.
		Activity activity = null;
		if (activityOrFragment instanceof Fragment)
		{
			//Get fragment's activity.
			activity = ((Fragment)activityOrFragment).getActivity();
		}
		else
		{
			//Assume passed as or extends Activity.
			activity = (Activity)activityOrFragment;
		}

		//Open session if possible, without showing login UI.
		if (this.isSessionOpen(activity, true, false))
		{
			Session activeSession = Session.getActiveSession();

			//Add or request from activity / fragment allowed.
			Session.NewPermissionsRequest request = null;
			List<String> perms = requiredPermissions();
			// The Fragment constructor keeps the result routed to the fragment rather than its
			// activity.
			if (activityOrFragment instanceof Activity)
			{
				request = new Session.NewPermissionsRequest((Activity)activityOrFragment, perms);
			}
			else if (activityOrFragment instanceof Fragment)
			{
				request = new Session.NewPermissionsRequest((Fragment)activityOrFragment, perms);
			}

			//Set request code and optional callback.
			request.setRequestCode(permissionRequestCode);
			if (callback != null)
			{
				request.setCallback(callback);
			}

			//Request read permissions from user.
			activeSession.requestNewReadPermissions(request);
		}
	}

	//Returns indication of whether session is open, optionally letting us automatically open.
	public boolean isSessionOpen(Context context, boolean requestOpen, boolean requestOpenUI)
	{
		boolean isOpen = false;
		Session activeSession = Session.getActiveSession();
		if ((activeSession != null) && activeSession.isOpened())
		{
			//Already open - return true.
			isOpen = true;
		}
		else if (requestOpen)
		{
			//Create session, passing in whether user UI allowed to log in if required.
			isOpen = this.openSession(context, requestOpenUI, requestOpenUI, false);
		}

		//Return indication of whether facebook open.
		return isOpen;
	}

	//Handles facebook API call error, displaying dialog.
	public void handleAPICallError(FacebookRequestError error, Activity context)
	{
		//Only handle error if an error exists.
		if (error != null)
		{
			int errorTitle = R.string.alert_facebook_error_generic_title;
			int errorMessageId = R.string.alert_facebook_error_generic_message;
			// Code 506 gets its own title and message. shouldNotifyUser uses the SDK's message id
			// but keeps the generic title.
			if (error.getErrorCode() == 506)
			{
				//Duplicate error.
			    errorTitle = R.string.alert_facebook_error_duplicate_title;
			    errorMessageId = R.string.alert_facebook_error_duplicate_message;
			}
			else if (error.shouldNotifyUser())
			{
				//Use the message Facebook provides for the user.
				errorMessageId = error.getUserActionMessageId();
			}
			else
			{
				//The generic message applies.
				Log.d(TAG, "Unexpected error posting to open graph:" + error.toString());

			}

			//Display error dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			//Set error message and title.
			builder.setMessage(errorMessageId);
			builder.setTitle(errorTitle);

			//Add OK button.
			builder.setPositiveButton(R.string.alert_button_ok, null);

			//Allow cancel.
			builder.setCancelable(true);

			//Display dialog.
			builder.show();
		}
	}

	public static Gender getGenderFromFBUser(GraphUser fbUser) {
		// Gender
		String fbGender = (String) fbUser.getProperty("gender");
		// Matching ignores case. Null or any other value gives UNKNOWN.
		return (fbGender != null && fbGender.equalsIgnoreCase("MALE")) ? Gender.MALE : ((fbGender != null && fbGender.equalsIgnoreCase("FEMALE")) ? Gender.FEMALE : Gender.UNKNOWN);
	}

	public static Date getDoBFromFBUser(GraphUser fbUser) {
		// DOB
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dob = null;
		try {
			String dobString = fbUser.getBirthday();
			if (dobString != null) {
				dob = sdf.parse(dobString);
			}
		} catch (ParseException e1) {

		}
		return dob;
	}

	public static String getEmailFromFBUser(GraphUser fbUser) {
		// Email
		String email = null;
		// Never returns null, and a missing email becomes "". The profile comparisons read that as
		// "keep the stored email".
		if (fbUser.getProperty("email") != null) {
			email = fbUser.getProperty("email").toString();
		}
		email = email == null ? "" : email;
		return email;
	}

	/**
	 * Authenticates, then loads the user. Any exception there resets the session and reports the
	 * generic login error.
	 */
	private class LoginAsync extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
			boolean userValid = false;
			WebServiceHandler ws = new WebServiceHandler(mContext.getApplicationContext());
			try {
				Globals.CurrentAuthToken = ws.AuthenticateUserUsingFacebookCredentials(Session.getActiveSession(), Globals.FBUser, true);
				Globals.User = ws.GetUser();
				if (Globals.User != null) {
					userValid = true;
					PreferencesHelper.storeUserLogin(Globals.User, UIApplication.getAppContext());
				}
			} catch (Exception e) {
				resetFacebookSession();
				return new AsyncTaskResult<Boolean>(e, R.string.alert_login_error_generic_message);
			}
			try {
				String email = getEmailFromFBUser(Globals.FBUser);
				Date dob = getDoBFromFBUser(Globals.FBUser);
				Gender gender = getGenderFromFBUser(Globals.FBUser);

				User user = Globals.User;
				// An empty Facebook email counts as a match. Dates of birth match when equal or
				// both null. Any difference triggers the update below.
				if (
						(user.getEmail().equals(email) || email.length() == 0) &&
						user.getFirstName().equals(Globals.FBUser.getFirstName()) &&
						user.getLastName().equals(Globals.FBUser.getLastName()) &&
						((user.getDOB() != null && user.getDOB().equals(dob)) || (user.getDOB() == null && dob == null)) &&
						user.getGender().equals(gender)
				) {
					// all details are the same between Facebook user and Venue App user
				} else {
					// details differ between Facebook user and Venue App user, so update user
					if (email.length() != 0) user.setEmail(email);
					user.setFirstName(Globals.FBUser.getFirstName());
					user.setLastName(Globals.FBUser.getLastName());
					// A missing Facebook birthday never clears a stored one.
					if (dob != null) user.setDOB(dob);
					user.setGender(gender);
					Globals.User = user;
					ws.UpdateUser(user.getEmail(), user.getFirstName(), user.getLastName(), user.getDOB(), user.getMobileNo(), user.getGender(), user.getMarketingConsent());
				}
			} catch (WebServiceHandler.WebFaultException e) {
				int exceptionMessageResourceId = R.string.alert_login_error_generic_message;
				// Web fault 501 maps to the duplicate-email message, and every other code maps to
				// the generic one.
				if (e.getCode() == WebFaultCode.ACCOUNT_EMAIL_ALREADY_REGISTERED) exceptionMessageResourceId = R.string.alert_login_error_duplicate_email_message;
					return new AsyncTaskResult<Boolean>(e, exceptionMessageResourceId);
			}

			// Posted from the background thread, before onPostExecute posts the authentication
			// result.
			EventBus.getDefault().post(new SignInEvent(userValid, Globals.FBUser.getName()));
			return new AsyncTaskResult<Boolean>(true);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			if (result.getError() != null) {
				EventBus.getDefault().post(new AuthenticationStateEvent(true, false, result.getExceptionMessageResourceId()));
			} else {
				EventBus.getDefault().post(new AuthenticationStateEvent(true, true, 0));
			}
		}
	}

	/**
	 * The User built here is only used if the backend reports an unknown user, and is then
	 * registered by addUserAPI. With callGetUser false, the profile is not fetched or compared.
	 */
	private void authenticateUserCredentialsAPI(final boolean callGetUser) {
		try {
			final User user = new User();
			GraphUser fbUser = Globals.FBUser;
			user.setEmail(getEmailFromFBUser(fbUser));
			user.setFirstName(fbUser.getFirstName());
			user.setLastName(fbUser.getLastName());
			user.setDOB(getDoBFromFBUser(fbUser));
			user.setMobileNo("");
			user.setGender(getGenderFromFBUser(fbUser));
			user.setMarketingConsent(EllaDexRunner.getInstance().getMarketingConsent());
			user.setPassword("");
			user.setUserAccountProvider(AccountProvider.FACEBOOK);
			user.setProviderUserId(fbUser.getId());
			user.setProviderToken(Session.getActiveSession().getAccessToken());
			user.setProviderSecret("");
			user.setTokenExpires(Session.getActiveSession().getExpirationDate());
			// Passed as the format argument of the duplicate-email message.
			mProvidorName = AccountProvider.FACEBOOK.name();

			WebAPI.authenticateUserCredentials(AccountProvider.FACEBOOK, Globals.FBUser.getId(), Session.getActiveSession().getAccessToken(), "", Session.getActiveSession().getExpirationDate(), new Callback<JSONObject>() {
				@Override
				public void success(JSONObject result) throws JSONException {
					JSONObject item = result.getJSONObject("d");
					AuthToken token = new AuthToken(item);

					Globals.CurrentAuthToken = token;
					if (callGetUser) {
						getUserAPI();
					} else {
						EventBus.getDefault().post(new SignInEvent(true, Globals.FBUser.getName()));
					}
				}

				@Override
				public void failure(String error, int code) {
					// Only 503 leads anywhere. Other failure codes post no event and leave the
					// session open.
					if (code == WebFaultCode.USER_AUTHENTICATION_FAILED) {
						// unknown user
						addUserAPI(user);
					}
				}
			});

		} catch (Exception e) {
			Log.e(TAG, "authenticateUserCredentialsAPI: " + e.getMessage());
		}

	}

	private void getUserAPI() {
		try {
			WebAPI.getUser(true, true, new Callback<JSONObject>() {
				@Override
				public void success(JSONObject result) throws JSONException {
					JSONObject item = result.getJSONObject("d");
					User user = new User(item);
					String email = getEmailFromFBUser(Globals.FBUser);
					Date dob = getDoBFromFBUser(Globals.FBUser);
					Gender gender = getGenderFromFBUser(Globals.FBUser);

					if (
							(user.getEmail().equals(email) || email.length() == 0) &&
									user.getFirstName().equals(Globals.FBUser.getFirstName()) &&
									user.getLastName().equals(Globals.FBUser.getLastName()) &&
									((user.getDOB() != null && user.getDOB().equals(dob)) || (user.getDOB() == null && dob == null)) &&
									user.getGender().equals(gender)
							) {
						// all details are the same between Facebook user and Venue App user
					} else {
						// details differ between Facebook user and Venue App user, so update user
						if (email.length() != 0) user.setEmail(email);
						user.setFirstName(Globals.FBUser.getFirstName());
						user.setLastName(Globals.FBUser.getLastName());
						if (dob != null) user.setDOB(dob);
						user.setGender(gender);
						updateUserAPI(user);
					}
					// The login is stored and SignInEvent posted without waiting for
					// updateUserAPI. That call reports its own AuthenticationStateEvent.
					PreferencesHelper.storeUserLogin(user, UIApplication.getAppContext());
					Globals.User = user;
					EventBus.getDefault().post(new SignInEvent(true, Globals.FBUser.getName()));
				}

				@Override
				public void failure(String error, int code) {
					if (code == WebFaultCode.ACCOUNT_EMAIL_ALREADY_REGISTERED) {
						// The duplicate-email message is formatted with mProvidorName, which
						// authenticateUserCredentialsAPI sets first.
						EventBus.getDefault().post(new AuthenticationStateEvent(true, false, mContext.getString(R.string.alert_login_error_duplicate_email_message, mProvidorName)));
					} else {
						EventBus.getDefault().post(new AuthenticationStateEvent(true, false, R.string.alert_login_error_generic_message));
					}
					// The session is reset after any failure, so the next attempt starts without
					// cached tokens.
					resetFacebookSession();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "getUserAPI: " + e.getMessage());
			resetFacebookSession();
		}
	}


	private void addUserAPI(final User user) {
		try {
			WebAPI.addUser(user, true, false, new Callback<JSONObject>() {
				@Override
				public void success(JSONObject result) throws JSONException {
					JSONObject item = result.getJSONObject("d");
					GenericResponse response = new GenericResponse(item);
					if (response.getResult()) {
						// Reauthenticates and loads the freshly registered user, as for a known one.
						authenticateUserCredentialsAPI(true);
					} else {
						resetFacebookSession();
						EventBus.getDefault().post(new AuthenticationStateEvent(true, false, R.string.alert_login_error_generic_message));
					}
				}

				@Override
				public void failure(String error, int code) {
					resetFacebookSession();
					if (code == WebFaultCode.ACCOUNT_EMAIL_ALREADY_REGISTERED) {
						EventBus.getDefault().post(new AuthenticationStateEvent(true, false, mContext.getString(R.string.alert_login_error_duplicate_email_message, mProvidorName)));
					} else {
						EventBus.getDefault().post(new AuthenticationStateEvent(true, false, R.string.alert_login_error_generic_message));
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "addUserAPI: " + e.getMessage());
		}
	}

	private void updateUserAPI(User user) {
		try {
			WebAPI.updateUser(user, true, true, new Callback<JSONObject>() {
				@Override
				public void success(JSONObject result) throws JSONException {
					JSONObject item = result.getJSONObject("d");
					GenericResponse response = new GenericResponse(item);
					if (response.getResult()) {
						EventBus.getDefault().post(new AuthenticationStateEvent(true, true, 0));
					} else {
						EventBus.getDefault().post(new AuthenticationStateEvent(true, false, R.string.alert_login_error_generic_message));
					}
				}

				@Override
				public void failure(String error, int code) {
					EventBus.getDefault().post(new AuthenticationStateEvent(true, false, R.string.alert_login_error_generic_message));
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "updateUserAPI: " + e.getMessage());
		}
	}


}
