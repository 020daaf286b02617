package com.elladex.android;

import static com.elladex.android.MainScreenTest.texts;

import android.view.View;

import com.elladex.android.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app: the backend stand-in (AppTestCase), then MainActivity under Robolectric, and
 * prints what the first screen shows. Robolectric's default (legacy) graphics draws no text, so
 * there is no picture. Not a test (no "Test" in its name): run it with the command in README.md.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainViewPager + ":0") != null);
        View firstTab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainViewPager + ":0").getView();
        waitFor(() -> !texts(firstTab).isEmpty());

        System.out.println("Title:  " + main.getTitle());
        System.out.println("Page:   " + texts(firstTab));
        System.out.println("Tabs:   " + texts(main.findViewById(R.id.mainTabLayout)));
        System.out.println("Drawer: " + texts(main.findViewById(R.id.navDrawerFragRoot)) + " (closed; it opens from the left edge)");
    }
}
