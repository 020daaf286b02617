/*
 * A checked exception that carries only a message string; callers must catch or declare it.
 */
package com.elladex.android.exceptions;

public class UserReadableException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserReadableException(String message) {
        super(message);
    }
}
