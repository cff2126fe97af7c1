package javax.microedition.m2g;

/**
 * Stand-in for JSR-226 ScalableImage (absent from MicroEmulator): an image drawn into a viewport
 * of the given size.
 */
public abstract class ScalableImage {

    private int viewportWidth;
    private int viewportHeight;

    public void setViewportWidth(int width) {
        viewportWidth = width;
    }

    public void setViewportHeight(int height) {
        viewportHeight = height;
    }
}
