package com.elladex.android.entities;

import android.os.Bundle;

/**
 * One bottom navigation tab: the fragment class to instantiate and its arguments.
 */
public class TabDetails {
    private String className;
    private Bundle args;

    public TabDetails(String className, Bundle args) {
        this.className = className;
        this.args = args;
    }

    public String getClassName() {
        return className;
    }

    public Bundle getArgs() {
        return args;
    }
}
