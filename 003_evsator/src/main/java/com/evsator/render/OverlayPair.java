package com.evsator.render;

/**
 * Holds a pair of overlays.
 */
public final class OverlayPair {
    /**
     * Both slots stay null until assigned; nothing here requires either one to be set.
     */
    public Overlay first = null;
    public Overlay second = null;
}
