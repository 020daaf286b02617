package com.elladex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.elladex.android.R;
import com.elladex.android.adapters.BottomNavPagerAdapter;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.SectionAttribute;
import com.elladex.android.entities.TabDetails;
import com.elladex.android.entities.Venue;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.events.EllaDexRunnerEvent;
import com.elladex.android.events.SectionsRefreshedEvent;
import com.elladex.android.events.SignInEvent;
import com.elladex.android.fragments.AppShareFragment;
import com.elladex.android.fragments.CheckinFragment;
import com.elladex.android.fragments.EventListFragment;
import com.elladex.android.fragments.GalleryListFragment;
import com.elladex.android.fragments.GuestlistFragment;
import com.elladex.android.fragments.LoyaltyVoucherListFragment;
import com.elladex.android.fragments.MapFragment;
import com.elladex.android.fragments.NavigationDrawerFragment;
import com.elladex.android.fragments.PhotoUploadFragment;
import com.elladex.android.fragments.PointsSummaryFragment;
import com.elladex.android.fragments.PurchaseFragment;
import com.elladex.android.fragments.SubMenuFragment;
import com.elladex.android.fragments.WebViewFragment;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Launcher. Waits for the EllaDexRunner start-up chain, then builds the side menu drawer and the
 * bottom tabs from the sections, and rebuilds both when the sections are refreshed.
 */
public class MainActivity extends BaseActivity {

    private LinearLayout mNavDrawerContainer;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mNavDrawerContainer = (LinearLayout) findViewById(R.id.navDrawerContainer);
        mViewPager = (ViewPager) findViewById(R.id.mainViewPager);
        mTabLayout = (TabLayout) findViewById(R.id.mainTabLayout);

        // Registered until onDestroy, so a refresh that happens while another activity is on top
        // (sign-in) still reaches this one.
        EventBus.getDefault().register(this);

