package wt.api;

/**
 * This interface declares methods that provide common functionality for all screens.
 */
public interface WtCommon {
    public abstract void screenReturn();

    public abstract void requestAttention(String text);

    public abstract String getAttributeValue(String key);

    public abstract boolean setDestination(String nextScreen, String key, String value);

    /**
     * Implicitly abstract like the other methods, despite lacking the keyword.
     */
    public void log(String text);
}
