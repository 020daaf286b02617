/*
 * Pairs each loyalty action kind with a fixed code from 1 to 5, read through getCode.
 */
package com.elladex.android.enums;

public enum LoyaltyActionType {
    CHECKIN(1),
    APP_SHARE(2),
    INVITATION(3),
    PHOTO_UPLOAD(4),
    PURCHASE(5);

    private int code;

    private LoyaltyActionType(int code) {
        this.code = code;
    }

    public int getCode() { return this.code; }

}
