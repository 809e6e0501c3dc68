package support;

import java.util.List;
import java.util.regex.Matcher;

import text.GroupValueList;

/**
 * A successful regex match over its input; its group values are read by index.
 */
public final class PatternMatch {
    public final Matcher matcher;
    public final CharSequence input;

    public PatternMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    public List getGroupValues() {
        return new GroupValueList(this.matcher);
    }
}
