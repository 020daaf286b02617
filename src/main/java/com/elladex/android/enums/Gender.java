/*
 * Turns an integer into a gender, 0 to 2. Any value outside that range becomes UNKNOWN through the
 * default label on case 0.
 */
package com.elladex.android.enums;

public enum Gender {
    UNKNOWN, //0
    MALE, //1
    FEMALE; //2

    public static Gender fromInteger(int value) {

        Gender gender;

        switch (value) {

            default:
            case 0:
                gender = UNKNOWN;
                break;

            case 1:
                gender = MALE;
                break;

            case 2:
                gender = FEMALE;
                break;
        }

        return gender;
    }
}
