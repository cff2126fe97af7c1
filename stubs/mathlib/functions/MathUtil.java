package mathlib.functions;

/**
 * Stand-in for the maths helper library that gives CLDC 1.1 the functions java.lang.Math lacks
 * there (exp, pow); here they hand on to Java SE's Math.
 */
public final class MathUtil {

    private MathUtil() {
    }

    public static double exp(double x) {
        return Math.exp(x);
    }

    public static double pow(double base, double exponent) {
        return Math.pow(base, exponent);
    }
}
