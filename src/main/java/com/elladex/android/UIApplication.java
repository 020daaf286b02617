/*
 * Sets up process-wide services when the app starts and hands them out through static accessors.
 * onCreate records the instance and application context, configures Universal Image Loader, resets
 * the failure counter and the retry holder, and initialises EllaDexRunner. Network code shares one
 * Volley RequestQueue, created on first use, and tags each request so a group can be cancelled
 * together. One failure counter and one CustomRetryObject hold state for retrying a JSON call.
 * mInstance, mContext and mRetryObj stay null until onCreate has run, so code that runs earlier
 * sees null from their getters.
 */
package com.elladex.android;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.elladex.android.entities.CustomAPICallDetails;
import com.elladex.android.entities.CustomRetryObject;
import com.elladex.android.entities.User;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.interfaces.Callback;

import org.json.JSONObject;

public class UIApplication extends Application {
  /**
   * Log or request TAG
   */
  private static final String TAG = "UIApplication";
  private static Context mContext;
  /**
   * Shared across all callers; changed only through setFailedCount and onCreate.
   */
  private static int mFailedCount = 0;
  /**
   * One holder reused by every caller, so a later setRetryObj overwrites the details stored by an
   * earlier one.
   */
  private static CustomRetryObject<JSONObject> mRetryObj;

  /**
   * Global request queue for Volley
   */
  private static RequestQueue mRequestQueue;

  /**
   * A singleton instance of the application class for easy access in other places
   */
  public static UIApplication mInstance;


  private static ImageLoader mImageLoader;

  @Override
  public void onCreate() {
    super.onCreate();
    mInstance = this;
    mContext = getApplicationContext();
    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .threadPoolSize(3)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .memoryCacheSize(1500000) // 1.5 Mb
        .denyCacheImageMultipleSizesInMemory()
        .discCacheFileNameGenerator(new Md5FileNameGenerator())
        .enableLogging() // Not necessary in common
        .build();
    // The library singleton has to be initialised with this configuration before any image is
    // displayed through it; onCreate runs before any activity, so every screen finds it ready.
    com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
    mFailedCount = 0;
    mRetryObj = new CustomRetryObject<JSONObject>();
    EllaDexRunner.getInstance().init(getApplicationContext());
  }

  /**
   * @return UIApplication singleton instance
   */
  public static synchronized UIApplication getInstance() {
    return mInstance;
  }

  public static Context getAppContext() {
    return mContext;
  }

  public static int getFailedCount() {
    return mFailedCount;
  }

  /**
   * Only an argument of exactly 1 counts as an increment; any other value resets to zero. From 0,
   * two calls with 1 return 1 then 2, and a following call with 0 or 5 returns 0.
   */
  public static int setFailedCount(int increment) {
    if (increment == 1) {
      mFailedCount++;
    } else {
      mFailedCount = 0;
    }
    return mFailedCount;
  }

  public static CustomRetryObject<JSONObject> getRetryObj() {
    return mRetryObj;
  }

  /**
   * Writes every field into the existing holder instead of making a new one, so any caller already
   * holding the result of getRetryObj sees the new values.
   */
  public static CustomRetryObject<JSONObject> setRetryObj(Callback<JSONObject> callback, boolean useSession
      , boolean useAuthentication, String tag, User user, CustomAPICallDetails customAPICallDetails) {
    mRetryObj.setCallback(callback);
    mRetryObj.setUseSession(useSession);
    mRetryObj.setUseAuthentication(useAuthentication);
    mRetryObj.setTag(tag);
    mRetryObj.setUser(user);
    mRetryObj.setCustomAPICallDetails(customAPICallDetails);
    return mRetryObj;
  }

  /**
   * Replaces the holder with a fresh instance; references obtained earlier keep pointing at the
   * old object and its old details.
   */
  public static CustomRetryObject resetRetryObj() {
    mRetryObj = new CustomRetryObject();
    return mRetryObj;
  }

  public RequestQueue getRequestQueue() {

    // The queue is built on the first call and reused afterwards, so every request in the app
    // shares one queue and one cache.
    if (mRequestQueue == null) {
      mRequestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    return mRequestQueue;
  }

  /**
   * TextUtils.isEmpty treats null as empty too, so both a null and an empty tag leave the request
   * tagged "UIApplication", the same tag the one-argument overload uses.
   */
  public <T> void addToRequestQueue(Request<T> req, String tag) {
    // set the default tag if tag is empty
    req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
    getRequestQueue().add(req);
  }

  public <T> void addToRequestQueue(Request<T> req) {
    req.setTag(TAG);
    getRequestQueue().add(req);
  }

  public void cancelPendingRequests(Object tag) {
    // Reads the field instead of calling getRequestQueue, so cancelling before any request was
    // queued does not create a queue.
    if (mRequestQueue != null) {
      mRequestQueue.cancelAll(tag);
    }
  }
}
