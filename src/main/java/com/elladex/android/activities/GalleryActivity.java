/*
 * Shows the photos of one gallery as a full-screen swipeable pager. onCreate reads the Gallery
 * passed under EXTRA_GALLERY_GALLERY, which must be present because its Title and GalleryId are
 * read directly. Photo URLs come either from saved instance state or from WebAPI.getPhotos, whose
 * callback turns the response's "d" array into Photo objects and hands them to onPostExecute. That
 * method keeps each photo's large image URL and builds the pager, or shows a no-content alert. The
 * URL array is saved across recreation so the photos are not fetched again, and onDestroy cancels
 * an unfinished fetch.
 */
package com.elladex.android.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.adapters.ImagePagerAdapter;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.Gallery;
import com.elladex.android.entities.Photo;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.extensions.EnableDisableViewPager;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends BaseActivity {

  public final static String EXTRA_GALLERY_GALLERY = "com.elladex.GALLERY_GALLERY";
  private static final String STATE_IMAGE_URLS = "imageUrls";
  private ProgressBar progressLoading;
  private EnableDisableViewPager viewPager;
  private View rootView;
  private String TAG = GalleryActivity.class.getSimpleName();
  /**
   * Null until the photos are known; onSaveInstanceState stores it only when it is non-null, so a
   * recreation during loading starts the request again.
   */
  private String[] imageUrls = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    rootView = findViewById(android.R.id.content);
    // Set before setContentView so the layout is laid out full-screen from the start.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_gallery);
    //Set background color or background drawable
    FrameLayout layoutParent = (FrameLayout) findViewById(R.id.galleryActivityRoot);
    ColourCode rtnCode = AppSettings.processColourRtnModel(this, "ViewBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
    if (rtnCode.getResId() > 0)
      layoutParent.setBackgroundResource(rtnCode.getResId());
    else if (!rtnCode.getClrName().equalsIgnoreCase(""))
      layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
    progressLoading = (ProgressBar) findViewById(R.id.loading);
    // Shown at once and hidden by onPostExecute or populateAdapter, whichever path supplies the
    // URLs.
    progressLoading.setVisibility(View.VISIBLE);

    // get gallery and set the title
    Gallery gallery = getIntent().getParcelableExtra(EXTRA_GALLERY_GALLERY);
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(gallery.Title);
    }

    // load the photos from network
    viewPager = (EnableDisableViewPager) findViewById(R.id.view_pager);
    // A saved URL array skips the network call entirely; without one the photos are requested
    // again.
    if (savedInstanceState != null && savedInstanceState.containsKey(STATE_IMAGE_URLS)) {
      imageUrls = savedInstanceState.getStringArray(STATE_IMAGE_URLS);
      populateAdapter();
    } else {
      getPhotosAPI(gallery.GalleryId);
    }

  }

  private void getPhotosAPI(int galleryId) {
    try {
      WebAPI.getPhotos(galleryId, false, false, new Callback<JSONObject>() {

        @Override
        public void success(JSONObject result)
            throws JSONException {
          // Each element of "d" becomes one Photo, in the order the server sent them, which is the
          // order of the pages.
          JSONArray jsonArray = result.getJSONArray("d");
          List<Photo> photos = new ArrayList<Photo>();
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            Photo p = new Photo(item);
            photos.add(p);
          }
          onPostExecute(photos);
        }

        @Override
        public void failure(String error, int code) {
          Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
          List<Photo> photos = new ArrayList<Photo>();
          onPostExecute(photos);
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "getPhotosAPI: " + e.getMessage());
    }
  }

  //Called when background work has completed
  private void onPostExecute(List<Photo> photos) {
    try {
      progressLoading.setVisibility(View.GONE);
      // An empty list, whether from a failed request or from a gallery with no photos, ends in the
      // alert path.
      if (photos.size() > 0) {
        List<String> urls = new ArrayList<String>();
        for (Photo p : photos) {
          urls.add(p.LargeImageUrl);
        }
        imageUrls = new String[urls.size()];
        // toArray fills the array passed in when it is large enough, so this is the same sized
        // array, now holding the URLs.
        imageUrls = urls.toArray(imageUrls);
        populateAdapter();
      } else {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(R.string.gallery_list_nocontent);
        dlgAlert.setTitle(R.string.gallery_dialog_no_event_title);
        // Cancelling with back only dismisses the dialog; the activity finishes only through the
        // OK button.
        dlgAlert.setCancelable(true);
        dlgAlert.setPositiveButton(R.string.alert_button_ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
              }
            });
        dlgAlert.create().show();
      }
    } catch (Exception e) {
      Log.e(TAG, "onPostExecute: " + e.getMessage());
    }
  }

  private void populateAdapter() {
    ImagePagerAdapter adapter = new ImagePagerAdapter(this, imageUrls);
    viewPager.setPageMargin(10);
    viewPager.setPageMarginDrawable(R.color.black);
    viewPager.setAdapter(adapter);
    // Always starts at the first image, including after a restore, since the current page is not
    // saved.
    viewPager.setCurrentItem(0);
    // Hidden here as well because the restore path in onCreate does not go through onPostExecute.
    progressLoading.setVisibility(View.GONE);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      // The action bar's up arrow just closes this screen.
      case android.R.id.home:
        finish();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (imageUrls != null)
      outState.putStringArray(STATE_IMAGE_URLS, imageUrls);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    // Cancels requests tagged "getPhoto" (WebAPI.getPhotos' tag) in the shared application queue.
    UIApplication.getInstance().getRequestQueue().cancelAll("getPhoto");
    super.onDestroy();
  }

}
