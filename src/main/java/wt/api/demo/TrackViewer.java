/*
 * Draws the current and loaded tracks as polylines inside the graphics clip, scaled to one shared
 * bounding box so both fit together. Settings arrive as string tables: setInit stores the host and
 * id, handleCommand passes on only commands matching this type and id, and both go through
 * handleCommonFields. paint first scans each shown track with determineRange to fill the min/max
 * fields, then render maps each point into that box, so render depends on the range pass of the
 * same paint.
 */
package wt.api.demo;

import lib.fixedpoint.math.NumberFormat;


import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import wt.api.WtCommon;
import wt.api.WtSkinlet;
import wt.api.WtTrack;
import wt.api.WtTrackIterator;

public class TrackViewer implements WtSkinlet {
  private wt.api.WtCommon host = null;
  /**
   * Bounding box shared by determineRange and render; Long.MIN_VALUE marks a bound as not yet set.
   */
  private long minLon, minLat, maxLon, maxLat;
  
  private long skinId = 0;
  
  private boolean showCurrent = true;
  private boolean showLoaded = true;
  private boolean visible = true;
  
  private int zoomLevel = 0;
  
  public boolean isVisible () {
    return visible;
  }
  
  public int currentColor = 0xff;
  public int loadedColor = 0xff0000;
  
  public void setInit (WtCommon host, Hashtable h) {
    this.host = host;
    
    String str;
    
    // A non-numeric id throws NumberFormatException.
    if ((str = (String)h.get("id")) != null)
      skinId = Integer.parseInt(str);
    
    handleCommonFields(h);
  }
  
  public void parseFields (Hashtable h) {
    handleCommonFields(h);
  }
  
  public void handleCommonFields (Hashtable h) {
    String str = null;
    
    // Any value other than true, false or toggle leaves the flag unchanged.
    if ((str = (String)h.get("current")) != null) {
      if (str.equalsIgnoreCase("true"))
        showCurrent = true;
      else if (str.equalsIgnoreCase("false"))
        showCurrent = false;
      
      if (str.equalsIgnoreCase("toggle"))
        showCurrent = !showCurrent;
    }
    if ((str = (String)h.get("loaded")) != null) {
      if (str.equalsIgnoreCase("true"))
        showLoaded = true;
      else if (str.equalsIgnoreCase("false"))
        showLoaded = false;
      
      if (str.equalsIgnoreCase("toggle"))
        showLoaded = !showLoaded;
    }
    if ((str = (String)h.get("visible")) != null) {
      if (str.equalsIgnoreCase("true"))
        visible = true;
      else if (str.equalsIgnoreCase("false"))
        visible = false;
      
      if (str.equalsIgnoreCase("toggle"))
        visible = !visible;
    }
    
    // Values other than + or - are ignored.
    if ((str = (String)h.get("zoom")) != null) {
      if (str.equalsIgnoreCase("+"))
        zoomLevel++;
      else if (str.equalsIgnoreCase("-"))
        zoomLevel--;
    }
    if ((str = (String)h.get("currentcolor")) != null) {
      // Parsed as bare hex, so "00ff00" gives green; a "0x" prefix or other non-hex text throws
      // NumberFormatException.
      currentColor = Integer.parseInt(str, 16);
    }
    if ((str = (String)h.get("loadedcolor")) != null) {
      loadedColor = Integer.parseInt(str, 16);
    }
  }
  
  public void paint (Graphics g) {
    g.setColor(0x000000);
    g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth() - 2, g.getClipHeight() - 2);
    
    g.setColor(0xff0000);
    
    // Reset on every paint so the first point seen seeds the box instead of extending a stale one.
    minLon = minLat = maxLon = maxLat = Long.MIN_VALUE;
    
    if (showCurrent) {
      WtTrack currentTrack = host.getCurrentTrack();
      
      if (currentTrack != null) {
        WtTrackIterator ti = currentTrack.getIterator();
        if (ti != null)
          determineRange(ti);
      }
    }
    
    if (showLoaded) {
      WtTrack loadedTrack = host.getLoadedTrack();
      
      if (loadedTrack != null) {
        WtTrackIterator ti = loadedTrack.getIterator();
        if (ti != null)
          determineRange(ti);
      }
    }
    
