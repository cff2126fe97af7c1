/*
 * Loads one bitmap font from the skins directory: a PNG strip gives the glyph pixels, and a
 * companion .dat file gives a header string and a string of per-glyph widths. The constructor does
 * all the work, and the static getters hand the fields back to rendering code in this package.
 */
package com.evsator.render;

import com.evsator.ui.AppConfig;
import com.evsator.collections.TrafficUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Storage for a single bitmap font.
 */
final class FontData {

    /**
     * ARGB pixels of the whole strip, stored row by row with imageWidth pixels per row, as filled
     * by Image.getRGB.
     */
    private int[] pixels;
    private int height;
    private String header;
    private int[] widths;
    private int[] offsets;
    private int refWidth;
    private int imageWidth;

    public FontData(BitmapFont bitmap, String reference) {
        InputStream is = null;
        String filename = null;
        try {
            Image image = ImageCache.loadImage(reference + ".png", AppConfig.getSkinsPath());
            height = image.getHeight();
            pixels = new int[image.getWidth() * height];
            imageWidth = image.getWidth();
            refWidth = 320;
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), height);
            // Opaque white pixels are replaced by a value whose alpha byte is zero, so they become
            // fully transparent in ARGB terms.
            for (int i = 0; i < pixels.length; ++i)
                if (pixels[i] == 0xffffffff)
                    pixels[i] = 0x010101;
            // Set just before the .dat file is opened, so the exception message below can name
            // that file.
            filename = reference + ".dat";
            is = TrafficUtils.openStream(AppConfig.getSkinsPath() + "/" + reference + ".dat");
            header = TextReader.readString(is);

            String widthString = TextReader.readString(is);
            widths = new int[widthString.length()];
            offsets = new int[widths.length];

            int current = 0;
            // Each width character is one base-62 digit: '0'-'9' give 0-9, 'A'-'Z' give 10-35,
            // 'a'-'z' give 36-61, and any other character leaves 0. Offsets add up the widths, so
            // "3A2" gives widths 3, 10, 2 and offsets 0, 3, 13.
            for (int i = 0; i < widths.length; ++i) {
                char letter = widthString.charAt(i);
                if (letter >= '0' && letter <= '9')
                    widths[i] = widthString.charAt(i) - '0';
                else if (letter >= 'A' && letter <= 'Z')
                    widths[i] = widthString.charAt(i) - 'A' + 10;
                else if (letter >= 'a' && letter <= 'z')
                    widths[i] = widthString.charAt(i) - 'a' + 36;
                offsets[i] = current;
                current += widths[i];
            }

        } catch (IOException e) {
            // An I/O failure becomes unchecked, so no partly built font object reaches the caller.
            throw new RuntimeException("can't get font data: " + filename);
        } finally {
            // The stream is closed on every path, and a failure while closing is ignored.
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
        }
    }


    static int[] getPixels(FontData fontData) {
        return fontData.pixels;
    }

    static int getRefWidth(FontData fontData) {
        return fontData.refWidth;
    }

    static int getHeight(FontData fontData) {
        return fontData.height;
    }

    static String getHeader(FontData fontData) {
        return fontData.header;
    }

    static int[] getWidths(FontData fontData) {
        return fontData.widths;
    }

    static int[] getOffsets(FontData fontData) {
        return fontData.offsets;
    }

    static int getImageWidth(FontData fontData) {
        return fontData.imageWidth;
    }
}
