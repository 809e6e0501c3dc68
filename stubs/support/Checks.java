// Stand-in for Play services' argument checks (not served).
package support;

public final class Checks {
    private Checks() {
    }

    // A null or empty string fails with the given message.
    public static String checkNotEmpty(String value, Object message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return value;
    }
}
