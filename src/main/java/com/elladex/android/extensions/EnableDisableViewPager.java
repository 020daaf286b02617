/*
 * A ViewPager that adds no behaviour. Its two constructors cover creation in code and inflation
 * from XML.
 */
package com.elladex.android.extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The gallery's view pager, inflated from activity_gallery.
 */
public class EnableDisableViewPager extends ViewPager {

    public EnableDisableViewPager(Context context) {
        super(context);
    }

    public EnableDisableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
