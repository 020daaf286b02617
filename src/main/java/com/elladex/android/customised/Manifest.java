package com.elladex.android.customised;

/** Manifest
 * Constants used in the manifest
 * 
 */
public final class Manifest {
    /**
     * Each string must equal a permission name declared in the manifest exactly, since permissions
     * are matched by name.
     */
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.getanightlife.elladex.riverwalk.permission.MAPS_RECEIVE";
        /* Permission that ensures other applications cannot intercept C2DM messages meant for this app. */
        public static final String C2D_MESSAGE = "com.getanightlife.elladex.riverwalk.permission.C2D_MESSAGE";
    }
}
