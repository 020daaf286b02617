/*
 * Robolectric tests for the check-in, photo upload and app share screens, run against the test
 * backend that AppTestCase exposes as backend. Each test opens a screen through open(), which
 * stores its controller in screen; pickFriends, tapGrantingLocation and the photo helpers then
 * drive that same activity. The tests check both the JSON each request carries and the dialog or
 * result text the user sees. Two nested content providers stand in for the media store: one
 * answers every query with an orientation row and one answers with no rows.
 */
package com.elladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.activities.PickerActivity;
import com.elladex.android.helpers.Globals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test starts from open(), so screen always holds the activity that test is driving.
 */
public class SocialTest extends AppTestCase {
    /**
     * The Facebook user id every request must carry as providerUserId.
     */
    private static final String ME = "100000000000001";
    /**
     * The account whose loyalty points backend.points reads.
     */
    private static final String EMAIL = "alex.sample@example.com";

    /**
     * Set by open() and used by the helpers to pause, stop, restart and resume the screen around
     * results from other activities.
     */
    private ActivityController<GenericFragmentActivity> screen;

    @Test
    public void checkinPostsToFacebookAndEarnsPoints() throws Exception {
        // Opening leaves the location prompt unanswered, so the first button tap below asks for it
        // again.
        Activity a = open("Check In");
        ((TextView) a.findViewById(R.id.checkin_l1_txtStatus)).setText("Out tonight");
        // Rows 0 and 2 of the three-row picker; the field then names the first friend and counts
        // the rest as "1 other".
        pickFriends(a.findViewById(R.id.checkin_l1_txtFriends), 0, 2);
        assertEquals("with Jamie Tester and 1 other.", text(a, R.id.checkin_l1_txtFriends));

        // The first tap only gets Facebook's publish permission; the second one posts.
        tapGrantingLocation(a.findViewById(R.id.checkin_l1_btnCheckin));
        a.findViewById(R.id.checkin_l1_btnCheckin).performClick();
        // The second layout only becomes visible once the request has completed, so the asserts
        // below read a finished request.
        waitFor(() -> a.findViewById(R.id.checkin_l2).getVisibility() == View.VISIBLE);

        JSONObject sent = backend.requests("AddCheckin").get(0);
        assertEquals("300001", sent.getString("providerPlaceId"));
        assertEquals(ME, sent.getString("providerUserId"));
        assertEquals(2, sent.getJSONArray("providerFriendUserIds").length());
        assertEquals("Out tonight", sent.getString("comment"));
        // The latitude is compared within 1e-6 degrees, since it arrives as a double.
        assertEquals(50.8225, sent.getDouble("latitude"), 1e-6);
        assertEquals("You are checked in and earned 10 points.", text(a, R.id.checkin_l2_txtMessage));
        // The balance the backend holds after this check-in, which must agree with the 10 points
        // the message reports.
        assertEquals(260, backend.points(EMAIL));

        // Back on the cleared form, a check-in with no friends picked tags nobody.
        a.findViewById(R.id.checkin_l2_btnSubmit).performClick();
        // The submit button on the result layout returns to an empty friends field, so the next
        // check-in tags nobody.
        assertEquals("", text(a, R.id.checkin_l1_txtFriends));
        ((TextView) a.findViewById(R.id.checkin_l1_txtStatus)).setText("Still here");
        a.findViewById(R.id.checkin_l1_btnCheckin).performClick();
        // No layout change signals the second check-in, so the wait polls the request count
        // instead.
        waitFor(() -> backend.requests("AddCheckin").size() == 2);
        assertEquals(0, backend.requests("AddCheckin").get(1).getJSONArray("providerFriendUserIds").length());
    }

