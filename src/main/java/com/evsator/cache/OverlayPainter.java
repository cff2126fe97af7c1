/*
 * Keeps POI proximity warnings in a static table shared by all instances, keyed by grid position
 * and POI index. show registers a warning when the position comes within the configured distance,
 * and keeps an existing one visible for 10 seconds after it was first added. reset drops entries
 * older than 60 seconds and hides the rest. paint picks the nearest visible entry, draws its icon
 * and a distance label at screen centre, plays its sound once and returns its POI record. show,
 * reset and paint all read and write the same shared table.
 */
package com.evsator.cache;

import com.evsator.ui.AppConfig;
import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.guidance.VoicePrompt;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OverlayPainter
{
	private GeoPoint2 point = null;
	private long lastShown = 0L;
	private static Hashtable labels = null;
	private int poiIndex = -1;
	private boolean visible = false;
	private boolean mediaPlayed = false;
	private Image icon = null;
	private long distance = -1L;
	public String text = null;
	private PoiRecord poi = null;

	public OverlayPainter(GeoPoint2 point, int index, int index2, PoiRecord poi) {
        poiIndex = index;
        this.point = point;
        poiIndex = index2;
        this.poi = poi;
    }

    /**
     * Entries at one spot but with different POI indexes are kept apart; point must be set, which
     * the no-argument constructor leaves null.
     */
    private String key()
    {
        return point.gridX + "," + point.gridY + "," + poiIndex;
    }

    OverlayPainter() {
    }

    public static OverlayPainter show(OverlayPainter poi, GeoPoint2 fp) {
        OverlayPainter label2 = null;

        if (labels == null)
            label2 = null;
        else
            label2 = (OverlayPainter)labels.get(poi.key());

        if (label2 != null)
            poi = label2;

        // Visibility is recomputed on every call, so a stored label whose point is now out of
        // range is hidden and show returns null.
        poi.visible = false;
        // Only points with distanceTo under 2000 get realDistance, which is then compared to the
        // warning distance for this POI index.
        if (fp.distanceTo(poi.point) < 2000) {
            poi.distance = fp.realDistance(poi.point);
            if (poi.distance < AppConfig.poiWarningDistances[poi.poiIndex])
                poi.visible = true;
        }
        if (!poi.visible)
            return null;
        // lastShown is stamped only here, so a label first added at t=0 is still shown at 9000 ms
        // but hidden at 12000 ms, even when in range.
        if (label2 == null) {
            poi.lastShown = System.currentTimeMillis();
            poi.visible = true;
            poi.mediaPlayed = false;
            if (labels == null)
                labels = new Hashtable();
            labels.put(poi.key(), poi);
            label2 = poi;
        } else if (label2.lastShown > System.currentTimeMillis() - 10000L)
            label2.visible = true;
        else
            label2.visible = false;
        
        return label2;
    }

    public static void reset() {
        Enumeration enumeration;
        if (labels == null)
            return;
        
        if (labels.size() == 0)
            return;
        
        enumeration = labels.elements();

        for(long l = System.currentTimeMillis(); enumeration.hasMoreElements();) {
            OverlayPainter label = (OverlayPainter)enumeration.nextElement();
            // Entries older than 60000 ms are dropped and their icon released, so the same key can
            // be added again and replay its sound; newer ones are only hidden until show runs.
            if (label.lastShown + 60000L < l) {
                labels.remove(label.key());
                label.icon = null;

            } else {
                label.visible = false;
            }
        }
 
    }

    public static PoiRecord paint(Canvas canvas, Graphics g) {
        OverlayPainter label;
        Enumeration enumeration;
        OverlayPainter label2 = null;
        if (labels == null)
            return null;
 
        enumeration = labels.elements();

        
        // Picks the visible label with the smallest distance; on a tie the one enumerated first
        // stays.
        while (enumeration.hasMoreElements()) {
            
            label = (OverlayPainter)enumeration.nextElement();
            if (label.visible) {
                if (label2 == null)
                    label2 = label;
                else if (label.distance < label2.distance)
                    label2 = label;
            }
        }
        if (label2 == null)
            return null;
        
        int i = 0;
        try {

            // The icon is loaded once per label, under logRoot + "Media/".
            if (label2.icon == null && AppConfig.poiWarningImages[label2.poiIndex] != null) {
                label2.icon = TrafficUtils.loadImage(AppConfig.logRoot
                        + "Media/"
                        + AppConfig.poiWarningImages[label2.poiIndex]);
            }

            // mediaPlayed keeps the sound to one play for as long as the label stays in the table.
            if (AppConfig.poiWarningSounds[label2.poiIndex] != null && !label2.mediaPlayed) {
                label2.mediaPlayed = true;
                VoicePrompt.playPromptFile(AppConfig.logRoot
                                + "Media/"
                                + AppConfig.poiWarningSounds[label2.poiIndex]);
            }
            if (label2.icon != null) {
                TrafficUtils.drawImageSafe(g, label2.icon, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                // i pushes the text below the icon; it stays 0 when there is no icon.
                i = label2.icon.getHeight() / 2;
            }
        } catch (Exception e) {
            // A media failure is logged only with debugLogging on, and the text is still drawn.
            if (AppConfig.debugLogging)
                Log.debug("Exception handling warning media : " + e.getMessage());
        }

        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_LARGE);
        g.setFont(font);
        g.setColor(0);
        String s1 = "";
        // text set on the label wins over the configured POI name.
        if (label2.text != null)
            s1 = label2.text;
        else if (AppConfig.poiNames[label2.poiIndex] != null)
            s1 = AppConfig.poiNames[label2.poiIndex];
        String s = s1 + " " + TrafficUtils.formatDistance(label2.distance);
        // Box centre is screen centre plus i plus a font height: 320 high with a 64 pixel icon
        // gives 160 + 32 + font height.
        TrafficUtils.drawLabeledBox(g, canvas.getWidth() / 2, (canvas.getHeight() / 2 + i) + font.getHeight(), -1, -1,
                s, 0xff0000, 0xff6060,
            0xffffff, 2);
        return label2.poi;
    }


}
