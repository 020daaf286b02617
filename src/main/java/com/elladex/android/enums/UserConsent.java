/*
 * Turns an integer into a consent level from 0 to 2.
 */
package com.elladex.android.enums;

public enum UserConsent {
    IMPLIED, //0
    EXPLICIT, //1
    DENIED; //2

    public static UserConsent fromInteger(int value) {

        UserConsent userConsent;

        switch (value) {

            // Default falls into case 0, so any unknown value, such as 3, is read as IMPLIED.
            default:
            case 0:
                userConsent = IMPLIED;
                break;

            case 1:
                userConsent = EXPLICIT;
                break;

            case 2:
                userConsent = DENIED;
                break;
        }

        return userConsent;
    }
}
