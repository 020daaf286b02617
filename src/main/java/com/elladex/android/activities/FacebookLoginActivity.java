/*
 * Shows the Facebook sign-in screen with optional marketing-consent and terms checkboxes, coloured
 * from AppSettings. onCreate applies the colours and setupUI shows or hides the checkboxes. Each
 * exit first passes checkTermsAgreed: skipLogin posts a SignInEvent and closes, while login stores
 * the user's marketing consent, shows a progress dialog and opens a Facebook session. If
 * openSession returns false, the screen stays open until onActivityResult receives the Facebook
 * result, forwards it to the active Session, dismisses the dialog and finishes. Back presses are
 * ignored, so the user can leave only through these paths.
 */
package com.elladex.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.elladex.android.R;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.enums.UserConsent;
import com.elladex.android.events.SignInEvent;
import com.elladex.android.fragments.WebViewFragment;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.EllaDexRunner;

import org.greenrobot.eventbus.EventBus;

public class FacebookLoginActivity extends BaseActivity {
  private static final String TAG = FacebookLoginActivity.class.getSimpleName();
  private TextView mDescription;
  private TextView mHeader;
  private CheckBox mMarketingConsentCheckbox;
  private CheckBox mTermsAgreeCheckbox;
  private TextView mSkip;
  private TextView mTermsLinkTextView;

  /**
   * Null until login runs; onActivityResult checks for null because a result can come back without
   * a dialog having been created.
   */
  ProgressDialog progressDialog = null;

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_facebook_login);

    ColourCode rtnCode;
    View view = findViewById(android.R.id.content);
    mHeader = (TextView) view.findViewById(R.id.txtHeader);
    mDescription = (TextView) view.findViewById(R.id.txtDescription);
    mMarketingConsentCheckbox = (CheckBox) view.findViewById(R.id.chkConsent);
    mTermsAgreeCheckbox = (CheckBox) view.findViewById(R.id.chkTerms);
    mTermsLinkTextView = (TextView) view.findViewById(R.id.txtTermsLink);
    // The link text is taken out of focus handling; showTerms is its click handler.
    mTermsLinkTextView.setFocusable(false);
    mSkip = (TextView) view.findViewById(R.id.txtSkip);
    //Set background color or background drawable
    RelativeLayout layoutParent = (RelativeLayout) view.findViewById(R.id.facebookLoginRoot);

    // Every colour below is resolved the same way: a resource id above zero wins, otherwise a
    // non-empty colour name is parsed, otherwise the layout's own colour stays. Color.parseColor
    // throws IllegalArgumentException for a name it cannot parse.
    rtnCode = AppSettings.processColourRtnModel(this, "FacebookBackgroundColour", DefaultColourResource.USE_RESOURCE);
    if (rtnCode.getResId() > 0)
      layoutParent.setBackgroundResource(rtnCode.getResId());
    else if (!rtnCode.getClrName().equalsIgnoreCase(""))
      layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
    //Header text color
    rtnCode = AppSettings.processColourRtnModel(this, "FacebookTextColour", DefaultColourResource.USE_RESOURCE);
    if (rtnCode.getResId() > 0)
      mHeader.setTextColor(ContextCompat.getColor(this, rtnCode.getResId()));
    else if (!rtnCode.getClrName().equalsIgnoreCase(""))
      mHeader.setTextColor(Color.parseColor(rtnCode.getClrName()));
    //Description text color
    rtnCode = AppSettings.processColourRtnModel(this, "FacebookTextColour", DefaultColourResource.USE_RESOURCE);
    if (rtnCode.getResId() > 0)
      mDescription.setTextColor(ContextCompat.getColor(this, rtnCode.getResId()));
    else if (!rtnCode.getClrName().equalsIgnoreCase(""))
      mDescription.setTextColor(Color.parseColor(rtnCode.getClrName()));
    //MarketingConsent text color
    rtnCode = AppSettings.processColourRtnModel(this, "FacebookTextColour", DefaultColourResource.USE_RESOURCE);
    if (rtnCode.getResId() > 0)
      mMarketingConsentCheckbox.setTextColor(ContextCompat.getColor(this, rtnCode.getResId()));
    else if (!rtnCode.getClrName().equalsIgnoreCase(""))
      mMarketingConsentCheckbox.setTextColor(Color.parseColor(rtnCode.getClrName()));
    //TermsAgree text color
    rtnCode = AppSettings.processColourRtnModel(this, "FacebookTextColour", DefaultColourResource.USE_RESOURCE);
    if (rtnCode.getResId() > 0)
      mTermsAgreeCheckbox.setTextColor(ContextCompat.getColor(this, rtnCode.getResId()));
    else if (!rtnCode.getClrName().equalsIgnoreCase(""))
      mTermsAgreeCheckbox.setTextColor(Color.parseColor(rtnCode.getClrName()));
    //Terms Link text color
    rtnCode = AppSettings.processColourRtnModel(this, "FacebookTextColour", DefaultColourResource.USE_RESOURCE);
    if (rtnCode.getResId() > 0)
      mTermsLinkTextView.setTextColor(ContextCompat.getColor(this, rtnCode.getResId()));
    else if (!rtnCode.getClrName().equalsIgnoreCase(""))
      mTermsLinkTextView.setTextColor(Color.parseColor(rtnCode.getClrName()));
    //Skip text color
    rtnCode = AppSettings.processColourRtnModel(this, "FacebookTextColour", DefaultColourResource.USE_RESOURCE);
    if (rtnCode.getResId() > 0)
      mSkip.setTextColor(ContextCompat.getColor(this, rtnCode.getResId()));
    else if (!rtnCode.getClrName().equalsIgnoreCase(""))
      mSkip.setTextColor(Color.parseColor(rtnCode.getClrName()));

    // setup UI based on appsettings
    setupUI();

  }

  /**
   * Leaving the body empty, without calling super, keeps the activity open on back.
   */
  @Override
  public void onBackPressed() {
    // do not allow back press
  }

  /* setup the ui based on appsettings */
  private void setupUI() {
    // marketing consents
    if (AppSettings.getMarketingConsentShow()) {
      mMarketingConsentCheckbox.setText(AppSettings.getMarketingConsentText());
      // Pre-checking comes from settings; login reads the box's state at tap time, so a
      // pre-checked box the user leaves alone counts as explicit consent.
      mMarketingConsentCheckbox.setChecked(AppSettings.getMarketingConsentPreChecked());
      mMarketingConsentCheckbox.setVisibility(View.VISIBLE);
    } else {
      mMarketingConsentCheckbox.setVisibility(View.GONE);
    }

    // terms and agree
    if (AppSettings.getTermsAgreeShow()) {
      mTermsAgreeCheckbox.setVisibility(View.VISIBLE);
      mTermsLinkTextView.setVisibility(View.VISIBLE);
    } else {
      mTermsAgreeCheckbox.setVisibility(View.GONE);
      mTermsLinkTextView.setVisibility(View.GONE);
    }
  }

  // checks if terms has been agreed or not. Returns true if terms agreed, or, terms not required so skip, 
