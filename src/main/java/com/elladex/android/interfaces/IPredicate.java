/*
 * Tests one item of type T, returning true when it matches.
 */
package com.elladex.android.interfaces;

public interface IPredicate<T> { 
    boolean apply(T item);
}
