package com.elladex.android.lazylist;

import android.content.Context;
import android.widget.ImageView;

/**
 * Shows images from urls. The loading, caching and recycling of views are left to Universal
 * Image Loader, which UIApplication initialises.
 */
public class ImageLoader {

    public ImageLoader(Context context) {
    }

    public void DisplayImage(String url, ImageView imageView) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView);
    }
}
