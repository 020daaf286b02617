/*
 * Pages through a fixed array of image urls, one ImageView per page. The pager asks for pages as
 * they come near the screen and drops them again. Each page is built fresh and handed to the
 * shared ImageLoader.
 */
package com.elladex.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elladex.android.lazylist.ImageLoader;

/**
 * One page per url, each a full-screen ImageView scaled to fit.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private String[] urls;
    private ImageLoader imageLoader;

    public ImagePagerAdapter(Context context, String[] urls) {
        this.context = context;
        this.urls = urls;
        // One loader is shared by every page this adapter creates.
        this.imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        return urls.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The ImageView returned by instantiateItem is itself the page key, so identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageLoader.DisplayImage(urls[position], imageView);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added, so dropped pages leave the container.
        container.removeView((View) object);
    }
}
