package com.elladex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.helpers.Globals;
import com.elladex.backend.BackendServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric against the backend stand-in, which the JVM's http proxy
 * settings (pom.xml) put behind the service's URLs. The app keeps its state in statics that a
 * device would lose with the process, so each test ends by clearing them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(Integer.getInteger("backend.port", 8089));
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

    private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
