/*
 * Turns an integer into one of four attribute data types, 0 to 3, following declaration order.
 * Out-of-range values are treated as STRING.
 */
package com.elladex.android.enums;

public enum AttributeDataType {
    STRING, //0
    DATETIME, //1
    NUMBER, //2
    BOOLEAN; //3

    public static AttributeDataType fromInteger(int value) {

        AttributeDataType attributeDataType;

        switch (value) {

            // Default shares the case 0 body, so a value of 4 returns STRING, as 0 does.
            default:
            case 0:
                attributeDataType = STRING;
                break;

            case 1:
                attributeDataType = DATETIME;
                break;

            case 2:
                attributeDataType = NUMBER;
                break;

            case 3:
                attributeDataType = BOOLEAN;
                break;
        }

        return attributeDataType;
    }
}
