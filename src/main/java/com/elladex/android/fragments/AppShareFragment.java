/*
 * Lets the user send a Facebook app request, with a message, to friends picked in PickerActivity,
 * then reports that share and the device location to the loyalty web service and shows the
 * outcome. onCreateView themes the views, restores or looks up the APP_SHARE loyalty action and
 * asks for fine location. Permission results arrive through EventBus in onEvent, which builds the
 * GPSTracker. The share button runs locationCheck, then shareApp and the Facebook requests dialog,
 * and finally AsyncEllaDexShare, whose onPostExecute swaps the input panel l1 for the result panel
 * l2. The UI thread writes selectedFriends, friendIds, message, latitude, longitude and
 * progressDialog, and the background post and result handler read them.
 */
package com.elladex.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.elladex.android.R;
import com.elladex.android.activities.PickerActivity;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.GenericLoyaltyResponse;
import com.elladex.android.entities.LoyaltyAction;
import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.enums.LoyaltyActionType;
import com.elladex.android.enums.WebFaultCode;
import com.elladex.android.events.InAppPermissionsEvent;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.AsyncTaskResult;
import com.elladex.android.helpers.GPSTracker;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.Message;
import com.elladex.android.helpers.Utils;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.networking.WebServiceHandler;
import com.elladex.android.widgets.AdvertView;

