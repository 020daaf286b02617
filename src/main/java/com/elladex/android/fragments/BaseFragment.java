/*
 * Provides shared helpers for the app's fragments: a runtime permission flow and a styled
 * Snackbar. checkPermissions posts an InAppPermissionsEvent on the default EventBus for each
 * permission already held, and asks the system for the rest under MY_PERMISSIONS_REQUEST.
 * onRequestPermissionsResult then posts events for the newly granted ones. A denied fine-location
 * permission opens a dialog whose Retry calls checkPermissions again with the request type and
 * array saved in static fields, and whose Dismiss finishes the host activity. Subscribers tell
 * requests apart by the type value each event carries.
 */
package com.elladex.android.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.events.InAppPermissionsEvent;
import com.elladex.android.helpers.EllaDexRunner;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BaseFragment extends Fragment {

    /**
     * Class with common methods for Fragments
     */

    //region Application methods
    public void checkPermissions(int type, String[] permissions) {
        // Saved so the retry dialog can repeat the same request. The fields are static, so every
        // BaseFragment subclass shares them and the latest call from any fragment overwrites them.
        permRequestType = type;
        perms = permissions;
        List<String> permissionsRequired = new ArrayList<>();

        for (String permission : permissions) {
            // Each held permission posts its event right away, so subscribers can hear about some
            // grants before the prompt for the others appears.
            if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted already
                EventBus.getDefault().post(new InAppPermissionsEvent(true, permission, permRequestType));
            } else {
                // Build the array of required permissions
                permissionsRequired.add(permission);
            }
        }

        // When every permission is already held, no system request is made and
        // onRequestPermissionsResult is not reached for this call.
        if (permissionsRequired.size() > 0) { // There are required permissions to allow

            // toArray fills the presized array and returns it.
            String[] permArray = new String[permissionsRequired.size()];
            permArray = permissionsRequired.toArray(permArray);

            // Finally request the permission
            requestPermissions(permArray, MY_PERMISSIONS_REQUEST);
        }
    }
    //endregion

    //region Event methods
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only MY_PERMISSIONS_REQUEST is handled; other request codes get nothing beyond the super
        // call.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // permissions and grantResults are parallel arrays indexed together; an empty pair
                // posts nothing.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        EventBus.getDefault().post(new InAppPermissionsEvent(true, permissions[i], permRequestType));
                    } else {
                        // Denial of any permission other than ACCESS_FINE_LOCATION posts no event
                        // and shows no dialog, so subscribers only hear about grants.
                        switch (permissions[i]) {
                            case Manifest.permission.ACCESS_FINE_LOCATION:
                                showDialogRetryPermissions(R.string.warning, R.string.ext_location_perm);
                                break;
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region Private methods
    private void showDialogRetryPermissions(int titleResId, int messageResId) {
        String mTitle = getResources().getString(titleResId);
        String mMessage = getResources().getString(messageResId);
        AlertDialog.Builder myDialog = new AlertDialog.Builder(getActivity());

        myDialog.setTitle(mTitle);
        myDialog.setMessage(mMessage);
        // Not cancelable, so back cannot close it and the user must pick Retry or Dismiss.
        myDialog.setCancelable(false);
        myDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Close dialog
                dialog.dismiss();
                // Ask again for permissions
                checkPermissions(permRequestType, perms);
            }
        });
        myDialog.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Dismiss ends the host activity rather than letting it continue without the
                // permission.
                getActivity().finish();
            }
        });
        myDialog.show();
    }
    //endregion

    //region Constants
    public static final int MY_PERMISSIONS_REQUEST = 111;
    //endregion

    //region Private members
    private static String[] perms;
    private static int permRequestType = 0;
    //endregion

    //region UI components methods
    protected void showSnackbar(final String message, View view, final int actionType, int duration) {
        // actionType picks both the action label and its click behaviour. 1 shows Dismiss and
        // closes the bar, 2 shows Login and calls openSession on EllaDexRunner's getFB(). Any
        // other value leaves the label unset here and makes the click do nothing.
        final Snackbar snackBar = Snackbar.make(view, message, duration);
        String mActionName = "";
        switch (actionType) {
            case 1:
                mActionName = "Dismiss";
                break;
            case 2:
                mActionName = "Login";
                break;
        }
        snackBar.setAction(mActionName, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (actionType) {
                    case 1:
                        snackBar.dismiss();
                        break;
                    case 2:
                        EllaDexRunner.getInstance().getFB().openSession(getActivity(), true, true, false);
                        break;
                }
            }
        });

        // The message colour is set on the Snackbar's inner text view, found by the design
        // library's snackbar_text id. This gives white text and a cyan action on a dark grey bar.
        View mSnackBarView = snackBar.getView();
        ((TextView) mSnackBarView.findViewById(android.support.design.R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackBar.setActionTextColor(Color.CYAN);
        mSnackBarView.setBackgroundColor(Color.DKGRAY);
        snackBar.show();
    }
    //endregion
}
