package com.elladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elladex.android.entities.Section;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.EllaDexRunner;
import com.elladex.android.helpers.Installation;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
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
        for (Section s : runner.getSections()) hasSideMenu |= s.getSectionTypeId() == 12;
        assertTrue(hasSideMenu);
        assertFalse(AppSettings.getPopulateSideMenu().isEmpty());

        String udid = backend.requests("DeviceHandshake").get(0).getString("udid");
        assertEquals(Installation.id(RuntimeEnvironment.getApplication()), udid);
    }

    @Test
    public void unknownSessionKeyMakesTheClientShakeHandsAgain() throws Exception {
        waitForStartUp();
        EllaDexRunner.getInstance().getSession().SessionKey = "no-such-session";
        final AtomicInteger code = new AtomicInteger();
        WebAPI.getMetadata(true, false, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) { code.set(200); }

            @Override
            public void failure(String errorMessage, int errorCode) { code.set(errorCode); }
        });
        waitFor(() -> backend.requests("DeviceHandshake").size() == 2
                && !"no-such-session".equals(EllaDexRunner.getInstance().getSession().SessionKey));
        assertEquals(0, code.get());
    }
}
