package text;

import java.util.List;

import ranges.IndexRange;

/**
 * Finds the nearest of several delimiters in a text; a non-zero flag makes the search ignore case.
 */
public final class DelimiterSearch {
    private final int ignoreCase;
    private final List delimiters;

    public DelimiterSearch(int ignoreCase, List delimiters) {
        this.ignoreCase = ignoreCase;
        this.delimiters = delimiters;
    }

    // The range of the first delimiter found at or after from, or null when there is none.
    public IndexRange next(CharSequence text, int from) {
        int start = -1;
        int length = 0;
        for (Object delimiter : delimiters) {
            String value = (String) delimiter;
            int index = StringUtils.indexOf(text, value, from, ignoreCase != 0);
            if (index >= 0 && (start < 0 || index < start)) {
                start = index;
                length = value.length();
            }
        }
        return start < 0 ? null : new IndexRange(start, start + length - 1);
    }
}
