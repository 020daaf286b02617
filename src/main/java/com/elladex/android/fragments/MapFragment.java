package com.elladex.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.elladex.android.R;

/**
 * Shows the venue marker passed in the arguments. No map engine can be had here, so the marker's
 * title, snippet and coordinates are shown as text.
 */
public class MapFragment extends Fragment {

    public static final String EXTRA_MAP_MARKER_POS_LAT = "com.elladex.MAP_MARKER_POS_LAT";
    public static final String EXTRA_MAP_MARKER_POS_LNG = "com.elladex.MAP_MARKER_POS_LNG";
    public static final String EXTRA_MAP_MARKER_TITLE = "com.elladex.MAP_MARKER_TITLE";
    public static final String EXTRA_MAP_MARKER_SNIPPET = "com.elladex.MAP_MARKER_SNIPPET";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_map, container, false);

        Bundle args = getArguments();
        // The callers leave out the marker extras when no venue is loaded; the text stays empty.
        if (args != null && args.containsKey(EXTRA_MAP_MARKER_POS_LAT)) {
            LatLng position = new LatLng(args.getDouble(EXTRA_MAP_MARKER_POS_LAT), args.getDouble(EXTRA_MAP_MARKER_POS_LNG));

            ((TextView) fragmentView.findViewById(R.id.mapMarkerTitle)).setText(args.getString(EXTRA_MAP_MARKER_TITLE));
            ((TextView) fragmentView.findViewById(R.id.mapMarkerSnippet)).setText(args.getString(EXTRA_MAP_MARKER_SNIPPET));
            ((TextView) fragmentView.findViewById(R.id.mapMarkerPosition)).setText(
                    getString(R.string.map_coordinates, position.latitude, position.longitude));
        }

        return fragmentView;
    }
}
