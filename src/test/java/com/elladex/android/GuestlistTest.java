/*
 * Drives the guestlist form opened from the side menu: the guest-list spinner the server fills,
 * the form fields and date picker, the AddGuestlistRequest it sends, and the result pane or
 * message dialog that follows. send() and message() tell the two outcomes apart from the latest
 * dialog and the visibility of the result pane guestlist_l2. Checks read both what the screen
 * shows and what BackendServer recorded, that is the request it received and the GuestlistRequests
 * it stored.
 */
package com.elladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GuestlistTest extends AppTestCase {

    /** The guestlist screen as the side menu's Guestlist row opens it, once its guest lists are in. */
    private Activity openFromMenu() throws Exception {
        // fromDrawer already waits for start-up and the main screen; this extra wait is for the
        // spinner's adapter, which is set only once the guest lists have arrived.
        Activity a = fromDrawer("Guestlist");
        waitFor(() -> guestlists(a).getAdapter() != null);
        return a;
    }

    private static Spinner guestlists(Activity a) {
        return (Spinner) a.findViewById(R.id.guestlist_l1_spinnerGuestlist);
    }

    private static void fillGuest(Activity a, String first, String last, String email, String mobile) {
        fill(a, R.id.guestlist_l1_txtFirstname, first);
        fill(a, R.id.guestlist_l1_txtLastname, last);
        fill(a, R.id.guestlist_l1_txtEmail, email);
        fill(a, R.id.guestlist_l1_txtMobileNo, mobile);
    }

    /** Sends the form; returns the message dialog shown, or null when the result pane shows. */
    private static AlertDialog send(Activity a) throws Exception {
        a.findViewById(R.id.guestlist_l1_btnSendRequest).performClick();
        // Either outcome ends the wait: a message dialog, or the result pane turning visible.
        waitFor(() -> message() != null || a.findViewById(R.id.guestlist_l2).getVisibility() == View.VISIBLE);
        Dialog progress = ShadowDialog.getLatestDialog();
        // If the latest dialog is a progress dialog it must be closed by now, so neither outcome
        // leaves it showing.
        assertTrue(!(progress instanceof ProgressDialog) || !progress.isShowing());
        return message();
    }

    private static AlertDialog message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog and DatePickerDialog are both AlertDialog subclasses, so they are
        // excluded by type; otherwise the date picker opened for the date of birth would count as
        // a message. A dismissed message still counts here, as isShowing is not checked.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && !(d instanceof DatePickerDialog)
                ? (AlertDialog) d : null;
    }

    @Test
    public void requestIsSentForTheChosenGuestlistAndTheResultShows() throws Exception {
        Activity a = openFromMenu();
        Spinner spinner = guestlists(a);
        // Three items: the placeholder at position 0, then the server's guest lists, the last
        // being Halloween Party (closed).
        assertEquals(3, spinner.getCount());
        assertEquals("Choose a date", spinner.getItemAtPosition(0));
        assertEquals("Friday Guestlist Party", spinner.getItemAtPosition(1));

        select(a, R.id.guestlist_l1_spinnerGuestlist, 1);
        assertEquals("Conditions: Over 18s. Free entry before 11pm, photo ID required.",
                text(a, R.id.guestlist_l1_txtConditions));
        // Spinner positions reach the request unchanged here: people position 3 is sent as
        // guestRequestCount 3 and gender position 2 as gender 2, as the request checks below show.
        select(a, R.id.guestlist_l1_spinnerPeople, 3);
        select(a, R.id.guestlist_l1_spinnerGender, 2);
        fillGuest(a, "Mary-Jane", "O'Neil", "mj.oneil@example.com", "07700 900123");
        fill(a, R.id.guestlist_l1_txtComment, "Birthday");
        a.findViewById(R.id.guestlist_l1_txtDoB).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so (1990, 2, 5) is 5 March 1990, shown as 05-Mar-1990 and
        // sent in the /Date(ms)/ form that HttpFactory reads.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05-Mar-1990", text(a, R.id.guestlist_l1_txtDoB));

        assertNull(send(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.guestlist_l2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.guestlist_l1).getVisibility());
        assertEquals("You are on the guest list. See you there!", text(a, R.id.guestlist_l2_txtMessage));
        // A successful send clears the form, the first name included.
        assertEquals("", text(a, R.id.guestlist_l1_txtFirstname));

        JSONObject sent = backend.requests("AddGuestlistRequest").get(0);
        assertEquals(1, sent.getInt("guestlistId"));
        assertEquals(3, sent.getInt("guestRequestCount"));
        assertEquals(2, sent.getInt("gender"));
        assertEquals("/Date(636595200000)/", sent.getString("dob"));
        assertEquals("O'Neil", sent.getString("lastname"));
        JSONArray stored = backend.data().getJSONArray("GuestlistRequests");
        assertEquals("mj.oneil@example.com", stored.getJSONObject(stored.length() - 1).getString("email"));

        // The result pane's button returns to the form with the guest list back on the placeholder
        // and its conditions text empty.
        a.findViewById(R.id.guestlist_l2_btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.guestlist_l1).getVisibility());
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("", text(a, R.id.guestlist_l1_txtConditions));

        // A second request with no date of birth picked sends none.
        assertEquals("", text(a, R.id.guestlist_l1_txtDoB));
        select(a, R.id.guestlist_l1_spinnerGuestlist, 1);
        select(a, R.id.guestlist_l1_spinnerPeople, 1);
        fillGuest(a, "Sam", "Sample", "sam.sample@example.com", "");
        assertNull(send(a));
        // The date of birth is still empty after the reset, so the second request, get(1), carries
        // a JSON null dob.
        assertTrue(backend.requests("AddGuestlistRequest").get(1).isNull("dob"));
    }

    @Test
    public void rejectedFormListsEveryFailureInOneDialogAndSendsNothing() throws Exception {
        // With no guest lists the spinner holds a single placeholder item, so no real guest list
        // can be chosen.
        backend.data().put("Guestlists", new JSONArray());
        Activity a = openFromMenu();
        assertEquals(1, guestlists(a).getCount());
        assertEquals("No guest lists available", guestlists(a).getItemAtPosition(0));

        // First and last name get the same text, yet the message lists First Name and not Last
        // Name; the email and mobile number filled here are both listed as failures.
        fillGuest(a, "O'Neil", "O'Neil", "sam@example", "+44 20 7946");
        AlertDialog dialog = send(a);
        assertNotNull(dialog);
        assertEquals("Please check the following: Guestlist, Number of People, First Name, Email, Mobile Number",
                shadowOf(dialog).getMessage().toString());
        assertEquals("Missing details", shadowOf(dialog).getTitle().toString());
        // A rejected form sends nothing, so the backend has received no AddGuestlistRequest.
        assertTrue(backend.requests("AddGuestlistRequest").isEmpty());
    }

    @Test
    public void closedGuestlistShowsTheServersClosedMessage() throws Exception {
        Activity a = openFromMenu();
        // Position 2's label carries the (closed) suffix, yet it can still be chosen and sent.
        assertEquals("Halloween Party (closed)", guestlists(a).getItemAtPosition(2));
        select(a, R.id.guestlist_l1_spinnerGuestlist, 2);
        select(a, R.id.guestlist_l1_spinnerPeople, 2);
        fillGuest(a, "Alex", "Sample", "alex.sample@example.com", "");

        AlertDialog dialog = send(a);
        assertNotNull(dialog);
        assertEquals("This guest list is now closed.", shadowOf(dialog).getMessage().toString());
        // The request goes out with guestlistId 2 and is refused by the server, whose message is
        // shown; the form stays up and no GuestlistRequests entry is stored.
        assertEquals(2, backend.requests("AddGuestlistRequest").get(0).getInt("guestlistId"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.guestlist_l1).getVisibility());
        assertEquals(0, backend.data().getJSONArray("GuestlistRequests").length());
    }
}
