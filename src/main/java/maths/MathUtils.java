package maths;

public final class MathUtils {
    private MathUtils() {
    }

    public static double coerceAtLeast(double value, double minimum) {
        return value < minimum ? minimum : value;
    }
}