    // Drawing waits until both tracks have widened the box, so both are drawn at the same scale.
    if (showCurrent) {
      g.setColor(currentColor);
      
      WtTrack currentTrack = host.getCurrentTrack();
      
      if (currentTrack != null)
        render(g, currentTrack);
    }
    if (showLoaded) {
      g.setColor(loadedColor);
      
      WtTrack loadedTrack = host.getLoadedTrack();
      
      if (loadedTrack != null)
        render(g, loadedTrack);
    }
  }
  
  public void render (Graphics g, WtTrack track) {
    WtTrackIterator ti = track.getIterator();
    
    long trackLen = track.getSize();
    
    // scaled value computed from the minimum latitude; the result is not used
    NumberFormat.divide(NumberFormat.toFixed((int) (minLat >> 26)), NumberFormat.toFixed(1024L));
    
    WtTrackIterator wti = track.getIterator();
    
    // Fixed-point factor 2^20: lWidth is pixels per coordinate unit times 2^20. With a clip width
    // of 200 and a longitude span of 400000, lWidth is 524, and a point 200000 past minLon maps to
    // x = 200000*524/1048576 = 99.
    long oLong = 1 << 20;
    
    // Math.max keeps a zero span, as with a single point, from dividing by zero.
    int lWidth  = (int)(oLong * g.getClipWidth()  / Math.max(1L, maxLon - minLon));
    int lHeight = (int)(oLong * g.getClipHeight() / Math.max(1L, maxLat - minLat));
    
    int lastX = -1, lastY = -1, x, y;
    
    int count1 = 0, count2 = 0;
    
    long longDiff, latDiff;
    
    for (wti.moveNext(); !wti.isEOF(); wti.moveNext()) {
      longDiff = wti.getLon() - minLon;
      latDiff  = wti.getLat() - minLat;
      
      x = (int)(longDiff * lWidth / oLong);
      // y counts upward from the clip's bottom edge; drawLine flips it by subtracting from the
      // bottom.
      y = (int)(latDiff * lHeight / oLong);
      
      // A marker restarts the line so separate segments are not joined.
      if (wti.wasMarker()) {
        lastX = -1;
        lastY = -1;
      }
      
      if (lastX == -1 && lastY == -1) {
        lastX = x;
        lastY = y;
      } else {
        int xd = lastX - x, yd = lastY - y;
        if (xd < 0)
          xd = -xd;
        if (yd < 0)
          yd = -yd;
        // Moves of at most one pixel on both axes keep the old anchor, so small steps add up until
        // they pass a pixel.
        if (xd > 1 || yd > 1) {
          // Jumps of 30 pixels or more move the anchor without drawing.
          if (xd < 30 && yd < 30)
            g.drawLine(g.getClipX() + lastX, (g.getClipY() + g.getClipHeight()) - lastY, g.getClipX() + x, (g.getClipY() + g.getClipHeight()) - y);
          
          lastX = x;
          lastY = y;
        }
      }
    }
  }
  
  public void determineRange (WtTrackIterator ti) {
    // An empty track returns early and leaves the box unchanged.
    if (!ti.moveNext())
      return;
    
    // Only bounds still unset are seeded, so a second track widens the box left by the first.
    if (minLon == Long.MIN_VALUE) minLon = ti.getLon();
    if (maxLon == Long.MIN_VALUE) maxLon = ti.getLon();
    if (minLat == Long.MIN_VALUE) minLat = ti.getLat();
    if (maxLat == Long.MIN_VALUE) maxLat = ti.getLat();
    
    while (!ti.isEOF()) {
      if (ti.getLon() < minLon)
        minLon = ti.getLon();
      if (ti.getLon() > maxLon)
        maxLon = ti.getLon();
      if (ti.getLat() < minLat)
        minLat = ti.getLat();
      if (ti.getLat() > maxLat)
        maxLat = ti.getLat();
      
      ti.moveNext();
    }
  }
  
  public boolean handleCommand (String type, Hashtable h) {
    if (!type.equalsIgnoreCase("wt.api.demo.TrackViewer"))
      return false;
    
    String skinIdStr = null;
    
    int skinId = -1;
    
    // With no id, -1 is compared against the stored id.
    if ((skinIdStr = (String)h.get("id")) != null)
      skinId = Integer.parseInt(skinIdStr);
    
    if (skinId != this.skinId)
      return false;
    
    handleCommonFields(h);
    
    return true;
  }
  
  public boolean handleKeyCode (int keyCode) {
    return false;
  }
  
  public String[] getTrackFields () {
    return null;
  }
}
