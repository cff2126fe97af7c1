/*
 * Loads MIDP images from a directory and keeps each one in a static table, so later requests for
 * the same file name get the same Image object back.
 */
package com.evsator.render;

import com.evsator.collections.TrafficUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    private static Hashtable imageCache = new Hashtable();

    private ImageCache() {
    }

    public static Image loadImage(String imageFilename, String path) {
        // The table is keyed by file name alone, so a later call with the same name but another
        // path gets the first image.
        Image image = (Image) imageCache.get(imageFilename);
        InputStream is = null;
        if (image == null) {
            try {
                is = TrafficUtils.openStream(path + "/" + imageFilename);
                image = Image.createImage(is);

                System.out.println("cache.put " + image);
                imageCache.put(imageFilename, image);

                if (image == null)
                    throw new RuntimeException("can't find image: " + imageFilename);

                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                // On an I/O error nothing is stored, the stack trace is printed and null is
                // returned.
                return null;
            }
        }
        return image;
    }
}
