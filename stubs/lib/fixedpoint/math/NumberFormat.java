package lib.fixedpoint.math;

/**
 * Stand-in for the fixed-point maths library the program was built with (its callers name it
 * a.b.a.a_2, b.b.a.a_2, LongMath, NumberFormat, FixedMath, LongConversion): signed 64-bit longs
 * holding value * 2^24 (40 integer bits, 24 fraction bits; about 7 decimals).
 */
public final class NumberFormat {

    public static final int SHIFT = 24;
    public static final long ONE = 1L << SHIFT;
    private static final long FRACTION_MASK = ONE - 1;
    public static final long PI = fromDouble(Math.PI);

    private NumberFormat() {
    }

    /** Whole number to fixed point. */
    public static long toFixed(long value) {
        return value << SHIFT;
    }

    /** Fixed point to whole number, rounded to the nearest (halves up). */
    public static long toLong(long fixed) {
        return (fixed + (ONE >> 1)) >> SHIFT;
    }

    public static long add(long a, long b) {
        return a + b;
    }

    public static long subtract(long a, long b) {
        return a - b;
    }

    public static long max(long a, long b) {
        return a > b ? a : b;
    }

    /** a * b, exact to the last fraction bit, without the overflow of a plain (a * b) >> 24. */
    public static long multiply(long a, long b) {
        boolean negative = (a < 0) != (b < 0);
        long x = Math.abs(a);
        long y = Math.abs(b);
        long xHigh = x >>> SHIFT;
        long xLow = x & FRACTION_MASK;
        long yHigh = y >>> SHIFT;
        long yLow = y & FRACTION_MASK;
        long result = xHigh * y + xLow * yHigh + ((xLow * yLow) >>> SHIFT);
        return negative ? -result : result;
    }

    /** a / b; throws ArithmeticException when b is 0. */
    public static long divide(long a, long b) {
        if (b == 0) {
            throw new ArithmeticException("divide by zero");
        }
        boolean negative = (a < 0) != (b < 0);
        long x = Math.abs(a);
        long y = Math.abs(b);
        long quotient = x / y;
        long remainder = x % y;
        // Long division for the fraction bits, one bit per step.
        for (int i = 0; i < SHIFT; i++) {
            remainder <<= 1;
            quotient <<= 1;
            if (remainder >= y) {
                remainder -= y;
                quotient |= 1;
            }
        }
        return negative ? -quotient : quotient;
    }

    public static long sqrt(long a) {
        if (a < 0) {
            throw new ArithmeticException("square root of a negative number");
        }
        return fromDouble(Math.sqrt(toDouble(a)));
    }

    /** Sine of an angle in radians. */
    public static long sin(long radians) {
        return fromDouble(Math.sin(toDouble(radians)));
    }

    /** Arc tangent in radians, -PI/2 .. PI/2. */
    public static long atan(long a) {
        return fromDouble(Math.atan(toDouble(a)));
    }

    /**
     * Decimal text ("-12.345", "7", ".5") to fixed point, rounded to the nearest fraction bit.
     * Throws NumberFormatException for anything else.
     */
    public static long parse(String text) {
        String s = text.trim();
        int i = 0;
        boolean negative = false;
        if (s.length() > 0 && (s.charAt(0) == '-' || s.charAt(0) == '+')) {
            negative = s.charAt(0) == '-';
            i = 1;
        }
        long whole = 0;
        long fraction = 0;
        long scale = 1;
        boolean digits = false;
        boolean point = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.' && !point) {
                point = true;
            } else if (c >= '0' && c <= '9') {
                digits = true;
                if (!point) {
                    whole = whole * 10 + (c - '0');
                } else if (scale < 1000000000000000L) {
                    fraction = fraction * 10 + (c - '0');
                    scale *= 10;
                }
            } else {
                throw new NumberFormatException(text);
            }
        }
        if (!digits) {
            throw new NumberFormatException(text);
        }
        long result = (whole << SHIFT) + divideRounded(fraction, scale);
        return negative ? -result : result;
    }

    // fraction / scale as 24 fraction bits, rounded; fraction < scale <= 10^15 keeps it in range.
    private static long divideRounded(long fraction, long scale) {
        long bits = 0;
        for (int i = 0; i < SHIFT; i++) {
            fraction <<= 1;
            bits <<= 1;
            if (fraction >= scale) {
                fraction -= scale;
                bits |= 1;
            }
        }
        if ((fraction << 1) >= scale) {
            bits++;
        }
        return bits;
    }

    /**
     * Fixed point to decimal text with up to 7 decimals, trailing zeros dropped but one kept:
     * 1.5 gives "1.5", 2 gives "2.0", -0.25 gives "-0.25".
     */
    public static String format(long fixed) {
        boolean negative = fixed < 0;
        long x = Math.abs(fixed);
        long whole = x >>> SHIFT;
        // Decimals rounded to 7 places; a carry moves into the whole part.
        long decimals = ((x & FRACTION_MASK) * 10000000L + (ONE >> 1)) >>> SHIFT;
        if (decimals >= 10000000L) {
            whole++;
            decimals -= 10000000L;
        }
        StringBuffer digits = new StringBuffer(Long.toString(decimals + 10000000L).substring(1));
        while (digits.length() > 1 && digits.charAt(digits.length() - 1) == '0') {
            digits.setLength(digits.length() - 1);
        }
        StringBuffer out = new StringBuffer();
        if (negative && (whole != 0 || decimals != 0)) {
            out.append('-');
        }
        return out.append(whole).append('.').append(digits.toString()).toString();
    }

    private static double toDouble(long fixed) {
        return (double) fixed / ONE;
    }

    private static long fromDouble(double value) {
        return (long) Math.floor(value * ONE + 0.5);
    }
}
