/*
 * Concrete WorkRequest that passes its id, spec and tag set unchanged to the superclass.
 */
package work;

import java.util.LinkedHashSet;
import java.util.UUID;

public final class WorkRequestSpec extends WorkRequest {
    public WorkRequestSpec(UUID uuid, core.WorkSpec workSpec, LinkedHashSet tags) {
        super(uuid, workSpec, tags);
    }
}
