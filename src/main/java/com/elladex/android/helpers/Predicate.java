package com.elladex.android.helpers;

import com.elladex.android.interfaces.IPredicate;

import java.util.ArrayList;
import java.util.Collection;

public class Predicate {

    /**
     * Returns a new mutable list of the items the predicate accepts, in iteration order.
     */
    public static <T> Collection<T> filter(Collection<T> target, IPredicate<T> predicate) {
        Collection<T> result = new ArrayList<T>();
        for (T element : target) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Returns the first item the predicate accepts, or null when none does.
     */
    public static <T> T select(Collection<T> target, IPredicate<T> predicate) {
        for (T element : target) {
            if (predicate.apply(element)) {
                return element;
            }
        }
        return null;
    }
}
