/*
 * Small helpers over iterables and lists: joining elements into text, taking the last element, and
 * copying into an ordered set or a new list.
 */
package collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ListUtils {
    private ListUtils() {
    }

    // Joins the elements' texts with the separator.
    public static String joinToString(Iterable items, CharSequence separator) {
        // The separator goes only between elements: [1, 2, 3] with ", " gives "1, 2, 3", an empty
        // iterable gives "", and a null element appears as null.
        StringBuilder builder = new StringBuilder();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static Object last(List items) {
        if (items.isEmpty()) {
            // An empty list throws NoSuchElementException instead of an index error.
            throw new java.util.NoSuchElementException("List is empty.");
        }
        return items.get(items.size() - 1);
    }

    public static Set toSet(Iterable items) {
        // LinkedHashSet keeps first-seen order and drops repeats.
        LinkedHashSet set = new LinkedHashSet();
        for (Object item : items) {
            set.add(item);
        }
        return set;
    }

    public static List toList(Iterable items) {
        ArrayList list = new ArrayList();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }
}
