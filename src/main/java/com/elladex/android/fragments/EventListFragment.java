/*
 * Lists every event fetched through WebAPI.getEvents in a sectioned ListView, with an optional
 * advert and a loading spinner. onActivityCreated shows the spinner and starts the fetch. The
 * callback parses the reply's d array into Event objects and hands them to onPostExecute, which
 * colours the screen, hides the spinner, and then shows either a no-content message or the list.
 * The list is sorted by date and split into a Featured section, added only when some event is
 * featured, and an Upcoming section built from the full list. Tapping an item opens
 * EventDetailsFragment with the Event itself as its argument.
 */
package com.elladex.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.UIApplication;
import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.adapters.EventListViewAdapter;
import com.elladex.android.adapters.SectionedListAdapter;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.Event;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Predicate;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.interfaces.IPredicate;
import com.elladex.android.networking.WebAPI;
import com.elladex.android.widgets.AdvertView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListFragment extends BaseFragment {

    //region Private members
    private String TAG = EventListFragment.class.getSimpleName();
    private View rootView;
    //endregion

    //region System methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_event_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView = getView();

        // getBoolean defaults to false, so the advert stays hidden when the key is absent; the
        // null check allows layouts without an advert view.
        boolean showAdvert = getArguments().getBoolean("com.elladex.SHOW_ADVERT");
        AdvertView advert = (AdvertView) getView().findViewById(R.id.advertView);
        if (advert != null) {
            advert.setVisibility(showAdvert ? View.VISIBLE : View.GONE);
        }

        ProgressBar progress = (ProgressBar) getView().findViewById(R.id.loading);
        // Stays visible until onPostExecute hides it; if starting the request throws, it keeps
        // spinning.
        progress.setVisibility(View.VISIBLE);

        getEventsAPI();
    }
    //endregion

    //region Async methods
    private void getEventsAPI() {
        try {
            WebAPI.getEvents(false, false, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject result) throws JSONException {
                    // Each element of the d array becomes an Event through its JSONObject
                    // constructor.
                    JSONArray jsonArray = result.getJSONArray("d");
                    List<Event> mEvents = new ArrayList<Event>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Event ev = new Event(item);
                        mEvents.add(ev);
                    }
                    onPostExecute(mEvents);
                }

                @Override
                public void failure(final String error, final int code) {
                    // Only the status code is logged. The empty list makes onPostExecute show the
                    // no-content text.
                    Log.e(TAG, "code: " + String.valueOf(code));
                    List<Event> mEvents = new ArrayList<Event>();
                    onPostExecute(mEvents);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "getEventsAPI: " + e.getMessage());
        }
    }

    private void onPostExecute(final List<Event> events) {
        try {
            final Activity activity = getActivity();
            // Null when the fragment was detached before the reply arrived; nothing is updated
            // then.
            if (activity != null) {
                View view = getView();

                LinearLayout layoutParent  = (LinearLayout) view.findViewById(R.id.fragEventListRoot);
                ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
                if (rtnCode.getResId() > 0) {
                    layoutParent.setBackgroundResource(rtnCode.getResId());
                } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                    layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
                }

                ProgressBar progress = (ProgressBar) view.findViewById(R.id.loading);
                progress.setVisibility(View.GONE);

                ListView listView = (ListView) view.findViewById(R.id.mylist);
                TextView txtNoContent = (TextView) view.findViewById(R.id.txtNoContent);
                // The no-content text follows the same rule as the background above: a positive
                // resource id first, then a parseable colour name, then the layout default.
                rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
                if (rtnCode.getResId() > 0) {
                    txtNoContent.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
                } else if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                    txtNoContent.setTextColor(Color.parseColor(rtnCode.getClrName()));
                }

                // An empty list, whether from a failed fetch or an empty reply, hides the list and
                // shows the message.
                if (events.size() == 0) {
                    listView.setVisibility(View.GONE);
                    txtNoContent.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    txtNoContent.setVisibility(View.GONE);
                    Animation fadeIn = AnimationUtils.loadAnimation(getView().getContext(), R.anim.fade_in);
                    listView.startAnimation(fadeIn);

                    // Sorts in place before filtering, so both sections follow the same date
                    // order. EventDateComparator is an inner class, so creating it needs an Event
                    // instance.
                    Collections.sort(events, new Event().new EventDateComparator(true));

                    SectionedListAdapter adapter = new SectionedListAdapter(activity);

                    IPredicate<Event> isFeatured = new IPredicate<Event>() {
                        public boolean apply(final Event event) {
                            return event.IsFeatured;
                        }
                    };
                    // The Upcoming section below is built from events itself, not from the events
                    // left after removing the featured ones.
                    List<Event> featuredEvents = (List<Event>) Predicate.filter(events, isFeatured);

                    // The Featured header is added only when at least one event is featured, and
                    // it always comes before Upcoming.
                    if (featuredEvents.size() > 0) {
                        EventListViewAdapter mCustAdapter = new EventListViewAdapter(activity,
                                R.layout.listview_item_row_event, featuredEvents);
                        adapter.addSection(getString(R.string.event_list_section_header_featured), mCustAdapter);
                    }

                    EventListViewAdapter mCustAdapter = new EventListViewAdapter(activity,
                            R.layout.listview_item_row_event, events);
                    adapter.addSection(getString(R.string.event_list_section_header_upcoming), mCustAdapter);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                            try {
                                Intent in = new Intent(getActivity(), GenericFragmentActivity.class);
                                Bundle myArgs = new Bundle();
                                // getItemAtPosition goes through the SectionedListAdapter. If the
                                // item at that position is not an Event, the cast throws and the
                                // catch only logs it.
                                Event clickedEvent = (Event) parent.getItemAtPosition(position);
                                // Passing the Event itself lets EventDetailsFragment show it
                                // directly instead of fetching the list again and searching by id.
                                myArgs.putParcelable(EventDetailsFragment.EXTRA_EVENT_DETAILS_EVENT,
                                        clickedEvent);
                                in.putExtras(myArgs);
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", EventDetailsFragment.class.getName());
                                // The event title becomes the title extra for the host activity.
                                in.putExtra("com.elladex.GENERIC_TITLE", clickedEvent.Title);
                                startActivityForResult(in, 1);
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage());
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onPostExecute: " + e.getMessage());
        }
    }
    //endregion

    //region Event methods
    @Override
    public void onDestroyView() {
        // Cancel any pending requests
        UIApplication.getInstance().getRequestQueue().cancelAll("getEvents");
        // Cancels queued requests tagged getEvents before the view goes; the activity check in
        // onPostExecute covers any reply that still arrives.
        super.onDestroyView();
    }
    //endregion
}
