package decimal;

/**
 * Stand-in for the decimal/double helper library: holds a double parsed from text, applies
 * functions to it in place (asin) and gives back its IEEE bits.
 */
public final class DoubleParser {

    private double value;

    public DoubleParser(String text) {
        this.value = Double.parseDouble(text);
    }

    /** Replaces the value with its arc sine (radians). */
    public void asin() {
        value = Math.asin(value);
    }

    public long toLongBits() {
        return Double.doubleToLongBits(value);
    }
}
