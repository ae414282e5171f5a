/* Stand-in for Google Play services' FreezableUtils (not served by any registry): copies the items of
 * a buffer that is only valid during a callback into a list that stays valid. The wearable link's
 * events are immutable, so a list copy is a frozen copy. */
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
    private FreezableUtils() {
    }

    public static <T> ArrayList<T> freezeIterable(Iterable<T> iterable) {
        ArrayList<T> frozen = new ArrayList<>();
        for (T item : iterable) {
            frozen.add(item);
        }
        return frozen;
    }
}
