package com.evsator.collections;

import javax.microedition.lcdui.Image;

/**
 * Callback receiving one image together with its index and a state: 0 with an image, 1 without.
 */
public interface ImageDrawer {

    void draw(int index, Image image, int state);
}
