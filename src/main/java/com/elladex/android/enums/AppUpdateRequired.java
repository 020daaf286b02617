/*
 * Turns an integer into an update requirement level from 0 to 2. Unknown values become NO rather
 * than throwing.
 */
package com.elladex.android.enums;

public enum AppUpdateRequired {
    NO, //0
    YES, //1
    RECOMMENDED; //2

    public static AppUpdateRequired fromInteger(int value) {

        AppUpdateRequired appUpdateRequired;

        switch (value) {

            // Because default falls into case 0, a value such as 5 or -1 yields NO.
            default:
            case 0:
                appUpdateRequired = NO;
                break;

            case 1:
                appUpdateRequired = YES;
                break;

            case 2:
                appUpdateRequired = RECOMMENDED;
                break;
        }

        return appUpdateRequired;
    }
}
