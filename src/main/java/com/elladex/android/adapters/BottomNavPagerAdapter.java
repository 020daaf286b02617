/*
 * Supplies the pages of a pager from a map of tab positions to tab details, and builds the custom
 * view for each bottom navigation tab. The constructor keeps the map and caches its size as the
 * page count. getItem looks up the details for a position and creates the named fragment class
 * with its arguments. getTabView inflates the tab layout, colours its background, and renders two
 * recoloured copies of the icon plus a colour state list for the label, so selected or pressed
 * tabs show the tint colour and other tabs grey. Because the count is taken once, entries added to
 * the map later do not change getCount.
 */
package com.elladex.android.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.entities.ColourCode;
import com.elladex.android.entities.TabDetails;

import java.util.HashMap;

public class BottomNavPagerAdapter extends FragmentPagerAdapter {
    /**
     * Keyed by page position; getItem expects keys 0 to count-1, and a position without an entry
     * yields null.
     */
    private HashMap<Integer, TabDetails> mMapTabDetails;
    private int mTabCount = 0;
    private Context mContext;

    public BottomNavPagerAdapter(FragmentManager fm, HashMap<Integer, TabDetails> mapTabDetails, Context ctx) {
        super(fm);
        this.mMapTabDetails = mapTabDetails;
        // The count is fixed here; a map with keys 0, 1 and 2 gives three pages.
        this.mTabCount = mapTabDetails.size();
        this.mContext = ctx;
    }

    /**
     * The icon and background are styled only when iconResourceId is positive; the label text and
     * colours are always set. Each ColourCode is tried as a resource id first, and its colour
     * string is used only when the id is not positive.
     */
    public View getTabView(String title, int iconResourceId, ColourCode navBarBackground, ColourCode tabTintColour) {
        // Inflated with a null parent, so the view is not attached to any container here.
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.custom_tab, null);

        if(iconResourceId > 0 ) {

            //Set the navigation bar background colour (resource OR value)
            if(navBarBackground.getResId() > 0) {
                // The resource id takes priority; if both the id and the name are empty, the
                // background from the layout stays.
                view.setBackgroundColor(ContextCompat.getColor(this.mContext,navBarBackground.getResId()));
            }
            else if(!navBarBackground.getClrName().equalsIgnoreCase("")) {
                // Color.parseColor throws IllegalArgumentException for a string it does not
                // recognise.
                view.setBackgroundColor(Color.parseColor(navBarBackground.getClrName()));
            }

            //Determine the tint colour (resource OR value)
            int selectedColour = Color.TRANSPARENT;
            if(tabTintColour.getResId() > 0 ) {
                selectedColour = ContextCompat.getColor(this.mContext, tabTintColour.getResId());
            }
            else if (!tabTintColour.getClrName().equalsIgnoreCase("")) {
                selectedColour = Color.parseColor(tabTintColour.getClrName());
            }

            // Used for the icon when no state is active; the label uses the same grey.
            int unselectedColour = Color.GRAY;  //Inactive state colour

            //update the output imageview, passing the state selectors
            ImageView icon = (ImageView) view.findViewById(R.id.customTabIcon);

            Bitmap sourceIcon = BitmapFactory.decodeResource(this.mContext.getResources(), iconResourceId);
            // A blank ARGB_8888 bitmap the size of the source. SRC_ATOP keeps each icon pixel's
            // alpha and replaces its colour with the filter colour, so the shape is kept and only
            // the colour changes.
            Bitmap selectedIcon = Bitmap.createBitmap(sourceIcon.getWidth(), sourceIcon.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas selectedCanvas = new Canvas(selectedIcon);
            Paint selectedPaint = new Paint();
            selectedPaint.setColorFilter(new PorterDuffColorFilter(selectedColour, PorterDuff.Mode.SRC_ATOP));
            selectedCanvas.drawBitmap(sourceIcon, 0f, 0f, selectedPaint);

            // A second copy, recoloured grey the same way, for the inactive state.
            Bitmap unselectedIcon = Bitmap.createBitmap(sourceIcon.getWidth(), sourceIcon.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas unselectedCanvas = new Canvas(unselectedIcon);
            Paint unselectedPaint = new Paint();
            unselectedPaint.setColorFilter(new PorterDuffColorFilter(unselectedColour, PorterDuff.Mode.SRC_ATOP));
            unselectedCanvas.drawBitmap(sourceIcon, 0f, 0f, unselectedPaint);

            // StateListDrawable uses the first entry whose states match. Selected is checked
            // before pressed, and the last entry needs the view to be not selected, not focused
            // and not pressed. A tab that is focused but neither selected nor pressed matches none
            // of the three entries.
            StateListDrawable iconStates = new StateListDrawable();
            iconStates.addState(new int[]{android.R.attr.state_selected},
                    new BitmapDrawable(this.mContext.getResources(), selectedIcon));
            iconStates.addState(new int[]{android.R.attr.state_pressed},
                    new BitmapDrawable(this.mContext.getResources(),selectedIcon));
            iconStates.addState(new int[]{ -android.R.attr.state_selected,
                            -android.R.attr.state_focused,
                            -android.R.attr.state_pressed},
                    new BitmapDrawable(this.mContext.getResources(),unselectedIcon));

            icon.setImageDrawable(iconStates);
            // Safe to recycle here because both canvases have already copied its pixels. The
            // tinted copies stay in use through the BitmapDrawables.
            sourceIcon.recycle();
        }


        //Create the color states for the tab title ('tint' and default)
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{android.R.attr.state_pressed},   // pressed
                new int[]{-android.R.attr.state_selected},  // unselected
                new int[]{-android.R.attr.state_focused},
                new int[]{-android.R.attr.state_pressed},

        };
        // Indexed in step with the states array, and the first state set that matches wins. A
        // selected tab matches entry 0 and gets the tint; an unselected one matches entry 2 and
        // gets grey. If neither tint source is set, entries 0 and 1 stay 0, which is transparent.
        int[] colors = new int[5];
        if(tabTintColour.getResId() > 0 ) {
            colors[0] = ContextCompat.getColor(this.mContext, tabTintColour.getResId());
            colors[1] = ContextCompat.getColor(this.mContext, tabTintColour.getResId());
        }
        else if (!tabTintColour.getClrName().equalsIgnoreCase("")) {
            colors[0] = Color.parseColor(tabTintColour.getClrName());
            colors[1] = Color.parseColor(tabTintColour.getClrName());
        }
        colors[2] = Color.GRAY;
        colors[3] = Color.GRAY;
        colors[4] = Color.GRAY;
        ColorStateList myColourStates = new ColorStateList(states, colors);

        TextView tv = (TextView) view.findViewById(R.id.customTabLabel);
        tv.setText(title);
        tv.setTextColor(myColourStates);
        return view;
    }

    @Override
    public Fragment getItem(int position) {
        // The int position is autoboxed to an Integer key; a missing key gives null.
        TabDetails tabDetails = this.mMapTabDetails.get(position);
        if(tabDetails != null) {
            // Creates the fragment class by name through its no-argument constructor and attaches
            // the arguments; a class that cannot be found or created raises a runtime exception.
            return Fragment.instantiate(this.mContext, tabDetails.getClassName(), tabDetails.getArgs());
        }
        return null;
    }

    @Override
    public int getCount() {
        // Returns the size cached in the constructor, not the current size of the map.
        return this.mTabCount;
    }
}
