/*
 * Shows loyalty vouchers grouped by category together with the user's points balance. onCreateView
 * hides the main layout behind a spinner. onActivityCreated starts the voucher request and then,
 * depending on the session and the age of the balance cached in Globals.CurrentUserPoints, shows
 * the cached balance, fetches a new one, or shows a sign-in prompt. The two onPostExecute
 * overloads handle the voucher and points results independently and share mProgressBar. Requests
 * are cancelled when the view is destroyed, and sign-in events are received only between onStart
 * and onStop.
 */
package com.elladex.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.adapters.SectionedListAdapter;
import com.elladex.android.adapters.VoucherListViewAdapter;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.LoyaltyUserPoints;
import com.elladex.android.entities.LoyaltyVoucher;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.events.SignInEvent;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.Message;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;
import com.elladex.android.widgets.AdvertView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyVoucherListFragment extends BaseFragment {

    private static final String TAG = LoyaltyVoucherListFragment.class.getSimpleName();

    private View mView;
    /**
     * Whichever result arrives first hides the spinner and sets this field to null, so the second
     * result skips it.
     */
    private ProgressBar mProgressBar;
    /**
     * Stays hidden until a non-empty voucher list arrives. After a failure only the alert shows.
     */
    private LinearLayout layoutMain;
    private TextView mPointsBalance;

    //////////////////////////////////////
    // OVERRIDDEN METHODS
    //////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_voucher_list, container, false);

        // This needs an arguments bundle, just as GalleryListFragment does. A missing key hides
        // the advert.
        boolean showAdvert = getArguments().getBoolean("com.elladex.SHOW_ADVERT");
        AdvertView advert =  (AdvertView)view.findViewById(R.id.advertView);
        if (advert != null) {
            advert.setVisibility((showAdvert) ? View.VISIBLE : View.GONE);
        }
        mProgressBar = (ProgressBar)view.findViewById(R.id.loading);
        mProgressBar.setVisibility(View.VISIBLE);
        layoutMain = (LinearLayout)view.findViewById(R.id.layoutMain);
        layoutMain.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mView = getView();
        // Looked up here, before any path below can call onPostExecute(LoyaltyUserPoints) or
        // showNoCachedPoints, since both write to it.
        mPointsBalance = (TextView)mView.findViewById(R.id.txtPointsBalance);

        // The voucher request runs asynchronously, so its result can arrive before or after the
        // balance handling below.
        getLoyaltyVouchersAPI();

        if (EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, false)) {
            //If we have a cached copy of the balance then use it
            Calendar cacheCutoff = Calendar.getInstance();
            // The cutoff is two minutes before now. For example, with now at 10:05 the cutoff is
            // 10:03, so a balance stamped 10:04 is reused and one stamped 10:02 is fetched again.
            cacheCutoff.add(Calendar.MINUTE, -2);
            // The null check runs first, so Timestamp is only read on an existing cache entry. A
            // cached object must carry a non-null Timestamp.
            if (Globals.CurrentUserPoints != null && Globals.CurrentUserPoints.Timestamp.after(cacheCutoff.getTime())) {
                //Use the cached one
                onPostExecute(Globals.CurrentUserPoints);
            }
            else {
                mProgressBar.setVisibility(View.VISIBLE);
                getLoyaltyUserPointsAPI();
            }
        }
        else {
            // With no open session, a cached balance is shown whatever its age.
            if (Globals.CurrentUserPoints != null) {
                onPostExecute(Globals.CurrentUserPoints);
            }
            else {
                showNoCachedPoints();

                //If there is no user logged in then show a message
                showSnackBar();
            }
        }
    }

    @Override
    public void onDestroyView() {
        UIApplication.getInstance().getRequestQueue().cancelAll("getLoyaltyVouchers");
        // Both request tags are cancelled, because either callback would otherwise write to views
        // of a destroyed layout.
        UIApplication.getInstance().getRequestQueue().cancelAll("getLoyaltyUserPoints");
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This registration is paired with the unregister in onStop. EventBus throws if the same
        // subscriber registers twice, so the two calls must stay balanced.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from a voucher: a redemption flushed the cached balance, so the new one is fetched.
        if (Globals.CurrentUserPoints == null && EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), false, false)) {
            // The result goes through onPostExecute(LoyaltyUserPoints), and a success also refills
            // the cache.
            getLoyaltyUserPointsAPI();
        }
    }

    ////////////////////////////////////////
    // Eventbus Events
    ////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SignInEvent event){
        // ThreadMode.MAIN delivers this on the main thread, so the snackbar can be shown directly.
        // Events where login was not skipped are ignored.
        try {
            if (event.getLoginSkipped()) {
                //User has skipped the login, so show the message again
                showSnackBar();
            }
        } catch (Exception ex) {
            Log.e(TAG, "onEvent: " + ex.getMessage());
        }
    }

    private void showSnackBar() {
        // mView is set in onActivityCreated, which runs before onStart registers for events, so
        // the snackbar has its anchor view when it is called from onEvent.
        showSnackbar(getActivity().getResources().getString(R.string.voucher_list_points_login), mView, 2, Snackbar.LENGTH_SHORT);
    }

    ////////////////////////////////////////
    // WEB API METHODS
    ///////////////////////////////////////

    private void getLoyaltyVouchersAPI() {
        try {
            WebAPI.getLoyaltyVouchers(true, true, new Callback<JSONObject>() {
                public void success(JSONObject result) throws JSONException {

                    // Each element of the "d" array becomes a LoyaltyVoucher. A malformed item
                    // throws before onPostExecute runs.
                    JSONArray jsonArray = result.getJSONArray("d");

                    List<LoyaltyVoucher> mVouchers = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        LoyaltyVoucher v = new LoyaltyVoucher(item);
                        mVouchers.add(v);
                    }
                    onPostExecute(mVouchers);
                }

                // An empty list makes onPostExecute show the failure alert.
                public void failure(String error, int code) {
                    Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
                    List<LoyaltyVoucher> mVouchers = new ArrayList<>();
                    onPostExecute(mVouchers);
                }
            });
        }
        catch(Exception e) {
            Log.e(TAG, "getLoyaltyVouchersAPI: " + e.getMessage());
        }
    }

    private void onPostExecute(final List<LoyaltyVoucher> vouchers) {
        try {
            // This is shared with the points result. Setting the field to null makes the hide
            // happen only once, whichever result finishes first.
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
                mProgressBar = null;
            }

            final Activity activity = getActivity();

            // The result can arrive after the fragment has been detached, and then nothing is
            // shown.
            if (activity != null) {
                // This list is empty both after a failed request and after a reply with no
                // vouchers, so both cases show the failure alert.
                if (vouchers.size() == 0) {
                    Message.showAlert(activity, getString(R.string.alert_failed_to_process_title), getString(R.string.alert_failed_to_process_voucher_list));
                } else {

                    View view = getView();
                    LinearLayout layoutParent = (LinearLayout) view.findViewById(R.id.fragVoucherListRoot);
                    // The background colour follows the same rule as the text colour: a resource
                    // id > 0 is applied directly, a non-empty colour name is parsed, and an empty
                    // name keeps the default.
                    ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
                    if (rtnCode.getResId() > 0) {
                        layoutParent.setBackgroundResource(rtnCode.getResId());
                    }
                    else {
                        if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                            layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
                        }
                    }
                    layoutMain.setVisibility(View.VISIBLE);

                    ListView listView = (ListView) view.findViewById(R.id.mylist);
                    TextView txtNoContent = (TextView) view.findViewById(R.id.txtNoContent);

                    if (vouchers.size() == 0) {
                        //If we have no vouchers then show a message
                        listView.setVisibility(View.GONE);
                        txtNoContent.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        txtNoContent.setVisibility(View.GONE);

                        //Nice feature - when you open the list it fades the listview into view
                        Animation fadeIn = AnimationUtils.loadAnimation(getView().getContext(), R.anim.fade_in);
                        listView.startAnimation(fadeIn);

                        SectionedListAdapter arraySectionListAdapter = new SectionedListAdapter(activity);

                        //Now generate sections
                        LinkedHashMap<String, ArrayList<LoyaltyVoucher>> sections = new LinkedHashMap<>();
                        for (LoyaltyVoucher v : vouchers) {
                            // Vouchers are grouped by CategoryName. A null category becomes a
                            // single group, because LinkedHashMap accepts a null key.
                            String categoryName = v.CategoryName;
                            if (!sections.containsKey(categoryName)) {
                                sections.put(categoryName, new ArrayList<LoyaltyVoucher>());
                            }
                            ArrayList<LoyaltyVoucher> list = sections.get(categoryName);
                            if (list != null) {
                                list.add(v);
                            }
                        }

                        //Now flatten the structure for the adapter
                        ArrayList<LoyaltyVoucher> mEntry = new ArrayList<>();
                        // Vouchers of the same category become adjacent, and categories keep the
                        // order of their first appearance. For example, categories A, B, A come
                        // out as A, A, B.
                        for (Map.Entry<String, ArrayList<LoyaltyVoucher>> entry : sections.entrySet()) {
                            List<LoyaltyVoucher> mData = entry.getValue();
                            for (LoyaltyVoucher item : mData) {
                                mEntry.add(item);
                            }
                        }

                        if (mEntry.size() > 0) {
                            VoucherListViewAdapter mCustAdapter = new VoucherListViewAdapter(activity, R.layout.listview_item_row_voucher, mEntry);
                            listView.setAdapter(mCustAdapter);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {

                                    try {
                                        Intent in = new Intent(getActivity(), GenericFragmentActivity.class);
                                        Bundle myArgs = new Bundle();
                                        LoyaltyVoucher clickedVoucher = (LoyaltyVoucher) parent.getItemAtPosition(position);
                                        // putParcelable requires LoyaltyVoucher to be Parcelable.
                                        // The details fragment's class name and a title are passed
                                        // alongside it as extras.
                                        myArgs.putParcelable("com.elladex.VOUCHER_DETAILS_VOUCHER", clickedVoucher);
                                        in.putExtras(myArgs);
                                        in.putExtra("com.elladex.GENERIC_CLASSNAME", LoyaltyVoucherDetailsFragment.class.getName());
                                        in.putExtra("com.elladex.GENERIC_TITLE", getString(R.string.voucher_details_title));
                                        // When this activity returns, onActivityResult fetches the
                                        // balance again if the cache has been cleared.
                                        startActivityForResult(in, 1);

                                    } catch (Exception ex) {
                                        Log.e(TAG, ex.getMessage());
                                        // Besides the log entry, the user sees a generic alert
                                        // instead of a silent failure.
                                        Message.showUnableToProcessRequestAlert(activity);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, "onPostExecute: " + e.getMessage());
        }
    }

    private void getLoyaltyUserPointsAPI() {
        try {
            WebAPI.getLoyaltyUserPoints(true, true, new Callback<JSONObject>() {
                public void success(JSONObject result) throws JSONException {
                    // The balance is read from the "d" object. It is cached before the UI update,
                    // so it is kept even if the activity is already gone.
                    JSONObject item = result.getJSONObject("d");
                    LoyaltyUserPoints lp = new LoyaltyUserPoints(item);
                    lp.setResult(true);

                    // Storing it here gives the two-minute reuse in onActivityCreated its
                    // timestamped copy.
                    Globals.CurrentUserPoints = lp;
                    onPostExecute(lp);
                }

                public void failure(String error, int code) {
                    Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
                    // A failed result is not cached, so the next visit fetches the balance again.
                    // setResult(false) selects the failure text below.
                    LoyaltyUserPoints lp = new LoyaltyUserPoints();
                    lp.setResult(false);
                    onPostExecute(lp);
                }
            });
        }
        catch(Exception e) {
            Log.e(TAG, "getLoyaltyUserPointsAPI: " + e.getMessage());
        }
    }

    private void onPostExecute(LoyaltyUserPoints lp) {
        try {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
                mProgressBar = null;
            }

            final Activity activity = getActivity();

            if (activity != null) {

                ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
                if (rtnCode.getResId() > 0) {
                    // The resource id is resolved to a colour value, and a non-empty colour name
                    // is parsed instead. A name that cannot be parsed throws and skips the text
                    // update.
                    mPointsBalance.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
                }
                else {
                    if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                        mPointsBalance.setTextColor(Color.parseColor(rtnCode.getClrName()));
                    }
                }

                if (lp.getResult()) {
                    // Even after a successful fetch, a null Globals.User shows the sign-in prompt
                    // instead of a balance.
                    if (Globals.User == null) {
                        mPointsBalance.setText(getString(R.string.voucher_list_points_login));
                    }
                    else {
                        // A balance of -1 shows the no-balance text. A balance of 1 uses the
                        // singular string, and any other value, such as 0 or 5, uses the plural
                        // string with the number filled in.
                        if (lp.PointsBalance == -1) {
                            mPointsBalance.setText(getString(R.string.voucher_list_no_points_balance));
                        }
                        else {
                            if (lp.PointsBalance == 1) {
                                mPointsBalance.setText(getString(R.string.voucher_list_points_balance_1, String.valueOf(lp.PointsBalance)));
                            } else {
                                mPointsBalance.setText(getString(R.string.voucher_list_points_balance_2, String.valueOf(lp.PointsBalance)));
                            }
                        }
                    }
                }
                else {
                    // The failure text replaces any earlier text, including a cached balance shown
                    // before a refetch.
                    mPointsBalance.setText(getString(R.string.voucher_list_points_failed));
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG, "onPostExecute: " + e.getMessage());
        }
    }

    /**
     * Used only when no session is open and nothing is cached. It applies the same text colour
     * rules as onPostExecute(LoyaltyUserPoints).
     */
    private void showNoCachedPoints() {
        try {
            ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
            if (rtnCode.getResId() > 0) {
                mPointsBalance.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
            }
            else {
                if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                    mPointsBalance.setTextColor(Color.parseColor(rtnCode.getClrName()));
                }
            }

            mPointsBalance.setText(getString(R.string.voucher_list_points_login)); // We can only be here if no one is logged in
        }
        catch(Exception e) {
            Log.e(TAG, "showNoCachedPoints: " + e.getMessage());
        }
    }
}
