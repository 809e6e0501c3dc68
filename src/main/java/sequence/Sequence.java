package sequence;

import java.util.Iterator;

/**
 * Elements produced one by one from an iterator.
 */
public interface Sequence {
    Iterator iterator();
}
