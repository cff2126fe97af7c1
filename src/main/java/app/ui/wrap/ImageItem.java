/*
 * Holds an LCDUI Image behind IImage; the image is null when UiFactory could not decode it.
 */
package app.ui.wrap;

import ui.api.IImage;

import javax.microedition.lcdui.Image;

public final class ImageItem implements IImage {
    Image image;
}
