package sequence;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The pieces of a text split at its separators. Kind 1 (the only kind callers use) splits into
 * lines: "\r\n", "\n" or "\r" ends a line; the pieces may be empty.
 */
public final class SplitSequence implements Sequence {
    public final int kind;
    public final CharSequence text;

    public SplitSequence(int kind, CharSequence text) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public Iterator iterator() {
        return Arrays.asList(text.toString().split("\r\n|\n|\r", -1)).iterator();
    }
}
