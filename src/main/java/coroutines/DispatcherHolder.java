/*
 * Holds the one shared dispatcher, created when the class loads.
 */
package coroutines;

import scheduling.SharedDispatcher;

public final class DispatcherHolder {
    public static final SharedDispatcher DEFAULT = new SharedDispatcher();

    private DispatcherHolder() {
    }
}
