package com.elladex.android.entities;

/**
 * A colour given either as a colour resource id or as a colour string such as "#FFFFFF". A
 * resource id above 0 wins; an empty name means no colour string.
 */
public class ColourCode {
    private int resId;
    private String clrName = "";

    public ColourCode() {
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getClrName() {
        return clrName;
    }

    public void setClrName(String clrName) {
        this.clrName = clrName;
    }
}
