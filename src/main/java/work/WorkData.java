package work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// The key-value data handed to or returned by work.
public final class WorkData {
    public static final WorkData EMPTY = new WorkData(Collections.emptyMap());

    public final Map values;

    private WorkData(Map values) {
        this.values = values;
    }

    // A copy with its own map.
    public WorkData(WorkData other) {
        this.values = new HashMap(other.values);
    }
}
