/*
 * Builds small maps that keep their pairs' order, sized up front so the entries fit without
 * rehashing.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.Pair;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    // A hash capacity that holds the expected number of entries without rehashing.
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        // For 3 entries the capacity is (int)(3 / 0.75 + 1) = 5; at 2^30 or more it is
        // Integer.MAX_VALUE.
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75F + 1.0F) : Integer.MAX_VALUE;
    }

    public static Map mapOf(Pair... pairs) {
        LinkedHashMap map = new LinkedHashMap(mapCapacity(pairs.length));
        for (Pair pair : pairs) {
            // A repeated key overwrites the earlier value but keeps the first key's position.
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
