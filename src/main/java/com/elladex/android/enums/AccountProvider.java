/*
 * Turns a stored integer into one of three account providers, in declaration order 0 to 2.
 * fromInteger never throws: any code it does not know falls back to the first constant.
 */
package com.elladex.android.enums;

public enum AccountProvider {
    GETANIGHTLIFE, //0
    FACEBOOK, //1
    IPUG; //2

    public static AccountProvider fromInteger(int value) {

        AccountProvider accountProvider;

        switch (value) {

            // The default label shares the case 0 body, so inputs such as -1 or 9 return
            // GETANIGHTLIFE.
            default:
            case 0:
                accountProvider = GETANIGHTLIFE;
                break;

            case 1:
                accountProvider = FACEBOOK;
                break;

            case 2:
                accountProvider = IPUG;
                break;
        }

        return accountProvider;
    }
}
