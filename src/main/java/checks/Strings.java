package checks;

public final class Strings {
    private Strings() {
    }

    // Null-safe equality.
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
