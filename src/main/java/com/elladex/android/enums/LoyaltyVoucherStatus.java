/*
 * Turns an integer into a voucher status, 0 to 4, in declaration order.
 */
package com.elladex.android.enums;

public enum LoyaltyVoucherStatus {
    READY, //0
    PAUSED, //1
    RUNNING, //2
    EXPIRED, //3
    DELETED; //4

    public static LoyaltyVoucherStatus fromInteger(int value) {

        LoyaltyVoucherStatus loyaltyVoucherStatus;

        switch (value) {

            case 0:
                loyaltyVoucherStatus = READY;
                break;

            case 1:
                loyaltyVoucherStatus = PAUSED;
                break;

            case 2:
                loyaltyVoucherStatus = RUNNING;
                break;

            case 3:
                loyaltyVoucherStatus = EXPIRED;
                break;

            // Default shares the case 4 body, so any unknown code, such as 5 or -1, is treated as
            // DELETED. That makes an unrecognised status read as the last state rather than READY.
            default:
            case 4:
                loyaltyVoucherStatus = DELETED;
                break;
        }

        return loyaltyVoucherStatus;
    }
}
