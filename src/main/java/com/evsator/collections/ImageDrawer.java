package com.evsator.collections;

import javax.microedition.lcdui.Image;

/**
 * Callback receiving one image together with its index and lastIndex.
 */
public interface ImageDrawer {

    void draw(int index, Image image, int lastIndex);
}
