/*
 * Keeps the document as a plain tree of named elements whose traits are stored unchecked and read
 * back by ScalableGraphics; unlike JSR-226, no trait name or value is validated, so nothing here
 * throws DOMException.
 */
package javax.microedition.m2g;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGPoint;
import org.w3c.dom.svg.SVGRGBColor;
import org.w3c.dom.svg.SVGSVGElement;

/**
 * Stand-in for JSR-226 SVGImage (absent from MicroEmulator): an SVG document kept as a small DOM
 * of elements with traits, drawn by ScalableGraphics.
 */
public class SVGImage extends ScalableImage {

    private final SvgDocument document = new SvgDocument();

    /** The handler for external resources is not used: the stand-in loads none. */
    public static SVGImage createEmptyImage(Object handler) {
        return new SVGImage();
    }

    public Document getDocument() {
        return document;
    }

    /** The document: its root is an "svg" element. */
    static final class SvgDocument implements Document {

        final SvgElement root = new SvgElement("svg");

        public Element createElementNS(String namespaceURI, String qualifiedName) {
            // The namespace is ignored and any element name is accepted, where JSR-226 rejects an
            // unsupported element type.
            return new SvgElement(qualifiedName);
        }

        public Element getDocumentElement() {
            return root;
        }

        public Node appendChild(Node newChild) {
            // JSR-226 reports this with a DOMException (HIERARCHY_REQUEST_ERR), not an
            // IllegalStateException.
            throw new IllegalStateException("a document has one root element");
        }
    }

    /** Any element; the root also carries the view transform. */
    static final class SvgElement implements SVGSVGElement {

        final String name;
        final Hashtable traits = new Hashtable();
        final Vector children = new Vector();
        float scale = 1f;
        float rotate = 0f;
        final SvgPoint translate = new SvgPoint();

        SvgElement(String name) {
            this.name = name;
        }

        public Node appendChild(Node newChild) {
            children.removeElement(newChild);
            children.addElement(newChild);
            return newChild;
        }

        public void setTrait(String traitName, String value) {
            traits.put(traitName, value);
        }

        public void setFloatTrait(String traitName, float value) {
            traits.put(traitName, new Float(value));
        }

        public void setRGBColorTrait(String traitName, SVGRGBColor color) {
            traits.put(traitName, color);
        }

        public SVGRGBColor createSVGRGBColor(int red, int green, int blue) {
            return new SvgColor(red, green, blue);
        }

        /**
         * A zero scale is accepted here; JSR-226 throws DOMException (INVALID_ACCESS_ERR) for it.
         */
        public void setCurrentScale(float value) {
            scale = value;
        }

        public void setCurrentRotate(float value) {
            rotate = value;
        }

        public SVGPoint getCurrentTranslate() {
            return translate;
        }

        float getFloat(String traitName, float fallback) {
            Object v = traits.get(traitName);
            if (v instanceof Float) {
                return ((Float) v).floatValue();
            }
            if (v instanceof String) {
                try {
                    return Float.parseFloat((String) v);
                } catch (NumberFormatException e) {
                    return fallback;
                }
            }
            return fallback;
        }

        /** A paint trait as 0xRRGGBB, or -1 for none. */
        int getColor(String traitName, int fallback) {
            Object v = traits.get(traitName);
            if (v instanceof SVGRGBColor) {
                SVGRGBColor c = (SVGRGBColor) v;
                return (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
            }
            if (!(v instanceof String)) {
                return fallback;
            }
            String s = ((String) v).trim();
            if (s.startsWith("#") && s.length() == 7) {
                return Integer.parseInt(s.substring(1), 16);
            }
            String[] names = {"none", "black", "white", "red", "green", "blue", "yellow", "gray"};
            int[] values = {-1, 0x000000, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0x808080};
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(s)) {
                    return values[i];
                }
            }
            return fallback;
        }
    }

    static final class SvgColor implements SVGRGBColor {

        private final int red;
        private final int green;
        private final int blue;

        SvgColor(int red, int green, int blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public int getRed() {
            return red;
        }

        public int getGreen() {
            return green;
        }

        public int getBlue() {
            return blue;
        }
    }

    static final class SvgPoint implements SVGPoint {

        private float x;
        private float y;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float value) {
            x = value;
        }

        public void setY(float value) {
            y = value;
        }
    }
}
