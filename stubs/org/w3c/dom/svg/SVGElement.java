package org.w3c.dom.svg;

import org.w3c.dom.Element;

/**
 * Stand-in for JSR-226 SVGElement: an element whose traits (attributes) are set by name.
 */
public interface SVGElement extends Element {

    void setTrait(String name, String value);

    void setFloatTrait(String name, float value);

    void setRGBColorTrait(String name, SVGRGBColor color);
}
