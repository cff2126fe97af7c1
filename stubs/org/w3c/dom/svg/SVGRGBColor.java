package org.w3c.dom.svg;

/**
 * Stand-in for JSR-226 SVGRGBColor: a colour with 0..255 components.
 */
public interface SVGRGBColor {

    int getRed();

    int getGreen();

    int getBlue();
}
