package com.elladex.android.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * A fragment activity that can switch the fragment it displays.
 *
 */
public abstract class CustomFragmentActivity extends FragmentActivity{
	public abstract void changeFragment(Fragment fragment);
}
