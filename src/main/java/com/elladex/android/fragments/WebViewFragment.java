/*
 * Shows web content in a fragment, taken from one of three sources each time loadContent runs: a
 * section saved in the instance state, a section fetched from the server by id, or a URL from the
 * arguments. Placeholder tokens in that URL are filled from the app key, the session and the
 * logged-in user. The server path finishes asynchronously in onPostExecute. tel: and mailto: links
 * are handed to other apps. If the URL needed user data while nobody was logged in, a later
 * successful authentication event runs loadContent again.
 */
package com.elladex.android.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.SectionContent;
import com.elladex.android.entities.User;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.enums.Gender;
import com.elladex.android.events.AuthenticationStateEvent;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment displaying a web view.
 */
public class WebViewFragment extends BaseFragment {
    public static final String TAG = "WebViewFragment";

    /**
     * Argument keys. The URL is used only when it is non-empty, and the section id only when the
     * URL is empty and no saved state exists.
     */
    public static final String EXTRA_WEBVIEW_SECTIONID = "com.elladex.WEBVIEW_SECTIONID";
    public static final String EXTRA_WEBVIEW_URL = "com.elladex.WEBVIEW_URL";
    /**
     * Bundle key for the fetched section, so a recreated fragment can redraw it without a second
     * request.
     */
    public static final String STATE_SECTION_CONTENT = "sectionContent";
    private View rootView;
    private SectionContent sectionContent = null;
    /**
     * Set when the URL holds a user-specific token but no user is logged in. onEvent reloads only
     * while this is true.
     */
    private boolean requiresAuth = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.rootView = this.getView();
        // Runs after the view exists, because loadContent finds its children through getView().
        loadContent(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so authentication events reach onEvent only while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadContent(Bundle savedInstanceState) {
        FrameLayout layoutParent = (FrameLayout) this.getView().findViewById(R.id.fragWebViewRoot);
        // A positive resource id is applied first; otherwise a non-empty colour string is parsed.
        // With BACKGROUND_DARK, a missing 'ViewBackgroundColour' entry falls back to '#000000'.
        ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if (rtnCode.getResId() > 0) {
            layoutParent.setBackgroundResource(rtnCode.getResId());
        } else {
            if (rtnCode.getClrName().equalsIgnoreCase("") == false) {
                layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
            }
        }
        ProgressBar progress = (ProgressBar) this.getView().findViewById(R.id.loading);
        progress.setVisibility(View.VISIBLE);

        // A missing URL becomes "", so the equals checks below need no null test.
        String url = getArguments().getString(EXTRA_WEBVIEW_URL);
        if (url == null)
            url = "";
        int sectionId = getArguments().getInt(EXTRA_WEBVIEW_SECTIONID, 0);

        WebView wv = (WebView) this.getView().findViewById(R.id.my_webview);
        // Hidden until a source is chosen; the URL branch and loadContentFromSectionContent show
        // it again.
        wv.setVisibility(View.GONE);
        wv.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the link went to another app and the web view does not load
                // it. Every other scheme returns false and loads in place.
                boolean rtn = false;
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    rtn = true;
                }else if(url.startsWith("mailto:")){
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    String emailAddress = MailTo.parse(url).getTo();
                    // If no non-empty address can be read from the link, the chooser still opens,
                    // just without a prefilled recipient.
                    if (!TextUtils.isEmpty(emailAddress))
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailAddress});
                    emailIntent.setType("plain/text");
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.intent_chooser_email)));
                    rtn = true;
                }

                return rtn;
            }
        });

        Log.d(TAG, "SectionId:" + sectionId);
        Log.d(TAG, "Url:" + url);
        // Sources are tried in order: saved section, then the server when only a section id is
        // given, then the URL. With no saved state, an empty URL and a section id of 0, no branch
        // runs and the spinner stays visible.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SECTION_CONTENT)) {
            Log.d(TAG, "Getting content from state");
            sectionContent = savedInstanceState.getParcelable(STATE_SECTION_CONTENT);
            loadContentFromSectionContent();
            progress.setVisibility(View.GONE);
        } else if (url.equals("") && sectionId > 0) {
            Log.d(TAG, "Getting content from server");

            getSectionContentAPI(sectionId);
        } else if (url.equals("") == false) {
            Log.d(TAG, "Getting content from Url");
            // The suffix check ignores case. A PDF link is appended unchanged to the Google Docs
            // viewer address, so the page shows the document embedded.
            if (url.toLowerCase().endsWith(".pdf")) {
                url = "http://docs.google.com/gview?embedded=true&url=" + url;
            }
            // Tokens look like *|NAME|* and match case-insensitively through (?i), so '*|AppKey|*'
            // is replaced too. The app key and session key need no login.
            String tag = "\\*\\|appkey\\|\\*";
            url = url.replaceAll("(?i)" + tag, getString(R.string.app_key));

            tag = "\\*\\|SESSIONKEY\\|\\*";
            url = url.replaceAll("(?i)" + tag, EllaDexRunner.getInstance().getSession().SessionKey);

            // The tokens below need a logged-in user. Without one they stay in the URL and
            // requiresAuth is set, but the page still loads.
            boolean loggedIn = Globals.User != null;

            tag = "\\*\\|AUTHTOKEN\\|\\*";
            if (url.matches("(?i).*" + tag + ".*")) {
                if (loggedIn) {
                    url = url.replaceAll("(?i)" + tag, Globals.CurrentAuthToken.Token);
                } else {
                    this.requiresAuth = true;
                }
            }
            User user = Globals.User;
            tag = "\\*\\|USERID\\|\\*";
            if (url.matches("(?i).*" + tag + ".*")) {
                if (loggedIn) {
                    url = url.replaceAll("(?i)" + tag, Integer.toString(user.getUserId()));
                } else {
                    this.requiresAuth = true;
                }

            }
            tag = "\\*\\|FIRSTNAME\\|\\*";
            if (url.matches("(?i).*" + tag + ".*")) {
                if (loggedIn) {
                    try {
                        // Names are URL-encoded, so a value such as 'a b' goes in as 'a+b'.
                        url = url.replaceAll("(?i)" + tag, URLEncoder.encode(user.getFirstName(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                    }
                } else {
                    this.requiresAuth = true;
                }
            }
            tag = "\\*\\|LASTNAME\\|\\*";
            if (url.matches("(?i).*" + tag + ".*")) {
                if (loggedIn) {
                    try {
                        url = url.replaceAll("(?i)" + tag, URLEncoder.encode(user.getLastName(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                    }
                } else {
                    this.requiresAuth = true;
                }
            }
            tag = "\\*\\|GENDER\\|\\*";
            if (url.matches("(?i).*" + tag + ".*")) {
                if (loggedIn) {
                    String gender;
                    // Gender is reduced to one letter: M, F, or U for any other value.
                    if (user.getGender().equals(Gender.MALE)) {
                        gender = "M";
                    } else if (user.getGender().equals(Gender.FEMALE)) {
                        gender = "F";
                    }else{
                        gender = "U";
                    }
                    url = url.replaceAll("(?i)" + tag, gender);
                } else {
                    this.requiresAuth = true;
                }
            }

            wv.loadUrl(url);
            // Overview mode and a wide viewport fit the page to the screen width; zoom lets the
            // user enlarge it.
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);

            // The spinner is hidden right after loadUrl is called, not when the page finishes
            // loading.
            progress.setVisibility(View.GONE);
            wv.setVisibility(View.VISIBLE);

        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthenticationStateEvent event) {
        try {
            // Reloads only when the event reports a result, this fragment had an unfilled user
            // token, and the user is now authenticated. loadContent(null) skips saved state and
            // rebuilds the URL from the arguments, now with Globals.User set.
            if (event.getResult()) {
                if (!requiresAuth)
                    return;
                if (!event.getAuthenticated())
                    return;
                this.loadContent(null);

            }
        }catch(Exception ex){
            Log.e(TAG, "onEvent: AuthenticationStateEvent - " + ex.getMessage());
        }
    }

    /**
     * Fetches the section asynchronously. Both callbacks end in onPostExecute, which gets null on
     * failure.
     */
    private void getSectionContentAPI(final int sectionId){
        try {
            WebAPI.getSectionContent(sectionId,
                false,
                false,
                new Callback<JSONObject>() {
                    @Override
                    public void success(JSONObject result) throws JSONException {
                        SectionContent sc = null;
                        // The section is read from the 'd' member of the response. A JSONException
                        // from parsing propagates out of success.
                        JSONObject item = result.getJSONObject("d");
                        sc = new SectionContent(item);

                        onPostExecute(sc);

                    }

                    @Override
                    public void failure(String error, int code) {
                        Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error );
                        onPostExecute(null);
                    }
                }
            );
        }catch(Exception e){
            Log.e(TAG, "getSectionContentAPI: " + e.getMessage());
        }
    }

    /**
     * A null section shows a cancelable dialog whose OK button also finishes the host activity.
     * Any exception, such as from a null getView() once the view is gone, is only logged.
     */
    private void onPostExecute(SectionContent sc)  {
        try {
            ProgressBar progress = (ProgressBar) this.getView().findViewById(R.id.loading);
            progress.setVisibility(View.GONE);
            if (sc != null) {
                sectionContent = sc;
                loadContentFromSectionContent();
            } else {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle(R.string.html_view_dialog_no_page_title);
                dlgAlert.setMessage(R.string.html_view_dialog_no_Page_text);
                dlgAlert.setCancelable(true);
                dlgAlert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WebViewFragment.this.getActivity().finish();
                    }
                });
                dlgAlert.create().show();
            }
        }catch(Exception e){
            Log.e(TAG, "onPostExecute: " + e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only fetched sections are saved; URL content is rebuilt from the arguments when the
        // fragment is recreated.
        if(sectionContent!=null) {
            outState.putParcelable(STATE_SECTION_CONTENT, sectionContent);
        }
        super.onSaveInstanceState(outState);
    }

    private void loadContentFromSectionContent() {
        if(sectionContent!=null) {
            // Made visible here because loadContent hid it before choosing a source.
            WebView wv = (WebView) this.getView().findViewById(R.id.my_webview);
            wv.setVisibility(View.VISIBLE);
            // Base64, so that '%' and '#' in the page are not read as URL escapes and a fragment.
            wv.loadData(Base64.encodeToString(sectionContent.Text.getBytes(Charset.forName("UTF-8")), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
        }
    }

    @Override
    public void onDestroy() {
        // Cancels requests tagged 'getSectionContent' on the application's shared request queue
        // before the fragment is destroyed.
        UIApplication.getInstance().getRequestQueue().cancelAll("getSectionContent");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Must mirror the register in onStart, since EventBus rejects a second registration of the
        // same subscriber.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
