/*
 * Shows the details of one event: title, date, venue, description, flyer image and an optional
 * guestlist button, all coloured from app settings. The event arrives either as a Parcelable
 * argument and is shown at once, or as an id. With an id, the whole event list is fetched through
 * WebAPI.getEvents, parsed into Event objects and searched for a matching EventId. The details
 * layout stays hidden until showEvent fills it. When no event matches or the fetch fails, a dialog
 * tells the user, and its OK button finishes the activity.
 */
package com.elladex.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.Event;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Constants;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.lazylist.ImageLoader;
import com.elladex.android.networking.WebAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailsFragment extends BaseFragment {

    //region Constants
    public static final String EXTRA_EVENT_DETAILS_EVENT = "com.elladex.EVENT_DETAILS_EVENT";
    /**
     * Read only when EXTRA_EVENT_DETAILS_EVENT is absent.
     */
    public static final String EXTRA_EVENT_ID = "com.elladex.EVENT_ID";
    //endregion

    //region Private members
    private String TAG = EventDetailsFragment.class.getSimpleName();
    private View rootView;
    /**
     * Id searched for in the fetched list. It must be set from the arguments before getEventsAPI
     * runs, because onPostExecute compares against it.
     */
    private int mEventId;
    //endregion

    //region System methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_event_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView = getActivity().findViewById(android.R.id.content);
        Bundle mArguments = getArguments();
        // EventListFragment passes the tapped Event under this key, which skips the network round
        // trip.
        Event event = mArguments.getParcelable(EXTRA_EVENT_DETAILS_EVENT);

        RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.RelativeLayout01);
        // Hidden first so the unfilled form isn't seen while loading; showEvent makes it visible
        // again.
        relativeLayout.setVisibility(View.GONE);

        if (event != null) {
            showEvent(event);
        } else {
            // getInt returns 0 when the key is missing. That id then matches only an event whose
            // EventId is 0.
            mEventId = getArguments().getInt(EXTRA_EVENT_ID, 0);
            getEventsAPI();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancel any pending requests
        UIApplication.getInstance().getRequestQueue().cancelAll("getEvents");
        // Cancels queued requests tagged getEvents before the view is torn down, so a late reply
        // does not reach showEvent, which reads getView().
        super.onDestroyView();
    }
    //endregion

    //region Async methods
    private void getEventsAPI() {
        try {
            WebAPI.getEvents(false, false, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject result) throws JSONException {
                    // Each element of the reply's d array becomes an Event through its JSONObject
                    // constructor; a JSONException while parsing leaves this method before
                    // onPostExecute.
                    JSONArray jsonArray = result.getJSONArray("d");
                    List<Event> mEvents = new ArrayList<Event>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Event ev = new Event(item);
                        mEvents.add(ev);
                    }
                    // The whole list is handed over; onPostExecute does the lookup by id.
                    EventDetailsFragment.this.onPostExecute(mEvents);
                }

                @Override
                public void failure(final String error, final int code) {
                    // A failure becomes an empty list, so the user still gets the no-event dialog
                    // instead of a blank screen.
                    Log.e(EventDetailsFragment.this.TAG, "code: " + String.valueOf(code) + " error: " + error);
                    List<Event> mEvents = new ArrayList<Event>();
                    EventDetailsFragment.this.onPostExecute(mEvents);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the request end up here; the details then stay
            // hidden and no dialog appears.
            Log.e(TAG, "getEventsAPI: " + e.getMessage());
        }
    }

    private void onPostExecute(final List<Event> events) {
        try {
            final Activity activity = getActivity();
            // A null activity means the fragment was detached before the reply arrived, so nothing
            // is shown.
            if (activity != null) {
                // If no EventId equals mEventId, as with no events at all, the "no event" dialog
                // appears in place of the details.
                if (events.size() > 0) {
                    // Matching event
                    for (Event event : events) {
                        // Linear scan in list order, so with duplicate ids the first one wins.
                        // Example: mEventId 42 with events whose ids are 7 and 42 shows the second
                        // event.
                        if (event.EventId == mEventId) {
                            // Show event details
                            showEvent(event);
                            return;
                        }
                    }
                }
                // No matching event
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
                dlgAlert.setTitle(R.string.event_details_dialog_no_event_title);
                dlgAlert.setMessage(R.string.event_details_dialog_no_event_text);
                // Cancelable, so back closes the dialog without running the OK handler and leaves
                // the activity open with hidden details.
                dlgAlert.setCancelable(true);
                dlgAlert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // OK closes the dialog and also finishes the host activity, since there is
                        // nothing to display.
                        getActivity().finish();
                    }
                });
                dlgAlert.create().show();
            }
        } catch (Exception e) {
            // Failures here are only logged, for example when the fragment has no view left.
            Log.e(TAG, "onPostExecute: " + e.getMessage());
        }
    }
    //endregion

    //region Private methods
    private void showEvent(final Event event) {
        try {
            ScrollView layoutParent  = (ScrollView) getView().findViewById(R.id.ScrollView01);
            // Every colour below follows the same rule. processColourRtnModel returns a ColourCode
            // for a settings key and a default. A positive resource id wins; otherwise a non-empty
            // colour name goes through Color.parseColor; otherwise the view keeps its layout
            // colour.
            ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
            if (rtnCode.getResId() > 0) {
                // The background uses the id as a resource to draw, while the text colours further
                // down resolve their ids through ContextCompat.getColor.
                layoutParent.setBackgroundResource(rtnCode.getResId());
            } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                // Color.parseColor throws IllegalArgumentException on a name it cannot read. The
                // catch at the end then stops showEvent, and the views after that point stay
                // unfilled.
                layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
            }
            RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.RelativeLayout01);
            // Revealed only after the background colour has been applied.
            layout.setVisibility(View.VISIBLE);

            TextView tvEventTitleLabel = (TextView) getView().findViewById(R.id.txtEventTitleLabel);
            // Labels take the hint colour key and values take the body colour key, so each label
            // and value pair below repeats the lookup with its own key.
            rtnCode = AppSettings.processColourRtnModel(getActivity(), "viewHintTextColour", DefaultColourResource.HINT_TEXT);
            if (rtnCode.getResId() > 0) {
                tvEventTitleLabel.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
            } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                tvEventTitleLabel.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
            TextView tvEventTitle = (TextView) getView().findViewById(R.id.txtEventTitle);
            tvEventTitle.setText(event.Title);
            rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBodyTextColour", DefaultColourResource.BLACK);
            if (rtnCode.getResId() > 0) {
                tvEventTitle.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
            } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                tvEventTitle.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }

            TextView tvEventDateLabel = (TextView) getView().findViewById(R.id.txtEventDateLabel);
            rtnCode = AppSettings.processColourRtnModel(getActivity(), "viewHintTextColour", DefaultColourResource.HINT_TEXT);
            if (rtnCode.getResId() > 0) {
                tvEventDateLabel.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
            } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                tvEventDateLabel.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
            TextView tvEventDate = (TextView) getView().findViewById(R.id.txtEventDate);
            // Prints the full weekday name, a two-digit day, the full month name and a four-digit
            // year in Constants.CURRENT_LOCALE; the commas in the pattern are printed as they
            // stand.
            SimpleDateFormat timeFormat = new SimpleDateFormat("EEEE, dd, MMMM yyyy", Constants.CURRENT_LOCALE);
            tvEventDate.setText(timeFormat.format(event.EventDate));
            rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBodyTextColour", DefaultColourResource.BLACK);
            if (rtnCode.getResId() > 0) {
                tvEventDate.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
            } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                tvEventDate.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }

            TextView tvEventLocationLabel = (TextView) getView().findViewById(R.id.txtEventLocationLabel);
            rtnCode = AppSettings.processColourRtnModel(getActivity(), "viewHintTextColour", DefaultColourResource.HINT_TEXT);
            if (rtnCode.getResId() > 0) {
                tvEventLocationLabel.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
            } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                tvEventLocationLabel.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
            TextView tvEventLocation = (TextView) getView().findViewById(R.id.txtEventLocation);
            tvEventLocation.setText(event.VenueName);
            rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBodyTextColour", DefaultColourResource.BLACK);
            if (rtnCode.getResId() > 0) {
                tvEventLocation.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
            } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                tvEventLocation.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }

            Button btnGuestlist = (Button) getView().findViewById(R.id.btnEventGuestlist);
            // The cast expects the button's background to be a GradientDrawable. Any other
            // drawable throws ClassCastException, and the catch ends showEvent.
            GradientDrawable bgShape = (GradientDrawable) btnGuestlist.getBackground();
            rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
            // mutate() gives this button its own drawable state, so recolouring it does not change
            // other views that share the same background resource.
            if (rtnCode.getResId() > 0) {
                ((GradientDrawable) bgShape.mutate()).setColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
            } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                ((GradientDrawable) bgShape.mutate()).setColor(Color.parseColor(rtnCode.getClrName()));
            }
            rtnCode = AppSettings.processColourRtnModel(getActivity(), "ButtonTextColour", DefaultColourResource.BLACK);
            if (rtnCode.getResId() > 0) {
                btnGuestlist.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
            } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                btnGuestlist.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }
            // The button appears only for a positive GuestlistId; otherwise GONE removes it from
            // the layout instead of leaving an empty gap.
            if (event.GuestlistId > 0) {
                btnGuestlist.setVisibility(View.VISIBLE);
                btnGuestlist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the generic host activity. It receives the guestlist id, the name
                        // of the fragment class to show and the default guestlist title as extras.
                        Intent in = new Intent(v.getContext(), GenericFragmentActivity.class);
                        in.putExtra("com.elladex.GUESTLIST_ID", event.GuestlistId);
                        in.putExtra("com.elladex.GENERIC_CLASSNAME", GuestlistFragment.class.getName());
                        in.putExtra("com.elladex.GENERIC_TITLE", v.getContext().getString(R.string.guestlist_title_default));
                        startActivityForResult(in, 1);
                    }
                });
            } else {
                btnGuestlist.setVisibility(View.GONE);
            }

            TextView tvEventDescription = (TextView) getView().findViewById(R.id.txtDescription);
            tvEventDescription.setText(event.Description);
            rtnCode = AppSettings.processColourRtnModel(getActivity(), "ViewBodyTextColour", DefaultColourResource.BLACK);
            if (rtnCode.getResId() > 0) {
                tvEventDescription.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
            } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                tvEventDescription.setTextColor(Color.parseColor(rtnCode.getClrName()));
            }

            ImageView img = (ImageView) getView().findViewById(R.id.imgFlyer);
            ImageLoader imageLoader = new ImageLoader(getActivity());
            // Loads the flyer from FlyerImageUrl into the image view.
            imageLoader.DisplayImage(event.FlyerImageUrl, img);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Screen width comes from the window's default display and density from resources;
            // both are needed to turn the 40 dp margin into pixels.
            float density = getResources().getDisplayMetrics().density;
            float screenWidth = metrics.widthPixels;
            // Height over width keeps the flyer's aspect ratio, and the int fields are cast first
            // to avoid integer division. A FlyerImageWidth of 0 gives an infinite or NaN ratio,
            // which the int cast below turns into Integer.MAX_VALUE or 0.
            float imgRatio = (float) event.FlyerImageHeight / (float) event.FlyerImageWidth;
            // Subtracts 40 dp, that is 40 * density pixels. On a 1080 px wide screen at density
            // 2.0, the width is 1080 - 80 = 1000 and the height is 1000 * 1.5 = 1500.
            img.getLayoutParams().width = (int) (screenWidth - (40.0F * density));
            // Height reuses the same margin-reduced width, so both sides scale together.
            img.getLayoutParams().height = (int) ((screenWidth - (40.0F * density)) * imgRatio);
        } catch (Exception e) {
            // A failure partway through leaves the earlier views filled and the later ones
            // untouched.
            Log.e(TAG, "showEvent: " + e.getMessage());
        }
    }
    //endregion
}
