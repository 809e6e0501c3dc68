// Stand-in for the webview plugin's instance registry (not served): asks its manager's store.
package webview;

import app.dispatch.InstanceManager;

public final class InstanceRegistry {
    public final InstanceManager manager;

    public InstanceRegistry(InstanceManager manager) {
        this.manager = manager;
    }

    public boolean containsInstance(Object instance) {
        return manager.instanceStore.contains(instance);
    }
}
