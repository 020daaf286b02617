/*
 * Turns an integer into one of eight default colour slots, 0 to 7. Unlike the other lookups here,
 * an unknown code falls back to FOREGROUND rather than to the first constant.
 */
package com.elladex.android.enums;

public enum DefaultColourResource {
    BACKGROUND_DARK, //0
    BACKGROUND_LIGHT, //1
    FOREGROUND, //2
    BLACK, //3
    WHITE, //4
    GREY, //5
    HINT_TEXT, //6
    USE_RESOURCE; //7

    public static DefaultColourResource fromInteger(int value) {

        DefaultColourResource defaultColourResource;

        switch (value) {

            case 0:
                defaultColourResource = BACKGROUND_DARK;
                break;

            case 1:
                defaultColourResource = BACKGROUND_LIGHT;
                break;

            // Putting default before case 2 still works: the switch matches by value rather than
            // by position, so an unknown code runs the case 2 body. For example, 8 or -1 gives
            // FOREGROUND, and 7 still reaches USE_RESOURCE.
            default:
            case 2:
                defaultColourResource = FOREGROUND;
                break;

            case 3:
                defaultColourResource = BLACK;
                break;

            case 4:
                defaultColourResource = WHITE;
                break;

            case 5:
                defaultColourResource = GREY;
                break;

            case 6:
                defaultColourResource = HINT_TEXT;
                break;

            case 7:
                defaultColourResource = USE_RESOURCE;
                break;
        }

        return defaultColourResource;
    }
}
