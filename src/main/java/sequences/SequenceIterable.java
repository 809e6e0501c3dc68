/*
 * Lets a for-each loop walk a delimited sequence; each iterator call starts a fresh pass over the
 * text.
 */
package sequences;

import java.util.Iterator;

// A delimited sequence as an Iterable.
public final class SequenceIterable implements Iterable {
    private final DelimitedSequence sequence;

    public SequenceIterable(DelimitedSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
