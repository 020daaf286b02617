/*
 * Lists the kinds of app section, each tied to a fixed integer code that is not its ordinal.
 * isMember tells whether a given code belongs to any of them.
 */
package com.elladex.android.enums;

public enum AppSectionType {
    GROUP(1),
    HTML(2),
    URL(4),
    EMAIL(5),
    MAP(6),
    EVENTLIST(8),
    GALLERYLIST(9),
    GUESTLIST(10),
    CHECKIN(11),
    REWARDS(13),
    POINTSSUMMARY(14),
    APPSHARE(15),
    PHOTOUPLOAD(17),
    PURCHASE(18);

    private int code;

    private AppSectionType(int code) {
        this.code = code;
    }

    public int getCode() { return code; }

    /**
     * Checks the constants one by one and stops at the first match. Codes 3, 7, 12 and 16 are
     * gaps, so isMember(7) returns false.
     */
    public static boolean isMember(int code) {

        boolean isMember = false;

        AppSectionType[] supportedTypes = AppSectionType.values();

        for(AppSectionType type : supportedTypes)
        {
            if (type.code == code)
            {
                isMember = true;
                break;
            }
        }

        return isMember;
    }
}
