/*
 * Stateless static helpers over CharSequence and String. Whitespace is decided by
 * Character.isWhitespace in the blank test and the two-sided trim. One search can ignore case by
 * comparing regions, and one helper caps a string's length.
 */
package text;

/**
 * String helpers shared by the channel handlers, the worker and the work package.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * An empty sequence has no non-whitespace character, so it counts as blank.
     */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both ends move inward until each meets a non-whitespace character: "  ab " gives start 2 and
     * end 4, so "ab". All-whitespace text stops with start equal to end and yields an empty
     * subsequence.
     */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /**
     * Drops trailing characters found in chars, one at a time from the end. With chars '/' and
     * '.', "a/b./" becomes "a/b". With no chars given, nothing is removed.
     */
    public static String trimEnd(String text, char... chars) {
        int end = text.length();
        while (end > 0 && new String(chars).indexOf(text.charAt(end - 1)) >= 0) {
            end--;
        }
        return text.substring(0, end);
    }

    public static int indexOf(CharSequence text, String other, int startIndex, boolean ignoreCase) {
        String source = text.toString();
        if (!ignoreCase) {
            return source.indexOf(other, startIndex);
        }
        // Tries each start from max(startIndex, 0) up to the last place where other still fits,
        // using regionMatches with ignoreCase true. If other is longer than the text, the loop
        // never runs and the result is -1.
        for (int i = Math.max(startIndex, 0); i <= source.length() - other.length(); i++) {
            if (source.regionMatches(true, i, other, 0, other.length())) {
                return i;
            }
        }
        return -1;
    }

    // Work names are kept to 127 characters.
    public static String truncate(String text) {
        return text.length() > 127 ? text.substring(0, 127) : text;
    }
}
