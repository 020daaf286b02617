/*
 * Drives the loyalty screens: the points summary, the voucher list, redeeming a voucher and
 * recording a bar purchase. Most tests sign in with Facebook and put the device at the venue
 * first, because redemptions and purchases send the device's latitude and longitude. Screens are
 * opened from the drawer or by open() with the extras a menu gives, and results are checked both
 * on screen and against what BackendServer received and holds for USER, whose balance starts these
 * tests at 250 points. The redeem and purchase screens move through panes l1, l2 and l3
 * (purchase_l1 to purchase_l3), the last showing the result.
 */
package com.elladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elladex.android.activities.FacebookLoginActivity;
import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.activities.MainActivity;
import com.elladex.android.fragments.LoyaltyVoucherListFragment;
import com.elladex.android.fragments.PointsSummaryFragment;
import com.elladex.android.fragments.PurchaseFragment;
import com.elladex.android.helpers.Globals;

import java.time.Instant;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LoyaltyTest extends AppTestCase {
    /**
     * The signed-in user's email, which backend.points reads the balance by.
     */
    private static final String USER = "alex.sample@example.com";

    /** A screen opened directly, with the extras the drawer or a sub menu gives it. */
    private static Activity open(Class<?> fragment, String title, int purchaseSectionId) throws Exception {
        waitForStartUp();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), GenericFragmentActivity.class);
        // Only a positive id adds PURCHASE_SECTIONID, so passing 0 leaves it out for screens that
        // are not purchases.
        if (purchaseSectionId > 0) in.putExtra("com.elladex.PURCHASE_SECTIONID", purchaseSectionId);
        in.putExtra("com.elladex.GENERIC_CLASSNAME", fragment.getName());
        in.putExtra("com.elladex.GENERIC_TITLE", title);
        return Robolectric.buildActivity(GenericFragmentActivity.class, in).setup().get();
    }

    private static Activity openVoucherList() throws Exception {
        Activity a = open(LoyaltyVoucherListFragment.class, "Rewards", 0);
        // The list counts as ready only when its main layout is visible and the balance line has
        // text, whether that is a balance or the sign-in prompt.
        waitFor(() -> a.findViewById(R.id.layoutMain).getVisibility() == View.VISIBLE
                && !text(a, R.id.txtPointsBalance).isEmpty());
        return a;
    }

    /**
     * JUnit makes a new test instance for each test method, so this starts null in every test.
     */
    private ActivityController<GenericFragmentActivity> voucherScreen;

    /** Taps a voucher in the list and opens the details screen it starts; one opened before is left first, as Back does. */
    private Activity openVoucher(Activity list, int position) throws Exception {
        // The earlier details screen is destroyed first, as Back would, so only one is alive when
        // the next one opens.
        if (voucherScreen != null) voucherScreen.pause().stop().destroy();
        ListView lv = list.findViewById(R.id.mylist);
        waitFor(() -> lv.getAdapter() != null);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        // Voucher details are started with startActivity, not for a result, so
        // getNextStartedActivity is the one to read; assertNotNull catches a tap that started
        // nothing.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertNotNull(started);
        voucherScreen = Robolectric.buildActivity(GenericFragmentActivity.class, started).setup();
        return voucherScreen.get();
    }

    /** Returns to a screen from the one it started for a result (which has finished). */
    private static void back(Activity a) {
        // Delivers RESULT_CANCELED with no data for the intent a started for a result, so a's
        // onActivityResult runs as after Back; the tests below show the balance fetched again on
        // that path.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    /** Chooses the quantity, confirms, and waits for the result pane or an alert. */
    private static AlertDialog redeem(Activity a, int quantityPosition) throws Exception {
        // l1_btnSubmit only moves to the confirmation pane l2, checked at once with no wait;
        // l2_btnSubmit sends the redemption, and the wait then ends on the result pane l3 or an
        // alert.
        select(a, R.id.l1_spinnerQuantity, quantityPosition);
        a.findViewById(R.id.l1_btnSubmit).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.l2).getVisibility());
        a.findViewById(R.id.l2_btnSubmit).performClick();
        waitFor(() -> alert() != null || a.findViewById(R.id.l3).getVisibility() == View.VISIBLE);
        return alert();
    }

    private static AlertDialog submitPurchase(Activity a) throws Exception {
        a.findViewById(R.id.purchase_l2_btnSubmit).performClick();
        waitFor(() -> alert() != null || a.findViewById(R.id.purchase_l3).getVisibility() == View.VISIBLE);
        return alert();
    }

    /** The latest dialog when it is a message (not the progress dialog) still showing. */
    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed no longer counts, so after a message is closed this
        // returns null until a new one shows.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void pointsSummaryShowsTheBalanceAndOpensTheVoucherList() throws Exception {
        signInWithFacebook();
        Activity a = fromDrawer("My Points");
        // The summary's wording changes once the points answer is in, so the wait is on the exact
        // final text.
        waitFor(() -> text(a, R.id.points_txtPointsBalance).equals("You have 250 points."));
        assertEquals("View vouchers", text(a, R.id.points_btnSubmit));

        a.findViewById(R.id.points_btnSubmit).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(LoyaltyVoucherListFragment.class.getName(), started.getStringExtra("com.elladex.GENERIC_CLASSNAME"));
        assertEquals("Vouchers", started.getStringExtra("com.elladex.GENERIC_TITLE"));

        // Back from the vouchers, where points may have been spent, the balance is fetched again.
        backend.data().getJSONArray("Users").getJSONObject(0).put("_Earned", 400);
        // With _Earned set to 400 the backend reports 350 where it reported 250; the screen shows
        // 350 only if it fetches again on return.
        back(a);
        waitFor(() -> text(a, R.id.points_txtPointsBalance).equals("You have 350 points."));
    }

    @Test
    public void signedOutTheScreensAskToSignInAndTheBalanceLoadsOnceSignedIn() throws Exception {
        Activity list = openVoucherList();
        assertEquals("Sign in to see your points balance.", text(list, R.id.txtPointsBalance));
        // Signed out, the voucher list still shows all five vouchers; only the balance line asks
        // the user to sign in.
        assertEquals(5, ((ListView) list.findViewById(R.id.mylist)).getCount());

        Activity a = open(PointsSummaryFragment.class, "My Points", 0);
        assertEquals("Sign in to see your points balance.", text(a, R.id.points_txtPointsBalance));
        assertEquals("Sign in", text(a, R.id.points_btnSubmit));
        // No points request is made at all while signed out.
        assertTrue(backend.requests("GetLoyaltyUserPoints").isEmpty());
        // Opening the summary signed out starts the Facebook login screen at once, and tapping
        // Sign in starts it again.
        assertEquals(FacebookLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.points_btnSubmit).performClick();
        assertEquals(FacebookLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Sign-in happens on a separate login screen; the summary already open must pick it up and
        // show 250 points without being reopened.
        signInWithFacebook();
        waitFor(() -> text(a, R.id.points_txtPointsBalance).equals("You have 250 points."));
        assertEquals("View vouchers", text(a, R.id.points_btnSubmit));
    }

    @Test
    public void voucherListShowsTheVouchersAndBalanceAndOpensTheTappedOne() throws Exception {
        signInWithFacebook();
        Activity a = fromDrawer("Rewards");
        ListView lv = a.findViewById(R.id.mylist);
        // The wait covers both the balance line and the five rows, so neither is read before it is
        // filled.
        waitFor(() -> text(a, R.id.txtPointsBalance).equals("Your balance: 250 points") && lv.getCount() == 5);
        View row = lv.getAdapter().getView(2, null, lv);
        assertEquals("VIP Entry for Two", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        // Row 2 is VIP Entry for Two at 500 points, more than the user's 250, which the
        // too-few-points test below relies on.
        assertEquals("500", ((TextView) row.findViewById(R.id.txtPoints)).getText().toString());

        Activity details = openVoucher(a, 2);
        assertEquals("VIP Entry for Two", text(details, R.id.l1_txtVoucherTitle));
        assertEquals("500 points", text(details, R.id.l1_txtVoucherPoints));
        assertEquals(View.VISIBLE, details.findViewById(R.id.l1).getVisibility());
    }

    @Test
    public void rewardsTabKeepsBuildingItsOwnRowsAfterTheDrawersRewards() throws Exception {
        MainActivity main = main();
        ((TabLayout) main.findViewById(R.id.mainTabLayout)).getTabAt(2).select();
        // Tab 2 is selected first; its page carries the pager tag ending ":2".
        ListView tab = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.mainViewPager + ":2").getView().findViewById(R.id.mylist);
        waitFor(() -> tab.getCount() == 5);
        ListView drawers = fromDrawer(main, "Rewards").findViewById(R.id.mylist);
        waitFor(() -> drawers.getCount() == 5);

        // The tab's adapter must still build its rows with the main screen's Context after the
        // drawer's Rewards list has run in a screen of its own.
        assertSame(main, tab.getAdapter().getView(0, null, tab).getContext());
    }

    @Test
    public void voucherListUsesACachedBalanceForTwoMinutesOnly() throws Exception {
        signInWithFacebook();
        openVoucherList();
        backend.data().getJSONArray("Users").getJSONObject(0).put("_Earned", 400);
        // Within the cache window the new list shows the cached 250, though the backend now
        // reports 350.
        assertEquals("Your balance: 250 points", text(openVoucherList(), R.id.txtPointsBalance));

        // Moving the cached Timestamp back 3 × 60,000 = 180,000 ms puts it past two minutes, so
        // the next list fetches again and shows 350.
        Globals.CurrentUserPoints.Timestamp = new Date(Instant.now().toEpochMilli() - 3 * 60_000);
        assertEquals("Your balance: 350 points", text(openVoucherList(), R.id.txtPointsBalance));
    }

    @Test
    public void redeemingShowsTheCodeAndReferenceAndTheNewBalance() throws Exception {
        signInWithFacebook();
        atTheVenue(true);
        Activity list = openVoucherList();
        Activity a = openVoucher(list, 0);

        // Voucher 0 at quantity position 1 is sent as quantity 2 and shown as 200 points on the
        // confirmation pane, so 250 − 200 = 50 points remain on the backend.
        assertEquals(null, redeem(a, 1));
        assertEquals("200 points", text(a, R.id.l2_txtVoucherPoints));
        assertEquals("2 x Free Drink", text(a, R.id.l3_txtVoucherTitle));
        assertEquals("Voucher code: DRINK100", text(a, R.id.l3_txtVoucherCode));
        JSONObject sent = backend.requests("AddLoyaltyUserRedemption").get(0);
        assertEquals(1, sent.getInt("loyaltyVoucherId"));
        assertEquals(2, sent.getInt("quantity"));
        // The latitude and longitude sent are those atTheVenue set.
        assertEquals(50.8225, sent.getDouble("latitude"), 1e-9);
        assertEquals(-0.1372, sent.getDouble("longitude"), 1e-9);
        String code = backend.data().getJSONArray("Redemptions").getJSONObject(0).getString("Code");
        // The reference on screen is the Code the backend stored for this redemption.
        assertEquals("Reference: " + code, text(a, R.id.l3_txtReference));
        assertEquals(50, backend.points(USER));

        // The result pane's button puts up a dialog whose positive button finishes the details
        // screen.
        a.findViewById(R.id.l3_btnSubmit).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // Back on the list the balance is fetched again and shows 50, and a newly opened list also
        // shows 50, not the 250 seen before the redemption.
        back(list);
        waitFor(() -> text(list, R.id.txtPointsBalance).equals("Your balance: 50 points"));
        assertEquals("Your balance: 50 points", text(openVoucherList(), R.id.txtPointsBalance));
    }

    @Test
    public void redeemingWithTooFewPointsSaysSo() throws Exception {
        signInWithFacebook();
        atTheVenue(true);
        Activity a = openVoucher(openVoucherList(), 2);

        // Quantity position 0 of a 500-point voucher already needs more than 250 points; the
        // screen stays on pane l2 and the backend balance is unchanged.
        AlertDialog d = redeem(a, 0);
        assertNotNull(d);
        assertEquals("You do not have enough points for this voucher.", message(d));
        assertEquals(View.VISIBLE, a.findViewById(R.id.l2).getVisibility());
        assertEquals(250, backend.points(USER));
    }

    @Test
    public void redeemingPastTheVouchersLimitSaysSo() throws Exception {
        signInWithFacebook();
        atTheVenue(true);
        Activity list = openVoucherList();
        // The first redemption of voucher 4 succeeds and takes 20 points (250 − 20 = 230).
        assertEquals(null, redeem(openVoucher(list, 4), 0));

        // The second, from a fresh details screen, is refused for the voucher's limit and takes
        // nothing more, so the balance stays 230.
        AlertDialog d = redeem(openVoucher(list, 4), 0);
        assertNotNull(d);
        assertEquals("You have reached the limit for this voucher.", message(d));
        assertEquals(230, backend.points(USER));
    }

    @Test
    public void purchaseWithTheBarChosenEarnsPoints() throws Exception {
        signInWithFacebook();
        atTheVenue(true);
        Activity a = fromDrawer("Bar Tab");
        assertEquals("Earn 20 points on every bar tab", text(a, R.id.purchase_l1_txtPoints));
        // The first pane only describes the offer; its button moves on to the input pane
        // purchase_l2.
        a.findViewById(R.id.purchase_l1_btnSubmit).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.purchase_l2).getVisibility());

        // "42.50" is sent as the number 42.5.
        fill(a, R.id.purchase_l2_txtValue, "42.50");
        fill(a, R.id.purchase_l2_txtCode, "4321");
        Spinner bars = a.findViewById(R.id.purchase_l2_spinnerData1);
        assertEquals("Which bar?", bars.getItemAtPosition(0));
        // Position 0 is the "Which bar?" prompt; position 2 is sent as the field Bar with the
        // value roof.
        select(a, R.id.purchase_l2_spinnerData1, 2);
        assertEquals(null, submitPurchase(a));

        assertEquals("Your purchase was recorded and you earned 20 points.", text(a, R.id.purchase_l3_txtMessage));
        JSONObject sent = backend.requests("AddPurchase").get(0);
        assertEquals(42.5, sent.getDouble("value"), 1e-9);
        assertEquals("4321", sent.getString("validationCode"));
        assertEquals("1", sent.getString("providerPlaceId"));
        assertEquals("100000000000001", sent.getString("providerUserId"));
        assertEquals("Bar", sent.getJSONArray("fields").getJSONObject(0).getString("Key"));
        assertEquals("roof", sent.getJSONArray("fields").getJSONObject(0).getString("Value"));
        assertEquals(50.8225, sent.getDouble("latitude"), 1e-9);
        // The purchase earns its 20 points: 250 + 20 = 270.
        assertEquals(270, backend.points(USER));
    }

    @Test
    public void purchaseAsksForTheLocationAgainAfterTheUserCameBack() throws Exception {
        signInWithFacebook();
        // GPS and a location are set but the permission is not granted, so opening the screen
        // starts the system prompt.
        atTheVenue(false);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), GenericFragmentActivity.class)
                .putExtra("com.elladex.PURCHASE_SECTIONID", 18)
                .putExtra("com.elladex.GENERIC_CLASSNAME", PurchaseFragment.class.getName());
        ActivityController<GenericFragmentActivity> screen = Robolectric.buildActivity(GenericFragmentActivity.class, in).setup();
        Activity a = screen.get();
        // The first prompt is closed unanswered, with RESULT_CANCELED and no data.
        answerLocationPrompt(a, false);
        screen.pause().stop().restart().start().resume();   // the user left the app and came back

        a.findViewById(R.id.purchase_l1_btnSubmit).performClick();
        fill(a, R.id.purchase_l2_txtValue, "10");
        fill(a, R.id.purchase_l2_txtCode, "4321");
        select(a, R.id.purchase_l2_spinnerData1, 1);
        a.findViewById(R.id.purchase_l2_btnSubmit).performClick();
        // Sending after the return must ask again: answerLocationPrompt asserts that a new prompt
        // for fine location was started, then grants it, and only then is the purchase sent,
        // exactly once.
        answerLocationPrompt(a, true);
        waitFor(() -> a.findViewById(R.id.purchase_l3).getVisibility() == View.VISIBLE);
        assertEquals(1, backend.requests("AddPurchase").size());
    }

    @Test
    public void purchaseThatCannotBeSentSaysSo() throws Exception {
        signInWithFacebook();
        atTheVenue(true);
        Activity a = fromDrawer("Bar Tab");
        Globals.FBUser = null;   // the Facebook session is open, but its profile has not loaded
        a.findViewById(R.id.purchase_l1_btnSubmit).performClick();
        fill(a, R.id.purchase_l2_txtValue, "10");
        fill(a, R.id.purchase_l2_txtCode, "4321");
        select(a, R.id.purchase_l2_spinnerData1, 1);

        AlertDialog d = submitPurchase(a);
        assertNotNull(d);
        // The message is the app's own purchase_dialog_error_message string, and no AddPurchase
        // request reaches the backend.
        assertEquals(a.getString(R.string.purchase_dialog_error_message), message(d));
        assertEquals(View.VISIBLE, a.findViewById(R.id.purchase_l2).getVisibility());
        assertTrue(backend.requests("AddPurchase").isEmpty());
    }

    @Test
    public void wrongValidationCodeKeepsTheInputPane() throws Exception {
        signInWithFacebook();
        atTheVenue(true);
        // This section's input pane hides the spinner and shows a text field with the hint "Name
        // on the table" in its place.
        Activity a = open(PurchaseFragment.class, "VIP Bottle Order", 40);
        a.findViewById(R.id.purchase_l1_btnSubmit).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.purchase_l2_spinnerData1).getVisibility());
        assertEquals("Name on the table", ((EditText) a.findViewById(R.id.purchase_l2_txtData1)).getHint().toString());
        fill(a, R.id.purchase_l2_txtValue, "120");
        fill(a, R.id.purchase_l2_txtCode, "1234");
        fill(a, R.id.purchase_l2_txtData1, "Sample party");

        // The request is sent and refused by the backend for the code 1234, where the bar
        // purchase's 4321 was accepted; the pane and its values stay for another try.
        AlertDialog d = submitPurchase(a);
        assertNotNull(d);
        assertEquals("The validation code is not valid. Please check it and try again.", message(d));
        assertEquals(View.VISIBLE, a.findViewById(R.id.purchase_l2).getVisibility());
        assertEquals("120", text(a, R.id.purchase_l2_txtValue));
        assertEquals(250, backend.points(USER));
        // The text field is sent as a TableName entry in fields, where the bar purchase sent a Bar
        // entry.
        JSONObject field = backend.requests("AddPurchase").get(0).getJSONArray("fields").getJSONObject(0);
        assertEquals("TableName", field.getString("Key"));
        assertEquals("Sample party", field.getString("Value"));
    }
}
