/*
 * Loads the gallery list from the web API and shows it as one list grouped by month, where each
 * row opens a gallery screen. Once the activity exists, it shows or hides the advert based on the
 * fragment arguments, shows the spinner and starts the request. Both callback paths end in
 * onPostExecute, which applies the app's colour settings, hides the spinner, and then shows either
 * the empty message or the list. Destroying the view cancels the pending request.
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
import com.elladex.android.activities.GalleryActivity;
import com.elladex.android.adapters.GalleryListViewAdapter;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.Gallery;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Constants;
import com.elladex.android.interfaces.Callback;
import com.elladex.android.networking.WebAPI;
import com.elladex.android.widgets.AdvertView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryListFragment extends BaseFragment {

    private String TAG = GalleryListFragment.class.getSimpleName();
    private View rootView;

    //////////////////////////////////
    // OVERRIDDEN METHODS
    //////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is not attached to the container because the fragment manager adds the
        // returned view itself.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_gallery_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView = getView();

        // The fragment must be created with an arguments bundle, or getArguments() is null here. A
        // missing key reads as false, which hides the advert.
        boolean showAdvert = getArguments().getBoolean("com.elladex.SHOW_ADVERT");
        AdvertView advert =  (AdvertView)getView().findViewById(R.id.advertView);
        // The null check lets layouts that have no advertView still work.
        if (advert != null) {
            advert.setVisibility((showAdvert) ? View.VISIBLE : View.GONE);
        }
        ProgressBar progress = (ProgressBar)getView().findViewById(R.id.loading);
        // The spinner stays visible until onPostExecute hides it after either callback.
        progress.setVisibility(View.VISIBLE);

        getGalleriesAPI();
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending request tagged "getGalleries", so no callback tries to fill a view
        // that is being destroyed.
        UIApplication.getInstance().getRequestQueue().cancelAll("getGalleries");
        super.onDestroyView();
    }

    ///////////////////////////////////
    // WEB API METHODS
    ///////////////////////////////////

    private void getGalleriesAPI() {
        try {
            // Each element of the "d" array is turned into a Gallery by its JSON constructor. A
            // JSONException from a malformed item leaves success before onPostExecute runs.
            WebAPI.getGalleries(false, false, new Callback<JSONObject>() {
                public void success(JSONObject result) throws JSONException {
                    JSONArray jsonArray = result.getJSONArray("d");

                    List<Gallery> mGalleries = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Gallery g = new Gallery(item);
                        mGalleries.add(g);
                    }
                    onPostExecute(mGalleries);
                }

                // Passing an empty list sends a failed request to the same empty-state screen as a
                // server reply with no galleries, so the spinner is still hidden.
                public void failure(String error, int code) {
                    Log.e(TAG, "code: " + String.valueOf(code) + " error: " + error);
                    List<Gallery> mGalleries = new ArrayList<>();
                    onPostExecute(mGalleries);
                }
            });
        }
        catch(Exception e) {
            // If this path is reached before any callback runs, nothing hides the spinner.
            Log.e(TAG, "getGalleriesAPI: " + e.getMessage());
        }
    }

    private void onPostExecute(final List<Gallery> galleries) {
        try {
            final Activity activity = getActivity();
            // The callback can arrive after the fragment has been detached, and then every UI
            // update is skipped.
            if (activity != null) {
                View view = getView();
                LinearLayout layoutParent = (LinearLayout) view.findViewById(R.id.fragGalleryListRoot);
                // The colour lookup gives either a resource id (> 0), used directly as the
                // background, or a colour name parsed by Color.parseColor, such as "#FF0000". An
                // empty name keeps the layout's own background. A name that cannot be parsed
                // throws, and the outer catch skips the rest of the update.
                ColourCode rtnCode = AppSettings.processColourRtnModel(getActivity(), "TableBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
                if (rtnCode.getResId() > 0) {
                    layoutParent.setBackgroundResource(rtnCode.getResId());
                }
                else {
                    if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                        layoutParent.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
                    }
                }

                ProgressBar progress = (ProgressBar) view.findViewById(R.id.loading);
                progress.setVisibility(View.GONE);

                ListView listView = (ListView) view.findViewById(R.id.mylist);
                TextView txtNoContent = (TextView) view.findViewById(R.id.txtNoContent);
                rtnCode = AppSettings.processColourRtnModel(getActivity(), "textViewTextColour", DefaultColourResource.USE_RESOURCE);
                if (rtnCode.getResId() > 0) {
                    // setTextColor needs a colour value rather than a resource id, so the id is
                    // resolved through ContextCompat first. setBackgroundResource above takes the
                    // id itself.
                    txtNoContent.setTextColor(ContextCompat.getColor(getActivity(), rtnCode.getResId()));
                }
                else {
                    if (!rtnCode.getClrName().equalsIgnoreCase("")) {
                        txtNoContent.setTextColor(Color.parseColor(rtnCode.getClrName()));
                    }
                }

                // An empty list covers both a failed request and a server reply with no galleries.
                if (galleries.size() == 0) {
                    //If we have no galleries then show a message
                    listView.setVisibility(View.GONE);
                    txtNoContent.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    txtNoContent.setVisibility(View.GONE);

                    //Nice feature - when you open the list it fades the listview into view
                    Animation fadeIn = AnimationUtils.loadAnimation(getView().getContext() , R.anim.fade_in);
                    listView.startAnimation(fadeIn);

                    // Sorts the callback's own list in place. The comparator is an inner class, so
                    // it needs a Gallery instance to be built.
                    Collections.sort(galleries, (new Gallery()).new GalleryDateComparator(false));

                    //Now generate sections
                    LinkedHashMap<String,ArrayList<Gallery>> sections = new LinkedHashMap<>();
                    for (Gallery g: galleries) {
                        // The key is the full month name and the four-digit year in
                        // Constants.CURRENT_LOCALE, so galleries from the same month of different
                        // years fall into separate sections.
                        String sectionName = (new SimpleDateFormat("MMMM yyyy", Constants.CURRENT_LOCALE)).format(g.GalleryDate);
                        // LinkedHashMap keeps keys in first-insertion order, so sections appear in
                        // the order their first gallery was met in the sorted list.
                        if (!sections.containsKey(sectionName)) {
                            sections.put(sectionName, new ArrayList<Gallery>());
                        }
                        ArrayList<Gallery> list = sections.get(sectionName);
                        if (list != null) {
                            list.add(g);
                        }
                    }

                    //Now flatten the structure for the adapter
                    ArrayList<Gallery> mEntry = new ArrayList<>();
                    // Only galleries are copied, with no header rows. When the sort puts each
                    // month's galleries next to each other, the flattened list keeps the sorted
                    // order.
                    for(Map.Entry<String, ArrayList<Gallery>> entry : sections.entrySet()){
                        List<Gallery> mData = entry.getValue();
                        for( Gallery item: mData){
                            mEntry.add(item);
                        }
                    }

                    // This always holds here, because every gallery from a non-empty list was
                    // placed in exactly one section.
                    if (mEntry.size() > 0) {
                        GalleryListViewAdapter mCustAdapter = new GalleryListViewAdapter(activity, R.layout.listview_item_row_gallery, mEntry);
                        listView.setAdapter(mCustAdapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {

                                try {
                                    Intent in = new Intent(getActivity(), GalleryActivity.class);
                                    Gallery gallery = (Gallery) parent.getItemAtPosition(position);
                                    // putExtra only compiles for a Gallery that is Parcelable or
                                    // Serializable, so the gallery object itself is handed to
                                    // GalleryActivity.
                                    in.putExtra("com.elladex.GALLERY_GALLERY", gallery);
                                    startActivityForResult(in, 1);
                                } catch (Exception ex) {
                                    Log.e(TAG, ex.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        }
        catch(Exception e) {
            // A failure part-way through leaves the view partly updated, and may leave the spinner
            // showing.
            Log.e(TAG, "onPostExecute: " + e.getMessage());
        }
    }
}
