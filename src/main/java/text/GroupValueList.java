package text;

import java.util.AbstractList;
import java.util.regex.Matcher;

/**
 * The values of a match's groups, the whole match at index 0; a group that took no part is "".
 */
public final class GroupValueList extends AbstractList<String> {
    private final Matcher matcher;

    public GroupValueList(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public String get(int index) {
        String value = this.matcher.group(index);
        return value == null ? "" : value;
    }

    @Override
    public int size() {
        return this.matcher.groupCount() + 1;
    }
}
