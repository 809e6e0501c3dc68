package text;

import java.util.Iterator;

import ranges.IndexRange;

/**
 * The ranges of the pieces between delimiters, in order; a text without delimiters is one piece.
 */
public final class RangeIterator implements Iterator {
    private final CharSequence text;
    private final DelimiterSearch search;
    // Start of the next piece, or -1 after the last one.
    private int start = 0;
    private int searchFrom = 0;

    public RangeIterator(CharSequence text, DelimiterSearch search) {
        this.text = text;
        this.search = search;
    }

    @Override
    public boolean hasNext() {
        return start >= 0;
    }

    @Override
    public Object next() {
        if (start < 0) {
            throw new java.util.NoSuchElementException();
        }
        IndexRange delimiter = searchFrom <= text.length() ? search.next(text, searchFrom) : null;
        IndexRange piece;
        if (delimiter == null) {
            piece = new IndexRange(start, text.length() - 1);
            start = -1;
        } else {
            piece = new IndexRange(start, delimiter.first - 1);
            start = delimiter.last + 1;
            // An empty delimiter matches everywhere, so the search moves on by one.
            searchFrom = delimiter.last < delimiter.first ? start + 1 : start;
        }
        return piece;
    }
}
