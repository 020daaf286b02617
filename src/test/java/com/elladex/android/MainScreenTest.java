package com.elladex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class MainScreenTest extends AppTestCase {

    static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForStartUp();
        StringBuilder sb = new StringBuilder();
        texts(a.findViewById(R.id.navDrawerContainer), sb);
        System.out.println("DRAWER " + sb);
        for (String row : new String[] {"Terms & Conditions", "Members Page", "Contact Us", "Find Us", "More"}) {
            ((View) find(a.findViewById(R.id.navDrawerContainer), row).getParent()).performClick();
            Intent in = shadowOf(a).getNextStartedActivity();
            System.out.println("ROW " + row + " -> " + in + " " + (in == null ? "" : in.getExtras()));
            if (in != null && in.getComponent() != null) {
                GenericFragmentActivity g = Robolectric.buildActivity(GenericFragmentActivity.class, in).setup().get();
                Thread.sleep(1000);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                sb = new StringBuilder();
                texts(g.getWindow().getDecorView(), sb);
                System.out.println("SHOWS " + sb);
                WebView wv = g.findViewById(R.id.my_webview);
                if (wv != null) System.out.println("WEB " + shadowOf(wv).getLastLoadedUrl() + " DATA " + shadowOf(wv).getLastLoadData());
            }
        }
    }

    @Test
    public void explore2() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForStartUp();
        android.support.v4.view.ViewPager vp = a.findViewById(R.id.mainViewPager);
        vp.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainViewPager + ":1");
        ListView lv = f.getView().findViewById(R.id.mylist);
        System.out.println("HEADERS " + lv.getHeaderViewsCount() + " count " + lv.getAdapter().getCount());
        for (int i = 0; i < lv.getAdapter().getCount(); i++) { Object o = lv.getAdapter().getItem(i); System.out.println("ITEM " + i + " " + (o instanceof com.elladex.android.entities.Section ? ((com.elladex.android.entities.Section) o).Title : o) + " enabled " + lv.getAdapter().isEnabled(i)); }
        android.widget.ImageView img = lv.findViewById(R.id.headerImage);
        System.out.println("HEADERIMG " + img.getDrawable() + " vis " + img.getVisibility());
        waitFor(() -> img.getDrawable() != null);
        System.out.println("HEADERIMG " + img.getDrawable() + " " + img.getDrawable().getIntrinsicWidth());
        for (int pos : new int[] {2, 8, 9}) {
            lv.performItemClick(null, pos, pos);
            Intent next = shadowOf(a).getNextStartedActivity();
            System.out.println("TAP " + pos + " -> " + next + " " + (next == null ? "" : next.getExtras()));
            if (next != null && next.getComponent() != null) {
                GenericFragmentActivity g = Robolectric.buildActivity(GenericFragmentActivity.class, next).setup().get();
                Thread.sleep(1000);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                StringBuilder sb = new StringBuilder();
                texts(g.getWindow().getDecorView(), sb);
                System.out.println("SHOWS " + sb);
                View adv = g.findViewById(R.id.advertView);
                if (adv != null) { System.out.println("ADV vis " + adv.getVisibility() + " " + ((android.widget.ImageView) adv).getDrawable());
                  adv.performClick(); Intent e = shadowOf(g).getNextStartedActivity(); System.out.println("ADVTAP " + e + " " + (e == null ? "" : e.getExtras())); }
            }
        }
    }

    @Test
    public void explore3() throws Exception {
        ShadowLog.stream = System.out;
        waitForStartUp();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder sb = new StringBuilder();
        texts(a.findViewById(R.id.navDrawerContainer), sb);
        System.out.println("DRAWER " + sb);
        org.json.JSONObject alex = backend.data().getJSONArray("Users").getJSONObject(0);
        alex.put("LName", "Old-Name");
        Robolectric.buildActivity(com.elladex.android.activities.FacebookLoginActivity.class).setup().get().findViewById(R.id.chkTerms).performClick();
        com.elladex.android.activities.FacebookLoginActivity fb = Robolectric.buildActivity(com.elladex.android.activities.FacebookLoginActivity.class).setup().get();
        fb.findViewById(R.id.chkTerms).performClick();
        fb.findViewById(R.id.btnFacebookLogin).performClick();
        waitFor(() -> backend.requests("GetSections").size() > 0);
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        sb = new StringBuilder();
        texts(a.findViewById(R.id.navDrawerContainer), sb);
        System.out.println("DRAWER2 " + sb + " children " + ((ViewGroup) a.findViewById(R.id.navDrawerContainer)).getChildCount());
        sb = new StringBuilder();
        texts(a.findViewById(R.id.mainTabLayout), sb);
        System.out.println("TABS2 " + sb);
        ViewGroup rows = a.findViewById(R.id.navDrawerFragRoot);
        for (int i = 0; i < rows.getChildCount(); i++) System.out.println("ROWVIS " + ((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText() + " " + rows.getChildAt(i).getVisibility());
        System.out.println("USER " + com.elladex.android.helpers.Globals.User);
    }

    @Test
    public void explore4() throws Exception {
        waitForStartUp();
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        android.os.Bundle state = new android.os.Bundle();
        c.pause().stop().saveInstanceState(state);
        android.os.Parcel p = android.os.Parcel.obtain();
        state.writeToParcel(p, 0);
        p.setDataPosition(0);
        android.os.Bundle back = p.readBundle(getClass().getClassLoader());
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup(back).get();
        StringBuilder sb = new StringBuilder();
        texts(b.findViewById(R.id.navDrawerContainer), sb);
        System.out.println("DRAWER " + sb);
        sb = new StringBuilder();
        texts(b.findViewById(R.id.mainTabLayout), sb);
        System.out.println("TABS " + sb);
    }
}