import java.util.ArrayList;
import java.util.Collection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppShareFragment extends BaseFragment {
    private static final String TAG = "AppShareFragment";
    /**
     * Bundle key under which onSaveInstanceState stores loyaltyAction and onCreateView reads it
     * back, so both must use the same string.
     */
    private static final String STATE_LOYALTY_ACTION = "LoyaltyAction";

    /**
     * Kept so onDestroyView can cancel a post still running when the view goes away.
     */
    private AsyncEllaDexShare mAsyncAppShare;

    private TextView mL1TxtTop, mL2TxtTop;
    private Button appshareButton;
    private Button resultSubmitButton;
    /**
     * Shown by shareApp before the requests dialog opens. It is dismissed by the error or
     * no-request branches of onComplete, by onPostExecute, or by onDestroyView, and each of these
     * nulls it after dismissing so it is never dismissed twice.
     */
    private ProgressDialog progressDialog;

    /**
     * Stays null until onEvent sees a granted location permission; the share button treats null as
     * a sign that permission still has to be requested.
     */
    private GPSTracker mGPS;
    private EditText messageEditText;
    private TextView resultTextView, pointsTextView;

    /**
     * Chosen in shareApp and used both as the Facebook request text and, on the background thread,
     * as the text posted to the web service.
     */
    private String message;
    private TextView friendsTextView;
    private LoyaltyAction loyaltyAction;
    /**
     * Both zero is read as no known location by locationCheck; the values are sent unchanged in
     * the post.
     */
    private double latitude = 0, longitude = 0;

    // For selected friends
    private Collection<GraphUser> selectedFriends = null;
    /**
     * Rebuilt on each shareApp call from selectedFriends and handed to PostAppShare by the
     * background task.
     */
    private ArrayList<String> friendIds;

    private static final int PICK_FRIENDS_ACTIVITY = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appshare, container,
                false);
        // Required so InAppPermissionsEvent results reach onEvent. It is paired with the
        // unregister in onDestroyView.
        EventBus.getDefault().register(this);
        // The fragment must be created with an arguments bundle, or this throws; a missing flag
        // reads as false and hides the advert.
        boolean showAdvert = getArguments().getBoolean(
                "com.elladex.SHOW_ADVERT");

        AdvertView advert = (AdvertView) view.findViewById(R.id.advertView);
        if (advert != null)
            advert.setVisibility(showAdvert ? View.VISIBLE : View.GONE);

        mL1TxtTop = (TextView) view.findViewById(R.id.appshare_l1_txtTop);
        messageEditText = (EditText) view.findViewById(R.id.appshare_l1_txtMessage);

        friendsTextView = (TextView) view.findViewById(R.id.appshare_l1_txtFriends);
        appshareButton = (Button) view.findViewById(R.id.appshare_l1_btnShare);
        pointsTextView = (TextView) view.findViewById(R.id.appshare_l1_txtPoints);

        mL2TxtTop = (TextView) view.findViewById(R.id.appshare_l2_txtTop);
        resultTextView = (TextView) view.findViewById(R.id.appshare_l2_txtMessage);
        resultSubmitButton = (Button) view.findViewById(R.id.appshare_l2_btnSubmit);

        LinearLayout layoutParent = (LinearLayout) view.findViewById(R.id.appshare_parent);

        // Set Colours
        ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBackgroundLightColour", DefaultColourResource.BACKGROUND_LIGHT);

        // Each colour setting resolves to a resource id, used when above zero, or to a colour
        // string given to Color.parseColor; an empty name leaves the layout's own colour in place,
        // and a string parseColor cannot read throws.
        if (rtnCode.getResId() > 0) {
            layoutParent.setBackgroundResource(rtnCode.getResId());
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBodyTextColour", DefaultColourResource.BLACK);

        if (rtnCode.getResId() > 0) {
            mL1TxtTop.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            mL1TxtTop.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);

        if (rtnCode.getResId() > 0) {
            messageEditText.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            messageEditText.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColourHint", DefaultColourResource.USE_RESOURCE);

        if (rtnCode.getResId() > 0) {
            messageEditText.setHintTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            messageEditText.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // mL1TxtTop is coloured a second time here, so whenever this setting resolves, it replaces
        // the ViewBodyTextColour applied above.
        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);

        if (rtnCode.getResId() > 0) {
            mL1TxtTop.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            mL1TxtTop.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColourHint", DefaultColourResource.USE_RESOURCE);

        if (rtnCode.getResId() > 0) {
            friendsTextView.setHintTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            friendsTextView.setHintTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonTextColour", DefaultColourResource.BLACK);

        if (rtnCode.getResId() > 0) {
            appshareButton.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            appshareButton.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour", DefaultColourResource.BLACK);

        if (rtnCode.getResId() > 0) {
            pointsTextView.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            pointsTextView.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBodyTextColour", DefaultColourResource.BLACK);

        if (rtnCode.getResId() > 0) {
            mL2TxtTop.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            mL2TxtTop.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "viewHintTextColour", DefaultColourResource.HINT_TEXT);

        if (rtnCode.getResId() > 0) {
            resultTextView.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            resultTextView.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonTextColour", DefaultColourResource.BLACK);

        if (rtnCode.getResId() > 0) {
            resultSubmitButton.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            resultSubmitButton.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // Click listeners
        friendsTextView.setFocusable(false);
        friendsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickerActivity(PickerActivity.FRIEND_PICKER,
                        PICK_FRIENDS_ACTIVITY);
            }
        });
        appshareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request type 4 means that once permission is granted, onEvent goes straight on
                // to locationCheck, so the share continues without a second tap.
                if (mGPS == null)
                    checkPermissions(4, new String[]{Manifest.permission.ACCESS_FINE_LOCATION });
                else
                    locationCheck();
            }
        });

        // Saved state wins over the runner's list, so after a rotation the action restored here is
        // used even if the runner's list has since changed.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_LOYALTY_ACTION)) {
            loyaltyAction = savedInstanceState
                    .getParcelable(STATE_LOYALTY_ACTION);
            Log.d(TAG,
                    "LoyaltyAction retrieved from state:"
                            + (loyaltyAction == null ? "null" : "not null"));
        } else if (EllaDexRunner.getInstance().getLoyaltyActions() != null) {
                        // Picks the action whose type matches APP_SHARE; the log below shows
                        // whether a match was found.
                        loyaltyAction = LoyaltyAction.FilterLoyaltyActionByLoyaltyActionTypeId(EllaDexRunner.getInstance().getLoyaltyActions(),
                                    LoyaltyActionType.APP_SHARE.getCode());
            Log.d(TAG,
                    "LoyaltyAction retrieved from globals:"
                            + (loyaltyAction == null ? "null" : "not null"));
        }

        // The points label only appears when there is an action to describe; later code also reads
        // Points from this object.
        if (loyaltyAction != null) {
            pointsTextView.setText(loyaltyAction.PointsText);
            pointsTextView.setVisibility(View.VISIBLE);
        } else {
            pointsTextView.setVisibility(View.GONE);
        }

        resultSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideViews(R.id.appshare_l1);
            }

        });

        // Request type 3 only prepares location: on grant onEvent builds the tracker and, if
        // location is off, opens the settings alert, but it starts no share.
        checkPermissions(3, new String[]{Manifest.permission.ACCESS_FINE_LOCATION });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set up touch listener for non-text box views to hide keyboard.
        setupUI(getView().findViewById(R.id.appshare_parent));

        // The view always opens on the input panel l1; panel l2 is only shown after a successful
        // post.
        showHideViews(R.id.appshare_l1);
    }

    /**
     * Runs on the main thread. It rechecks the permission before building the tracker, because the
     * event alone is not trusted as proof of the grant. Anything thrown, such as when getActivity
     * is null after detach, is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppPermissionsEvent event) {
        try {
            if (event.getGranted()) {
                if (event.getPermRequestType() == 3) {
                    if (ContextCompat.checkSelfPermission(getActivity(), event.getPermission()) == PackageManager.PERMISSION_GRANTED) {
                        mGPS = new GPSTracker(getActivity(), event.getPermission());
                        if (!mGPS.canGetLocation()) mGPS.showSettingsAlert();
                    }
                } else if (event.getPermRequestType() == 4) {
                    if (ContextCompat.checkSelfPermission(getActivity(), event.getPermission()) == PackageManager.PERMISSION_GRANTED) {
                        mGPS = new GPSTracker(getActivity(), event.getPermission());
                        locationCheck();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "onEvent: " + ex.getMessage());
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // A cancelled AsyncTask does not get onPostExecute, so its dialog and views are never
        // touched after the view is gone.
        if (mAsyncAppShare != null
                && mAsyncAppShare.getStatus() == AsyncTask.Status.RUNNING)
            mAsyncAppShare.cancel(true);
        // A cancelled post never dismisses its progress dialog, so it goes here.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Stops the tracker's location updates along with the view that asked for them.
        if (mGPS != null)
            mGPS.stopUsingGPS();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        // Nothing is stored when no action was found, so a restore falls back to the runner's
        // list.
        if (loyaltyAction != null) {
            outState.putParcelable(STATE_LOYALTY_ACTION, loyaltyAction);
        }
        super.onSaveInstanceState(outState);
    }

    private void startPickerActivity(Uri data, int requestCode) {

        // The picker opens only when the Facebook helper reports an open session; if it does not,
        // the tap does nothing further here.
        if (EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, true)) {
            Intent intent = new Intent();
            intent.setData(data);
            intent.setClass(getActivity(), PickerActivity.class);
            startActivityForResult(intent, PICK_FRIENDS_ACTIVITY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Picker results go to displaySelectedFriends, while any other request code is passed to
        // the active Facebook Session so its own activity flows can finish.
        switch (requestCode) {
            case PICK_FRIENDS_ACTIVITY:
                displaySelectedFriends(resultCode);
                break;
            default:
                Session.getActiveSession().onActivityResult(getActivity(),
                        requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The selection is read from Globals, not from the result intent. For example three friends
     * give "with <first name> and 2 others." and two give "and 1 other."; an empty or null
     * selection writes "" and clears the label.
     */
    private void displaySelectedFriends(int resultCode) {
        String results = "";

        selectedFriends = Globals.getSelectedUsers();
        if (selectedFriends != null && selectedFriends.size() > 0) {
            results = "with "
                    + selectedFriends.iterator().next().getName();
            if (selectedFriends.size() > 1) {
                results += " and " + (selectedFriends.size() - 1) + " other"
                        + ((selectedFriends.size() == 2) ? "" : "s") + ".";
            }
        }

        friendsTextView.setText(results);

    }

    /**
     * Reads a fresh fix on each tap, or zeroes the coordinates when the tracker cannot get a
     * location, so a stale earlier fix is not reused.
     */
    private void locationCheck() {
        if (mGPS == null)
            checkPermissions(4, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        else {
            if (mGPS.canGetLocation()) {
                latitude = mGPS.getLatitude();
                longitude = mGPS.getLongitude();
                Log.d(TAG, "Location is Lat:" + latitude + " Lng:" + longitude);
            } else {
                latitude = 0;
                longitude = 0;
                Log.d(TAG, "No location available");
            }

            // A location of lat/lng both 0 is treated as no location
            if ((latitude == 0 && longitude == 0) && (loyaltyAction != null && loyaltyAction.Points > 0)) {
                // Create alert to show if earned points and no location
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setMessage(R.string.alert_no_location_message);
                dlgAlert.setTitle(R.string.alert_no_location_title);
                dlgAlert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                dlgAlert.setPositiveButton(R.string.alert_button_continue, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                        shareApp();
                    }
                });
                dlgAlert.create().show();
            } else {
                shareApp();
            }
        }
    }

    /**
     * Needs an open Facebook session and at least one picked friend; otherwise it shows the
     * no-friends alert or does nothing, and it shows no progress dialog in either case.
     */
    private void shareApp() {

        if (EllaDexRunner.getInstance().getFB()
                .isSessionOpen(getActivity(), true, true)) {

            // A new list on each call keeps IDs from an earlier share out of this one.
            friendIds = new ArrayList<String>();

            if (selectedFriends != null && selectedFriends.size() > 0) {
                for (GraphUser user : selectedFriends) {
                    friendIds.add(user.getId());
                }

                // The requests dialog expects its recipients as one comma-separated string in the
                // "to" parameter.
                String friendIdsCSV = TextUtils.join(",", friendIds);

                // Shown before the web dialog and left open while it runs; onComplete or
                // onPostExecute has to close it.
                progressDialog = ProgressDialog.show(
                        getActivity(),
                        "",
                        getActivity().getResources().getString(
                                R.string.appshare_progress_dialog_text), true);

                message = messageEditText.getText().toString();
                // An empty box falls back to a stock message formatted with the app name.
                if (TextUtils.isEmpty(message)) {
                    message = getString(R.string.appshare_default_message,
                            getString(R.string.app_name));
                }
                Bundle params = new Bundle();
                params.putString("message", message);
                params.putString("title",
                        getActivity().getString(R.string.appshare_top_text));

                params.putString("to", friendIdsCSV);

                // Three outcomes end in onComplete: an error, which is either a cancel or a
                // failure; success with a request id, which starts the post; and success without
                // an id, which is treated as the user closing the dialog.
                WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(),
                        Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {

                        // And the request object is available in the bundle
                        if (error != null) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            if (error instanceof FacebookOperationCanceledException) {
                                Log.d(TAG, "Request Cancelled");
                            } else {
                                Log.d(TAG, "Network Error");
                                // Only errors other than a user cancel show an alert; a cancel is
                                // just logged.
                                Message.showUnableToProcessRequestAlert(AppShareFragment.this.getActivity());
                            }
                        } else {
                            String requestId = values.getString("request");
                            if (requestId != null) {
                                Log.d(TAG, "Request sent");

                                // The loyalty post is sent only after Facebook returns a request
                                // id, and the progress dialog stays up until onPostExecute.
                                mAsyncAppShare = new AsyncEllaDexShare();
                                mAsyncAppShare.execute();
                            } else {
                                Log.d(TAG, "Request Cancelled");
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }
                        }
                    }
                }).build();
                requestsDialog.show();
            } else {
                Message.showAlert(getActivity(), R.string.appshare_dialog_no_friends_title, R.string.appshare_dialog_no_friends_message);
            }
        }
    }

    /**
     * Applied from the root layout downward. Every view except an EditText hides the keyboard on
     * touch, and returning false lets the touch still reach the view's own handlers.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideSoftKeyboard(AppShareFragment.this.getActivity());
                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Shows the panel whose id is passed and hides the other; any other id hides both.
     */
    private void showHideViews(int viewToShow) {
        View l1 = getView().findViewById(R.id.appshare_l1);
        View l2 = getView().findViewById(R.id.appshare_l2);

        l1.setVisibility(R.id.appshare_l1 == viewToShow ? View.VISIBLE
                : View.GONE);
        l2.setVisibility(R.id.appshare_l2 == viewToShow ? View.VISIBLE
                : View.GONE);

    }

    /**
     * Posts the completed share to the web service off the UI thread and shows the result on it.
     * Errors are returned inside AsyncTaskResult rather than thrown, so the UI thread decides what
     * to show.
     */
    private class AsyncEllaDexShare extends
            AsyncTask<Void, Integer, AsyncTaskResult<GenericLoyaltyResponse>> {

        @Override
        protected AsyncTaskResult<GenericLoyaltyResponse> doInBackground(
                Void... params) {
            // getActivity is called on the background thread, so the fragment must still be
            // attached when the task starts working.
            WebServiceHandler ws = new WebServiceHandler(getActivity()
                    .getApplicationContext());

            try {
                // Needs Globals.FBUser to be set; if it is null, the exception is caught below and
                // reported as a failed share.
                GenericLoyaltyResponse response = ws.PostAppShare(
                        AccountProvider.FACEBOOK, Globals.FBUser.getId(),
                        friendIds, latitude, longitude, message);

                return new AsyncTaskResult<GenericLoyaltyResponse>(response);

            } catch (Exception ex) {
                return new AsyncTaskResult<GenericLoyaltyResponse>(ex);
            }
        }

        @Override
        protected void onPostExecute(
                AsyncTaskResult<GenericLoyaltyResponse> result) {

            // Skips all work if the task was cancelled, though onDestroyView's cancel already
            // keeps this method from running.
            if (!isCancelled()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                Activity activity = getActivity();
                // When detached, the progress dialog is still dismissed, but no alert or text is
                // shown.
                if (activity != null) {
                    if (result.getError() != null) {
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
                                activity);
                        dlgAlert.setMessage(R.string.appshare_dialog_error_message);
                        dlgAlert.setTitle(R.string.appshare_dialog_error_title);
                        dlgAlert.setPositiveButton(R.string.alert_button_ok,
                                null);
                        dlgAlert.setCancelable(true);
                        dlgAlert.create().show();
                    } else {
                        GenericLoyaltyResponse realResult = result.getResult();

                        String message = "";
                        // NO_FAULT with zero or more points earned shows the enabled text, while
                        // the three loyalty fault codes share the disabled text. Any other code
                        // leaves the message empty, and panel l2 is still shown.
                        if (realResult.LoyaltyResponseCode == WebFaultCode.NO_FAULT
                                && realResult.getMyPointsEarned() >= 0) {
                            message = activity
                                    .getString(R.string.appshare_result_loyalty_enabled);
                        } else if (realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_DISABLED) {
                            message = activity
                                    .getString(R.string.appshare_result_loyalty_disabled);
                        } else if (realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_LIMITED_REACHED) {
                            message = activity
                                    .getString(R.string.appshare_result_loyalty_disabled);
                        } else if (realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_PROXIMITY_EXCEEDED) {
                            message = activity
                                    .getString(R.string.appshare_result_loyalty_disabled);
                        }

                        resultTextView.setText(message);
                        // The fields and the chosen friends are cleared, so a later share needs
                        // friends picked again.
                        messageEditText.setText("");
                        friendsTextView.setText("");
                        selectedFriends = null;

                        // Switches to the result panel; its submit button leads back to panel l1
                        // for a new share.
                        showHideViews(R.id.appshare_l2);

                    }
                }
            }
        }
    }
}
