/*
 * Shows alerts with a title, a message and an OK button. The resource-id form resolves both
 * strings and passes them on to the String form.
 */
package com.elladex.android.helpers;

import android.app.AlertDialog;
import android.content.Context;

import com.elladex.android.R;

/**
 * Simple alerts with a title, a message and an OK button that dismisses them.
 */
public class Message {

    public static void showAlert(Context context, int titleResId, int messageResId) {
        showAlert(context, context.getString(titleResId), context.getString(messageResId));
    }

    public static void showAlert(Context context, String title, String message) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setTitle(title);
        dlgAlert.setMessage(message);
        // Back or a tap outside the dialog also dismisses it.
        dlgAlert.setCancelable(true);
        // With a null listener, OK simply closes the dialog.
        dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
        dlgAlert.create().show();
    }

    /**
     * The generic failure alert, built from fixed string resources.
     */
    public static void showUnableToProcessRequestAlert(Context context) {
        showAlert(context, R.string.unable_to_process_request_title, R.string.unable_to_process_request_message);
    }
}
