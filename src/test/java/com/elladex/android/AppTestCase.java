package com.elladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.elladex.android.activities.FacebookLoginActivity;
import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.activities.MainActivity;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.helpers.Globals;
import com.elladex.backend.BackendServer;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Runs the app under Robolectric against the backend stand-in, which the JVM's http and https
 * proxy settings (pom.xml) put behind the service's URLs. The tests trust the stand-in's
 * certificate; the app keeps the platform's certificate and host checks. Robolectric's Conscrypt
 * provider is off: put first, it breaks the JDK's own TLS, which HttpsURLConnection uses. The app
 * keeps its state in statics that a device would lose with the process, so each test ends by
 * clearing them.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestCase {
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(Integer.getInteger("backend.port", 8089));
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("backend", backend.certificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @After
    public void clearProcessState() throws Exception {
        RequestQueue queue = (RequestQueue) setStatic(UIApplication.class, "mRequestQueue", null);
        if (queue != null) queue.stop();
        setStatic(EllaDexRunner.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        com.facebook.Session.setActiveSession(null);
        Globals.CurrentAuthToken = null;
        Globals.User = null;
        Globals.FBUser = null;
        Globals.CurrentUserPoints = null;
        Globals.setSelectedUsers(null);
        backend.reset();
    }

    /** Runs the main looper, where Volley and the Facebook stand-in deliver, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the start-up chain that UIApplication.onCreate began. */
    protected static void waitForStartUp() throws InterruptedException {
        waitFor(() -> EllaDexRunner.getInstance().isInitialised);
    }

    /** The main screen, once the app has started. */
    protected static MainActivity main() throws InterruptedException {
        waitForStartUp();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The main screen's drawer row labelled text. */
    protected static View drawerRow(Activity main, String text) {
        ViewGroup rows = main.findViewById(R.id.navDrawerFragRoot);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString().equals(text)) return row;
        }
        throw new AssertionError("no drawer row " + text);
    }

    /** Taps the drawer row labelled text and returns the intent it starts. */
    protected static Intent tapDrawerRow(Activity main, String text) {
        drawerRow(main, text).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The screen that the drawer row labelled text opens, reached as its user reaches it: from the main screen. */
    protected static GenericFragmentActivity fromDrawer(String text) throws InterruptedException {
        return fromDrawer(main(), text);
    }

    /** The screen that the drawer row labelled text opens on the given main screen. */
    protected static GenericFragmentActivity fromDrawer(Activity main, String text) {
        return Robolectric.buildActivity(GenericFragmentActivity.class, tapDrawerRow(main, text)).setup().get();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void fill(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    protected static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in with Facebook as the app's user does, once the app has started: the screen built without an intent. */
    protected static void signInWithFacebook() throws InterruptedException {
        waitForStartUp();
        signInWithFacebook(null);
    }

    /** Signs in on the Facebook screen the intent starts: terms ticked, Log in with Facebook; /me -> ValidateUser -> GetUser. */
    protected static void signInWithFacebook(Intent intent) throws InterruptedException {
        FacebookLoginActivity login = Robolectric.buildActivity(FacebookLoginActivity.class, intent).setup().get();
        login.findViewById(R.id.chkTerms).performClick();
        login.findViewById(R.id.btnFacebookLogin).performClick();
        waitFor(() -> Globals.User != null && Globals.CurrentAuthToken != null);
    }

    /** The device's location: GPS on, a fix at the venue; the location permission granted only if asked. */
    protected static void atTheVenue(boolean grantPermission) {
        if (grantPermission) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.8225);
        fix.setLongitude(-0.1372);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Answers the system's location prompt: granted, or closed without an answer. */
    protected static void answerLocationPrompt(Activity a, boolean grant) {
        IntentForResult prompt = shadowOf(a).getNextStartedActivityForResult();
        String[] asked = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        Intent answer = null;
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
        }
        shadowOf(a).receiveResult(prompt.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
