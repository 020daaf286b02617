/*
 * Drives the event list, event details, gallery list and gallery viewer screens through
 * GenericFragmentActivity and GalleryActivity, with answers from the BackendServer that
 * AppTestCase starts. Screens are opened either from the drawer, as a user reaches them, or from
 * hand-built intents carrying the same extras the app's menus add. The private helpers share one
 * pattern: start a screen, run the main looper until the fragment has shown the server's answer,
 * then read adapter rows, intents started for a result or dialogs. Tests that change
 * backend.data() do so before starting the screen that reads it.
 */
package com.elladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.elladex.android.activities.GalleryActivity;
import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.activities.MainActivity;
import com.elladex.android.entities.Event;
import com.elladex.android.entities.Gallery;
import com.elladex.android.extensions.EnableDisableViewPager;
import com.elladex.android.fragments.EventDetailsFragment;
import com.elladex.android.fragments.EventListFragment;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class EventsGalleriesTest extends AppTestCase {

    /**
     * Each test waits here for EllaDexRunner to report the start-up chain finished, because most
     * screens below are built directly with start() rather than through main(), which would do
     * this wait itself.
     */
    @Before
    public void startUp() throws Exception {
        waitForStartUp();
    }

    // ---- helpers ----

    /** The intent the drawer (no advert flag) or a sub menu (with the section's flag) builds for a section. */
    private static Intent sectionIntent(Class<?> fragment, String title, Boolean showAdvert) {
        // A null showAdvert leaves the SHOW_ADVERT extra absent rather than false, which is the
        // drawer's case; true or false gives the sub menu's case.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), GenericFragmentActivity.class);
        if (showAdvert != null) in.putExtra("com.elladex.SHOW_ADVERT", showAdvert.booleanValue());
        in.putExtra("com.elladex.GENERIC_CLASSNAME", fragment.getName());
        in.putExtra("com.elladex.GENERIC_TITLE", title);
        return in;
    }

    private static GenericFragmentActivity start(Intent intent) {
        // Robolectric's setup() runs create, start, resume and visible, so the fragment inside has
        // gone through its start-up callbacks by the time this returns.
        return Robolectric.buildActivity(GenericFragmentActivity.class, intent).setup().get();
    }

    /** Waits until the list fragment has shown the server's answer; the list's rows as "title|...". */
    private static String rows(Activity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.mylist);
        // The loading view going GONE ends the wait whatever the answer was, so rows, an empty
        // list and an error page all get past it and a test expecting no rows still returns.
        waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        // An adapter that was never set counts as no rows and gives an empty string. Items that
        // are neither Event nor Gallery are written in brackets, so in the drawer's event list row
        // 0 reads [Featured] and row 3 reads [Upcoming].
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            rows.append(item instanceof Event ? ((Event) item).Title
                    : item instanceof Gallery ? ((Gallery) item).Title : "[" + item + "]").append('|');
        }
        return rows.toString();
    }

    /** Taps a list row; the intent the fragment started. */
    private static Intent tapRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.mylist);
        // performItemClick runs the list's click listener with a freshly built row view; the
        // fragment must start its screen with startActivityForResult, otherwise
        // getNextStartedActivityForResult returns null and reading its intent throws.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Waits until Universal Image Loader has put the downloaded image into the view. */
    private static String imageSize(ImageView view) throws InterruptedException {
        // Only a BitmapDrawable counts as the loaded image; the size string is then its intrinsic
        // width and height, for example 400x560 for the event flyer below.
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        Drawable d = view.getDrawable();
        return d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
    }

    /** Opens the gallery list from the drawer and taps a gallery: the intent for the viewer. */
    private static Intent galleryIntent(int position) throws InterruptedException {
        GenericFragmentActivity list = fromDrawer("Galleries");
        // rows() is called only for its wait: tapping before the adapter holds the server's
        // galleries would find no row at that position.
        rows(list);
        return tapRow(list, position);
    }

    private static AlertDialog shownDialog() throws InterruptedException {
        // The wait ends as soon as any AlertDialog has been shown, so this returns the first
        // dialog the screen puts up after it starts.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // ---- 1. event list ----

    @Test
    public void eventListFromTheDrawerShowsFeaturedThenUpcoming() throws Exception {
        GenericFragmentActivity activity = fromDrawer("Events");

        // Upcoming events only (the past one is not asked for), by date; featured ones also on top.
        assertEquals("[Featured]|Opening Night|Friday Guestlist Party|[Upcoming]|Opening Night|"
                + "Friday Guestlist Party|Retro Thursday|Halloween Party|", rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.txtNoContent).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.advertView).getVisibility());
        ListView list = activity.findViewById(R.id.mylist);
        // Position 6 is Retro Thursday: rows 0 to 2 are [Featured] and its two events, row 3 is
        // [Upcoming], and rows 4 and 5 repeat Opening Night and Friday Guestlist Party.
        View row = list.getAdapter().getView(6, null, list);
        assertEquals("Retro Thursday", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());

        Intent details = tapRow(activity, 6);
        assertEquals(EventDetailsFragment.class.getName(), details.getStringExtra("com.elladex.GENERIC_CLASSNAME"));
        // The details screen receives the whole Event as a Parcelable extra, here EventId 3, not
        // an id to look up; the lookup by id is tested separately below.
        assertEquals(3, ((Event) details.getParcelableExtra(EventDetailsFragment.EXTRA_EVENT_DETAILS_EVENT)).EventId);
    }

    @Test
    public void whatsOnTabKeepsBuildingItsOwnRowsAfterTheDrawersEventList() throws Exception {
        MainActivity main = main();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so position 0 is the first tab's fragment.
        ListView whatsOn = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.mainViewPager + ":0").getView().findViewById(R.id.mylist);
        waitFor(() -> whatsOn.getAdapter() != null);
        rows(fromDrawer(main, "Events"));   // a second event list, in a screen of its own

        // The check is on the Context the tab's adapter builds a fresh row with: it must still be
        // the main screen, not the GenericFragmentActivity that ran a second event list in
        // between.
        assertSame(main, whatsOn.getAdapter().getView(1, null, whatsOn).getContext());
    }

    @Test
    public void eventListDropsEmptyFeaturedSectionAndShowsNoContentWithoutEventsOrOnAnErrorPage() throws Exception {
        JSONArray events = backend.data().getJSONArray("Events");
        // With every Feat flag cleared in the backend's events, the list keeps only the [Upcoming]
        // section and drops the [Featured] header that would have nothing under it.
        for (int i = 0; i < events.length(); i++) events.getJSONObject(i).put("Feat", false);
        assertEquals("[Upcoming]|Opening Night|Friday Guestlist Party|Retro Thursday|Halloween Party|",
                rows(start(sectionIntent(EventListFragment.class, "Tonight", true))));

        // An empty Events array gives an empty rows string, a hidden list and the no-content text
        // shown.
        backend.data().put("Events", new JSONArray());
        GenericFragmentActivity empty = start(sectionIntent(EventListFragment.class, "Tonight", true));
        assertEquals("", rows(empty));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txtNoContent).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.mylist).getVisibility());

        // A gateway's error page in place of the service's answer ends the wait as no events do.
        backend.data().put("ErrorPages", new JSONObject().put("GetEvents", "<html><body>Service Unavailable</body></html>"));
        // The ErrorPages entry has the backend answer GetEvents with that HTML instead of JSON;
        // the screen must still leave its loading state and show the no-content text, or rows()
        // would time out.
        GenericFragmentActivity failed = start(sectionIntent(EventListFragment.class, "Tonight", true));
        assertEquals("", rows(failed));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.txtNoContent).getVisibility());
    }

    // ---- 2. event details ----

    @Test
    public void eventDetailsFromTheListShowTheFlyerAndOpenTheEventsGuestlist() throws Exception {
        GenericFragmentActivity list = fromDrawer("Events");
        rows(list);
        // Row 2 is Friday Guestlist Party, after row 0's [Featured] header and row 1's Opening
        // Night; the intent its tap built is started as a screen of its own.
        GenericFragmentActivity details = start(tapRow(list, 2));

        assertEquals("Friday Guestlist Party", text(details, R.id.txtEventTitle));
        assertEquals("Club Elladex", text(details, R.id.txtEventLocation));
        assertEquals("Get on the guestlist for free entry before 11pm.", text(details, R.id.txtDescription));
        assertEquals("400x560", imageSize(details.findViewById(R.id.imgFlyer)));

        View button = details.findViewById(R.id.btnEventGuestlist);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The guestlist button starts its form for a result; the form's spinner gets its adapter
        // only once the guest lists are in, so the wait comes before reading the selection, which
        // must be this event's guestlist.
        GenericFragmentActivity form = start(shadowOf(details).getNextStartedActivityForResult().intent);
        Spinner guestlists = form.findViewById(R.id.guestlist_l1_spinnerGuestlist);
        waitFor(() -> guestlists.getAdapter() != null);
        assertEquals("Friday Guestlist Party", guestlists.getSelectedItem());
        assertEquals("Conditions: Over 18s. Free entry before 11pm, photo ID required.",
                text(form, R.id.guestlist_l1_txtConditions));
    }

    @Test
    public void eventDetailsByIdHideTheGuestlistButtonOrExplainAMissingEvent() throws Exception {
        Intent byId = sectionIntent(EventDetailsFragment.class, "Event", null)
                .putExtra(EventDetailsFragment.EXTRA_EVENT_ID, 1);
        // With only EXTRA_EVENT_ID the screen has no Event yet; RelativeLayout01 becoming visible
        // marks that it has found event 1 among the events it fetched.
        GenericFragmentActivity details = start(byId);
        waitFor(() -> details.findViewById(R.id.RelativeLayout01).getVisibility() == View.VISIBLE);
        assertEquals("Opening Night", text(details, R.id.txtEventTitle));
        assertEquals(View.GONE, details.findViewById(R.id.btnEventGuestlist).getVisibility());

        // Event 5 is past, so the upcoming events the screen fetches do not include it.
        GenericFragmentActivity missing = start(byId.putExtra(EventDetailsFragment.EXTRA_EVENT_ID, 5));
        AlertDialog dialog = shownDialog();
        assertEquals("This event could not be found.", shadowOf(dialog).getMessage().toString());
        // The not-found dialog's positive button must finish the screen; waitFor keeps the looper
        // running until the finish has taken effect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(missing::isFinishing);
    }

    // ---- 3. gallery list ----

    @Test
    public void galleryListFromTheDrawerShowsNewestFirst() throws Exception {
        GenericFragmentActivity activity = fromDrawer("Galleries");
        assertEquals("Saturday Sessions|Opening Night|Members' Night (photos to follow)|", rows(activity));
        ListView list = activity.findViewById(R.id.mylist);
        View row = list.getAdapter().getView(0, null, list);
        // txtSubtitle2 holds the photo count, 4 for Saturday Sessions, the same four pages the
        // viewer test pages through.
        assertEquals("4 Photos", ((TextView) row.findViewById(R.id.txtSubtitle2)).getText().toString());

        Intent viewer = tapRow(activity, 1);
        assertEquals(GalleryActivity.class.getName(), viewer.getComponent().getClassName());
        // Row 1 is Opening Night, GalleryId 2; the tap starts GalleryActivity itself, with the
        // Gallery parcelled into the intent.
        assertEquals(2, ((Gallery) viewer.getParcelableExtra(GalleryActivity.EXTRA_GALLERY_GALLERY)).GalleryId);
    }

    // ---- 4. gallery viewer ----

    @Test
    public void galleryViewerPagesThroughThePhotos() throws Exception {
        // The controller is kept so that this same activity can be recreated below.
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, galleryIntent(0)).setup();
        EnableDisableViewPager pager = controller.get().findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals("Saturday Sessions", controller.get().getActionBar().getTitle().toString());
        assertEquals(4, pager.getAdapter().getCount());
        // Saturday Sessions, row 0, asks the backend for its photos with galleryId 1.
        assertEquals(1, backend.requests("GetPhotosByGalleryId").get(0).getInt("galleryId"));

        pager.setCurrentItem(2);   // photo 103 is the only portrait one
        // The pager keeps neighbouring pages as children too, so pageWithImage looks across all of
        // them for a 480x640 bitmap instead of reading only the current page.
        waitFor(() -> pageWithImage(pager, "480x640"));

        // Recreated (e.g. rotated), it pages the saved photos without asking again.
        EnableDisableViewPager again = controller.recreate().get().findViewById(R.id.view_pager);
        // The recreated pager has its four pages at once, and the backend still holds just the one
        // GetPhotosByGalleryId request made before.
        assertEquals(4, again.getAdapter().getCount());
        assertEquals(1, backend.requests("GetPhotosByGalleryId").size());
    }

    /**
     * Every pager child is cast to ImageView, so a page of another type would throw
     * ClassCastException; the first child with a bitmap of exactly that intrinsic size returns
     * true.
     */
    private static boolean pageWithImage(ViewGroup pager, String size) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            Drawable d = ((ImageView) pager.getChildAt(i)).getDrawable();
            if (d instanceof BitmapDrawable && size.equals(d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight())) return true;
        }
        return false;
    }

    @Test
    public void emptyGalleryShowsItsDialog() throws Exception {
        // Row 2 is Members' Night (photos to follow), whose photo list is empty: the viewer shows
        // its dialog and never sets a pager adapter.
        GalleryActivity viewer = Robolectric.buildActivity(GalleryActivity.class, galleryIntent(2)).setup().get();
        AlertDialog dialog = shownDialog();
        assertEquals("There are no photos to show yet.", shadowOf(dialog).getMessage().toString());
        assertNull(((EnableDisableViewPager) viewer.findViewById(R.id.view_pager)).getAdapter());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(viewer::isFinishing);
    }

    @Test
    public void leavingTheViewerBeforeTheAnswerCancelsThePhotoRequest() throws Exception {
        Intent intent = galleryIntent(0);
        AtomicBoolean finished = new AtomicBoolean();
        RequestQueue queue = UIApplication.getInstance().getRequestQueue();
        // compareAndSet(false, ...) sets the flag only when the finished request is the photo
        // request, and once set it stays set because later calls no longer find false. The
        // listener runs whether the request ended with an answer or was cancelled, so the wait
        // below ends either way.
        queue.addRequestFinishedListener(r -> finished.compareAndSet(false, r.getUrl().endsWith("/GetPhotosByGalleryId")));
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, intent);
        synchronized (backend) {   // the stand-in answers only once the activity is gone
            controller.setup().pause().stop().destroy();
        }
        waitFor(finished::get);
        // With the activity destroyed before the answer, the pager never gets an adapter and no
        // dialog, the empty-gallery one included, is shown.
        assertNull(((EnableDisableViewPager) controller.get().findViewById(R.id.view_pager)).getAdapter());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
