package com.elladex.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.elladex.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list made of sections, each a header row followed by the rows of its own adapter. Positions
 * count the header rows, so getItem gives the header text for a header row and the section
 * adapter's item otherwise. Header rows cannot be clicked.
 */
public class SectionedListAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private final ListViewHeaderAdapter headers;
    private final List<Adapter> sections = new ArrayList<Adapter>();

    public SectionedListAdapter(Context context) {
        headers = new ListViewHeaderAdapter(context, R.layout.list_header);
    }

    /**
     * Sections are shown in the order they are added. A null header is kept as "", which the
     * header adapter hides.
     */
    public void addSection(String header, Adapter adapter) {
        headers.add(header != null ? header : "");
        sections.add(adapter);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) return headers.getItem(i);
            if (position < size) return adapter.getItem(position - 1);
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Headers have their own type; each section's row types follow, numbered after the types of
     * the sections before it.
     */
    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter adapter : sections) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : sections) {
            int size = adapter.getCount() + 1;
            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) return headers.getView(i, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);
            position -= size;
        }
        return null;
    }
}
