/*
 * Collects a sequence's elements into a new ArrayList in iteration order, using a single iterator.
 */
package sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SequenceUtils {
    private SequenceUtils() {
    }

    public static List toList(Sequence sequence) {
        List list = new ArrayList();
        for (Iterator iterator = sequence.iterator(); iterator.hasNext(); ) {
            list.add(iterator.next());
        }
        return list;
    }
}
