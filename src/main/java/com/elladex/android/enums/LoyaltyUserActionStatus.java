/*
 * Turns an integer into a loyalty action status from 0 to 2.
 */
package com.elladex.android.enums;

public enum LoyaltyUserActionStatus {
    PENDING, //0
    VALID, //1
    INVALID; //2

    public static LoyaltyUserActionStatus fromInteger(int value) {

        LoyaltyUserActionStatus loyaltyUserActionStatus;

        switch (value) {

            case 0:
                loyaltyUserActionStatus = PENDING;
                break;

            case 1:
                loyaltyUserActionStatus = VALID;
                break;

            // Default sits on case 2, so an unknown value such as 3 or -1 is read as INVALID
            // rather than PENDING.
            default:
            case 2:
                loyaltyUserActionStatus = INVALID;
                break;
        }

        return loyaltyUserActionStatus;
    }
}
