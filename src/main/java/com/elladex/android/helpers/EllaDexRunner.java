/*
 * Loads the app's start-up data once and keeps it in a single shared instance. init registers that
 * instance on the default EventBus and starts four web requests in a chain: session key, then
 * metadata, then venues, then loyalty actions. Each success callback stores what it parsed and
 * then issues the next request, so the steps run in order and none starts before the previous one
 * succeeds. After the last step, isInitialised is set and an EllaDexRunnerEvent is posted. Later,
 * an authenticated AuthenticationStateEvent reloads the section list and posts
 * SectionsRefreshedEvent.
 */
package com.elladex.android.helpers;

import android.content.Context;
import android.util.Log;

import com.elladex.android.entities.Colours;
import com.elladex.android.entities.LoyaltyAction;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.Session;
import com.elladex.android.entities.Setting;
import com.elladex.android.entities.Venue;
import com.elladex.android.enums.UserConsent;
import com.elladex.android.events.AuthenticationStateEvent;
import com.elladex.android.events.SectionsRefreshedEvent;
import com.elladex.android.events.EllaDexRunnerEvent;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EllaDexRunner {

    private static final String TAG = "EllaDexRunner";

    private static EllaDexRunner instance = null;
    private EllaDexRunner() {
        // Exists only to defeat instantiation.
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so data
     * stored by the init chain is visible to every caller.
     */
    public static EllaDexRunner getInstance() {
        if(instance == null) {
            instance = new EllaDexRunner();
        }
        return instance;
    }

    /**
     * Set to true only in the loyalty-actions success callback, at the end of the chain, and never
     * set back to false here.
     */
    public boolean isInitialised = false;

    /**
     * Assigned by init; getFB passes it to MyFacebookHandler, so calling getFB before init gives
     * the handler a null context.
     */
    private Context context;

    private MyFacebookHandler fb = null;
    private Session session = null;
    private Venue venue = null;
    private List<Section> sections = null;
    private List<Setting> settings = null;
    private List<Colours> colours = null;
    private List<LoyaltyAction> loyaltyActions = null;
    private UserConsent marketingConsent;

    /**
     * Starts the chain: session, then metadata, then venues, then loyalty actions. Each step
     * starts only from the previous step's success. The failure callbacks are empty, so a failed
     * step ends the chain, isInitialised stays false and no EllaDexRunnerEvent is posted.
     * EventBus throws if the same instance registers twice, so a second call to init throws.
     */
    public void init(Context ctx) {
        this.context = ctx;

        EventBus.getDefault().register(this);

        getSessionKeyAPI();
    }

    /**
     * Builds the handler on the first call and returns the cached one after that.
     */
    public MyFacebookHandler getFB() {
        if (this.fb == null)
            fb = new MyFacebookHandler(context);
        return this.fb;
    }

    public Session getSession() { return session; }
    public void setSession(Session session) { this.session = session; }

    public Venue getVenue() { return venue; }

    public String getFBPlaceId() {
        // Returns "0" until a venue is stored, which covers both before the venues step and a
        // venues response with an empty array.
        return (venue == null) ? "0" : venue.FBPlaceId;
    }

    public List<Section> getSections() { return sections; }
    public List<Setting> getSettings() { return settings; }

    public List<Colours> getColours() { return colours; }

    public List<LoyaltyAction> getLoyaltyActions() { return loyaltyActions; }

    public UserConsent getMarketingConsent() { return marketingConsent; }
    public void setMarketingConsent(UserConsent marketingConsent) { this.marketingConsent = marketingConsent; }

    /**
     * The try/catch covers only building the callback and issuing the request; JSONException from
     * success is declared to the Callback caller instead.
     */
    private void getSessionKeyAPI() {
        try {
            Callback<JSONObject> mCallback = new Callback<JSONObject>() {
                @Override
                public void success(JSONObject result) throws JSONException {
                    JSONObject item = result.getJSONObject("d");
                    Session s = new Session(item);

                    // The session is stored before the metadata request starts, so later requests
                    // and getSession can see it.
                    session = s;
                    getMetadataAPI();
                }

                @Override
                public void failure(String errorMessage, int errorCode) {

                }
            };

            WebAPI.getSessionKey(false, false, mCallback);

        }
        catch (Exception ex) {
            Log.e(TAG, "getSessionKeyAPI: " + ex.getMessage());
        }
    }

    private void getMetadataAPI() {
        try {
            Callback<JSONObject> mCallback = new Callback<JSONObject>() {
                @Override
                public void success(JSONObject result) throws JSONException {
                    List<Section> mSections = new ArrayList<>();
                    List<Setting> mSettings = new ArrayList<>();
                    List<Colours> mColours = new ArrayList<>();

                    // Here "d" is an object holding separate Sections and Settings arrays, unlike
                    // the sections refresh where "d" is the array itself.
                    JSONArray jsonSections = result.getJSONObject("d").getJSONArray("Sections");
                    for (int i=0; i<jsonSections.length(); i++) {
                        JSONObject item = jsonSections.getJSONObject(i);
                        Section s = new Section(item);

                        mSections.add(s);
                    }

                    JSONArray jsonSettings = result.getJSONObject("d").getJSONArray("Settings");
                    for (int i=0; i<jsonSettings.length(); i++) {
                        JSONObject item = jsonSettings.getJSONObject(i);
                        Setting s = new Setting(item);
                        // Keys that are empty or lack the case-sensitive text "iOS" become
                        // settings, for example "Theme". Keys starting with "iOS" in any case
                        // become colours with the first three characters removed, so "iOSPrimary"
                        // gives colour key "Primary". A key that contains "iOS" but does not start
                        // with it, such as "MyiOSX", is dropped.
                        if(s.Key.equalsIgnoreCase("") || !s.Key.contains("iOS")){
                            mSettings.add(s);
                        }
                        else {
                            if (s.Key.substring(0, 3).equalsIgnoreCase("iOS")) {
                                Colours c = new Colours(item);
                                String clrKey = s.Key.substring(3);
                                c.Key = clrKey;
                                mColours.add(c);
                                Log.d("Colour Key: ", clrKey);
                            }
                        }
                    }
                    // All three lists are assigned only after both arrays parse, so a
                    // JSONException partway through leaves the earlier values and stops the chain.
                    sections = mSections;
                    settings = mSettings;
                    colours = mColours;
                    getVenuesAPI();
                }

                @Override
                public void failure(String errorMessage, int errorCode) {

                }
            };

            WebAPI.getMetadata(true,false, mCallback);

        }
        catch (Exception ex) {
            Log.e(TAG, "getMetadataAPI: " + ex.getMessage());
        }
    }

    private void getVenuesAPI() {
        try {
            Callback<JSONObject> mCallback = new Callback<JSONObject>() {
                @Override
                public void success(JSONObject result) throws JSONException {
                    List<Venue> venues = new ArrayList<>();
                    JSONArray jsonArray = result.getJSONArray("d");
                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Venue v = new Venue(item);

                        venues.add(v);
                    }
                    // Only the first venue is kept. An empty array leaves venue unchanged, and the
                    // chain still goes on to loyalty actions.
                    if (venues.size()>0) {
                        venue = venues.get(0);
                    }
                    getLoyaltyActionsAPI();
                }

                @Override
                public void failure(String errorMessage, int errorCode) {

                }
            };

            WebAPI.getVenues(false,false, mCallback);

        }
        catch (Exception ex) {
            Log.e(TAG, "getVenuesAPI: " + ex.getMessage());
        }
    }

    private void getLoyaltyActionsAPI() {
        try {
            Callback<JSONObject> mCallback = new Callback<JSONObject>() {
                @Override
                public void success(JSONObject result) throws JSONException {
                    List<LoyaltyAction> actions = new ArrayList<>();
                    JSONArray jsonArray = result.getJSONArray("d");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        LoyaltyAction la = new LoyaltyAction(item);

                        actions.add(la);
                    }
                    // An empty array leaves loyaltyActions as it was (null on the first run), yet
                    // initialisation still completes below.
                    if (actions.size() > 0) {
                        loyaltyActions = actions;
                    }
                    // The flag is set before posting so that subscribers reacting to the event
                    // already read true.
                    isInitialised = true;
                    EventBus.getDefault().post(new EllaDexRunnerEvent(true));
                }

                @Override
                public void failure(String errorMessage, int errorCode) {

                }
            };

            new WebAPI().getLoyaltyActions(mCallback);

        }
        catch (Exception ex) {
            Log.e(TAG, "getLoyaltyActionsAPI: " + ex.getMessage());
        }
    }

    /**
     * ASYNC delivery runs this on a background thread rather than the poster's thread. The
     * sections request runs only when both the result and the authenticated flag are true.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(AuthenticationStateEvent event) {
        try {
            if(event.getResult() && event.getAuthenticated()) {
                getSectionsAPI();
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "onEvent: EllaDexRunnerEvent - " + ex.getMessage());
        }
    }

    private void getSectionsAPI() {
        try {
            Callback<JSONObject> mCallback = new Callback<JSONObject>() {
                @Override
                public void success(JSONObject result) throws JSONException {
                    List<Section> mSections = new ArrayList<>();
                    // This response's "d" is the section array directly.
                    JSONArray jsonArray = result.getJSONArray("d");
                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Section s = new Section(item);

                        mSections.add(s);
                    }

                    // An empty response keeps the previous sections, but the refresh event below
                    // is posted either way.
                    if (mSections.size()>0) {
                        sections = mSections;
                    }

                    EventBus.getDefault().post(new SectionsRefreshedEvent(true));
                }

                @Override
                public void failure(String errorMessage, int errorCode) {

                }
            };

            WebAPI.getSections(true, true, mCallback);

        }
        catch (Exception ex) {
            Log.e(TAG, "getSectionsAPI: " + ex.getMessage());
        }
    }
}
