/*
 * Builds the rows of a side navigation drawer at runtime and keeps its sign-in and log-out rows in
 * step with sign-in events. Each factory puts one argument in a Bundle and sets the inflation
 * parent on the instance. onCreate reads back either the section list or the sign-in-only flag,
 * and onActivityCreated then builds either the filtered, sorted section rows followed by the two
 * account rows, or the account rows alone. Every row comes from the same layout, gets freshly
 * generated ids and is chained below the previous row inside a RelativeLayout looked up in the
 * activity. The fragment is registered with EventBus between onStart and onStop, so SignInEvent
 * can swap which account row is visible only in that window.
 */
package com.elladex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.SectionAttribute;
import com.elladex.android.entities.Venue;
import com.elladex.android.enums.AppSectionType;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.events.SignInEvent;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.Predicate;
import com.elladex.android.helpers.Utils;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.interfaces.IPredicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Used as the log tag by every catch block below.
     */
    private String TAG = NavigationDrawerFragment.class.getSimpleName();

    /**
     * The two factories each set only one of these keys; onCreate checks ARG_SECTIONS first, so if
     * both were present the flag would not be read.
     */
    private static final String ARG_SECTIONS = "param1";
    private static final String ARG_SIGN_IN_OUT_ITEMS_ONLY = "param2";

    /**
     * Sections as passed to the factory, before filtering and sorting; stays null when the
     * sign-in-only factory is used.
     */
    private ArrayList<Section> mRawItems;

    private boolean mSignInOutItemsOnly = false;

    /**
     * Top margin, in pixels because setMargins takes pixels, given to every row except the first
     * when it is chained below the previous one.
     */
    private int mViewTopMargin = 25;

    /**
     * Passed to inflate as the root with attachToRoot false, so the rows are not attached to it;
     * they are added to navDrawerFragRoot instead.
     */
    private LinearLayout mLayoutParent;
    /**
     * Set by inflateSignInOutView and read by onEvent; they stay null until the account rows have
     * been built.
     */
    private RelativeLayout mNavDrawerSignIn, mNavDrawerLogOut;

    /**
     * Full-drawer factory: the list travels as a Serializable argument, while the layout parent is
     * set directly on the new instance rather than in the arguments.
     */
    public static NavigationDrawerFragment newInstance(ArrayList<Section> itms, LinearLayout layoutPrnt) {
        NavigationDrawerFragment fragment = new NavigationDrawerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SECTIONS, itms);
        fragment.setArguments(args);

        fragment.mLayoutParent = layoutPrnt;

        return fragment;
    }

    /**
     * Builds a drawer that holds only the sign-in and log-out rows when signInOutItemsOnly is
     * true.
     */
    public static NavigationDrawerFragment newInstance(LinearLayout layoutPrnt, boolean signInOutItemsOnly) {
        NavigationDrawerFragment fragment = new NavigationDrawerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SIGN_IN_OUT_ITEMS_ONLY, signInOutItemsOnly);
        fragment.setArguments(args);

        fragment.mLayoutParent = layoutPrnt;

        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public NavigationDrawerFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_SECTIONS)) {
                // Unchecked cast that holds only because the first factory stored an
                // ArrayList<Section> under this key.
                mRawItems = (ArrayList<Section>) args.getSerializable(ARG_SECTIONS);
            }
            else if (args.containsKey(ARG_SIGN_IN_OUT_ITEMS_ONLY)) {
                mSignInOutItemsOnly = args.getBoolean(ARG_SIGN_IN_OUT_ITEMS_ONLY);
            }
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows are built here, after onCreateView, since the insertion point is found through the
        // activity rather than the fragment's own view. With a null or empty list and the flag
        // false neither branch runs, so not even the account rows are built.
        if (mRawItems != null && mRawItems.size() > 0 && !mSignInOutItemsOnly) {
            processNavDrawerItems();
        }
        else if (mSignInOutItemsOnly) {
            processONLYSignInOutItems();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop; a SignInEvent posted while the fragment is stopped is
        // not delivered here.
        EventBus.getDefault().register(this);
    }

    /**
     * Filters and sorts the sections, inflates one row per section, appends sign-in and log-out
     * rows, then adds them all in order. Views are only attached at the end, so an exception
     * before the add loop leaves the drawer empty and is only logged.
     */
    private void processNavDrawerItems() {
        try {
            //Grab Insertion Point
            RelativeLayout mInsertionPt = (RelativeLayout) getActivity().findViewById(R.id.navDrawerFragRoot);

            //NAVIGATION DRAWER ITEMS
            ArrayList<View> views = new ArrayList<View>();

            //Filter Navigation drawer section items based on the supported types
            IPredicate<Section> isSupportedChildSection = new IPredicate<Section>() {
                @Override
                public boolean apply(Section section) {
                    // Sections whose type id AppSectionType does not accept never become rows,
                    // even though the click switch may know their type.
                    return AppSectionType.isMember(section.SectionTypeId);
                }
            };

            List<Section> mItems = (List<Section>) Predicate.filter(mRawItems, isSupportedChildSection);

            //Sort them by Menu(Order)
            Collections.sort(mItems, new Section().new SectionOrdinalComparator());

            // inflateViews catches its own exceptions, so a section that fails is just skipped and
            // the next row chains below the last one that succeeded.
            for (Section section : mItems) { inflateViews(views, section); }

            // Type 1 is sign-in, type 2 is log-out; appending them after the sections places them
            // at the bottom, log-out below sign-in.
            inflateSignInOutView(views, 1);
            inflateSignInOutView(views, 2);

            //Loop through and add Views
            if (views.size() > 0) {
                // Order matters: each row's BELOW rule names the id of the row added just before
                // it.
                for (int i = 0; i < views.size(); i++) { mInsertionPt.addView(views.get(i)); }
            }
        }
        catch (Exception ex) { Log.e(TAG, "processNavDrawerItems: " + ex.getMessage()); }
    }

    /**
     * Same build as processNavDrawerItems without any section rows, so sign-in becomes the top
     * row.
     */
    private void processONLYSignInOutItems() {
        try {
            //Grab Insertion Point
            RelativeLayout mInsertionPt = (RelativeLayout) getActivity().findViewById(R.id.navDrawerFragRoot);

            //NAVIGATION DRAWER ITEMS
            ArrayList<View> views = new ArrayList<View>();

            inflateSignInOutView(views, 1);
            inflateSignInOutView(views, 2);

            //Loop through and add Views
            if (views.size() > 0) {
                for (int i = 0; i < views.size(); i++) { mInsertionPt.addView(views.get(i)); }
            }
        }
        catch (Exception ex) { Log.e(TAG, "processONLYSignInOutItems: " + ex.getMessage()); }
    }

    /**
     * Builds one clickable row for a section and appends it to views. The first row is pinned to
     * the parent top; every later row is placed BELOW the last row already in the list with
     * mViewTopMargin above it.
     */
    private void inflateViews(ArrayList<View> views, final Section section) {
        try {
            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.nav_menu_item_height));

            if (views.size() == 0) params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            View view = mInflater.inflate(R.layout.nav_drawer_custom_layout, mLayoutParent, false);
            int viewId;
            // Each row comes from the same layout and would share its ids, and RelativeLayout
            // rules refer to views by id, so fresh ids are generated; View.generateViewId exists
            // only from API 17, hence the Utils fallback below it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { viewId = Utils.generateViewId(); view.setId(viewId); }
            else { viewId = View.generateViewId(); view.setId(viewId); }

            ImageView mNavDrawerCLImg = (ImageView) view.findViewById(R.id.navDrawerCLImg);
            // Turns the icon file name into a drawable name, for example "icon-star.png" becomes
            // "icon_star"; getIdentifier returns 0 when there is no such drawable, which selects
            // the star icon below.
            int iconResId = getResources().getIdentifier(section.IconImageUrl.replace("-", "_").replace(".png",""), "drawable", getActivity().getPackageName());
            if (iconResId > 0) mNavDrawerCLImg.setImageResource(iconResId);
            else mNavDrawerCLImg.setImageResource(R.drawable.tabicon_white_gp_icon_28_star);

            int imgId;
            // Replaces the layout id of the image, so this row's image can no longer be found by
            // R.id.navDrawerCLImg once this runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { imgId = Utils.generateViewId(); mNavDrawerCLImg.setId(imgId); }
            else { imgId = View.generateViewId(); mNavDrawerCLImg.setId(imgId); }

            TextView mNavDrawerCLTxt = (TextView) view.findViewById(R.id.navDrawerCLTxt);
            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            String title = section.getTitle();
            mNavDrawerCLTxt.setText(title);

            int txtId;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { txtId = Utils.generateViewId(); mNavDrawerCLTxt.setId(txtId); }
            else { txtId = View.generateViewId(); mNavDrawerCLTxt.setId(txtId); }

            // Every handled type except email opens GenericFragmentActivity with the fragment
            // class name and the section title as extras and request code 1; types with no case do
            // nothing on click.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle myArgs = new Bundle();
                    // Only sub-menu, web view and purchase pass the section id; external web view
                    // passes a URL, map passes venue data, and the rest pass an empty bundle.
                    switch (section.SectionTypeId) {
                        case 1: //SubMenu
                            Intent in1 = new Intent(getActivity(), GenericFragmentActivity.class);
                            myArgs.putInt("com.elladex.SUBMENU_SECTIONID", section.SectionId);
                            in1.putExtras(myArgs);
                            in1.putExtra("com.elladex.GENERIC_CLASSNAME", SubMenuFragment.class.getName());
                            in1.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            startActivityForResult(in1, 1);
                            break;
                        case 2: //WebView
                            Intent in2 = new Intent(getActivity(), GenericFragmentActivity.class);
                            myArgs.putInt("com.elladex.WEBVIEW_SECTIONID", section.SectionId);                                
                            in2.putExtras(myArgs);
                            in2.putExtra("com.elladex.GENERIC_CLASSNAME", WebViewFragment.class.getName());
                            in2.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            startActivityForResult(in2, 1);
                            break;
                        case 4: //WebView (External)
                            //Get Section Attributes and search for Url Attribute
                            SectionAttribute urlAttribute = SectionAttribute.FilterSectionAttributeByName(section.Attributes, "Url");

                            if (urlAttribute != null) {
                                Intent in4 = new Intent(getActivity(), GenericFragmentActivity.class);
                                myArgs.putString("com.elladex.WEBVIEW_URL", urlAttribute.Value);
                                in4.putExtras(myArgs);
                                in4.putExtra("com.elladex.GENERIC_CLASSNAME", WebViewFragment.class.getName());
                                in4.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                                startActivityForResult(in4, 1);
                            }
                            break;
                        case 5: //Email
                            // Recipient and subject are each added only when the matching
                            // attribute exists, so the chooser can open with both empty.
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                            SectionAttribute emailAttribute = SectionAttribute.FilterSectionAttributeByName(section.Attributes, "ToEmail");
                            if (emailAttribute != null) { emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAttribute.Value }); }

                            SectionAttribute subjectAttribute = SectionAttribute.FilterSectionAttributeByName(section.Attributes, "Subject");
                            if (subjectAttribute != null) { emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectAttribute.Value); }

                            emailIntent.setType("plain/text");

                            startActivity(Intent.createChooser(emailIntent, getString(R.string.intent_chooser_email)));
                            break;
                        case 6: //Map
                            Intent in6 = new Intent(getActivity(), GenericFragmentActivity.class);
                            // When the runner has no venue, the map still opens but without marker
                            // extras.
                            Venue mVenue = EllaDexRunner.getInstance().getVenue();
                            if (mVenue != null) {
                                myArgs.putDouble("com.elladex.MAP_MARKER_POS_LAT", mVenue.Location.latitude);
                                myArgs.putDouble("com.elladex.MAP_MARKER_POS_LNG", mVenue.Location.longitude);
                                myArgs.putString("com.elladex.MAP_MARKER_TITLE", mVenue.VenueName);
                                myArgs.putString("com.elladex.MAP_MARKER_SNIPPET", mVenue.getConcatenatedAddress());
                            }
                            in6.putExtras(myArgs);
                            in6.putExtra("com.elladex.GENERIC_CLASSNAME", MapFragment.class.getName());
                            in6.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            startActivityForResult(in6, 1);
                            break;
                        case 8: //Events
                            Intent in8 = new Intent(getActivity(), GenericFragmentActivity.class);
                            in8.putExtras(myArgs);
                            in8.putExtra("com.elladex.GENERIC_CLASSNAME", EventListFragment.class.getName());
                            in8.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            startActivityForResult(in8, 1);
                            break;
                        case 9: //Photo Gallery
                            Intent in9 = new Intent(getActivity(), GenericFragmentActivity.class);
                            in9.putExtras(myArgs);
                            in9.putExtra("com.elladex.GENERIC_CLASSNAME", GalleryListFragment.class.getName());
                            in9.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            startActivityForResult(in9, 1);
                            break;
                        case 10: //Guest List
                            Intent in10 = new Intent(getActivity(), GenericFragmentActivity.class);
                            in10.putExtras(myArgs);
                            in10.putExtra("com.elladex.GENERIC_CLASSNAME", GuestlistFragment.class.getName());
                            in10.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            startActivityForResult(in10, 1);
                            break;
                        case 11: //CheckIn
                            Intent in11 = new Intent(getActivity(), GenericFragmentActivity.class);
                            in11.putExtras(myArgs);
                            in11.putExtra("com.elladex.GENERIC_CLASSNAME", CheckinFragment.class.getName());
                            in11.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            startActivityForResult(in11, 1);
                            break;
                        case 13:
                            Intent in13 = new Intent(getActivity(), GenericFragmentActivity.class);
                            in13.putExtras(myArgs);
                            in13.putExtra("com.elladex.GENERIC_CLASSNAME", LoyaltyVoucherListFragment.class.getName());
                            in13.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            startActivityForResult(in13, 1);
                            break;
                        case 14: //Points Summary
                            Intent in14 = new Intent(getActivity(), GenericFragmentActivity.class);
                            in14.putExtras(myArgs);
                            in14.putExtra("com.elladex.GENERIC_CLASSNAME", PointsSummaryFragment.class.getName());
                            in14.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            startActivityForResult(in14, 1);
                            break;
                        case 15:
                            Intent in15 = new Intent(getActivity(), GenericFragmentActivity.class);
                            in15.putExtras(myArgs);
                            in15.putExtra("com.elladex.GENERIC_CLASSNAME", AppShareFragment.class.getName());
                            in15.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            startActivityForResult(in15, 1);
                            break;                            
                        case 17:
                            Intent in17 = new Intent(getActivity(), GenericFragmentActivity.class);
                            in17.putExtras(myArgs);
                            in17.putExtra("com.elladex.GENERIC_CLASSNAME", PhotoUploadFragment.class.getName());
                            in17.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            startActivityForResult(in17, 1);
                            break;
                        case 18: //Purchase
                            Intent in18 = new Intent(getActivity(), GenericFragmentActivity.class);
                            myArgs.putInt("com.elladex.PURCHASE_SECTIONID", section.SectionId);
                            in18.putExtras(myArgs);
                            in18.putExtra("com.elladex.GENERIC_CLASSNAME", PurchaseFragment.class.getName());
                            in18.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            startActivityForResult(in18, 1);
                            break;
                    }
                }
            });

            // For a non-anchor rule such as CENTER_VERTICAL any non-zero value means true, so
            // txtId here only switches the rule on.
            tvParams.addRule(RelativeLayout.CENTER_VERTICAL, txtId);
            // Places the text right of this row's own image, whose id was regenerated above.
            tvParams.addRule(RelativeLayout.RIGHT_OF, imgId);

            mNavDrawerCLTxt.setLayoutParams(tvParams);

            if (views.size() > 0) {
                // The previous row can be a section row or an account row, whichever was appended
                // last.
                int prevViewId = views.get(views.size() - 1).getId();
                params.setMargins(0, mViewTopMargin, 0, 0);
                params.addRule(RelativeLayout.BELOW, prevViewId);
            }

            // A resource id from the settings is preferred; otherwise a non-empty colour name is
            // parsed, and an empty name leaves the layout's own background.
            ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "navDrawerBackground", DefaultColourResource.USE_RESOURCE);

            // The root view carries viewId, so this lookup returns the root itself; the cast needs
            // the layout's root to be a RelativeLayout.
            RelativeLayout thisView = (RelativeLayout) view.findViewById(viewId);
            if (rtnCode.getResId() > 0) { thisView.setBackgroundResource(rtnCode.getResId()); }
            else if (rtnCode.getClrName().equalsIgnoreCase("") == false) { thisView.setBackgroundColor(Color.parseColor(rtnCode.getClrName())); }

            view.setLayoutParams(params);

            //Add to Views Collection
            views.add(view);
        }
        catch (Exception ex) { Log.e(TAG, "inflateViews: " + ex.getMessage()); }
    }

    /**
     * Builds one account row: type 1 is sign-in and any other value is treated as log-out, for
     * icon, text, click action and initial visibility.
     */
    private void inflateSignInOutView(ArrayList<View> views, final int type) {
        try {
            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.nav_menu_item_height));

            if (views.size() == 0) viewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            View view = mInflater.inflate(R.layout.nav_drawer_custom_layout, mLayoutParent, false);
            int viewId;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { viewId = Utils.generateViewId(); view.setId(viewId); }
            else { viewId = View.generateViewId(); view.setId(viewId); }

            ImageView mNavDrawerCLImg = (ImageView) view.findViewById(R.id.navDrawerCLImg);
            // Any type other than 1 gets the log-out icon.
            if (type == 1) mNavDrawerCLImg.setImageResource(R.drawable.tabicon_white_gp_xtra_20_circle_east);
            else mNavDrawerCLImg.setImageResource(R.drawable.tabicon_white_gp_xtra_36_circle_west);

            int imgId;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { imgId = Utils.generateViewId(); mNavDrawerCLImg.setId(imgId); }
            else { imgId = View.generateViewId(); mNavDrawerCLImg.setId(imgId); }

            TextView mNavDrawerCLTxt = (TextView) view.findViewById(R.id.navDrawerCLTxt);
            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (type == 1) mNavDrawerCLTxt.setText(getResources().getString(R.string.sign_in));
            else mNavDrawerCLTxt.setText(getResources().getString(R.string.log_out));

            int txtId;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { txtId = Utils.generateViewId(); mNavDrawerCLTxt.setId(txtId); }
            else { txtId = View.generateViewId(); mNavDrawerCLTxt.setId(txtId); }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sign-in opens a session through the runner's helper; visibility is not
                    // changed here but by the SignInEvent that follows.
                    if (type == 1) { EllaDexRunner.getInstance().getFB().openSession(getActivity(), true, true, true); }
                    else {
                        // Log-out resets the session and clears the global user, yet leaves both
                        // rows as they are, since only onEvent swaps them.
                        EllaDexRunner.getInstance().getFB().resetFacebookSession();
                        Globals.User = null; //Empty out the current object
                    }
                }
            });

            tvParams.addRule(RelativeLayout.CENTER_VERTICAL, txtId);
            tvParams.addRule(RelativeLayout.RIGHT_OF, imgId);

            mNavDrawerCLTxt.setLayoutParams(tvParams);

            if (views.size() > 0) {
                View v = views.get(views.size() - 1);
                int prevViewId = v.getId();
                viewParams.setMargins(0, mViewTopMargin, 0, 0);
                viewParams.addRule(RelativeLayout.BELOW, prevViewId);
            }

            ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "navDrawerBackground", DefaultColourResource.USE_RESOURCE);
            // Sign-in starts visible and log-out starts GONE; onEvent swaps them later.
            if (type == 1) {
                view.setVisibility(View.VISIBLE);
                // The field is overwritten each time the rows are built, so it always points at
                // the latest sign-in row.
                mNavDrawerSignIn = (RelativeLayout) view.findViewById(viewId);
                if (rtnCode.getResId() > 0) { mNavDrawerSignIn.setBackgroundResource(rtnCode.getResId()); }
                else if (rtnCode.getClrName().equalsIgnoreCase("") == false) { mNavDrawerSignIn.setBackgroundColor(Color.parseColor(rtnCode.getClrName())); }
            }
            else {
                view.setVisibility(View.GONE);
                mNavDrawerLogOut = (RelativeLayout) view.findViewById(viewId);
                if (rtnCode.getResId() > 0) { mNavDrawerLogOut.setBackgroundResource(rtnCode.getResId()); }
                else if (rtnCode.getClrName().equalsIgnoreCase("") == false) { mNavDrawerLogOut.setBackgroundColor(Color.parseColor(rtnCode.getClrName())); }
            }

            view.setLayoutParams(viewParams);

            //Add to Views Collection
            views.add(view);
        }
        catch (Exception ex) { Log.e(TAG, "inflateSignInOutView: " + ex.getMessage()); }
    }

    /**
     * Delivered on the main thread because it touches views. A true result hides sign-in and shows
     * log-out, any other result does the reverse; if the rows were never built the fields are
     * null, and the exception is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SignInEvent event)
    {
        try
        {
            if (event.getResult() == true) {
                mNavDrawerSignIn.setVisibility(View.GONE);
                mNavDrawerLogOut.setVisibility(View.VISIBLE);
            }
            else {
                mNavDrawerSignIn.setVisibility(View.VISIBLE);
                mNavDrawerLogOut.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) { Log.e(TAG, "onEvent: " + ex.getMessage()); }
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop stops events from reaching a fragment that is going
        // out of view.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
