package sequences;

import java.util.Iterator;

import text.DelimiterSearch;
import text.RangeIterator;

// The ranges of a text's pieces between delimiters, computed as they are iterated.
public final class DelimitedSequence {
    private final CharSequence input;
    private final DelimiterSearch search;

    public DelimitedSequence(CharSequence input, DelimiterSearch search) {
        this.input = input;
        this.search = search;
    }

    public Iterator iterator() {
        return new RangeIterator(input, search);
    }
}
