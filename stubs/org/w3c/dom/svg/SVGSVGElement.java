package org.w3c.dom.svg;

/**
 * Stand-in for JSR-226 SVGSVGElement: the document's root, which holds the user view transform
 * (scale, rotation in degrees, translation) and makes colour values.
 */
public interface SVGSVGElement extends SVGElement {

    SVGRGBColor createSVGRGBColor(int red, int green, int blue);

    void setCurrentScale(float value);

    void setCurrentRotate(float value);

    SVGPoint getCurrentTranslate();
}
