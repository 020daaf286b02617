package com.elladex.android.activities;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Shared activity base. Styled Snackbars are built here, as in BaseFragment.
 */
public class BaseActivity extends FragmentActivity {

    //region UI components methods
    /**
     * Uses only the given view, never this activity's own state, because Utils calls it on an
     * instance made with new Utils().
     */
    public void showSnackbar(String message, View view) {
        final Snackbar snackBar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        snackBar.setAction("Dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackBar.dismiss();
            }
        });

        // The text is white and the action cyan, on a dark grey background.
        View snackBarView = snackBar.getView();
        ((TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackBar.setActionTextColor(Color.CYAN);
        snackBarView.setBackgroundColor(Color.DKGRAY);
        snackBar.show();
    }
    //endregion
}
