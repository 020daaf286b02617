/*
 * Hosts any support Fragment whose class name arrives in EXTRA_GENERIC_CLASSNAME, passing all of
 * the intent's extras to it as arguments and showing EXTRA_GENERIC_TITLE in the action bar.
 * Callers add their fragment's own arguments as ordinary extras.
 */
package com.elladex.android.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.elladex.android.R;

public class GenericFragmentActivity extends FragmentActivity {
  public static final String EXTRA_GENERIC_CLASSNAME = "com.elladex.GENERIC_CLASSNAME";
  public static final String EXTRA_GENERIC_TITLE = "com.elladex.GENERIC_TITLE";
  private String TAG = GenericFragmentActivity.class.getSimpleName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_generic_fragment);

      Intent i = getIntent();
      Bundle args = i.getExtras();
      String className = i.getStringExtra(EXTRA_GENERIC_CLASSNAME);
      String title = i.getStringExtra(EXTRA_GENERIC_TITLE);
      // A missing title becomes an empty string, so the action bar shows no title.
      if (title == null) title = "";

      // On recreation the fragment manager restores the fragment already in layout1, so adding a
      // new one would leave two.
      if (savedInstanceState == null) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Fragment.instantiate throws when the name is missing or is not an instantiable Fragment;
        // the catch below only logs it, leaving the screen without content.
        Fragment fragment = Fragment.instantiate(this, className, args);
        ft.replace(R.id.layout1, fragment);
        ft.commit();
      }

      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
      }

    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
}
