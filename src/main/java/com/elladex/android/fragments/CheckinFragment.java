/*
 * Drives a social check-in: a form panel collects a status message and tagged friends and shows
 * the points on offer, and a result panel reports what the loyalty server granted. Tapping Check
 * in runs location permission handling, then locationCheck, then checkin, which posts place,
 * message, coordinates and tag ids to the Graph "me/feed" edge through the active Facebook SDK
 * Session. When that post succeeds, addCheckinAPI reports the check-in to WebAPI, and
 * onPostExecute either fills the result panel or shows an error dialog. The fields latitude,
 * longitude, message, fbPlaceId, selectedFriends and friendIds are written by earlier steps and
 * read by later ones, so the steps must run in that order. mProgressDialog is opened in checkin
 * and closed by whichever step ends the flow.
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
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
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

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.elladex.android.R;
import com.elladex.android.UIApplication;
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
import com.elladex.android.helpers.GPSTracker;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.Utils;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;
import com.elladex.android.widgets.AdvertView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinFragment extends BaseFragment
{
    private static final String TAG = "CheckinFragment";
    /**
     * Bundle keys used by onSaveInstanceState, and read back with the same strings in onCreateView
     * and onActivityCreated; renaming one breaks restore after a configuration change.
     */
    private static final String STATE_FB_PLACE_ID = "FBPlaceId";
    private static final String STATE_LOYALTY_ACTION = "LoyaltyAction";

    /**
     * Checked with containsAll against the session's granted list in checkin; when it is missing
     * the method only asks for it, and the user has to tap Check in again once it is granted.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    private View rootView;

    private TextView mL1TxtTop, mL2TxtTop;
    private EditText messageEditText;
    private TextView friendsTextView;
    private TextView pointsTextView;
    private TextView resultTextView;
    private Button checkinButton;
    private Button resultSubmitButton;

    /**
     * A pair of exact zeros is read by locationCheck as "no location", and the same values are
     * sent unchanged in the Graph coordinates and to WebAPI.addCheckin.
     */
    private double latitude = 0.0d;
    private double longitude = 0.0d;
    /**
     * Sent as the Graph "place" parameter and passed to addCheckin; it stays null when neither
     * saved state nor EllaDexRunner supplies a value.
     */
    private String fbPlaceId;
    /**
     * Its PointsText fills the points badge, and its Points value decides whether a missing
     * location triggers the warning dialog in locationCheck.
     */
    private LoyaltyAction loyaltyAction;

    /**
     * Non-null only while a check-in request is in flight; each place that ends the flow dismisses
     * it and sets it back to null, so a later dismiss is skipped.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Used for both the read-permission check and the publish-permission request; onActivityResult
     * sends every code except PICK_FRIENDS_ACTIVITY to the active Session, so these requests
     * complete there.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;
    /**
     * Filled from Globals when the friend picker returns; it is null until then and set back to
     * null after a successful check-in.
     */
    private Collection<GraphUser> selectedFriends = null;
    /**
     * Captured from the text box in checkin and read again by addCheckinAPI, so both the Graph
     * post and the loyalty call carry the same text.
     */
    private String message;
    /**
     * Created only in onEvent after the location permission is confirmed; while it is null, the
     * Check in button asks for the permission instead of checking in.
     */
    private GPSTracker mGPS;

    private static final int PICK_FRIENDS_ACTIVITY = 1;
    /**
     * Rebuilt before each addCheckinAPI call, either from the post's with_tags ids or from "0"
     * placeholders, one per selected friend.
     */
    private ArrayList<String> friendIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_checkin, container, false);
        EventBus.getDefault().register(this);
        // getArguments() must be non-null here; if the key is absent getBoolean returns false, so
        // the advert is hidden.
        boolean showAdvert = getArguments().getBoolean("com.elladex.SHOW_ADVERT");
        AdvertView advert = (AdvertView) v.findViewById(R.id.advertView);
        // The null check lets layouts that have no advert view use this fragment.
        if (advert != null)
        {
            advert.setVisibility(showAdvert ? View.VISIBLE : View.GONE);
        }

        mL1TxtTop = (TextView) v.findViewById(R.id.checkin_l1_txtTop);
        messageEditText = (EditText) v.findViewById(R.id.checkin_l1_txtStatus);
        friendsTextView = (TextView) v.findViewById(R.id.checkin_l1_txtFriends);
        checkinButton = (Button) v.findViewById(R.id.checkin_l1_btnCheckin);
        pointsTextView = (TextView) v.findViewById(R.id.checkin_l1_txtPoints);
        mL2TxtTop = (TextView) v.findViewById(R.id.checkin_l2_txtTop);
        resultTextView = (TextView) v.findViewById(R.id.checkin_l2_txtMessage);
        resultSubmitButton = (Button) v.findViewById(R.id.checkin_l2_btnSubmit);
        LinearLayout layout_parent = (LinearLayout) v.findViewById(R.id.checkin_parent);

        //base layout
        ColourCode rtnCode_base = AppSettings.processColourRtnModel(getActivity(), "ViewBackgroundLightColour", DefaultColourResource.BACKGROUND_LIGHT);
        // Every colour lookup in this method follows one rule: a positive resource id wins,
        // otherwise a non-empty colour name is parsed with Color.parseColor, and when both are
        // empty the colour from the layout is kept.
        if (rtnCode_base.getResId() > 0)
        {
            layout_parent.setBackgroundResource(rtnCode_base.getResId());
        } else if (!rtnCode_base.getClrName().equalsIgnoreCase(""))
        {
            layout_parent.setBackgroundColor(Color.parseColor(rtnCode_base.getClrName()));
        }
        // rtnCode_base is reused for each new key; each lookup replaces the previous result before
        // it is tested.
        rtnCode_base = AppSettings.processColourRtnModel(getActivity(), "ViewBodyTextColour", DefaultColourResource.BLACK);
        if (rtnCode_base.getResId() > 0)
        {
            mL1TxtTop.setTextColor(ContextCompat.getColor(getActivity(), rtnCode_base.getResId()));
        } else if (!rtnCode_base.getClrName().equalsIgnoreCase(""))
        {
            mL1TxtTop.setTextColor(Color.parseColor(rtnCode_base.getClrName()));
        }

        //base layout message
        GradientDrawable gradientDrawable_edittext_msg = (GradientDrawable) messageEditText.getBackground();
        // The cast assumes the layout gives this EditText a GradientDrawable background, or a
        // ClassCastException stops onCreateView. mutate() keeps the colour and stroke changes on
        // this view alone, so other views using the same drawable resource are not repainted.
        ColourCode rtnCode_edittext_msg = AppSettings.processColourRtnModel(getActivity(), "textViewBackgroundColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode_edittext_msg.getResId() > 0)
        {
            ((GradientDrawable) gradientDrawable_edittext_msg.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode_edittext_msg.getResId()));
        } else if (!rtnCode_edittext_msg.getClrName().equalsIgnoreCase(""))
        {
            ((GradientDrawable) gradientDrawable_edittext_msg.mutate()).setColor(Color.parseColor(rtnCode_edittext_msg.getClrName()));
        }
        // The stroke width of 2 is in pixels, so the border is thinner on denser screens.
        rtnCode_edittext_msg = AppSettings.processColourRtnModel(getActivity(), "textViewBorderColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode_edittext_msg.getResId() > 0)
        {
            ((GradientDrawable) gradientDrawable_edittext_msg.mutate()).setStroke(2, ContextCompat.getColor(getActivity(), rtnCode_edittext_msg.getResId()));
        } else if (!rtnCode_edittext_msg.getClrName().equalsIgnoreCase(""))
        {
            ((GradientDrawable) gradientDrawable_edittext_msg.mutate()).setStroke(2, Color.parseColor(rtnCode_edittext_msg.getClrName()));
        }
        rtnCode_edittext_msg = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode_edittext_msg.getResId() > 0)
        {
            messageEditText.setTextColor(ContextCompat.getColor(getActivity(), rtnCode_edittext_msg.getResId()));
        } else if (!rtnCode_edittext_msg.getClrName().equalsIgnoreCase(""))
        {
            messageEditText.setTextColor(Color.parseColor(rtnCode_edittext_msg.getClrName()));
        }
        // The hint colour shows only while the box is empty.
        rtnCode_edittext_msg = AppSettings.processColourRtnModel(getActivity(), "textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
        if (rtnCode_edittext_msg.getResId() > 0)
        {
            messageEditText.setHintTextColor(ContextCompat.getColor(getActivity(), rtnCode_edittext_msg.getResId()));
        } else if (!rtnCode_edittext_msg.getClrName().equalsIgnoreCase(""))
        {
            messageEditText.setHintTextColor(Color.parseColor(rtnCode_edittext_msg.getClrName()));
        }

        //base layout friends
        GradientDrawable gradientDrawable_edittext_friend = (GradientDrawable) friendsTextView.getBackground();
        // The friends box reads the same four keys as the message box, so the two boxes match.
        ColourCode rtnCode_edittext_friend = AppSettings.processColourRtnModel(getActivity(), "textViewBackgroundColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode_edittext_friend.getResId() > 0)
        {
            ((GradientDrawable) gradientDrawable_edittext_friend.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode_edittext_friend.getResId()));
        } else if (!rtnCode_edittext_friend.getClrName().equalsIgnoreCase(""))
        {
            ((GradientDrawable) gradientDrawable_edittext_friend.mutate()).setColor(Color.parseColor(rtnCode_edittext_friend.getClrName()));
        }
        rtnCode_edittext_friend = AppSettings.processColourRtnModel(getActivity(), "textViewBorderColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode_edittext_friend.getResId() > 0)
        {
            ((GradientDrawable) gradientDrawable_edittext_friend.mutate()).setStroke(2, ContextCompat.getColor(getActivity(), rtnCode_edittext_friend.getResId()));
        } else if (!rtnCode_edittext_friend.getClrName().equalsIgnoreCase(""))
        {
            ((GradientDrawable) gradientDrawable_edittext_friend.mutate()).setStroke(2, Color.parseColor(rtnCode_edittext_friend.getClrName()));
        }
        rtnCode_edittext_friend = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
        if (rtnCode_edittext_friend.getResId() > 0)
        {
            friendsTextView.setTextColor(ContextCompat.getColor(getActivity(), rtnCode_edittext_friend.getResId()));
        } else if (!rtnCode_edittext_friend.getClrName().equalsIgnoreCase(""))
        {
            friendsTextView.setTextColor(Color.parseColor(rtnCode_edittext_friend.getClrName()));
        }
        rtnCode_edittext_friend = AppSettings.processColourRtnModel(getActivity(), "textViewTextColourHint", DefaultColourResource.USE_RESOURCE);
        if (rtnCode_edittext_friend.getResId() > 0)
        {
            friendsTextView.setHintTextColor(ContextCompat.getColor(getActivity(), rtnCode_edittext_friend.getResId()));
        } else if (!rtnCode_edittext_friend.getClrName().equalsIgnoreCase(""))
        {
            friendsTextView.setHintTextColor(Color.parseColor(rtnCode_edittext_friend.getClrName()));
        }

        //base layout checkin button
        GradientDrawable gradientDrawable_button_checkin = (GradientDrawable) checkinButton.getBackground();
        // The check-in button's text falls back to BLACK, while the result button below falls back
        // to WHITE under the same key.
        ColourCode rtnCode_button_checkin = AppSettings.processColourRtnModel(getActivity(), "ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if (rtnCode_button_checkin.getResId() > 0)
        {
            ((GradientDrawable) gradientDrawable_button_checkin.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode_button_checkin.getResId()));
        } else if (!rtnCode_button_checkin.getClrName().equalsIgnoreCase(""))
        {
            ((GradientDrawable) gradientDrawable_button_checkin.mutate()).setColor(Color.parseColor(rtnCode_button_checkin.getClrName()));
        }
        rtnCode_button_checkin = AppSettings.processColourRtnModel(getActivity(), "ButtonTextColour", DefaultColourResource.BLACK);
        if (rtnCode_button_checkin.getResId() > 0)
        {
            checkinButton.setTextColor(ContextCompat.getColor(getActivity(), rtnCode_button_checkin.getResId()));
        } else if (!rtnCode_button_checkin.getClrName().equalsIgnoreCase(""))
        {
            checkinButton.setTextColor(Color.parseColor(rtnCode_button_checkin.getClrName()));
        }

        //base layout points
        GradientDrawable gradientDrawable_edittext_points = (GradientDrawable) pointsTextView.getBackground();
        ColourCode rtnCode_edittext_points = AppSettings.processColourRtnModel(getActivity(), "TableCellBackgroundColour", DefaultColourResource.GREY);
        // Inserted as an alpha prefix after '#' for hex colour names, e.g. "#112233" becomes
        // "#B3112233", which makes the badge background partly see-through. Resource colours and
        // names without '#' are used unchanged.
        final String opacity = "B3";
        if (rtnCode_edittext_points.getResId() > 0)
        {
            ((GradientDrawable) gradientDrawable_edittext_points.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode_edittext_points.getResId()));
        } else if (!rtnCode_edittext_points.getClrName().equalsIgnoreCase(""))
        {
            // substring(1) drops the first character, on the assumption that the '#' found here
            // comes first in the name.
            if ((rtnCode_edittext_points.getClrName()).contains("#"))
            {
                String clr = rtnCode_edittext_points.getClrName();
                clr = clr.substring(1); //remove #
                clr = "#" + opacity + clr;
                ((GradientDrawable) gradientDrawable_edittext_points.mutate()).setColor(Color.parseColor(clr));
            } else
            {
                ((GradientDrawable) gradientDrawable_edittext_points.mutate()).setColor(Color.parseColor(rtnCode_edittext_points.getClrName()));
            }
        }
        // The badge border reads the tab tint key rather than the text-view border key used by the
        // boxes above.
        rtnCode_edittext_points = AppSettings.processColourRtnModel(getActivity(), "TabTintColour", DefaultColourResource.WHITE);
        if (rtnCode_edittext_points.getResId() > 0)
        {
            ((GradientDrawable) gradientDrawable_edittext_points.mutate()).setStroke(2, ContextCompat.getColor(getActivity(), rtnCode_edittext_points.getResId()));
        } else if (!rtnCode_edittext_points.getClrName().equalsIgnoreCase(""))
        {
            ((GradientDrawable) gradientDrawable_edittext_points.mutate()).setStroke(2, Color.parseColor(rtnCode_edittext_points.getClrName()));
        }
        rtnCode_edittext_points = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour", DefaultColourResource.WHITE);
        if (rtnCode_edittext_points.getResId() > 0)
        {
            pointsTextView.setTextColor(ContextCompat.getColor(getActivity(), rtnCode_edittext_points.getResId()));
        } else if (!rtnCode_edittext_points.getClrName().equalsIgnoreCase(""))
        {
            pointsTextView.setTextColor(Color.parseColor(rtnCode_edittext_points.getClrName()));
        }

        //base layout 2nd title
        rtnCode_base = AppSettings.processColourRtnModel(getActivity(), "ViewBodyTextColour", DefaultColourResource.BLACK);
        if (rtnCode_base.getResId() > 0)
        {
            mL2TxtTop.setTextColor(ContextCompat.getColor(getActivity(), rtnCode_base.getResId()));
        } else if (!rtnCode_base.getClrName().equalsIgnoreCase(""))
        {
            mL2TxtTop.setTextColor(Color.parseColor(rtnCode_base.getClrName()));
        }

        //base layout results msg
        rtnCode_base = AppSettings.processColourRtnModel(getActivity(), "viewHintTextColour", DefaultColourResource.HINT_TEXT);

        if (rtnCode_base.getResId() > 0)
        {
            resultTextView.setTextColor(ContextCompat.getColor(getActivity(), rtnCode_base.getResId()));
        } else if (!rtnCode_base.getClrName().equalsIgnoreCase(""))
        {
            resultTextView.setTextColor(Color.parseColor(rtnCode_base.getClrName()));
        }

        //base layout results button
        GradientDrawable gradientDrawable_button_resultsMsg = (GradientDrawable) resultSubmitButton.getBackground();
        ColourCode rtnCode_button_resultsMsg = AppSettings.processColourRtnModel(getActivity(), "ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        if (rtnCode_button_resultsMsg.getResId() > 0)
        {
            ((GradientDrawable) gradientDrawable_button_resultsMsg.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode_button_resultsMsg.getResId()));
        } else if (!rtnCode_button_resultsMsg.getClrName().equalsIgnoreCase(""))
        {
            ((GradientDrawable) gradientDrawable_button_resultsMsg.mutate()).setColor(Color.parseColor(rtnCode_button_resultsMsg.getClrName()));
        }
        rtnCode_button_resultsMsg = AppSettings.processColourRtnModel(getActivity(), "ButtonTextColour", DefaultColourResource.WHITE);
        if (rtnCode_button_resultsMsg.getResId() > 0)
        {
            resultSubmitButton.setTextColor(ContextCompat.getColor(getActivity(), rtnCode_button_resultsMsg.getResId()));
        } else if (!rtnCode_button_resultsMsg.getClrName().equalsIgnoreCase(""))
        {
            resultSubmitButton.setTextColor(Color.parseColor(rtnCode_button_resultsMsg.getClrName()));
        }

        // Without focus, a tap goes to the click listener and opens the picker instead of raising
        // the keyboard, so friends can only be set through the picker.
        friendsTextView.setFocusable(false);
        friendsTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startPickerActivity(PickerActivity.FRIEND_PICKER, PICK_FRIENDS_ACTIVITY);
            }
        });

        checkinButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A null tracker means the permission has not been confirmed yet; request type 4
                // lets onEvent go straight on into locationCheck once it is granted.
                if (mGPS == null)
                {
                    checkPermissions(4, new String[]
                            {
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            });
                } else
                {
                    locationCheck();
                }
            }
        });
        // Saved state is tried first so a restored fragment keeps the action it showed before;
        // otherwise the action of CHECKIN type is taken from the list held by EllaDexRunner.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_LOYALTY_ACTION))
        {
            this.loyaltyAction = savedInstanceState.getParcelable(STATE_LOYALTY_ACTION);
            Log.d(TAG, "LoyaltyAction retrieved from state:" + (this.loyaltyAction == null ? "null" : "not null"));
        } else if (EllaDexRunner.getInstance().getLoyaltyActions() != null)
        {
            // The filter can return null when no action has the CHECKIN code, which hides the
            // badge below.
            this.loyaltyAction = LoyaltyAction.FilterLoyaltyActionByLoyaltyActionTypeId(EllaDexRunner.getInstance().getLoyaltyActions(), LoyaltyActionType.CHECKIN.getCode());
            Log.d(TAG, "LoyaltyAction retrieved from globals:" + (this.loyaltyAction == null ? "null" : "not null"));
        }
        if (this.loyaltyAction != null)
        {
            pointsTextView.setText(loyaltyAction.PointsText);
            pointsTextView.setVisibility(View.VISIBLE);
        } else
        {
            pointsTextView.setVisibility(View.GONE);
        }

        resultSubmitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Returns from the result panel to an empty form for another check-in.
                showHideViews(R.id.checkin_l1);
            }
        });

        // Request type 3 only creates the tracker, and may prompt for location settings, without
        // checking in; type 4, used by the button, also continues the check-in.
        checkPermissions(3, new String[]
                {
                        Manifest.permission.ACCESS_FINE_LOCATION
                });

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        rootView = getView();
        // Setting up from the parent makes a touch on any non-text view hide the soft keyboard.
        setupUI(getView().findViewById(R.id.checkin_parent));
        // Runs here rather than in onCreateView because showHideViews looks up the panels through
        // getView(), which is only set once onCreateView has returned.
        showHideViews(R.id.checkin_l1);
        // Same rule as loyaltyAction: saved state first, then the value held by EllaDexRunner.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_FB_PLACE_ID))
        {
            this.fbPlaceId = savedInstanceState.getString(STATE_FB_PLACE_ID);
            Log.d(TAG, "FBPlaceId retrieved from state: " + this.fbPlaceId);
        } else
        {
            this.fbPlaceId = EllaDexRunner.getInstance().getFBPlaceId();
            Log.d(TAG, "FBPlaceId retrieved from globals: " + this.fbPlaceId);
        }
    }

    /**
     * Delivered on the main thread so it can touch views and show dialogs. Only granted events are
     * handled; a denial leaves mGPS null, so the next tap asks again. Any exception, such as one
     * from a null getActivity() after detach, is logged and dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InAppPermissionsEvent event)
    {
        try
        {
            if (event.getGranted())
            {
                if (event.getPermRequestType() == 3)
                {
                    // The grant is re-checked against the system before the tracker is built, so
                    // an event alone never creates mGPS.
                    if (ContextCompat.checkSelfPermission(getActivity(), event.getPermission()) == PackageManager.PERMISSION_GRANTED)
                    {
                        mGPS = new GPSTracker(getActivity(), event.getPermission());
                        // check if GPS enabled
                        if (!mGPS.canGetLocation())
                        {
                            // The permission is granted but no provider can give a fix, so the
                            // user is pointed to settings; the tracker is still kept.
                            mGPS.showSettingsAlert();
                        }
                    }
                } else if (event.getPermRequestType() == 4)
                {
                    if (ContextCompat.checkSelfPermission(getActivity(), event.getPermission()) == PackageManager.PERMISSION_GRANTED)
                    {
                        mGPS = new GPSTracker(getActivity(), event.getPermission());
                        // Continues the check-in the user started by tapping, now that a tracker
                        // exists.
                        locationCheck();
                    }
                }
            }
        } catch (Exception e)
        {
            Log.e(TAG, "onEvent: " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PICK_FRIENDS_ACTIVITY:
                // resultCode is passed on, but displaySelectedFriends reads the selection from
                // Globals whatever the picker returned.
                displaySelectedFriends(resultCode);
                break;
            default:
                // Permission requests made with REAUTH_ACTIVITY_CODE land here, and the Session
                // needs the result to finish them.
                Session session = Session.getActiveSession();
                if (session != null)
                {
                    session.onActivityResult(getActivity(), requestCode, resultCode, data);
                }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log.d(TAG, "onSaveInstanceState");
        // Only non-null values are stored, so a missing key sends the restore code back to its
        // EllaDexRunner fallback.
        if (this.loyaltyAction != null)
        {
            outState.putParcelable(STATE_LOYALTY_ACTION, this.loyaltyAction);
        }
        if (this.fbPlaceId != null)
        {
            outState.putString(STATE_FB_PLACE_ID, this.fbPlaceId);
        }

        super.onSaveInstanceState(outState);
    }

    private void startPickerActivity(Uri data, int requestCode)
    {
        // The picker opens only when the helper reports an open session; otherwise nothing happens
        // in this method.
        if (EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, true))
        {
            Intent intent = new Intent();
            intent.setData(data);
            intent.setClass(getActivity(), PickerActivity.class);
            // The result returns to onActivityResult under PICK_FRIENDS_ACTIVITY, which routes it
            // to displaySelectedFriends.
            startActivityForResult(intent, PICK_FRIENDS_ACTIVITY);
        }
    }

    /**
     * Builds the friends summary, e.g. one friend gives "with X", two give "with X and 1 other."
     * and three give "with X and 2 others."; a null or empty selection clears the box.
     */
    private void displaySelectedFriends(int resultCode)
    {
        String results = "";

        selectedFriends = Globals.getSelectedUsers();
        if (selectedFriends != null && selectedFriends.size() > 0)
        {

            Iterator<GraphUser> friendsIterator = selectedFriends.iterator();
            // The named friend is whichever the collection's iterator returns first.
            results = "with " + friendsIterator.next().getName();
            if (selectedFriends.size() > 1)
                results = results + " and "
                        + (selectedFriends.size() - 1) + " other"
                        + (selectedFriends.size() == 2 ? "" : "s") + ".";
        }

        friendsTextView.setText(results);

    }

    private void locationCheck()
    {
        // Covers being called before a tracker exists; onEvent calls back here after creating one.
        if (mGPS == null)
        {
            checkPermissions(4, new String[]
                    {
                            Manifest.permission.ACCESS_FINE_LOCATION
                    });
        } else
        {
            if (mGPS.canGetLocation())
            {
                this.latitude = mGPS.getLatitude();
                this.longitude = mGPS.getLongitude();
                Log.d(TAG, "Location is Lat:" + this.latitude + " Lng:" + this.longitude);
            } else
            {
                // Resetting to zero also clears a fix left over from an earlier check-in.
                this.latitude = 0;
                this.longitude = 0;
                Log.d(TAG, "No location available");
            }

            // The warning is shown only when the action would award points, since a check-in
            // without location may not earn them; otherwise the check-in goes ahead at once.
            if (this.latitude == 0 && this.longitude == 0 && this.loyaltyAction != null && this.loyaltyAction.Points > 0)
            {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());

                dlgAlert.setMessage(R.string.alert_no_location_message);
                dlgAlert.setTitle(R.string.alert_no_location_title);
                dlgAlert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                dlgAlert.setPositiveButton(R.string.alert_button_continue, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        // Continuing checks in with latitude and longitude both sent as 0.
                        checkin();
                    }
                });
                AlertDialog dialog = dlgAlert.create();
                dialog.show();
            } else
            {
                checkin();
            }
        }
    }

    private void checkin()
    {
        // Read once here and kept in the field, so later edits to the box do not change the
        // request already sent.
        this.message = messageEditText.getText().toString();
        // The settings flag makes an empty message block the check-in with a dialog; when the flag
        // is off an empty message is posted.
        if (AppSettings.getFBCheckinMessageRequired() && this.message.length() == 0)
        {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.checkin_dialog_no_status_message)
                    .setPositiveButton(R.string.alert_button_ok, null)
                    .setCancelable(true)
                    .show();
        } else if (EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, true) && EllaDexRunner.getInstance().getFB().checkReadPermissions(this, REAUTH_ACTIVITY_CODE))
        {
            // Reached only when both helper checks return true; when either returns false the
            // check-in ends here with no dialog from this method.
            List<String> permissions = Session.getActiveSession().getPermissions();
            if (!permissions.containsAll(PERMISSIONS))
            {
                requestPublishPermissions(Session.getActiveSession());
            } else
            {
                // Shown before the async request; it blocks further taps until a callback or
                // onDestroyView dismisses it.
                mProgressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.checkin_progress_dialog_text), true);
                String friendIdsCSV = "";
                ArrayList<String> tempFriendIds = new ArrayList<String>();
                if (selectedFriends != null && selectedFriends.size() > 0)
                {
                    for (GraphUser user : selectedFriends)
                    {
                        tempFriendIds.add(user.getId());
                    }
                    // Joins the ids with commas, e.g. "11" and "22" give "11,22"; with no friends
                    // the "tags" parameter is an empty string.
                    friendIdsCSV = TextUtils.join(",", tempFriendIds);
                }
                final Session session = Session.getActiveSession();

                final Bundle params = new Bundle();
                params.putString("place", fbPlaceId);
                params.putString("message", message);
                // Without a fix this is {"latitude":0.0,"longitude":0.0}. put throws JSONException
                // only for NaN or infinite doubles; the error is logged and the object is sent
                // without the failing key.
                JSONObject coordinates = new JSONObject();
                try
                {
                    coordinates.put("latitude", latitude);
                    coordinates.put("longitude", longitude);
                } catch (JSONException e)
                {
                    Log.e(TAG, e.getMessage());
                }
                params.putString("coordinates", coordinates.toString());
                params.putString("tags", friendIdsCSV);

                Request.Callback callback = new Request.Callback()
                {

                    @Override
                    public void onCompleted(Response response)
                    {
                        // A failed post dismisses the dialog and hands the error to the helper;
                        // addCheckinAPI is not called, so nothing is reported to the loyalty
                        // server.
                        if (response.getError() != null)
                        {
                            if (mProgressDialog != null)
                            {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                            EllaDexRunner.getInstance().getFB().handleAPICallError(response.getError(), getActivity());
                        } else
                        {
                            // The new post's id is needed only when the stream can be read back to
                            // find out which tags were kept.
                            String postId = response.getGraphObject().getProperty("id").toString();
                            if (AppSettings.getFBCanReadStream())
                            {
                                retrievePostFromFacebook(postId);
                            } else
                            {//the post can't be read back, so send a placeholder id for each requested friend
                                // The list holds only a count, e.g. three selected friends give
                                // ["0","0","0"]; with no selection it is empty.
                                friendIds = new ArrayList<>();
                                if (selectedFriends != null)
                                {
                                    for (int i = 0; i < selectedFriends.size(); i++)
                                    {
                                        friendIds.add("0");
                                    }
                                }
                                addCheckinAPI();
                            }
                        }
                    }
                };

                // POSTs to the user's feed with place, message, coordinates and tags; the callback
                // runs when the response arrives.
                Request request = new Request(session, "me/feed", params, HttpMethod.POST, callback);
                request.executeAsync();
            }
        }
    }

    /**
     * Reads the new post back with fields=with_tags and collects the ids under its "data" array
     * into friendIds, so the loyalty call lists the tags actually on the post.
     */
    private void retrievePostFromFacebook(String postId)
    {
        Request.Callback callback = new Request.Callback()
        {

            @Override
            public void onCompleted(Response response)
            {
                if (response.getError() != null)
                {
                    // Error path mirrors checkin: dialog closed, helper shows the error, and no
                    // loyalty call is made.
                    if (mProgressDialog != null)
                    {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    EllaDexRunner.getInstance().getFB().handleAPICallError(response.getError(), getActivity());
                } else
                {
                    GraphObject postObject = response.getGraphObject();
                    friendIds = new ArrayList<String>();
                    // A post without tags has no "with_tags" property, which leaves friendIds
                    // empty.
                    JSONObject tags = (JSONObject) postObject.getProperty("with_tags");
                    if (tags != null)
                    {
                        try
                        {

                            JSONArray tagsArray = tags.getJSONArray("data");
                            for (int i = 0; i < tagsArray.length(); i++)
                            {
                                friendIds.add(tagsArray.getJSONObject(i).getString("id"));
                            }
                        } catch (JSONException e)
                        {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                    // Called whether or not tags were found, so the flow always ends in
                    // onPostExecute on this path.
                    addCheckinAPI();
                }
            }
        };

        Bundle params = new Bundle();
        params.putString("fields", "with_tags");
        Request request = new Request(Session.getActiveSession(), postId, params, HttpMethod.GET, callback);
        request.executeAsync();
    }

    private void requestPublishPermissions(Session session)
    {
        if (session != null)
        {
            // The permission result returns through onActivityResult with REAUTH_ACTIVITY_CODE and
            // is passed to the Session there.
            Session.NewPermissionsRequest newPermissionsRequest
                    = new Session.NewPermissionsRequest(this, PERMISSIONS)
                    .setRequestCode(REAUTH_ACTIVITY_CODE);
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    /**
     * Walks the view tree depth first: every view except EditText gets a touch listener that hides
     * the keyboard, and every ViewGroup's children are visited in turn.
     */
    public void setupUI(View view)
    {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText))
        {
            view.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    Utils.hideSoftKeyboard(getActivity());
                    // Returning false leaves the touch unconsumed, so clicks and scrolling on the
                    // view still work.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Shows the panel whose id is passed and hides the other; any other id hides both. getView()
     * must be non-null, so it cannot run before the view exists.
     */
    private void showHideViews(int viewToShow)
    {
        View l1 = getView().findViewById(R.id.checkin_l1);
        View l2 = getView().findViewById(R.id.checkin_l2);

        l1.setVisibility((R.id.checkin_l1 == viewToShow) ? View.VISIBLE : View.GONE);
        l2.setVisibility((R.id.checkin_l2 == viewToShow) ? View.VISIBLE : View.GONE);
    }

    private void addCheckinAPI()
    {
        try
        {
            // Globals.FBUser must be set; a null user throws here and falls into the catch below
            // as a failed check-in.
            WebAPI.addCheckin(AccountProvider.FACEBOOK, fbPlaceId, AccountProvider.FACEBOOK, Globals.FBUser.getId(), friendIds, latitude, longitude, message, true, true, new Callback<JSONObject>()
            {

                @Override
                public void success(JSONObject result) throws JSONException
                {
                    // The server wraps its payload in a "d" object; a missing key throws
                    // JSONException out of success.
                    JSONObject item = result.getJSONObject("d");
                    GenericLoyaltyResponse lr = new GenericLoyaltyResponse(item);
                    onPostExecute(lr);
                }

                @Override
                public void failure(String error, int code)
                {
                    Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
                    // A bare response with result false makes onPostExecute show the error dialog.
                    GenericLoyaltyResponse lr = new GenericLoyaltyResponse();
                    lr.setResult(false);
                    onPostExecute(lr);
                }
            });
        } catch (Exception e)
        {
            // Handled as a failed call, so the progress dialog is dismissed and the error shown.
            Log.e(TAG, "addCheckinAPI: " + e.getMessage());
            GenericLoyaltyResponse lr = new GenericLoyaltyResponse();
            lr.setResult(false);
            onPostExecute(lr);
        }
    }

    /**
     * Closes the progress dialog, then turns the server response into a result message or an error
     * dialog.
     */
    private void onPostExecute(GenericLoyaltyResponse realResult)
    {
        try
        {
            if (mProgressDialog != null)
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            Activity a = getActivity();
            // A detached fragment has no activity, so nothing is shown, but the progress dialog
            // was already closed above.
            if (a != null)
            {
                if (realResult.getResult())
                {
                    String message = "";
                    if (realResult.LoyaltyResponseCode == WebFaultCode.NO_FAULT && realResult.getMyPointsEarned() > 0)
                    {
                        // The second argument picks the plural, e.g. 1 point passes "1" and "",
                        // while 5 points passes "5" and "s".
                        message = a.getString(R.string.checkin_result_points, String.valueOf(realResult.getMyPointsEarned()), realResult.getMyPointsEarned() == 1 ? "" : "s");
                    } else if (realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_DISABLED || realResult.LoyaltyResponseCode == WebFaultCode.NO_FAULT)
                    {
                        // NO_FAULT with zero points also lands here, because the branch above
                        // needs at least one point.
                        message = a.getString(R.string.checkin_result_no_points);
                    } else if (realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_LIMITED_REACHED)
                    {
                        message = a.getString(R.string.checkin_result_limit_reached);
                    } else if (realResult.LoyaltyResponseCode == WebFaultCode.LOYALTY_ACTION_PROXIMITY_EXCEEDED)
                    {
                        message = a.getString(R.string.checkin_result_proximity_exceeded);
                    }
                    // A code that matches none of the branches leaves the message empty, though
                    // the result panel is still shown.
                    resultTextView.setText(message);
                    // Clears the inputs after a successful check-in so the next one starts empty,
                    // with no friends tagged until they are picked again.
                    messageEditText.setText("");
                    friendsTextView.setText("");
                    selectedFriends = null;
                    showHideViews(R.id.checkin_l2);
                } else
                {
                    // Shown for any response with result false, including the ones built in
                    // addCheckinAPI's failure and catch paths.
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(a);
                    dlgAlert.setMessage(R.string.checkin_dialog_error_message);
                    dlgAlert.setTitle(R.string.checkin_dialog_error_title);
                    dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
                    dlgAlert.setCancelable(true);
                    dlgAlert.create().show();
                }
            }
        } catch (Exception e)
        {
            // Exceptions are logged so a failure here does not crash the callback that delivered
            // the result.
            Log.e(TAG, "onPostExecute: " + e.getMessage());
        }
    }

    @Override
    public void onDestroyView()
    {
        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);
        // Cancels queued requests tagged "addCheckin", so no callback reaches this fragment's
        // views after they are gone.
        UIApplication.getInstance().getRequestQueue().cancelAll("addCheckin");
        // A cancelled request never reaches onPostExecute, so its progress dialog goes here.
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mGPS != null)
        {
            // Stops the tracker's location updates when the view is torn down; a new tracker is
            // created after the next permission grant.
            mGPS.stopUsingGPS();
        }
        super.onDestroyView();
    }

}
