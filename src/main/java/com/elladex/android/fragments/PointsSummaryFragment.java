/*
 * Shows the loyalty points balance with a single button whose action depends on whether the user
 * is signed in. When the activity is created, it colours the panel, card, texts and button from
 * AppSettings colour keys, then checks the session: signed out, it prompts for sign-in; signed in,
 * it asks WebAPI for the balance. A successful SignInEvent while started, or a return from the
 * rewards screen while signed in, triggers the same request. Each response is rendered by
 * onPostExecute, and requests queued under the getLoyaltyUserPoints tag are cancelled when the
 * view is destroyed.
 */
package com.elladex.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.LoyaltyUserPoints;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.events.SignInEvent;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsSummaryFragment extends BaseFragment {
    private static final String TAG = PointsSummaryFragment.class.getSimpleName();
    private View mView;
    private TextView mPointsBalanceTitle;
    private TextView mPointsBalance;
    private Button mPointsSubmitButton;

    /**
     * Chooses the button action and whether a return from rewards refetches. It is set by the
     * session check in onActivityCreated and set true by a successful SignInEvent; no event sets
     * it back to false.
     */
    private boolean loggedIn = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_pointssummary, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here rather than in onCreateView because getView() only returns the
        // inflated layout after onCreateView has returned.
        mView = getView();
        mPointsBalanceTitle = (TextView) mView.findViewById(R.id.points_txtTitle);
        mPointsBalance = (TextView) mView.findViewById(R.id.points_txtPointsBalance);
        mPointsSubmitButton = (Button) mView.findViewById(R.id.points_btnSubmit);
        LinearLayout layoutParent = (LinearLayout) mView.findViewById(R.id.points_parent);

        // Each colour key yields a ColourCode. A positive resource id wins; otherwise a non-empty
        // name goes through Color.parseColor, which throws on an unrecognised string. If both are
        // empty, the layout's own colour stays.
        ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBackgroundLightColour",
                DefaultColourResource.BACKGROUND_LIGHT);
        if (rtnCode.getResId() > 0) {
            layoutParent.setBackgroundResource(rtnCode.getResId());
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
        }

        LinearLayout mPointsContainer = (LinearLayout) mView.findViewById(R.id.points_container);
        // The container background must be a GradientDrawable in the layout or this cast throws.
        // mutate() is called before every change so the new colour does not spread to other views
        // sharing the drawable's state.
        GradientDrawable bgShape = (GradientDrawable) mPointsContainer.getBackground();

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellBackgroundColour",
                DefaultColourResource.GREY);
        // Alpha prefix applied to hex colour names for a translucent cell background
        String opacity = "B3";
        // Only names containing '#' get the alpha prefix: "#3366FF" becomes "#B33366FF", where B3
        // is 179 of 255, about 70% opacity. Resource colours and named colours are applied as
        // given.
        if (rtnCode.getResId() > 0) {
            ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            if (rtnCode.getClrName().contains("#")) {
                String clrName = rtnCode.getClrName().substring(1);
                clrName = "#" + opacity + clrName;
                ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(clrName));
            } else {
                ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
            }
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TabTintColour",
                DefaultColourResource.WHITE);
        // Draws a 2-pixel border around the card in the tab tint colour.
        if (rtnCode.getResId() > 0) {
            ((GradientDrawable) bgShape.mutate()).setStroke(2, ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            ((GradientDrawable) bgShape.mutate()).setStroke(2, Color.parseColor(rtnCode.getClrName()));
        }


        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour",
                DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0) {
            mPointsBalanceTitle.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            mPointsBalanceTitle.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // Uses the same key as the title, so the title and the balance always share one text
        // colour.
        rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableCellSubtitleTextColour",
                DefaultColourResource.WHITE);
        if (rtnCode.getResId() > 0) {
            mPointsBalance.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            mPointsBalance.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // The button background must also be a GradientDrawable; bgShape is reused for it.
        bgShape = (GradientDrawable) mPointsSubmitButton.getBackground();
        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonBackgroundColour",
                DefaultColourResource.BACKGROUND_DARK);
        if (rtnCode.getResId() > 0) {
            ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonTextColour",
                DefaultColourResource.BLACK);
        if (rtnCode.getResId() > 0) {
            mPointsSubmitButton.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
        } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
            mPointsSubmitButton.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // Signed out, the balance line asks for sign-in and no request is made. Signed in, a
        // querying placeholder stays until onPostExecute replaces it.
        if (!EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, true) ) {
            loggedIn = false;
            mPointsBalance.setText(R.string.pointssummary_points_login);
            mPointsSubmitButton.setText(R.string.pointssummary_button_not_logged_in);
        } else {
            loggedIn = true;
            mPointsBalance.setText(R.string.pointssummary_points_querying);
            getLoyaltyUserPointsAPI();
        }

        // The listener reads loggedIn at click time, so a later SignInEvent changes the action
        // without rebinding it.
        mPointsSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processSubmitButton();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so SignInEvents posted while the fragment is
        // stopped never reach onEvent.
        EventBus.getDefault().register( this );
    }

    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onEvent(SignInEvent event){
        try {
            // A failed sign-in leaves the screen as it was. Exceptions are logged so that a fault
            // while updating views is not passed back to EventBus.
            if( event.getResult() ) {
                loggedIn = true;
                mPointsBalance.setText(R.string.pointssummary_points_querying);
                mPointsSubmitButton.setText(R.string.pointssummary_button);
                getLoyaltyUserPointsAPI();
            }
        }
        catch( Exception ex ){
            Log.e(TAG, "onEvent: SignInEvent - " + ex.getMessage());
        }
    }

    /**
     * Signed in, the button opens the rewards list. Otherwise it starts sign-in, and the screen
     * changes only when a successful SignInEvent arrives.
     */
    private void processSubmitButton(){
        if( loggedIn ) {
            showRewards();
        }else{
            EllaDexRunner.getInstance().getFB().openSession(getActivity(), true, true, false);
        }
    }

    private void getLoyaltyUserPointsAPI() {
        try {
            // This try only covers exceptions raised while issuing the request; the callbacks run
            // later, outside it.
            WebAPI.getLoyaltyUserPoints(true, true, new Callback<JSONObject>() {
                @Override
            public void success(JSONObject resp) throws JSONException {
                // The payload is read from the "d" key. If that key is missing, a JSONException is
                // thrown before the cache or the screen changes.
                JSONObject item = resp.getJSONObject("d");
                final LoyaltyUserPoints lp = new LoyaltyUserPoints(item);
                lp.setResult(true);
                // On success the parsed points are also stored in Globals.CurrentUserPoints.
                Globals.CurrentUserPoints = lp;
                onPostExecute(lp);
            }

            @Override
            public void failure(String failureMessage, int failureCode) {
                Log.e(TAG, "code: " + String.valueOf(failureCode));
                // On failure an empty result marked false is passed on, so the screen shows the
                // failure text instead of staying on the querying placeholder.
                LoyaltyUserPoints lp = new LoyaltyUserPoints();
                lp.setResult(false);
                onPostExecute(lp);
            }
        });
        }
        catch( Exception e ){
            Log.e(TAG, "getLoyaltyUserPointsAPI: " + e.getMessage());
        }
    }

    /**
     * Returns early once the fragment is detached, because getString needs an attached context and
     * a response can arrive after the user has left.
     */
    private void onPostExecute(LoyaltyUserPoints lp) {
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // Result false shows the failure text. A true result with no Globals.User shows the
            // sign-in prompt. Otherwise a balance of exactly 1 uses the singular string ("1"), and
            // any other value such as 0 or 25 uses the plural one.
            if (lp.getResult()) {
                if (Globals.User == null) {
                    mPointsBalance.setText(getString(R.string.pointssummary_points_login));
                } else {
                    if (lp.PointsBalance == 1) {
                        mPointsBalance.setText(getString(R.string.pointssummary_points_balance_1, String.valueOf(lp.PointsBalance)));
                    } else {
                        mPointsBalance.setText(getString(R.string.pointssummary_points_balance_2, String.valueOf(lp.PointsBalance)));
                    }
                }
            } else {
                mPointsBalance.setText(getString(R.string.pointssummary_points_failed));
            }
        }
        catch( Exception e ){
            Log.e(TAG, "onPostExecute: " + e.getMessage());
        }
    }

    /**
     * GenericFragmentActivity is given the fragment class to host and its title as extras. Request
     * code 1 is not checked when the result comes back.
     */
    private void showRewards() {
        Intent in = new Intent(getActivity(), GenericFragmentActivity.class);
        in.putExtra("com.elladex.GENERIC_CLASSNAME", LoyaltyVoucherListFragment.class.getName());
        in.putExtra("com.elladex.GENERIC_TITLE", getString(R.string.voucher_list_default_title));
        startActivityForResult(in, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Neither requestCode nor resultCode is checked, so any return while signed in refetches
        // the balance.
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the rewards, where a redemption may have spent points: the balance is fetched again.
        if (loggedIn) {
            mPointsBalance.setText(R.string.pointssummary_points_querying);
            getLoyaltyUserPointsAPI();
        }
    }

    @Override
    public void onStop(){
        // Unregisters before super.onStop(), mirroring the registration made after
        // super.onStart().
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cancels queued balance requests for this tag. A response that still arrives is caught by
        // the detached check in onPostExecute.
        UIApplication.getInstance().getRequestQueue().cancelAll("getLoyaltyUserPoints");
        super.onDestroyView();
    }
}
