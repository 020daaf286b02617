/*
 * Drives the app's main screen and the screens it opens under Robolectric, against backend data
 * that each test edits first. Helpers walk the view tree for visible texts, read a sub menu's
 * rows, tap a row and follow the intent it starts into a GenericFragmentActivity. Most tests go
 * from a tab or drawer row, to an intent, to the opened screen, and then assert on it. They cover
 * the tabs and drawer built from the sections, login at launch and sign-in, nested sub menus, web
 * pages, email, the map and adverts. Loads that finish later are awaited with waitFor rather than
 * assumed done after setup.
 */
package com.elladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.activities.LoginActivity;
import com.elladex.android.activities.MainActivity;
import com.elladex.android.entities.Section;
import com.elladex.android.fragments.CheckinFragment;
import com.elladex.android.fragments.EventDetailsFragment;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.helpers.Globals;
import com.elladex.android.widgets.AdvertView;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test changes backend.data() before it builds the screens that read it, since those screens
 * take their sections, contents and adverts from it as they load.
 */
public class MainScreenTest extends AppTestCase {

    // ---- helpers ----

    /** The visible texts under v, in layout order, each followed by '|'. */
    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        texts(v, out);
        return out.toString();
    }

    /**
     * A depth-first walk that stops at any view that is not VISIBLE, so a hidden group hides its
     * whole subtree. Any TextView subclass, such as a Button or CheckBox, is counted too. A view's
     * own text comes before its children's; for example, a group holding a visible "A" and a gone
     * "B" gives "A|".
     */
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Follows an intent into the activity it starts. */
    private static GenericFragmentActivity open(Intent in) {
        // Fails at once if the intent targets another activity, rather than building the wrong
        // screen. setup() runs create, start and resume, so the fragment is attached before the
        // test reads its views.
        assertEquals(GenericFragmentActivity.class.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(GenericFragmentActivity.class, in).setup().get();
    }

    /** The sub menu list of a tab page or of a screen, once built. */
    private static ListView subMenu(View root) throws InterruptedException {
        ListView list = root.findViewById(R.id.mylist);
        // The adapter is set only after the sections load, so the list is returned once it has
        // one; rows() would throw on a null adapter.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** The titles of a sub menu's rows, headers in brackets. */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        // Starts past the list's header views, whose positions come first in the adapter. Any item
        // that is not a Section, such as a group header, is written as its toString in brackets;
        // for example, a group "Info" gives "[Info]|".
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            out.append(item instanceof Section ? ((Section) item).Title : "[" + item + "]").append('|');
        }
        return out.toString();
    }

    /** Taps the sub menu row titled title and returns the intent it starts. */
    private static Intent tapRow(FragmentActivity activity, ListView list, String title) {
        // Counts from 0 rather than past the headers, because performItemClick takes the list
        // position with headers included. The intent is then taken off the activity's shadow, or
        // null if the tap started nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Section && ((Section) item).Title.equals(title)) list.performItemClick(null, i, i);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ListView exploreTab(MainActivity main) throws InterruptedException {
        TabLayout tabs = main.findViewById(R.id.mainTabLayout);
        // Tab 1 is Explore in the tab order checked at start. Its page fragment is found by the
        // tag FragmentPagerAdapter gives each page: "android:switcher:", then the pager id, then
        // the page index.
        tabs.getTabAt(1).select();
        return subMenu(main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.mainViewPager + ":1").getView());
    }

    /** Signs in with Facebook from the drawer, as its user does. */
    private static void signIn(MainActivity main) throws InterruptedException {
        // tapDrawerRow yields the intent the Sign in row starts, which signInWithFacebook then
        // runs.
        signInWithFacebook(tapDrawerRow(main, "Sign in"));
    }

    private static String loadedUrl(Activity page) {
        // The shadow records only the last URL passed to loadUrl, so a reload after sign-in
        // replaces the earlier one.
        return shadowOf((WebView) page.findViewById(R.id.my_webview)).getLastLoadedUrl();
    }

    /** The Explore tab's "Tonight" event list, whose section shows an advert, once the advert is in. */
    private static AdvertView advertOnTonight() throws InterruptedException {
        // Builds a new main screen on each call, so data changed between two calls is read afresh.
        MainActivity main = main();
        GenericFragmentActivity tonight = open(tapRow(main, exploreTab(main), "Tonight"));
        AdvertView advert = tonight.findViewById(R.id.advertView);
        assertEquals(View.VISIBLE, advert.getVisibility());
        // The advert image loads later; returning before it is set would leave getDrawable() null
        // for the callers' size and resource checks.
        waitFor(() -> advert.getDrawable() != null);
        return advert;
    }

    // ---- 1. start ----

    @Test
    public void startShowsTheDrawerAndTheTabsOfTheSections() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.mainTabLayout);
        waitFor(() -> tabs.getTabCount() > 0);   // after EllaDexRunnerEvent

        assertEquals("What's On|Explore|Rewards|My Points|", texts(tabs));
        assertEquals("Events|Galleries|Guestlist|Check In|Rewards|My Points|Share the App|Upload a Photo|Bar Tab|"
                + "Terms & Conditions|Members Page|Contact Us|Find Us|More|Sign in|",
                texts(main.findViewById(R.id.navDrawerFragRoot)));
        // The first page's items arrive in a later load, so they are awaited; startsWith lets more
        // items follow the first two.
        waitFor(() -> texts(main.findViewById(R.id.mainViewPager)).startsWith("Featured|Opening Night|"));   // What's On
    }

    @Test
    public void withoutASideMenuTheDrawerOffersSignInOnlyAndSectionsWithoutAPageGetNoTab() throws Exception {
        // The array is edited in place before main(), so the screen is built from the reduced set.
        JSONArray sections = backend.data().getJSONArray("Sections");
        sections.remove(0);                                     // the side menu, 1
        for (int i = 0; i < sections.length(); i++) {
            if (sections.getJSONObject(i).getInt("Id") == 21) sections.getJSONObject(i).put("PId", JSONObject.NULL);   // top-level email
        }
        MainActivity main = main();
        // With the side menu gone the drawer keeps only its sign-in row. A top-level email section
        // has no page, so the tabs stay the same four.
        assertEquals("Sign in|", texts(main.findViewById(R.id.navDrawerFragRoot)));
        assertEquals("What's On|Explore|Rewards|My Points|", texts(main.findViewById(R.id.mainTabLayout)));
    }

    @Test
    public void loginAtLaunchIsAskedUntilTheUserHasSignedIn() throws Exception {
        backend.data().getJSONArray("Settings").getJSONObject(0).put("Value", "true");   // ShowLoginAtLaunch
        // With the setting on and nobody signed in, the main screen starts LoginActivity.
        // Robolectric starts no activity by itself, so the intent is taken off the shadow and
        // built by hand.
        Intent loginIntent = shadowOf(main()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("alex.sample@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("Nightlife1");
        login.findViewById(R.id.btnLogin).performClick();
        // Login answers asynchronously; peek waits without taking the intent off the queue,
        // leaving it for the next line.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent mainIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        MainActivity again = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // Once signed in, the rebuilt main screen starts no login.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("What's On|Explore|Rewards|My Points|", texts(again.findViewById(R.id.mainTabLayout)));
    }

    /** Signing in refreshes the sections: the drawer gains the members' row, and a members page
     *  opened before (its placeholders unfilled) loads again with them filled. */
    @Test
    public void signingInRebuildsTheDrawerAndReloadsAMembersPage() throws Exception {
        backend.data().getJSONArray("Users").getJSONObject(0).put("LName", "Old-Name");   // sign-in updates it
        MainActivity main = main();
        GenericFragmentActivity page = open(tapDrawerRow(main, "Members Page"));
        // Before sign-in the members' URL still carries the auth-token placeholder, not a token.
        assertTrue(loadedUrl(page).contains("&tk=*|AUTHTOKEN|*&"));

        signIn(main);
        // Sign-in rebuilds the drawer asynchronously; afterwards the members' row and Log out end
        // it.
        waitFor(() -> texts(main.findViewById(R.id.navDrawerFragRoot)).contains("Members' Lounge"));
        assertTrue(texts(main.findViewById(R.id.navDrawerFragRoot)).endsWith("Members' Lounge|Log out|"));
        // The same page loads again with the session key, auth token, user id, names and gender
        // filled in. The last name is the one sign-in wrote, not Old-Name, so the profile update
        // reached the page.
        assertEquals("http://wcf.venuehost.example/pages/member.html?app=elladex-android&sk="
                + EllaDexRunner.getInstance().getSession().SessionKey + "&tk=" + Globals.CurrentAuthToken.Token
                + "&uid=1&fn=Alex&ln=Sample&g=M", loadedUrl(page));
        assertEquals("What's On|Explore|Rewards|My Points|", texts(main.findViewById(R.id.mainTabLayout)));
    }

    // ---- 2. sub menus ----

    @Test
    public void subMenuGroupsItsSectionsUnderHeadersAndOpensThem() throws Exception {
        MainActivity main = main();
        ListView explore = exploreTab(main);
        assertEquals("[Nightlife]|Tonight|Photos|Get on the List|[Info]|About the Club|Book a Party|Map|VIP|Website|", rows(explore));
        ImageView header = explore.findViewById(R.id.headerImage);   // scrollable: the list's header
        waitFor(() -> header.getDrawable() != null);
        assertEquals(320, header.getDrawable().getIntrinsicWidth());   // explore-header.png, 640 px wide, subsampled

        // VIP is itself a sub menu, so its screen holds another list, found from the content root.
        GenericFragmentActivity vip = open(tapRow(main, explore, "VIP"));
        ListView nested = subMenu(vip.findViewById(android.R.id.content));
        // A group header with an empty title reads as "[]" in rows, yet texts() skips it.
        assertEquals("[]|VIP Bottle Order|VIP Check In|VIP Photo|", rows(nested));
        assertEquals("VIP Bottle Order|VIP Check In|VIP Photo|", texts(nested));   // blank header hidden
        Intent checkin = tapRow(vip, nested, "VIP Check In");
        // Rows open a GenericFragmentActivity that hosts the fragment class named in this extra.
        assertEquals(CheckinFragment.class.getName(), checkin.getStringExtra(GenericFragmentActivity.EXTRA_GENERIC_CLASSNAME));
    }

    // ---- 3. web pages ----

    @Test
    public void webPageSectionShowsItsContent() throws Exception {
        // The '%' and '#' make the equality check depend on how the app encodes the page for
        // loadData, because page() decodes percent escapes and cuts at a '#'.
        String terms = "<html><body><h1>Terms</h1><p>Over 18s only. 100% of door takings fund night bus #7.</p></body></html>";
        backend.data().getJSONArray("SectionContents").getJSONObject(0).put("Text", terms);
        ActivityController<GenericFragmentActivity> screen = Robolectric.buildActivity(GenericFragmentActivity.class,
                tapDrawerRow(main(), "Terms & Conditions")).setup();
        WebView web = screen.get().findViewById(R.id.my_webview);
        waitFor(() -> shadowOf(web).getLastLoadData() != null);
        assertEquals(terms, page(web));
        assertEquals(View.VISIBLE, web.getVisibility());
        // The spinner is gone once the page shows.
        assertEquals(View.GONE, screen.get().findViewById(R.id.loading).getVisibility());

        // Rotated, it shows the saved page again, without the spinner.
        GenericFragmentActivity rotated = screen.recreate().get();
        assertEquals(terms, page(rotated.findViewById(R.id.my_webview)));
        assertEquals(View.GONE, rotated.findViewById(R.id.loading).getVisibility());
    }

    /** The page a WebView was given, as it reads it: base64 is decoded, anything else is percent-decoded up to a '#'. */
    private static String page(WebView web) {
        // For a load that is not base64, data "a%25b#x" gives "a%b". Base64 data is decoded and
        // read as UTF-8.
        ShadowWebView.LoadData load = shadowOf(web).getLastLoadData();
        if ("base64".equals(load.encoding)) return new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8);
        return Uri.decode(load.data.split("#")[0]);
    }

    @Test
    public void aSectionPageWithoutContentSaysSoAndClosesOnOk() throws Exception {
        // With an empty contents array the page has nothing to show, so the test awaits an alert
        // instead of a load.
        backend.data().put("SectionContents", new JSONArray());
        GenericFragmentActivity terms = open(tapDrawerRow(main(), "Terms & Conditions"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(terms.getString(R.string.html_view_dialog_no_page_title), shadowOf(alert).getTitle());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK finishes the activity, possibly after the click returns, hence the wait.
        waitFor(terms::isFinishing);
    }

    // ---- 4. email ----

    @Test
    public void emailSectionOpensAChooserAddressedFromTheSection() throws Exception {
        // The drawer row starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the
        // address and subject taken from the section.
        Intent chooser = tapDrawerRow(main(), "Contact Us");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("hello@club.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello from the app", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---- 5. map ----

    @Test
    public void mapSectionShowsTheVenueMarker() throws Exception {
        GenericFragmentActivity map = open(tapDrawerRow(main(), "Find Us"));
        // The map layout lists the venue's name, its address and its coordinates printed to six
        // decimals, in that order.
        assertEquals("Club Elladex|12 Harbour Street, Brighton, East Sussex|50.822500, -0.137200|",
                texts(map.findViewById(R.id.layout1)));
    }

    // ---- 6. adverts ----

    @Test
    public void tappingAnEventAdvertOpensThatEvent() throws Exception {
        backend.data().getJSONArray("Adverts").remove(1);   // only advert 1: LinkType 1, event 2
        AdvertView advert = advertOnTonight();
        assertEquals(320, advert.getDrawable().getIntrinsicWidth());   // its image, not the stand-in banner
        assertEquals(50, advert.getDrawable().getIntrinsicHeight());
        advert.performClick();
        // The advert's context is the hosting activity, so that activity's shadow holds the intent
        // the tap started.
        Intent in = shadowOf((Activity) advert.getContext()).getNextStartedActivity();
        assertEquals(EventDetailsFragment.class.getName(), in.getStringExtra(GenericFragmentActivity.EXTRA_GENERIC_CLASSNAME));
        GenericFragmentActivity details = open(in);
        TextView title = details.findViewById(R.id.txtEventTitle);
        // The title fills in once the event's data arrives, so it is awaited.
        waitFor(() -> title.getText().length() > 0);
        assertEquals("Friday Guestlist Party", title.getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.btnEventGuestlist).getVisibility());
    }

    @Test
    public void anAdvertWithoutEventLinkOrNoAdvertAtAllOpensNothing() throws Exception {
        backend.data().getJSONArray("Adverts").remove(0);   // only advert 2: LinkType 0
        AdvertView advert = advertOnTonight();
        advert.performClick();
        // With a link type of 0, a tap starts no activity.
        assertNull(shadowOf((Activity) advert.getContext()).getNextStartedActivity());

        // With no adverts at all, the view still shows; its drawable is checked by the resource it
        // was built from, banner_logo, and a tap starts nothing.
        backend.data().put("Adverts", new JSONArray());
        AdvertView none = advertOnTonight();
        assertEquals(R.drawable.banner_logo, shadowOf(none.getDrawable()).getCreatedFromResId());
        none.performClick();
        assertNull(shadowOf((Activity) none.getContext()).getNextStartedActivity());
    }
}
