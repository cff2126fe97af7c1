package org.w3c.dom.svg;

/**
 * Stand-in for JSR-226 SVGPoint: a point, here the root's current translation.
 */
public interface SVGPoint {

    float getX();

    float getY();

    void setX(float value);

    void setY(float value);
}
