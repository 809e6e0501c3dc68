/*
 * Reports a broken requirement by throwing IllegalArgumentException with the caller's message.
 */
package errors;

public final class Checks {
    private Checks() {
    }

    // A failed requirement.
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