        // The chain may have finished before this activity started; its event is not sticky.
        if (EllaDexRunner.getInstance().isInitialised) onInitialised();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EllaDexRunnerEvent event) {
        if (event.getResult()) onInitialised();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SectionsRefreshedEvent event) {
        if (event.getResult()) setupSections();
    }

    private void onInitialised() {
        // Both email and Facebook sign-in store the user in the preferences.
        if (AppSettings.getShowLoginAtLaunch() && PreferencesHelper.getUserLogin(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
        }
        setupSections();
    }

    private void setupSections() {
        ArrayList<Section> sideMenu = AppSettings.getPopulateSideMenu();
        NavigationDrawerFragment drawerFragment = sideMenu.size() > 0
                ? NavigationDrawerFragment.newInstance(sideMenu, mNavDrawerContainer)
                : NavigationDrawerFragment.newInstance(mNavDrawerContainer, true);
        FragmentManager fm = getSupportFragmentManager();

        // FragmentPagerAdapter finds its pages again by tag ("android:switcher:<pager id>:<position>"),
        // so the old pages go first, or a new adapter would show them in place of the refreshed
        // sections.
        int oldCount = mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        mViewPager.setAdapter(null);
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < oldCount; i++) {
            Fragment page = fm.findFragmentByTag("android:switcher:" + R.id.mainViewPager + ":" + i);
            if (page != null) ft.remove(page);
        }
        ft.replace(R.id.navDrawerContainer, drawerFragment);
        // A refresh may come while another activity is on top, after the state was saved.
        ft.commitNowAllowingStateLoss();
        // A new drawer starts signed out: a refresh after a Facebook sign-in keeps the Log out row.
        if (Globals.FBUser != null) drawerFragment.onEvent(new SignInEvent(true, Globals.FBUser.getName()));

        // Tabs: the top level sections other than the side menu (type 12), by Ordinal.
        List<Section> sections = new ArrayList<Section>(EllaDexRunner.getInstance().getSections());
        Collections.sort(sections, new Section().new SectionOrdinalComparator());
        List<Section> tabSections = new ArrayList<Section>();
        HashMap<Integer, TabDetails> mapTabDetails = new HashMap<Integer, TabDetails>();
        for (Section section : sections) {
            TabDetails details = section.ParentSectionId <= 0 && section.SectionTypeId != 12 ? getTabDetails(section) : null;
            if (details != null) {
                mapTabDetails.put(tabSections.size(), details);
                tabSections.add(section);
            }
        }
        BottomNavPagerAdapter adapter = new BottomNavPagerAdapter(fm, mapTabDetails, this);
        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);

        ColourCode navBarBackground = AppSettings.processColourRtnModel(this, "ViewBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        ColourCode tabTintColour = AppSettings.processColourRtnModel(this, "TabTintColour", DefaultColourResource.WHITE);
        for (int i = 0; i < tabSections.size(); i++) {
            Section section = tabSections.get(i);
            // Same icon lookup as the drawer rows, e.g. "gp-star.png" becomes "gp_star".
            int iconResId = getResources().getIdentifier(section.IconImageUrl.replace("-", "_").replace(".png", ""), "drawable", getPackageName());
            if (iconResId <= 0) iconResId = R.drawable.tabicon_white_gp_icon_28_star;
            mTabLayout.getTabAt(i).setCustomView(adapter.getTabView(section.getTitle(), iconResId, navBarBackground, tabTintColour));
        }
    }

    /**
     * The page for a section, with the arguments the drawer gives the same section type, or null
     * when the type has no page (e-mail, side menu, unknown types).
     */
    private TabDetails getTabDetails(Section section) {
        Bundle args = new Bundle();
        String className = null;
        switch (section.SectionTypeId) {
            case 1: //SubMenu
                args.putInt(SubMenuFragment.EXTRA_SUBMENU_SECTIONID, section.SectionId);
                className = SubMenuFragment.class.getName();
                break;
            case 2: //WebView
                args.putInt(WebViewFragment.EXTRA_WEBVIEW_SECTIONID, section.SectionId);
                className = WebViewFragment.class.getName();
                break;
            case 4: //WebView (External)
                SectionAttribute urlAttribute = SectionAttribute.FilterSectionAttributeByName(section.Attributes, "Url");
                if (urlAttribute != null) {
                    args.putString(WebViewFragment.EXTRA_WEBVIEW_URL, urlAttribute.Value);
                    className = WebViewFragment.class.getName();
                }
                break;
            case 6: //Map
                Venue venue = EllaDexRunner.getInstance().getVenue();
                if (venue != null) {
                    args.putDouble(MapFragment.EXTRA_MAP_MARKER_POS_LAT, venue.Location.latitude);
                    args.putDouble(MapFragment.EXTRA_MAP_MARKER_POS_LNG, venue.Location.longitude);
                    args.putString(MapFragment.EXTRA_MAP_MARKER_TITLE, venue.VenueName);
                    args.putString(MapFragment.EXTRA_MAP_MARKER_SNIPPET, venue.getConcatenatedAddress());
                }
                className = MapFragment.class.getName();
                break;
            case 8: className = EventListFragment.class.getName(); break;
            case 9: className = GalleryListFragment.class.getName(); break;
            case 10: className = GuestlistFragment.class.getName(); break;
            case 11: className = CheckinFragment.class.getName(); break;
            case 13: className = LoyaltyVoucherListFragment.class.getName(); break;
            case 14: className = PointsSummaryFragment.class.getName(); break;
            case 15: className = AppShareFragment.class.getName(); break;
            case 17: className = PhotoUploadFragment.class.getName(); break;
            case 18: //Purchase
                args.putInt(PurchaseFragment.EXTRA_PURCHASE_SECTIONID, section.SectionId);
                className = PurchaseFragment.class.getName();
                break;
        }
        return className == null ? null : new TabDetails(className, args);
    }
}
