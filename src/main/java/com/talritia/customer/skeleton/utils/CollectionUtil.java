/*
 * Maps each element through a callback into a new ArrayList presized to the input, keeping
 * iteration order; an empty input gives an empty list.
 */
package com.talritia.customer.skeleton.utils;

import java.util.ArrayList;
import java.util.Collection;

public final class CollectionUtil {
    public interface Callback<T, P> {
        P map(T object);
    }

    public static <T, P> Collection<P> map(final Collection<T> entries, final Callback<T, P> callback) {
        ArrayList<P> newList = new ArrayList<P>(entries.size());

        for (T entry : entries)
            newList.add(callback.map(entry));

        return newList;
    }
}