    @Test
    public void checkinWithoutTheRequiredMessageOrTheUsersProfileShowsItsDialog() throws Exception {
        Activity a = open("Check In");
        // With no status text typed, the tap shows the missing-message dialog instead of sending
        // anything.
        tapGrantingLocation(a.findViewById(R.id.checkin_l1_btnCheckin));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(a.getString(R.string.checkin_dialog_no_status_message), shadowOf(dialog).getMessage().toString());

        // With a message, but the user's Facebook profile not loaded, the check-in fails.
        ((TextView) a.findViewById(R.id.checkin_l1_txtStatus)).setText("Out tonight");
        // Clearing the loaded profile makes the check-in fail after its progress dialog instead of
        // being sent.
        Globals.FBUser = null;
        a.findViewById(R.id.checkin_l1_btnCheckin).performClick();   // gets the publish permission
        a.findViewById(R.id.checkin_l1_btnCheckin).performClick();
        assertEquals(a.getString(R.string.checkin_dialog_error_message), messageAfterProgress());
        // Neither the missing-message case nor the missing-profile case may reach the backend.
        assertTrue(backend.requests("AddCheckin").isEmpty());
    }

    @Test
    public void photoUploadSendsTheTakenPhotoWithCaptionAndConsent() throws Exception {
        // The URI is under the media authority, so its queries go to PhotoProvider and report
        // orientation 0.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        byte[] bytes = jpeg();
        Robolectric.setupContentProvider(PhotoProvider.class, "media");
        // The supplier builds a new stream on each open, so every read of the photo starts at its
        // first byte.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Declaring a camera and a handler for ACTION_IMAGE_CAPTURE lets the take-photo button
        // find an activity to start.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        Activity a = open("Upload a Photo");
        // A camera app that returns no photo gets an alert, and there is nothing to share.
        a.findViewById(R.id.photoupload_l1_btnTakePhoto).performClick();
        // The camera result carries no data intent, which the screen must answer with the
        // unable-to-process alert.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(a.getString(R.string.unable_to_process_request_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No photo was received, so the share button stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.photoupload_l1_btnSharePhoto).getVisibility());

        a.findViewById(R.id.photoupload_l1_btnTakePhoto).performClick();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // While the camera runs, the screen is stopped; the result is delivered after restart and
        // start but before resume, the order Android uses.
        screen.pause().stop();
        screen.restart().start();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo));
        screen.resume();

        ((TextView) a.findViewById(R.id.photoupload_l1_txtCaption)).setText("Great night");
        ((CheckBox) a.findViewById(R.id.photoupload_l1_chkConsent)).setChecked(true);
        // This tap only gets the location permission; the next click does the upload.
        tapGrantingLocation(a.findViewById(R.id.photoupload_l1_btnSharePhoto));
        a.findViewById(R.id.photoupload_l1_btnSharePhoto).performClick();
        waitFor(() -> a.findViewById(R.id.photoupload_l2).getVisibility() == View.VISIBLE);

        JSONObject sent = backend.requests("AddPhoto").get(0);
        assertEquals("Great night", sent.getString("comment"));
        assertEquals(1, sent.getInt("consent"));
        assertEquals(ME, sent.getString("providerUserId"));
        // Only checks that a Base64 image of some size was sent; its pixels are checked in the
        // next test.
        assertTrue(sent.getString("image").length() > 100);
        assertEquals("Your photo was shared. 15 points will be added once it is approved.", text(a, R.id.photoupload_l2_txtMessage));
    }

    @Test
    public void photoUploadSendsAChosenPhotoWithoutOrientationScaledAndUnrotated() throws Exception {
        Uri photo = Uri.parse("content://documents/document/image:8");
        byte[] bytes = jpeg();
        // DocumentProvider answers with no rows, so the screen finds no orientation for this
        // photo.
        Robolectric.setupContentProvider(DocumentProvider.class, "documents");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));

        Activity a = open("Upload a Photo");
        choosePhoto(a, photo);
        tapGrantingLocation(a.findViewById(R.id.photoupload_l1_btnSharePhoto));
        a.findViewById(R.id.photoupload_l1_btnSharePhoto).performClick();
        waitFor(() -> a.findViewById(R.id.photoupload_l2).getVisibility() == View.VISIBLE);

        // The provider has no orientation row for it, so the 640x480 photo is only scaled.
        byte[] sent = Base64.decode(backend.requests("AddPhoto").get(0).getString("image"), Base64.DEFAULT);
        // The sent bytes are the Base64 field decoded back into a JPEG.
        Bitmap image = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // 640x480 becomes 1000x750: both sides are multiplied by 1000/640 = 1.5625, so the 4:3
        // shape is kept and there is no rotation.
        assertEquals(1000, image.getWidth());
        assertEquals(750, image.getHeight());

        // A file the picker hands over has no media store cursor at all: shown and sent the same way.
        Uri file = Uri.parse("file:///sdcard/DCIM/night.jpg");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(file, () -> new ByteArrayInputStream(bytes));
        // Back to the form for a second share that reuses the location permission already granted.
        a.findViewById(R.id.photoupload_l2_btnSubmit).performClick();
        choosePhoto(a, file);
        a.findViewById(R.id.photoupload_l1_btnSharePhoto).performClick();
        waitFor(() -> backend.requests("AddPhoto").size() == 2);
        sent = Base64.decode(backend.requests("AddPhoto").get(1).getString("image"), Base64.DEFAULT);
        // A file URI has no provider behind it, yet the photo is scaled to the same 1000 pixel
        // width.
        assertEquals(1000, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
    }

    @Test
    public void photoUploadThatCannotGoAheadSaysSo() throws Exception {
        Uri photo = Uri.parse("content://media/external/images/media/7");
        byte[] bytes = jpeg();
        // The lambda below can only capture an effectively final variable, so an AtomicBoolean
        // lets the test make the photo vanish after it was chosen.
        AtomicBoolean stored = new AtomicBoolean(true);
        Robolectric.setupContentProvider(PhotoProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(photo, () -> stored.get() ? new ByteArrayInputStream(bytes) : null);
        Activity a = open("Upload a Photo");
        View share = a.findViewById(R.id.photoupload_l1_btnSharePhoto);

        // A photo deleted after it was chosen fails the share with the upload error.
        choosePhoto(a, photo);
        // Choosing a photo is what makes the share button visible.
        assertEquals(View.VISIBLE, share.getVisibility());
        tapGrantingLocation(share);
        // Taken away only after the permission tap, so the failure comes from reading the photo
        // and not from the location step.
        stored.set(false);
        share.performClick();
        assertEquals(a.getString(R.string.photoupload_dialog_error_message), messageAfterProgress());

        // So does one whose user's Facebook profile has not loaded.
        stored.set(true);
        // The photo can be read again, so this failure comes only from the missing profile.
        Globals.FBUser = null;
        share.performClick();
        assertEquals(a.getString(R.string.photoupload_dialog_error_message), messageAfterProgress());
        // Neither failed share may produce an AddPhoto request.
        assertTrue(backend.requests("AddPhoto").isEmpty());
    }

    @Test
    public void appShareSendsRequestsAndRecordsTheShare() throws Exception {
        Activity a = open("Share the App");
        ((TextView) a.findViewById(R.id.appshare_l1_txtMessage)).setText("Join me");
        // Row 1 of the picker, whose user id the request must carry.
        pickFriends(a.findViewById(R.id.appshare_l1_txtFriends), 1);
        assertEquals("with Robin Example", text(a, R.id.appshare_l1_txtFriends));

        // After the permission is granted the share goes ahead with no second tap, so the wait
        // follows straight on.
        tapGrantingLocation(a.findViewById(R.id.appshare_l1_btnShare));
        waitFor(() -> a.findViewById(R.id.appshare_l2).getVisibility() == View.VISIBLE);

        JSONObject sent = backend.requests("AddAppShare").get(0);
        assertEquals("Join me", sent.getString("comment"));
        assertEquals("100000000000022", sent.getJSONArray("providerFriendUserIds").getString(0));
        assertEquals(a.getString(R.string.appshare_result_loyalty_enabled), text(a, R.id.appshare_l2_txtMessage));
        // The balance the backend holds after this one share.
        assertEquals(255, backend.points(EMAIL));

        // Back on the cleared form, sharing again needs friends picked again.
        a.findViewById(R.id.appshare_l2_btnSubmit).performClick();
        a.findViewById(R.id.appshare_l1_btnShare).performClick();
        // The earlier pick was cleared with the form, so this share stops at the no-friends
        // dialog.
        assertEquals(a.getString(R.string.appshare_dialog_no_friends_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The count stays at one because the blocked share sends nothing.
        assertEquals(1, backend.requests("AddAppShare").size());
    }

    @Test
    public void appShareWithNoFriendChosenShowsItsDialog() throws Exception {
        Activity a = open("Share the App");
        // Neither a message nor friends were entered, and the dialog names the missing friends.
        tapGrantingLocation(a.findViewById(R.id.appshare_l1_btnShare));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(a.getString(R.string.appshare_dialog_no_friends_message), shadowOf(dialog).getMessage().toString());
        assertTrue(backend.requests("AddAppShare").isEmpty());
    }

    // ---- helpers ----

    /**
     * Signs in with Facebook as FacebookLoginActivity does, then opens the screen of the drawer row
     * at the venue. The location prompt shown on opening is closed unanswered, so the app asks
     * again on the first tap of its button.
     */
    private Activity open(String drawerRow) throws Exception {
        // Sign-in and venue setup must run before the screen is built, so that it starts with a
        // user and a place.
        signInWithFacebook();
        atTheVenue(false);
        // The intent comes from tapping the drawer row on the main screen, and setup() runs the
        // activity through create, start and resume.
        screen = Robolectric.buildActivity(GenericFragmentActivity.class, tapDrawerRow(main(), drawerRow)).setup();
        // Closing the prompt unanswered is what makes each test's first button tap ask for the
        // location again.
        answerLocationPrompt(screen.get(), false);
        return screen.get();
    }

    /** Opens the friend picker from the field, ticks the friends at the positions, Done, and comes back. */
    private void pickFriends(View field, int... positions) throws Exception {
        Activity a = screen.get();
        field.performClick();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The screen is stopped while the picker covers it, as it would be on a device.
        screen.pause().stop();

        ActivityController<PickerActivity> picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup();
        ListView list = picker.get().findViewById(R.id.pickerList);
        // The picker's list is filled later, so items are only tapped once the adapter holds all
        // three friends.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        for (int p : positions) shadowOf(list).performItemClick(p);
        picker.get().findViewById(R.id.pickerDone).performClick();
        assertTrue(picker.get().isFinishing());
        // The result code is read before the picker is destroyed.
        int result = shadowOf(picker.get()).getResultCode();
        picker.pause().stop().destroy();

        screen.restart().start();
        // The result carries no data intent, so the chosen friends reach the screen some other way
        // than through the returned data.
        shadowOf(a).receiveResult(started.intent, result, null);
        screen.resume();
        // Idling the main looper runs any work the result posted, so the friends field is up to
        // date when the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen's progress dialog is gone; the message then shown. */
    private static String messageAfterProgress() throws InterruptedException {
        // ProgressDialog is itself an AlertDialog, so the latest alert stops being one only after
        // a later dialog has been shown.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        Dialog progress = null;
        // The loop keeps the last ProgressDialog in the list of shown dialogs, which is the one
        // this action opened.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) progress = d;
        assertTrue(!progress.isShowing());
        // The message comes from the dialog shown after the progress dialog closed.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Picks the image from the gallery. */
    private static void choosePhoto(Activity a, Uri image) {
        a.findViewById(R.id.photoupload_l1_btnChoosePhoto).performClick();
        // The gallery result returns the image URI as the data of the intent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** Taps the button; the app then asks for the location, which the user grants. */
    private void tapGrantingLocation(View button) {
        button.performClick();
        // The click has to come first, because the prompt it raises is the one that gets answered.
        answerLocationPrompt(screen.get(), true);
    }

    /**
     * A 640x480 solid magenta JPEG at quality 90, so the scaling test can check its output size
     * against known input sides.
     */
    private static byte[] jpeg() {
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The media store's row for the camera's photo: its orientation. */
    public static class PhotoProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns the same single ORIENTATION row with value 0, whatever the URI
            // or projection.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.ORIENTATION});
            c.addRow(new Object[]{0});
            return c;
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A documents provider: no orientation row for its images. */
    public static class DocumentProvider extends PhotoProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The column exists but the cursor has no rows, so there is nothing to read as an
            // orientation.
            return new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.ORIENTATION});
        }
    }
}