// or, terms required and is agreed to
// false means terms required, but user has not agreed. Show alert to user. 
  private boolean checkTermsAgreed() {
    boolean agreed = true;
    // The checkbox is consulted only when the terms section is shown; when it is hidden the result
    // is always true, whatever the box's state.
    if (AppSettings.getTermsAgreeShow() && !mTermsAgreeCheckbox.isChecked()) {
      agreed = false;
      // The alert only informs the user; dismissing it leaves them on this screen to tick the box
      // and tap again.
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      alertDialog.setMessage(getString(R.string.facebook_terms_alert));
      alertDialog.setPositiveButton(getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });
      alertDialog.show();
    }
    return agreed;
  }

  /**
   * Does nothing when the configured section id is zero or negative. Otherwise it opens
   * GenericFragmentActivity hosting a WebViewFragment, which receives the section id in its
   * arguments because all extras are forwarded to the fragment.
   */
  public void showTerms(View v) {

    int sectionId = AppSettings.getTermsAgreeSectionId();
    if (sectionId > 0) {
      Intent in = new Intent(this, GenericFragmentActivity.class);
      Bundle myArgs = new Bundle();
      myArgs.putInt("com.elladex.WEBVIEW_SECTIONID", sectionId);
      in.putExtras(myArgs);
      in.putExtra(GenericFragmentActivity.EXTRA_GENERIC_CLASSNAME, WebViewFragment.class.getName());
      in.putExtra(GenericFragmentActivity.EXTRA_GENERIC_TITLE, getString(R.string.facebook_terms_view_title));
      // Request code 1 matches no case in onActivityResult, so returning from the terms page only
      // brings the user back here.
      startActivityForResult(in, 1);
    }
  }

  public void skipLogin(View v) {
    // return if terms are not agreed
    if (!checkTermsAgreed()) return;

    // post a sign in event flagging that Facebook is skipped
    EventBus.getDefault().post(new SignInEvent(true));
    finish();
  }

  @SuppressWarnings("deprecation")
  public void login(View v) {

    // return if terms are not agreed
    if (!checkTermsAgreed()) return;

    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage("Connecting to Facebook...");
    progressDialog.setIndeterminate(true);
    progressDialog.show();

    // Consent is recorded before the session is opened: EXPLICIT when the box is shown and ticked,
    // DENIED when shown and unticked, and IMPLIED when the box is hidden.
    if (AppSettings.getMarketingConsentShow()) {
      if (mMarketingConsentCheckbox.isChecked())
        EllaDexRunner.getInstance().setMarketingConsent(UserConsent.EXPLICIT);
      else
        EllaDexRunner.getInstance().setMarketingConsent(UserConsent.DENIED);
    } else {
      EllaDexRunner.getInstance().setMarketingConsent(UserConsent.IMPLIED);
    }
    // A true result closes the screen at once; otherwise it stays open and waits for the result
    // handled in onActivityResult.
    if (EllaDexRunner.getInstance().getFB().openSession(this, true, false, false)) {
      finish();
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      // Facebook login request code
      case 64206: {
        // The active Session must receive the result so the Facebook SDK can finish the login it
        // started from openSession.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        Log.i(TAG, "Facebook Activity Result received");
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // The screen closes whatever resultCode says, so a cancelled login also leaves this
        // activity.
        finish();
      }
    }
  }
}
