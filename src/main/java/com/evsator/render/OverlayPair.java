package com.evsator.render;

import com.evsator.label.SkinNode;

/**
 * Holds a pair of overlays.
 */
public final class OverlayPair {
    /**
     * Both slots stay null until assigned; nothing here requires either one to be set.
     */
    public SkinNode first = null;
    public SkinNode second = null;
}
