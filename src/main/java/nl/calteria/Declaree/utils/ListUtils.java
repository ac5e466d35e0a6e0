package nl.calteria.Declaree.utils;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    /**
     * A new list with the items of first, then those of second that first lacks.
     */
    public static <T> List<T> union(List<T> first, List<T> second) {
        List<T> result = new ArrayList<>(first);
        for (T item : second) {
            if (!result.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
