package work;

import java.util.LinkedHashSet;
import java.util.UUID;

// A request for work: its id, its spec and its tags.
public abstract class WorkRequest {
    public final UUID id;
    public final core.WorkSpec workSpec;
    public final LinkedHashSet tags;

    public WorkRequest(UUID id, core.WorkSpec workSpec, LinkedHashSet tags) {
        this.id = id;
        this.workSpec = workSpec;
        this.tags = tags;
    }
}
