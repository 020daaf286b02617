/*
 * Holds app-wide session state in static fields: the auth token, the user, the Facebook user,
 * loyalty points and the selected Facebook users. Each starts null until code assigns it, so
 * readers must allow for null.
 */
package com.elladex.android.helpers;

import com.facebook.model.GraphUser;
import com.elladex.android.entities.AuthToken;
import com.elladex.android.entities.LoyaltyUserPoints;
import com.elladex.android.entities.User;

import java.util.Collection;

public class Globals {
    public static AuthToken CurrentAuthToken = null;
    public static User User = null;
    public static GraphUser FBUser = null;

    private static Collection<GraphUser> mSelectedUsers = null;
    public static LoyaltyUserPoints CurrentUserPoints = null;

    public static Collection<GraphUser> getSelectedUsers() {
        return mSelectedUsers;
    }

    /**
     * Stores the caller's collection reference as given, and the getter hands back that same
     * object.
     */
    public static void setSelectedUsers(Collection<GraphUser> selectedUsers) {
        mSelectedUsers = selectedUsers;
    }

}
