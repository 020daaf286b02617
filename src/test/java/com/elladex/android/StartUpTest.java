package com.elladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.elladex.android.entities.Section;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.helpers.Globals;
import com.elladex.android.helpers.Installation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartUpTest extends AppTestCase {

    @Test
    public void startUpChainLoadsTheDataFile() throws Exception {
        waitForStartUp();
        EllaDexRunner runner = EllaDexRunner.getInstance();

        assertNotNull(runner.getSession().SessionKey);
        assertEquals("300001", runner.getFBPlaceId());
        assertEquals(5, runner.getLoyaltyActions().size());
        assertFalse(AppSettings.getShowLoginAtLaunch());
        assertTrue(AppSettings.getFBCheckinMessageRequired());
        assertFalse(runner.getColours().isEmpty());
        assertEquals(AppSettings.getColour(runner.getColours(), "ButtonTextColour").Value,
                AppSettings.getColourName("ButtonTextColour"));
        boolean hasSideMenu = false;
        // The |= fold visits every section, so the test passes if any one has type id 12.
        for (Section s : runner.getSections()) hasSideMenu |= s.getSectionTypeId() == 12;
        assertTrue(hasSideMenu);
        assertFalse(AppSettings.getPopulateSideMenu().isEmpty());

        // requests() returns the bodies in arrival order, so this is the first handshake since the
        // last reset.
        String udid = backend.requests("DeviceHandshake").get(0).getString("udid");
        assertEquals(Installation.id(RuntimeEnvironment.getApplication()), udid);
    }

    @Test
    public void unknownSessionKeyThenUnknownSignInTokenAreEachRecoveredInOneRun() throws Exception {
        signInWithFacebook();
        Activity main = main();
        EllaDexRunner.getInstance().getSession().SessionKey = "no-such-session";
        Activity a = fromDrawer(main, "Rewards");
        ListView vouchers = a.findViewById(R.id.mylist);
        // The wait covers both the balance text and all five vouchers, so the counts below are
        // read only after the screen has finished loading.
        waitFor(() -> text(a, R.id.txtPointsBalance).equals("Your balance: 250 points")
                && vouchers.getAdapter() != null && vouchers.getCount() == 5);
        // The counts expect the rejected voucher call to be retried exactly once, after a new
        // handshake.
        assertEquals(3, backend.requests("DeviceHandshake").size());
        assertEquals(2, backend.requests("GetLoyaltyVouchers").size());

        // As above, but for the token: two ValidateUser calls and a token that has changed show a
        // single re-validation.
        Globals.CurrentAuthToken.Token = "no-such-token";
        Activity b = fromDrawer(main, "My Points");
        waitFor(() -> text(b, R.id.points_txtPointsBalance).equals("You have 250 points."));
        assertEquals(2, backend.requests("ValidateUser").size());
        assertNotEquals("no-such-token", Globals.CurrentAuthToken.Token);
    }
}
