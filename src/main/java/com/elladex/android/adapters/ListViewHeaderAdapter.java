/*
 * Shows section header strings as list rows. Each bind puts the string into the title view,
 * colours its background and text from the header settings read through AppSettings, and hides the
 * title when the string is blank. One constructor starts with an empty list that items are added
 * to later, and the other wraps a given list. Both require the context to be an Activity. There is
 * no holder, so the title view is looked up on each bind.
 */
package com.elladex.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.enums.DefaultColourResource;
import com.elladex.android.helpers.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class ListViewHeaderAdapter extends ArrayAdapter<String> {

    private final int layoutResourceId;
    private LayoutInflater inflater = null;
    private Context ctx;

    public ListViewHeaderAdapter(Context context, int layoutResourceId) {
        // A new, growable ArrayList, so headers can be added through the adapter afterwards.
        super(context, layoutResourceId, new ArrayList<String>());
        this.layoutResourceId = layoutResourceId;
        this.ctx = context;
        // The cast throws ClassCastException if the context is not an Activity.
        inflater = ((Activity) context).getLayoutInflater();
    }

    public ListViewHeaderAdapter(Context context, int layoutResourceId, List<String> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.ctx = context;
        inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        if (view == null)
        {
            view = inflater.inflate(layoutResourceId, parent, false);
        }

        // Read from the adapter's own list, so it follows any adds made through the adapter.
        String item = getItem(position);
        TextView headerTitle = (TextView) view.findViewById(R.id.list_header_title);
        headerTitle.setText(item);

        ColourCode rtnCode;
        rtnCode = AppSettings.processColourRtnModel(this.ctx, "TableViewSectionHeaderBackgroundColour", DefaultColourResource.BACKGROUND_DARK);
        // For the background, the resource id is applied as a background resource; for the text,
        // it is resolved to a colour.
        if (rtnCode.getResId() > 0) {
            headerTitle.setBackgroundResource(rtnCode.getResId());
        } else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                headerTitle.setBackgroundColor(Color.parseColor(rtnCode.getClrName()));
        }

        rtnCode = AppSettings.processColourRtnModel(this.ctx, "TableViewSectionHeaderTextColour", DefaultColourResource.BLACK);
        if (rtnCode.getResId() > 0){
            headerTitle.setTextColor(ContextCompat.getColor(this.ctx, rtnCode.getResId()));
        }
        else {
            if (!rtnCode.getClrName().equalsIgnoreCase(""))
                headerTitle.setTextColor(Color.parseColor(rtnCode.getClrName()));
        }

        // A whitespace-only string such as "  " hides the title, and a null item throws here.
        // Visibility is set both ways because a reused row hidden for a blank header must show
        // again for a non-blank one.
        if (item.trim().equals("")) {
            headerTitle.setVisibility(View.GONE);
        } else {
            headerTitle.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
