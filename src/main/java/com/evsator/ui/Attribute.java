/*
 * Holds one named attribute with its text value and turns that text into a string, int, long or
 * boolean on request. Each getter gives a fallback instead of failing on a null value, and the
 * string getters also treat the literal text "null" as missing. reset returns the name and value
 * to empty text and the index and count to zero.
 */
package com.evsator.ui;

final class Attribute
{
    private static String EMPTY;
    String name;
    int index;
    int count;
    String value;

    static {
        Attribute.EMPTY = "";
    }

    public final void reset() {
        this.name = Attribute.EMPTY;
        this.index = 0;
        this.count = 0;
        this.value = Attribute.EMPTY;
    }

    public final String getString() {
        if (this.value == null) {
            return "";
        }
        if (this.value.equals("null")) {
            return "";
        }
        return this.value;
    }

    public final String getStringOrNull() {
        if (this.value == null) {
            return null;
        }
        if (this.value.equals("null")) {
            return null;
        }
        return this.value;
    }

    /**
     * Gives -1 for null or unparsable text such as "12a", after printing the name and value; a
     * stored "-1" cannot be told apart from a failure.
     */
    public final int getInt() {
        if (this.value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(this.value);
        }
        catch (Exception ex) {
            System.out.println("Error converting for " + this.name + " value " + this.value);
            return -1;
        }
    }

    public final long getLong() {
        if (this.value == null) {
            return -1L;
        }
        try {
            return Long.parseLong(this.value);
        }
        catch (Exception ex) {
            System.out.println("Error converting for " + this.name + " value " + this.value);
            return -1L;
        }
    }

    /**
     * Ignores case, so "TRUE" and "True" give true; anything else, null included, gives false.
     */
    public final boolean getBoolean() {
        return this.value != null && this.value.toLowerCase().equals("true");
    }
}
