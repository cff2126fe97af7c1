package com.evsator.render;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A font drawn from a strip image (skins path, name.png) with its glyph table (name.dat: the
 * characters of the strip, then one base-62 width per character). Transparent pixels of the strip
 * stay transparent; every other pixel is drawn in the colour set by setColor.
 */
public final class BitmapFont {

    /** Loaded once per font name, since labels create a BitmapFont on each paint. */
    private static Hashtable fonts = new Hashtable();

    private FontData data;
    private int color = 0;

    public BitmapFont(String name) {
        data = (FontData) fonts.get(name);
        if (data == null) {
            data = new FontData(this, name);
            fonts.put(name, data);
        }
    }

    public int getHeight() {
        return FontData.getHeight(data);
    }

    public void setColor(int color) {
        this.color = color & 0xffffff;
    }

    /** Characters not in the font are as wide as a space, or half the height without one. */
    private int glyphWidth(int index) {
        if (index >= 0)
            return FontData.getWidths(data)[index];
        int space = FontData.getHeader(data).indexOf(' ');
        return space >= 0 ? FontData.getWidths(data)[space] : getHeight() / 2;
    }

    public int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++)
            width += glyphWidth(FontData.getHeader(data).indexOf(text.charAt(i)));
        return width;
    }

    /** Draws with the top-left corner at x, y. */
    public void drawString(Graphics g, String text, int x, int y) {
        int height = getHeight();
        int[] pixels = FontData.getPixels(data);
        int stride = FontData.getImageWidth(data);
        for (int i = 0; i < text.length(); i++) {
            int index = FontData.getHeader(data).indexOf(text.charAt(i));
            int width = glyphWidth(index);
            if (index >= 0 && width > 0) {
                int offset = FontData.getOffsets(data)[index];
                int[] glyph = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[row * stride + offset + col];
                        glyph[row * width + col] = (p & 0xff000000) == 0 ? 0 : ((p & 0xff000000) | color);
                    }
                }
                g.drawRGB(glyph, 0, width, x, y, width, height, true);
            }
            x += width;
        }
    }
}
