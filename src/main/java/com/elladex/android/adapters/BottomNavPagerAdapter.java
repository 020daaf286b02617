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

/**
 * Pager adapter whose pages are fragments built by class name from a position-keyed map of tab
 * details. It also builds the custom tab views.
 */
public class BottomNavPagerAdapter extends FragmentPagerAdapter {
    private HashMap<Integer, TabDetails> mMapTabDetails;
    private int mTabCount = 0;
    private Context mContext;

    public BottomNavPagerAdapter(FragmentManager fm, HashMap<Integer, TabDetails> mapTD, Context ctx) {
        super(fm);
        this.mMapTabDetails = mapTD;
        // The page count is fixed here from the map size. Entries added to the map later are not
        // counted.
        this.mTabCount = mapTD.size();
        this.mContext = ctx;
    }

    /**
     * Builds one tab view. The icon and bar background are applied only for a positive icon id.
     * The title and its colour states are always set.
     */
    public View getTabView(String title, int iconResourceId, ColourCode navBarBackground, ColourCode tabTintColour) {
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.custom_tab, null);

        if(iconResourceId > 0 ) {

            //Set the navigation bar background colour (resource OR value)
            if(navBarBackground.getResId() > 0) {
                view.setBackgroundColor(ContextCompat.getColor(this.mContext,navBarBackground.getResId()));
            }
            else if(!navBarBackground.getClrName().equalsIgnoreCase("")) {
                view.setBackgroundColor(Color.parseColor(navBarBackground.getClrName()));
            }

            //Determine the tint colour (resource OR value)
            int mSelectedColour = 0x00000000;
            if(tabTintColour.getResId() > 0 ) {
                mSelectedColour = ContextCompat.getColor(this.mContext, tabTintColour.getResId());
            }
            else if (!tabTintColour.getClrName().equalsIgnoreCase("")) {
                mSelectedColour = Color.parseColor(tabTintColour.getClrName());
            }

            int mOtherColour = Color.GRAY;  //Inactive state colour

            //update the output imageview, passing the state selectors
            ImageView icon = (ImageView) view.findViewById(R.id.customTabIcon);

            // The source bitmap is read once and drawn into two ARGB_8888 copies. It is recycled
            // at the end because only the copies are kept in the drawables.
            Bitmap mOne = BitmapFactory.decodeResource(this.mContext.getResources(), iconResourceId);
            Bitmap mOneCopy = Bitmap.createBitmap(mOne.getWidth(), mOne.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mCanvasOne = new Canvas(mOneCopy);
            Paint mPaintOne = new Paint();
            // SRC_ATOP keeps the icon's alpha, and so its shape, and replaces its colour with the
            // tint.
            mPaintOne.setColorFilter(new PorterDuffColorFilter(mSelectedColour, PorterDuff.Mode.SRC_ATOP));
            mCanvasOne.drawBitmap(mOne, 0f, 0f, mPaintOne);

            Bitmap mTwoCopy = Bitmap.createBitmap(mOne.getWidth(), mOne.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mCanvasTwo = new Canvas(mTwoCopy);
            Paint mPaintTwo = new Paint();
            mPaintTwo.setColorFilter(new PorterDuffColorFilter(mOtherColour, PorterDuff.Mode.SRC_ATOP));
            mCanvasTwo.drawBitmap(mOne, 0f, 0f, mPaintTwo);

            StateListDrawable mDrawableStates = new StateListDrawable();
            // StateListDrawable uses the first entry that matches. Selected and pressed get the
            // tinted copy. The grey copy needs all three states off.
            mDrawableStates.addState(new int[]{android.R.attr.state_selected},
                    new BitmapDrawable(this.mContext.getResources(), mOneCopy));
            mDrawableStates.addState(new int[]{android.R.attr.state_pressed},
                    new BitmapDrawable(this.mContext.getResources(),mOneCopy));
            mDrawableStates.addState(new int[]{ -android.R.attr.state_selected,
                            -android.R.attr.state_focused,
                            -android.R.attr.state_pressed},
                    new BitmapDrawable(this.mContext.getResources(),mTwoCopy));

            icon.setImageDrawable(mDrawableStates);
            mOne.recycle();
        }


        //Create the color states for the tab title ('tint' and default)
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{android.R.attr.state_pressed},   // pressed
                new int[]{-android.R.attr.state_selected},  // unselected
                new int[]{-android.R.attr.state_focused},
                new int[]{-android.R.attr.state_pressed},

        };
        // Indices line up with the rows of states. ColorStateList also picks the first match.
        // Entries 0 and 1 stay 0 (transparent) when the tint has no resource or name.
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
        // Keys must be positions 0..count-1. A position with no entry returns a null fragment.
        TabDetails mNewTab = this.mMapTabDetails.get(position);
        if(mNewTab != null) {
            return Fragment.instantiate(this.mContext, mNewTab.getClassName(), mNewTab.getArgs());
        }
        return null;
    }

    @Override
    public int getCount() {
        return this.mTabCount;
    }
}
