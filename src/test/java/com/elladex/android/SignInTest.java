/*
 * Runs the sign-in flows under Robolectric against the backend: email login, registration,
 * password reset, Facebook sign-in from the drawer, the Facebook screen and a snackbar, and log
 * out. A test fills a form and clicks, then waits for a snackbar, a started activity, a log line
 * or a global to change. It then checks what the backend received through backend.requests and
 * what the app kept in PreferencesHelper and Globals. Helpers read snackbar texts from the
 * window's view tree and run the Facebook screen as its user would, while screens are built by
 * hand from intents taken off each activity's shadow.
 */
package com.elladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elladex.android.activities.FacebookLoginActivity;
import com.elladex.android.activities.LoginActivity;
import com.elladex.android.activities.MainActivity;
import com.elladex.android.activities.RegisterActivity;
import com.elladex.android.entities.User;
import com.elladex.android.events.SignInEvent;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.PreferencesHelper;
import com.elladex.android.helpers.Utils;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class SignInTest extends AppTestCase {

    // ---- helpers ----

    public static class SignInEvents {
        /**
         * Collects each SignInEvent posted while this object is registered on the default
         * EventBus, in order of arrival; tests read the first or the last.
         */
        final List<SignInEvent> seen = new ArrayList<>();
        @Subscribe public void onEvent(SignInEvent e) { seen.add(e); }
    }

    /** The texts of the snackbars shown in the activity. */
    static String snackbars(Activity a) {
        List<View> found = new ArrayList<>();
        // Searches the whole decor view, so a snackbar is found wherever it is attached. Each text
        // found adds itself and a '|', so two snackbars read "A|B|" and callers test with
        // contains.
        find(a.getWindow().getDecorView(), android.support.design.R.id.snackbar_text, found);
        StringBuilder sb = new StringBuilder();
        for (View v : found) sb.append(((TextView) v).getText()).append('|');
        return sb.toString();
    }

    static void find(View v, int id, List<View> out) {
        // Checks v itself before its children and keeps going below a match, so it collects every
        // view with the id, hidden ones included.
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, out);
    }

    static String string(int id) {
        // Reads the string from the application's resources, so snackbar texts are compared with
        // what the app itself shows.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Intent nextStarted(Activity a) {
        // Takes the intent off the queue, so a second call returns the next one. The assert turns
        // a missing start into a clear failure instead of a later null error.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    /** The Facebook screen as its user runs it: terms ticked (consent as given), then Log in with Facebook. */
    static FacebookLoginActivity facebookLogin(Intent intent, boolean consent) {
        FacebookLoginActivity fb = Robolectric.buildActivity(FacebookLoginActivity.class, intent).setup().get();
        // performClick toggles a checkbox, so on a fresh screen it ticks the terms. Consent is
        // clicked only when asked for and otherwise stays as the screen set it.
        fb.findViewById(R.id.chkTerms).performClick();
        if (consent) fb.findViewById(R.id.chkConsent).performClick();
        fb.findViewById(R.id.btnFacebookLogin).performClick();
        return fb;
    }

    // ---- 1. email login ----

    @Test
    public void emailLoginStoresTheUserAndOpensTheMainScreen() throws Exception {
        waitForStartUp();
        // A birth date as the service writes a local one: UTC milliseconds, then the offset.
        backend.data().getJSONArray("Users").getJSONObject(0).put("DoB", "/Date(640846800000-0500)/");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.email, "alex.sample@example.com");
        fill(login, R.id.password, "Nightlife1");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The login screen finishes itself once the main screen is started.
        assertTrue(login.isFinishing());
        // The service receives the SHA-256 of the password, not the password itself, over TLS.
        assertEquals(Utils.generateSHA256("Nightlife1"), backend.requests("PersonLogin").get(0).getString("Password"));
        assertTrue(backend.cameOverTls("PersonLogin"));
        User stored = PreferencesHelper.getUserLogin(login);
        assertEquals("alex.sample@example.com", stored.getEmail());
        assertEquals("Alex", stored.getFirstName());
        // The stored instant equals the millisecond part of the service's value, so the offset is
        // not added to it.
        assertEquals(640846800000L, stored.getDOB().getTime());
        assertNotNull(stored.getAccessToken());
    }

    @Test
    public void emailLoginRejectsEmptyFieldsAShortAndAWrongPasswordAndTellsOfAnUnreadableAnswer() throws Exception {
        waitForStartUp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> snackbars(login).contains(string(R.string.enter_valid_email)));

        fill(login, R.id.email, "alex.sample@example.com");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> snackbars(login).contains(string(R.string.enter_valid_password)));

        fill(login, R.id.password, "abc");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> snackbars(login).contains(string(R.string.validate_password_error)));
        // With both fields empty the email check fires first, with an email but no password the
        // password check, and a three-letter password fails the length check. None of these three
        // sends a request.
        assertTrue(backend.requests("PersonLogin").isEmpty());

        // The service turns a wrong password down; the app says so, stays on the form and stores nobody.
        fill(login, R.id.password, "Nightlife2");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> snackbars(login).contains(string(R.string.alert_login_error_generic_message)));
        // The wrong password reaches the service as the first and only request.
        assertEquals(1, backend.requests("PersonLogin").size());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(PreferencesHelper.getUserLogin(login));

        // An answer the app cannot read (a birth date in another form) reaches the login's failure handler.
        backend.data().getJSONArray("Users").getJSONObject(0).put("DoB", "23/04/1990");
        fill(login, R.id.password, "Nightlife1");
        // The count is taken before the click, so the entry the click adds is read at index logged
        // and not an older one.
        int logged = ShadowLog.getLogsForTag("LoginActivity").size();
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("LoginActivity").size() > logged);
        assertEquals("Error: 0", ShadowLog.getLogsForTag("LoginActivity").get(logged).msg);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(PreferencesHelper.getUserLogin(login));

        // So does a gateway's error page in place of the service's answer.
        backend.data().put("ErrorPages", new JSONObject().put("PersonLogin", "<html><body>Service Unavailable</body></html>"));
        int refused = ShadowLog.getLogsForTag("LoginActivity").size();
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("LoginActivity").size() > refused);
        assertEquals("Error: 0", ShadowLog.getLogsForTag("LoginActivity").get(refused).msg);
    }

    // ---- 2. register ----

    @Test
    public void registerCreatesTheAccountSignsInAndOpensTheMainScreen() throws Exception {
        waitForStartUp();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(reg, R.id.regFirstName, "Jo");
        fill(reg, R.id.regLastName, "Newcomer");
        fill(reg, R.id.regEmail, "jo.newcomer@example.com");
        fill(reg, R.id.regPassword, "Clubbing3");
        fill(reg, R.id.regPwdConfirm, "Clubbing3");
        // The terms box starts unticked, so one click ticks it.
        reg.findViewById(R.id.chkTandC).performClick();
        reg.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), nextStarted(reg).getComponent().getClassName());
        assertEquals(1, backend.requests("PersonRegister").size());
        // After creating the account the app signs in with it, one request each, before it opens
        // the main screen.
        assertEquals(1, backend.requests("PersonLogin").size());
        assertEquals("jo.newcomer@example.com", PreferencesHelper.getUserLogin(reg).getEmail());
        assertEquals("Newcomer", PreferencesHelper.getUserLogin(reg).getLastName());
    }

    @Test
    public void registerRejectsAMismatchedConfirmationNoTermsAndATakenEmail() throws Exception {
        waitForStartUp();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(reg, R.id.regFirstName, "Sam");
        fill(reg, R.id.regLastName, "Taylor");
        fill(reg, R.id.regEmail, "sam.taylor@example.com");
        fill(reg, R.id.regPassword, "Dancefloor2");
        fill(reg, R.id.regPwdConfirm, "Dancefloor3");
        reg.findViewById(R.id.btnRegister).performClick();
        // The mismatched confirmation is caught while the terms are still unticked. Once the
        // confirmation matches, the unticked terms stop the request.
        waitFor(() -> snackbars(reg).contains(string(R.string.password_error)));

        fill(reg, R.id.regPwdConfirm, "Dancefloor2");
        reg.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> snackbars(reg).contains(string(R.string.register_tandc)));
        assertTrue(backend.requests("PersonRegister").isEmpty());
        assertFalse(((CheckBox) reg.findViewById(R.id.chkTandC)).isChecked());   // left to the user

        // Terms ticked, but the email is taken: the app says so; no second account, no sign-in,
        // the form stays.
        reg.findViewById(R.id.chkTandC).performClick();
        reg.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> snackbars(reg).contains(string(R.string.register_failed)));
        // Only the one register request was sent, and no login followed it.
        assertEquals(1, backend.requests("PersonRegister").size());
        assertTrue(backend.requests("PersonLogin").isEmpty());
        assertEquals(2, backend.data().getJSONArray("Users").length());
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    // ---- 3. forgot password ----

    @Test
    public void forgotPasswordShowsTheResetOrTheFailedMessage() throws Exception {
        waitForStartUp();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        login.findViewById(R.id.txtForgotPwd).performClick();
        // Idling the main looper lets the forgot-password form replace the login form before the
        // lifecycle round trip.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        controller.pause().stop().restart().start().resume();   // the user left the app and came back
        fill(login, R.id.forgotPWDEmail, "nobody@example.com");
        login.findViewById(R.id.btnResetPwd).performClick();
        // An email the backend does not know ends in the failed message.
        waitFor(() -> snackbars(login).contains(string(R.string.forgot_pwd_reset_failed)));

        fill(login, R.id.forgotPWDEmail, "sam.taylor@example.com");
        login.findViewById(R.id.btnResetPwd).performClick();
        waitFor(() -> snackbars(login).contains(string(R.string.forgot_pwd_reset)));
        // get(1) is the second ForgotPassword request; the first was for the unknown email.
        assertEquals("sam.taylor@example.com", backend.requests("ForgotPassword").get(1).getString("Email"));
        assertNull(login.findViewById(R.id.forgotPWDEmail));   // back on the login form
        assertNotNull(login.findViewById(R.id.email));
    }

    // ---- 4. Facebook sign-in ----

    @Test
    public void facebookSignInFromTheDrawerSignsInTheKnownUser() throws Exception {
        MainActivity main = main();
        drawerRow(main, "Sign in").performClick();
        Intent next = nextStarted(main);
        assertEquals(FacebookLoginActivity.class.getName(), next.getComponent().getClassName());
        FacebookLoginActivity fb = facebookLogin(next, false);
        // Facebook sign-in finishes asynchronously; Globals.User is set once the app holds the
        // user.
        waitFor(() -> Globals.User != null);

        assertTrue(fb.isFinishing());
        JSONObject validate = backend.requests("ValidateUser").get(0);
        assertEquals("100000000000001", validate.getString("providerUserId"));
        // ValidateUser carries the Facebook user id and the active Session's token. A single
        // GetUser and no AddUser show that the user was already known.
        assertEquals(Session.getActiveSession().getAccessToken(), validate.getString("providerToken"));
        assertEquals(1, backend.requests("GetUser").size());
        assertTrue(backend.requests("AddUser").isEmpty());
        assertEquals("alex.sample@example.com", Globals.User.getEmail());
        assertEquals("alex.sample@example.com", PreferencesHelper.getUserLogin(main).getEmail());
        assertNotNull(Globals.CurrentAuthToken);
    }

    @Test
    public void facebookSignInUpdatesAProfileThatDiffersFromFacebook() throws Exception {
        waitForStartUp();
        JSONObject alex = backend.data().getJSONArray("Users").getJSONObject(0);
        // The last name and gender now differ from the Facebook profile, so sign-in sends
        // UpdateUser. The wait needs both that request and the stored row's change.
        alex.put("LName", "Old-Name").put("Gen", 0);
        facebookLogin(new Intent(RuntimeEnvironment.getApplication(), FacebookLoginActivity.class), false);
        waitFor(() -> !backend.requests("UpdateUser").isEmpty() && "Sample".equals(alex.optString("LName")));

        assertEquals(1, alex.getInt("Gen"));
        assertEquals(1, alex.getInt("MrkConsent"));   // kept as stored
        assertEquals("Sample", Globals.User.getLastName());
    }

    @Test
    public void newFacebookUserFromTheSnackbarLoginIsAddedWithTokenAndConsent() throws Exception {
        waitForStartUp();
        backend.data().getJSONArray("Users").remove(0);   // nobody known with Alex's Facebook id or email
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.mainTabLayout);
        tabs.getTabAt(2).select();                          // Rewards: the vouchers ask to log in
        waitFor(() -> snackbars(main).contains(string(R.string.voucher_list_points_login)));
        // Drains the intents already started, so the next one read is the one the snackbar action
        // starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }   // My Points opened one itself
        List<View> actions = new ArrayList<>();
        // Clicks the action button of the first snackbar found.
        find(main.getWindow().getDecorView(), android.support.design.R.id.snackbar_action, actions);
        actions.get(0).performClick();
        Intent next = nextStarted(main);
        assertEquals(FacebookLoginActivity.class.getName(), next.getComponent().getClassName());

        facebookLogin(next, true);
        waitFor(() -> Globals.User != null && Globals.CurrentUserPoints != null);   // the Rewards tab then reads the points
        JSONObject added = backend.requests("AddUser").get(0);
        assertEquals(Session.getActiveSession().getAccessToken(), added.getString("providerToken"));
        assertEquals(1, added.getInt("marketingConsent"));   // EXPLICIT: shown and ticked
        assertTrue(backend.cameOverTls("AddUser"));
        assertEquals(2, backend.requests("ValidateUser").size());
        assertEquals("alex.sample@example.com", Globals.User.getEmail());
        // The preferences hold the same user id as Globals.User.
        assertEquals(Globals.User.getUserId(), PreferencesHelper.getUserLogin(main).getUserId());
    }

    @Test
    public void newFacebookUserTheServiceDeclinesToAddIsSignedOutOfFacebook() throws Exception {
        waitForStartUp();
        backend.data().getJSONArray("Users").remove(0);
        // The flag makes the backend turn the AddUser request down.
        backend.data().put("AddUserRefused", true);
        SignInEvents events = new SignInEvents();
        EventBus.getDefault().register(events);
        facebookLogin(new Intent(RuntimeEnvironment.getApplication(), FacebookLoginActivity.class), false);
        // The app answers the refusal by closing the Facebook session, so the test waits for that
        // rather than for a user.
        waitFor(() -> Session.getActiveSession() == null);

        assertEquals(1, backend.requests("AddUser").size());
        // The last SignInEvent reports failure, and no user is set.
        assertFalse(events.seen.get(events.seen.size() - 1).getResult());
        assertNull(Globals.User);
    }

    @Test
    public void facebookScreenAsksForTheTermsShowsThemAndCanBeSkipped() throws Exception {
        waitForStartUp();
        FacebookLoginActivity fb = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
        // The consent box shows before any click, with the app's own wording.
        assertEquals(View.VISIBLE, fb.findViewById(R.id.chkConsent).getVisibility());
        assertEquals("Send me news and offers from Club Elladex", ((TextView) fb.findViewById(R.id.chkConsent)).getText().toString());

        fb.findViewById(R.id.btnFacebookLogin).performClick();   // terms not ticked
        assertEquals(string(R.string.facebook_terms_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(Session.getActiveSession());
        // Without the terms nothing signs in and the screen stays open.
        assertFalse(fb.isFinishing());

        fb.findViewById(R.id.txtTermsLink).performClick();
        assertEquals(19, nextStarted(fb).getIntExtra("com.elladex.WEBVIEW_SECTIONID", 0));   // the Terms & Conditions page

        SignInEvents events = new SignInEvents();
        // Registered only now, so seen.get(0) is the event the skip posts and not one from
        // earlier.
        EventBus.getDefault().register(events);
        // The terms are ticked before the skip.
        fb.findViewById(R.id.chkTerms).performClick();
        fb.findViewById(R.id.txtSkip).performClick();
        assertTrue(fb.isFinishing());
        assertTrue(events.seen.get(0).getLoginSkipped());
        assertNull(Session.getActiveSession());
    }

    // ---- 5. sign-out ----

    @Test
    public void logOutFromTheDrawerSignsOut() throws Exception {
        // Signed in before the main screen is built, so its drawer offers Log out.
        signInWithFacebook();
        MainActivity main = main();
        drawerRow(main, "Log out").performClick();
        waitFor(() -> drawerRow(main, "Sign in").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, drawerRow(main, "Log out").getVisibility());
        // Log out clears the user, the Facebook session, the auth token and the Facebook user.
        assertNull(Globals.User);
        assertNull(Session.getActiveSession());
        assertNull(Globals.CurrentAuthToken);
        assertNull(Globals.FBUser);
    }
}
