/*
 * Converts between long arrays, Long lists and Date lists holding epoch milliseconds; each call
 * builds a new collection.
 */
package nl.calteria.Declaree.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ArraysUtils {

    private ArraysUtils() {
    }

    /**
     * Each element is unboxed, so a null element throws NullPointerException; a null list throws
     * too.
     */
    public static long[] toLongArray(List<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * A null array gives an empty list; the list can be changed.
     */
    public static List<Long> asLongList(long[] array) {
        List<Long> list = new ArrayList<>();
        if (array != null) {
            for (long value : array) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Each Date becomes its getTime() milliseconds, and asDateList does the reverse, so a list
     * survives the round trip unchanged.
     */
    public static List<Long> asLongList(List<Date> dates) {
        List<Long> list = new ArrayList<>();
        for (Date date : dates) {
            list.add(date.getTime());
        }
        return list;
    }

    /**
     * A null element throws NullPointerException when it is unboxed for the Date constructor.
     */
    public static List<Date> asDateList(List<Long> times) {
        List<Date> list = new ArrayList<>();
        for (Long time : times) {
            list.add(new Date(time));
        }
        return list;
    }
}
