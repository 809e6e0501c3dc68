// Stand-in for the webview plugin's store of instances known to Dart (not served); compares by identity.
package webview;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class InstanceStore {
    private final Set<Object> instances = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    public void add(Object instance) {
        instances.add(instance);
    }

    public boolean contains(Object instance) {
        return instances.contains(instance);
    }
}
