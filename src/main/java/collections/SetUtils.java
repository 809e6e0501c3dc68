/*
 * Makes a set of the given elements in their order, with repeats dropped.
 */
package collections;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtils {
    private SetUtils() {
    }

    public static Set setOf(Object... elements) {
        return new LinkedHashSet(Arrays.asList(elements));
    }
}
