/*
 * Draws one skin label. A template with {token} or {token.format} placeholders is filled from
 * navigation, trip, clock and configuration values. The result is split into lines at backslashes,
 * measured with a system or bitmap font, placed around a scaled anchor, shaded and drawn, and then
 * painting passes to the next node. prepare refreshes the static calendars that the clock tokens
 * read, so it needs to run before paint for those values to be current. paint stores the clip size
 * in static fields shared by all labels, and hitTest later uses the block position and size that
 * paint computed. A token that resolves to null leaves the whole label undrawn.
 */
package com.evsator.label;

import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.cache.GeoPoint2;
import com.evsator.guidance.RouteTask;
import com.evsator.render.BitmapFont;
import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;
import com.evsator.translation.Translation;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lib.fixedpoint.math.NumberFormat;
import wt.api.WtSkinlet;

/**
 * A skin node for one text label. Nodes are chained through next: getParent returns it, and paint
 * calls it after drawing this label, even when drawing this label failed.
 */
public final class LabelRenderer implements SkinNode
{
   /**
    * Bits kept in sizeFlags. When a bit is set, xValue or yValue is read as a pixel value
    * instead of a percentage of the clip area.
    */
   private static final int X_IN_PIXELS = 0x1;
   private static final int Y_IN_PIXELS = 0x2;

   /**
    * Calendars shared by every label. nowCal holds the current time, and elapsedCal and arrivalCal
    * are derived from secondsToDestination in prepare. tempCal is scratch space for formatClock.
    * Each one is reused, so a read returns whatever the latest prepare or formatClock call wrote.
    */
   private static Calendar nowCal = Calendar.getInstance();
   private static Calendar elapsedCal = Calendar.getInstance();
   private static Calendar arrivalCal = Calendar.getInstance();
   private static Calendar tempCal = Calendar.getInstance();

   /**
    * One half in NumberFormat's fixed-point form, built as 1 divided by 2. toScaled subtracts it
    * before taking the whole part.
    */
   private static long half =
      NumberFormat.divide(
         NumberFormat.toFixed(1l),
         NumberFormat.toFixed(2l)
      );
      
   /**
    * -1 means no paint has run yet, and hitTest returns false in that state. After that, each
    * paint overwrites these with its clip size. They are static, so every label scales its
    * percentages against the clip of the most recent paint.
    */
   private static int clipHeight = -1;
   private static int clipWidth = -1;

   /**
    * Next node in the paint chain. It is returned by getParent and set by setParent.
    */
   private SkinNode next;

   // The name of the font. This is either a system font,
   // "sys:" followed by the face, style and size letters,
   // or a bitmap font.
   public String fontName = "System:small";

   // The template for the contents, supports the
   // substitution variables.
   public String template = "";

   // The foreground color of the text.
   public int color;

   // Background parameters, passed on when the
   // background is drawn.
   public int fillColor1;
   public int fillColor2;

   // The anchor position, in percent of the clip area
   // unless set as absolute.
   public int xValue;
   public int yValue;

   // The background fill: 0 none, 1 solid, 2 gradient.
   public short fillType;

   // The background bevel: 2 raised, 1 lowered, -1 none.
   public short bevelType;

   // How the text is anchored, using the Graphics
   // anchor flags.
   public int alignFlags=0;

   // The opacity of the background in percent (100 minus the skin's transparency).
   public short transparency;

   /**
    * Holds the X_IN_PIXELS and Y_IN_PIXELS bits. The setters can only set bits, never clear them.
    */
   private int sizeFlags = 0;

   // The name of the label.
   public String name = null;

   // The drawing order of this node.
   public short order = -1;

   // If set, the block width is measured from this text
   // instead of the content.
   public String fixedText = null;

   /**
    * Top-left corner and size of the text block from the last paint. paint zeroes the size at the
    * start, so a label with no text has an empty hit area.
    */
   private int originX;
   private int originY;
   private int blockHeight = 0;
   private int blockWidth = 0;

   /**
    * @see SkinNode#getSkinlet()
    */
   public WtSkinlet getSkinlet()
   {
      // Labels carry no skinlet, so this is null.
      return null;
   }

   /**
    * @see SkinNode#getOrder()
    */
   public short getOrder()
   {
      return order;
   }

   /**
    * Passing true makes getScaledX return xValue unchanged. Passing false leaves an earlier
    * setting in place.
    */
   public void setXInPixels(boolean fixed)
   {
      if (fixed)
      {
         sizeFlags |= X_IN_PIXELS;
      }
   }

   public void setYInPixels(boolean fixed)
   {
      if (fixed)
      {
         sizeFlags |= Y_IN_PIXELS;
      }
   }

   /**
    * Example: xValue 50 with a 240-pixel clip gives 120. Integer division drops any remainder.
    */
   private int getScaledX()
   {
      if ((sizeFlags & X_IN_PIXELS) > 0)
      {
         return xValue;
      }
      else
      {
         return (xValue * clipWidth) / 100;
      }
   }

   /**
    * Same scheme as getScaledX but on the vertical axis. For example, yValue 25 with a 320-pixel
    * clip gives 80, while with the pixel flag set it gives 25.
    */
   private int getScaledY()
   {
      if ((sizeFlags & Y_IN_PIXELS) > 0)
      {
         return yValue;
      }
      else
      {
         return (yValue * clipHeight) / 100;
      }
   }


   /**
    * @see SkinNode#getParent()
    */
   public SkinNode getParent()
   {
      return next;
   }

   public void setParent(SkinNode node)
   {
      this.next = node;
   }

   /**
    * @see SkinNode#getName()
    */
   public String getName()
   {
      return name;
   }

   /**
    * @see SkinNode#hitTest(int, int)
    */
   public boolean hitTest(int x, int y)
   {
      // No size has been computed before the first paint, so nothing can be hit.
      if (clipHeight == -1)
      {
         return false;
      }

      // The comparisons are strict, so the border is outside. With an origin of (10, 20) and a 50
      // by 14 block, x must be 11 to 59 and y 21 to 33.
      if (x > originX && x < originX + blockWidth &&
          y > originY && y < originY + blockHeight)
      {
         return true;
      }

      return false;
   }

   /**
    * Refreshes the shared calendars from the controller. nowCal gets the current instant.
    * elapsedCal gets hour and second 0 and the remaining minutes. arrivalCal gets the current time
    * with the remaining minutes added to its minute field.
    */
   public static void prepare(AppController screen)
   {
      // Update the time calendars.
      long now = System.currentTimeMillis();

      nowCal.setTime(new Date(now));

      // Only hour, second and minute are written. elapsedCal's date fields keep whatever they held
      // before.
      elapsedCal.set(Calendar.HOUR_OF_DAY, 0);
      elapsedCal.set(Calendar.SECOND, 0);
      // Whole minutes only, because seconds are dropped by integer division. For example, 5400
      // seconds writes 90 into MINUTE and 125 seconds writes 2.
      elapsedCal.set(Calendar.MINUTE, (int)(screen.secondsToDestination / 60));
      
      arrivalCal.setTime(new Date(now));
      // Example: at 14:50 with 1200 seconds to go, the minute field is set to 50 + 20 = 70.
      arrivalCal.set(Calendar.MINUTE,
         (int)(nowCal.get(Calendar.MINUTE) + screen.secondsToDestination / 60));
   }

   /**
    * Converts fixed-point progress into a percentage of AppConfig.progressTotal. Example:
    * progress 30 out of 120 gives 25. "p" prints the whole percent, "pd10" its last digit, "pd20"
    * the percent modulo 5, and "w" the progress itself as a whole number. Any other id prints the
    * raw fixed-point long.
    */
   private static String formatPercentage(long v, String formatID)
   {
      // Divides first, so the ratio of progress to total is held as a fixed-point fraction before
      // being scaled by 100. toLong then gives the whole number that the ids print.
      long percU = NumberFormat.multiply(
         NumberFormat.divide(v, NumberFormat.toFixed(AppConfig.progressTotal)),
         NumberFormat.toFixed(100l)
      );

      if (formatID.equals("p"))
      {
         return new StringBuffer()
            .append(NumberFormat.toLong(percU)).toString();
      }
      else if (formatID.equals("pd10"))
      {
         return new StringBuffer()
            .append(NumberFormat.toLong(percU) % 10L).toString();
      }
      else if (formatID.equals("pd20"))
      {
         return new StringBuffer()
            .append(NumberFormat.toLong(percU) % 5L).toString();
      }
      else if (formatID.equals("w"))
      {
         return new StringBuffer()
            .append(NumberFormat.toLong(v)).toString();
      }
      
      return new StringBuffer().append(v).toString();
   }

   /**
    * Interprets stamp as milliseconds since the epoch and formats the calendar fields of that
    * instant in tempCal's time zone. Trip times therefore go through the same ids as clock times.
    */
   private static String formatClock(long stamp, String formatID)
   {
      tempCal.setTime(new Date(stamp));

      return formatCalendar(tempCal, formatID);
   }

   /**
    * Picks fields from cal by format id. At 13:05, "h" gives 1, "hd" gives 13, "m" gives the
    * padded minute, "h:m" gives 1:05, "ampm" gives PM, and "h:m ampm" gives 1:05PM. Calendar.HOUR
    * is 0 at noon and midnight, so 00:07 under "h:m" is 0:07. An unknown id returns the empty
    * string, so the label still draws.
    */
   private static String formatCalendar(Calendar cal, String formatID)
   {
      if (formatID.equals("h"))
      {
         return new StringBuffer()
            .append(cal.get(Calendar.HOUR)).toString();
      }
      else if (formatID.equals("hd"))
      {
         return new StringBuffer()
            .append(cal.get(Calendar.HOUR_OF_DAY)).toString();
      }
      else if (formatID.equals("m"))
      {
         return TrafficUtils.padTwoDigits(cal.get(Calendar.MINUTE));
      }
      else if (formatID.equals("h:m"))
      {
         return new StringBuffer()
            .append(cal.get(Calendar.HOUR))
            .append(":").append(TrafficUtils.padTwoDigits(cal.get(Calendar.MINUTE))).toString();
      }
      else if (formatID.equals("ampm"))
      {
         return cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
      }
      else if (formatID.equals("h:m ampm"))
      {
         // No space is inserted between the minutes and the AM or PM marker.
         StringBuffer timeBuff = new StringBuffer()
            .append(cal.get(Calendar.HOUR))
            .append(":").append(TrafficUtils.padTwoDigits(cal.get(Calendar.MINUTE)));

         return cal.get(Calendar.AM_PM) == 0 ?
            timeBuff.append("AM").toString() : timeBuff.append("PM").toString();
      }
      return "";
   }

   private static String formatScaled(long i, String formatID)
   {
      // Turns an integer carrying two implied decimals into fixed point. For example, 1250 becomes
      // 12.5, and formatHours then formats it.
      long unscaled = NumberFormat.divide(
         NumberFormat.toFixed(i),
         NumberFormat.toFixed(100l));

      return formatHours(unscaled, formatID);
   }

   private static String formatHours(long i, String formatID)
   {
      // Multiplies by 3600 and takes the whole part. "pkmh" then divides by 1000 through two
      // steps, and "phmf" takes the next digit down. Example: 12.9 gives 46440, so "pkmh" prints
      // 46 and "phmf" prints (46440 / 100) % 10 = 4.
      if (formatID.equals("pkmh"))
      {
         long kmh = NumberFormat.toLong(NumberFormat.multiply(i, NumberFormat.toFixed(3600L)));

         return new StringBuffer()
            .append((kmh / 100L) / 10L).toString();
      }
      else if (formatID.equals("phmf"))
      {
         long hm = NumberFormat.toLong(NumberFormat.multiply(i, NumberFormat.toFixed(3600L)));

         return new StringBuffer()
            .append((hm / 100L) % 10L).toString();
      }
      else if (formatID.equals("default"))
      {
         // "default" hands the value to formatSpeedValue. Any other id yields the empty string.
         return TrafficUtils.formatSpeedValue(i);
      }

      return "";
   }

   /**
    * Integer counterpart of the percentage ids. For 47, "p" gives 47, "pd10" gives 7 and "pd20"
    * gives 2, and any other id also gives 47. Java's % keeps the sign, so -47 under "pd10" gives
    * -7.
    */
   private static String formatInt(int value, String formatID)
   {
      if (formatID.equals("p"))
      {
         return new StringBuffer()
            .append(value).toString();
      }
      else if (formatID.equals("pd10"))
      {
         return new StringBuffer()
            .append(value % 10).toString();
      }
      else if (formatID.equals("pd20"))
      {
         return new StringBuffer()
            .append(value % 5).toString();
      }

      return new StringBuffer()
         .append(value).toString();
   }

   /**
    * "default" and "default2" delegate to TrafficUtils. "pkm" and "pm" split the value at
    * thousands, so 12345 gives 12 and 345, and 12005 gives 12 and 5 with no padding. "m" prints
    * the value as is, and an unknown id gives the empty string.
    */
   private static String formatDistance(long distance, String formatID)
   {
      if (formatID.equals("default"))
      {
         return TrafficUtils.formatDistance(distance);
      }
      else if (formatID.equals("default2"))
      {
         return TrafficUtils.formatDistanceDecimal(distance);
      }
      else if (formatID.equals("pkm"))
      {
         long km = distance / 1000L;

         return new StringBuffer().append(km).toString();
      }
      else if (formatID.equals("pm"))
      {
         long m = distance % 1000L;

         return new StringBuffer().append(m).toString();
      }
      else if (formatID.equals("m"))
      {
         return new StringBuffer().append(distance).toString();
      }

      return "";
   }

   private static String formatFraction(long main)
   {
      // Subtracts the whole part produced by toScaled, leaving only the fractional part. For 12.75
      // the whole part is 12 and the fraction is 0.75, so the result is the formatted text minus
      // its first two characters, such as 75.
      long fraction = NumberFormat.subtract(main, toScaled(main));

      // Strip the leading "0." from the fraction.
      return NumberFormat.format(fraction).substring(2);
   }

   /**
    * Subtracts one half, reduces the result to a whole number with toLong, and returns it in
    * fixed-point form. Example: 12.75 becomes 12.25, then 12, then 12.0 in fixed point.
    */
   private static long toScaled(long main)
   {
      return NumberFormat.toFixed(
         NumberFormat.toLong(NumberFormat.subtract(main, half)));
   }

   private static String formatPosition(GeoPoint2 point, String formatID)
   {
      // A null point or an unrecognised id gives null, which makes formatTemplate hide the whole
      // label.
      if (point == null)
      {
         return null;
      }

      // Ids starting with "lon" read toLongX and ids starting with "lat" read toLongY. The "s" ids
      // print the full formatted value, "deg" prints the whole part from toScaled, and "f" prints
      // the fractional digits.
      if (formatID.equals("lons"))
      {
         return NumberFormat.format(point.toLongX());
      }
      else if (formatID.equals("londeg"))
      {
         return new StringBuffer().append(
            NumberFormat.toLong(toScaled(point.toLongX()))
         ).toString();
      }
      else if (formatID.equals("lonf"))
      {
         return formatFraction(point.toLongX());
      }
      else if (formatID.equals("lats"))
      {
         return NumberFormat.format(point.toLongY());
      }
      else if (formatID.equals("latdeg"))
      {
         return new StringBuffer().append(
            NumberFormat.toLong(toScaled(point.toLongY()))
         ).toString();
      }
      else if (formatID.equals("latf"))
      {
         return formatFraction(point.toLongY());
      }

      return null;
   }

   private static String formatBoolean(boolean flag, String formatID)
   {
      // Boolean types can be displayed as text by calling:
      // {flag-8.text}. Options are "text" or "bin".
      if (formatID.equals("text"))
      {
         // Any id other than "text" or "bin" returns null, which hides the label.
         return flag ? "true" : "false";
      }
      else if (formatID.equals("bin"))
      {
         return flag ? "1" : "0";
      }

      return null;
   }

   private static String formatDirection(int direction, String formatID)
   {
      if (formatID.equals("deg"))
      {
         // "deg" prints the input untouched, without the sector logic below.
         return new StringBuffer().append(direction).toString();
      }

      // Break the direction up into eight sectors,
      // 0-7 starting at north.
      int current = 22;
      // Upper bounds run 22, 67, 112 and so on, and the loop stops at the first bound that is not
      // below the direction. For example, 100 passes 22 and 67 and stops at 112, giving sector 2,
      // East. Anything up to 22, including negative values, stays in sector 0.
      int sector = 0;

      while (direction > current)
      {
         current += 45;
         sector++;
      }

      // Directions from 338 up to 382 reach sector 8, which is folded back into north.
      if (sector == 8)
      {
         sector = 0;
      }

      // "08" prints the sector number and "dir" prints its compass letters. Any other id falls
      // through to null.
      if (formatID.equals("08"))
      {
         return new StringBuffer().append(sector).toString();
      }
      else if (formatID.equals("dir"))
      {
         switch (sector)
         {
            case 0:
               return "N";
            case 1:
               return "NE";
            case 2:
               return "E";
            case 3:
               return "SE";
            case 4:
               return "S";
            case 5:
               return "SW";
            case 6:
               return "W";
            case 7:
               return "NW";
         }
      }

      return null;
   }

   /**
    * Resolves a single template token with the given format.
    *
    * @return the value, or null if it isn't available yet
    */
   private static String resolveToken(String token, AppController screen, String format)
   {
      if (token.equals("GPGSV"))
      {
         // The satellite sentence is only shown with the "full" format. Any other format yields
         // null and hides the label.
         String sentence = screen.getSatelliteText();

         return format.equals("full") ? sentence : null;
      }
      else if (token.equals("curspd"))
      {
         return formatHours(
            screen.getNavigationScreen().currentSpeed, format);
      }
      else if (token.equals("streetname"))
      {
         // A missing or empty road name becomes the empty string rather than null, so the rest of
         // the label still draws.
         if (screen.getNavigationScreen().roadName != null &&
             screen.getNavigationScreen().roadName.length() > 0)
         {
            return screen.getNavigationScreen().roadName;
         }
         else
         {
            return "";
         }
      }
      else if (token.equals("curtime"))
      {
         // Reads the calendar that prepare filled, not the live clock.
         return formatCalendar(nowCal, format);
      }
      else if (token.equals("curdate"))
      {
         if (format.equals("yy"))
         {
            return TrafficUtils.padTwoDigits(nowCal.get(Calendar.YEAR));
         }
         else if (format.equals("mm"))
         {
            // Calendar months start at zero, hence the +1. March, stored as 2, is passed as 3.
            return TrafficUtils.padTwoDigits(nowCal.get(Calendar.MONTH) + 1);
         }
         else if (format.equals("dd"))
         {
            return TrafficUtils.padTwoDigits(nowCal.get(Calendar.DATE));
         }
         else if (format.equals("dd-mm-yy"))
         {
            return new StringBuffer()
               .append(TrafficUtils.padTwoDigits(nowCal.get(Calendar.DATE)))
               .append("-")
               .append(TrafficUtils.padTwoDigits(nowCal.get(Calendar.MONTH) + 1))
               .append("-")
               .append(TrafficUtils.padTwoDigits(nowCal.get(Calendar.YEAR)))
               .toString();
         }
         else if (format.equals("mm-dd-yy"))
         {
            return new StringBuffer()
               .append(TrafficUtils.padTwoDigits(nowCal.get(Calendar.MONTH) + 1))
               .append("-")
               .append(TrafficUtils.padTwoDigits(nowCal.get(Calendar.DATE)))
               .append("-")
               .append(TrafficUtils.padTwoDigits(nowCal.get(Calendar.YEAR)))
               .toString();
         }
         else if (format.equals("ddmmyy"))
         {
            return new StringBuffer()
               .append(TrafficUtils.padTwoDigits(nowCal.get(Calendar.DATE)))
               .append(TrafficUtils.padTwoDigits(nowCal.get(Calendar.MONTH) + 1))
               .append(TrafficUtils.padTwoDigits(nowCal.get(Calendar.YEAR)))
               .toString();
         }
         else if (format.equals("mmddyy"))
         {
            return new StringBuffer()
               .append(TrafficUtils.padTwoDigits(nowCal.get(Calendar.MONTH) + 1))
               .append(TrafficUtils.padTwoDigits(nowCal.get(Calendar.DATE)))
               .append(TrafficUtils.padTwoDigits(nowCal.get(Calendar.YEAR)))
               .toString();
         }
         // An unknown date format prints nothing but keeps the label visible.
         return "";
      }
      else if (token.equals("arrtime"))
      {
         // Arrival and elapsed times are hidden while there is no destination. Both read the
         // calendars that prepare computed.
         if (screen.destinationPoint == null)
         {
            return null;
         }
         return formatCalendar(arrivalCal, format);
      }
      else if (token.equals("elaptime"))
      {
         if (screen.destinationPoint == null)
         {
            return null;
         }
         return formatCalendar(elapsedCal, format);
      }
      else if (token.equals("actiondist"))
      {
         // Shown only while a destination exists and destinationDistance is positive. The value
         // formatted is screen.stepIndex.
         if (screen.destinationPoint == null)
         {
            return null;
         }
         else if (screen.destinationDistance > 0)
         {
            return formatDistance(
               screen.stepIndex,
               format);
         }
         return null;
      }
      else if (token.equals("actiontype"))
      {
         int code;

         if (screen.destinationPoint == null)
         {
            return null;
         }

         // A negative route index prints the empty string. Otherwise the index becomes one
         // character: 0 to 9 as digits and 10 upward as letters from 'a', so 12 gives "c".
         if ((code = screen.getRouteIndex()) < 0)
         {
            return "";
         }

         if (code < 10)
         {
            return new StringBuffer().append(code).toString();
         }
         else
         {
            return new StringBuffer().append((char)(code + 'a' - 10)).toString();
         }
      }
      else if (token.equals("gpsstatus"))
      {
         // Printed raw. The format part is ignored.
         return new StringBuffer().append(screen.activeIndex).toString();
      }
      else if (token.equals("satcount"))
      {
         // A null satellite count hides the label.
         if (screen.getSatelliteCount() != null)
         {
            return new StringBuffer().append(
               screen.getSatelliteCount()).toString();
         }
         else
         {
            return null;
         }
      }
      else if (token.equals("destdist"))
      {
         if (screen.destinationPoint == null)
         {
            return null;
         }
         else if (screen.destinationDistance > 0)
         {
            return formatDistance(
               screen.destinationDistance,
               format);
         }
         return null;
      }
      else if (token.equals("linedist"))
      {
         // Formats the point-to-point distance between destinationPoint and nearestPoint, with the
         // same visibility rules as destdist.
         if (screen.destinationPoint == null)
         {
            return null;
         }
         else if (screen.destinationDistance > 0)
         {
            return formatDistance(
               screen.destinationPoint.distanceTo(screen.nearestPoint),
               format);
         }
         return null;
      }
      else if (token.equals("heading"))
      {
         // The direction is 90 minus viewPitch, passed through normalizeDegrees before sectoring.
         return formatDirection(
            TrafficUtils.normalizeDegrees(90 - screen.viewPitch),
            format);
      }
      else if (token.equals("destheading"))
      {
         if (screen.destinationPoint == null)
         {
            return null;
         }
         else if (screen.nearestPoint == null)
         {
            return null;
         }

         // Takes 270 minus the bearing with no further normalisation. A bearing of 300 gives -30,
         // which formatDirection puts in sector 0. Both points are required.
         return formatDirection(
            (short)(270 -
               screen.destinationPoint.bearingTo(screen.nearestPoint)),
            format);
      }
      else if (token.equals("alt"))
      {
         // Formats screen.displayMode with the distance format ids.
         return formatDistance(
            screen.displayMode,
            format);
      }
      else if (token.equals("avgtrkspd"))
      {
         // Every trace token is hidden while traceSet is null. Speeds go through formatScaled,
         // which divides by 100 first, distances and elevations go through formatDistance, and
         // times go through formatClock.
         if (screen.traceSet != null)
         {
            return formatScaled(
               screen.traceSet.getAverageSpeed(),
               format);
         }
         return null;
      }
      else if (token.equals("maxpd"))
      {
         if (screen.traceSet != null)
         {
            return formatScaled(
               screen.traceSet.getMaxSpeed(),
               format);
         }
         return null;
      }
      else if (token.equals("avgtrpspd"))
      {
         if (screen.traceSet != null)
         {
            return formatScaled(
               screen.traceSet.getMovingAverageSpeed(),
               format);
         }
         return null;
      }
      else if (token.equals("trkdst"))
      {
         if (screen.traceSet != null)
         {
            return formatDistance(
               screen.traceSet.getTotalDistance(),
               format);
         }
         return null;
      }
      else if (token.equals("trpdst"))
      {
         if (screen.traceSet != null)
         {
            return formatDistance(
               screen.traceSet.getMovingDistance(),
               format);
         }
         return null;
      }
      else if (token.equals("trktime"))
      {
         if (screen.traceSet != null)
         {
            return formatClock(
               screen.traceSet.getTotalTime(),
               format);
         }
         return null;
      }
      else if (token.equals("trptime"))
      {
         if (screen.traceSet != null)
         {
            return formatClock(
               screen.traceSet.getMovingTime(),
               format);
         }
         return null;
      }
      else if (token.equals("maxspd"))
      {
         if (screen.traceSet != null)
         {
            return formatScaled(
               screen.traceSet.getMaxSpeed(),
               format);
         }
         return null;
      }
      else if (token.equals("maxalt"))
      {
         if (screen.traceSet != null)
         {
            return formatDistance(
               screen.traceSet.getMaxElevation(),
               format);
         }
         return null;
      }
      else if (token.equals("minalt"))
      {
         if (screen.traceSet != null)
         {
            return formatDistance(
               screen.traceSet.getMinElevation(),
               format);
         }
         return null;
      }
      else if (token.equals("minalt"))
      {
         if (screen.traceSet != null)
         {
            return formatDistance(
               screen.traceSet.getMinElevation(),
               format);
         }
         return null;
      }
      else if (token.equals("climb"))
      {
         if (screen.traceSet != null)
         {
            return formatDistance(
               screen.traceSet.getTotalAscent(),
               format);
         }
         return null;
      }
      else if (token.equals("descent"))
      {
         if (screen.traceSet != null)
         {
            return formatDistance(
               screen.traceSet.getTotalDescent(),
               format);
         }
         return null;
      }
      else if (token.equals("pos"))
      {
         if (screen.nearestPoint != null)
         {
            return formatPosition(screen.nearestPoint, format);
         }
         return null;
      }
      else if (token.equals("memf"))
      {
         // Call the GC first to make sure we get
         // as good a picture as possible.
         System.gc();

         // Only free memory triggers a collection first. Total memory is read directly.
         Runtime runtime = Runtime.getRuntime();

         return new StringBuffer()
            .append(runtime.freeMemory()).toString();
      }
      else if (token.equals("memt"))
      {
         Runtime runtime = Runtime.getRuntime();

         return new StringBuffer()
            .append(runtime.totalMemory()).toString();
      }
      else if (token.equals("calcoutofmemrestart"))
      {
         // These counters print raw and ignore the format part.
         return new StringBuffer()
            .append(AppConfig.retryCount).toString();
      }
      else if (token.equals("recalc"))
      {
         return new StringBuffer()
            .append(AppConfig.errorCount).toString();
      }
      else if (token.equals("failedrecalc"))
      {
         return new StringBuffer()
            .append(AppConfig.idleTicks).toString();
      }
      else if (token.equals("maxsessionspeed"))
      {
         return formatHours(AppConfig.lastTraceSubmit, format);
      }
      else if (token.equals("calcprogress"))
      {
         // Progress is shown only while the route task reports state 1. Any other state hides the
         // label.
         RouteTask queue = RouteTask.getInstance();

         if (queue.getState() != 1)
         {
            return null;
         }
         else
         {
            return formatPercentage(queue.getProgress(), format);
         }
      }
      else if (token.equals("fullscreen"))
      {
         // The full-screen setting becomes 1 or 0, so formatInt's "pd10" and "pd20" ids apply too.
         return formatInt(AppConfig.showFullScreen ? 1 : 0, format);
      }
      else if (token.startsWith("flag-"))
      {
         // Dynamic system flags: {flag-N} where N is
         // the flag number.
         int flag = Integer.parseInt(token.substring(5));

         return formatBoolean(
            TrafficUtils.isFlagSet(AppConfig.binaryConfig, flag), format);
      }
      else if (token.equals("tracing"))
      {
         return formatBoolean(AppController.isDebugLogging(), format);
      }
      else if (token.equals("rootdir"))
      {
         // If logRoot is null, the label is hidden.
         return AppConfig.logRoot;
      }
      else if (token.equals("vdop"))
      {
         // Dilution values are formatted directly and the format part is ignored.
         return NumberFormat.format(screen.verticalDilution);
      }
      else if (token.equals("hdop"))
      {
         return NumberFormat.format(screen.horizontalDilution);
      }
      else if (token.equals("maxsessionspeed"))
      {
         return formatHours(AppConfig.lastTraceSubmit, format);
      }
      else if (token.equals("power"))
      {
         return formatInt(AppController.power, format);
      }
      else if (token.equals("cal"))
      {
         if (screen.traceSet != null)
         {
            // Only "default" prints, dividing the energy by 1000 and printing the whole part. When
            // traceSet is null, control leaves this branch and reaches the final empty-string
            // return, so the label still draws.
            long joules = screen.traceSet.getEnergy();

            if (format.equals("default"))
            {
               return new StringBuffer().append(
                  NumberFormat.toLong(NumberFormat.divide(joules,
                     NumberFormat.toFixed(1000l)))).toString();
            }
            return null;
         }
      }
      else if (token.equals("flag"))
      {
         // Here the flag number comes from the format part, as in {flag.3}. The result is "1" or
         // "0" without formatBoolean.
         int flag = Integer.parseInt(format);

         if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, flag))
         {
            return "1";
         }
         else
         {
            return "0";
         }
      }
      else if (token.equals("hr"))
      {
         // Heart rate, external battery and cadence are hidden unless their value is above zero.
         if (AppController.heartRate > 0)
         {
            return new StringBuffer().append(AppController.heartRate).toString();
         }
         return null;
      }
      else if (token.equals("extbat"))
      {
         if (AppController.externalBattery > 0)
         {
            return formatInt(AppController.externalBattery, format);
         }
         return null;
      }
      else if (token.toLowerCase().startsWith("id_"))
      {
         // Look up the label using the translation system.
         return Translation.get(Integer.parseInt(token.substring(3)));
      }
      else if (token.equals("cadence"))
      {
         if (AppController.cadence > 0)
         {
            return new StringBuffer().append(AppController.cadence).toString();
         }
         return null;
      }
      else if (token.equals("navigationtype"))
      {
         // Printed raw, whatever the format part says.
         return new StringBuffer().append(AppConfig.navigationType).toString();
      }

      // An unrecognised token resolves to the empty string, so it disappears from the text instead
      // of hiding the label.
      return "";
   }

   /**
    * Substitutes each {token} or {token.format} in the template.
    *
    * @return the resulting text, or null if any token has no value yet
    */
   public static String formatTemplate(String template, AppController screen)
   {
      int start;
      int end;
      // Index of the first template character not yet copied to text.
      int copied = 0;

      String text = "";
      String value;

      // Walks each '{'. For example, "Speed {curspd.pkmh} km" copies "Speed ", resolves curspd
      // with format pkmh, and adds " km" in the tail copy below.
      for (start = template.indexOf("{"); start >= 0;
           start = template.indexOf("{", start + 1))
      {
         // A '{' with no later '}' is not a token. Its text stays uncopied and ends up in the
         // literal tail.
         if (((end = template.indexOf("}", start)) > 0))
         {
            // Copy the literal text before the token.
            if (copied < start)
            {
               text += template.substring(copied, start);
            }

            // Moves past the closing brace so the next literal run starts after the token.
            copied = end + 1;

            // Split the token into its name and format options.
            String token = template.substring(start + 1, end);

            String format = "";
            // Only the first dot splits. "curtime.h:m ampm" gives token curtime and format "h:m
            // ampm", and a token without a dot gets an empty format.
            int options = token.indexOf(".");

            if (options >= 0)
            {
               format = token.substring(options + 1);
               token  = token.substring(0, options);
            }

            // One unavailable value aborts the whole template, so partial labels are never
            // produced.
            if ((value = resolveToken(token, screen, format)) == null)
            {
               // It's not known yet, we bail out and
               // don't display.
               return null;
            }
            else
            {
               text += value;
            }
         }
      }

      // Copies any text after the last token, including unmatched braces.
      if (copied < template.length())
      {
         text += template.substring(copied);
      }

      return text;
   }

   /**
    * @see SkinNode#paint(Graphics, AppController, SkinNode)
    */
   public void paint(Graphics g, AppController screen, SkinNode focused)
   {
      try
      {
         // Stored before any scaling, because getScaledX and getScaledY read these static fields.
         clipHeight = g.getClipHeight();
         clipWidth = g.getClipWidth();

         BitmapFont font = null;

         int w = 0;
         int h = 0;

         // Cleared before the template is resolved, so a label that ends up empty or fails leaves
         // no stale hit area.
         blockWidth = 0;
         blockHeight = 0;

         // Compute the text that we want on the screen, some of
         // these strings will need to refer to the engine to
         // determine what is going on.
         String text = formatTemplate(template, screen);
         // Null or empty text draws nothing, but the chain below still paints.
         if (text != null && text.length() != 0)
         {
            // A backslash in the resolved text starts a new line.
            String[] lines = TrafficUtils.split(text, "\\");

            // After "sys:", three letters pick the face, style and size, for example "sys:PBL" for
            // proportional bold large. An unknown letter keeps the default of system, plain and
            // medium. The prefix test is case-sensitive, and a name shorter than seven characters
            // throws. That exception is caught below.
            if (fontName.startsWith("sys:"))
            {
               int face = Font.FACE_SYSTEM;
               int style = Font.STYLE_PLAIN;
               int size = Font.SIZE_MEDIUM;

               switch (fontName.charAt(4))
               {
                  case 'P':
                     face = Font.FACE_PROPORTIONAL;
                     break;
                  case 'M':
                     face = Font.FACE_MONOSPACE;
                     break;
                  case 'S':
                     face = Font.FACE_SYSTEM;
                     break;
                  default:
                     break;
               }

               switch (fontName.charAt(5))
               {
                  case 'P':
                     style = Font.STYLE_PLAIN;
                     break;
                  case 'B':
                     style = Font.STYLE_BOLD;
                     break;
                  case 'I':
                     style = Font.STYLE_ITALIC;
                     break;
                  case 'U':
                     style = Font.STYLE_UNDERLINED;
                     break;
                  default:
                     break;
               }

               switch (fontName.charAt(6))
               {
                  case 'L':
                     size = Font.SIZE_LARGE;
                     break;
                  case 'M':
                     size = Font.SIZE_MEDIUM;
                     break;
                  case 'S':
                     size = Font.SIZE_SMALL;
                     break;
                  default:
                     break;
               }

               Font sysFont = Font.getFont(face, style, size);

               g.setFont(sysFont);

               h = sysFont.getHeight();

               // With fixedText set, the width comes from that text, so the block keeps a constant
               // width while the content changes. Otherwise the widest line sets it.
               if (fixedText == null)
               {
                  for (int i = 0; i < lines.length; i++)
                  {
                     w = sysFont.stringWidth(lines[i]);

                     if (blockWidth < w)
                     {
                        blockWidth = w;
                     }
                  }
               }
               else
               {
                  blockWidth = sysFont.stringWidth(fixedText);
               }
            }
            else
            {
               // It's a bitmap font, switch.
               font = new BitmapFont(fontName);

               // The bitmap font is constructed from fontName on every paint that takes this
               // branch.
               h = font.getHeight();

               if (fixedText == null)
               {
                  for (int i = 0; i < lines.length; i++)
                  {
                     w = font.stringWidth(lines[i]);

                     if (blockWidth < w)
                     {
                        blockWidth = w;
                     }
                  }
               }
               else
               {
                  blockWidth = font.stringWidth(fixedText);
               }
            }

            // Each line takes its font height plus 2 pixels. For example, height 12 with 3 lines
            // gives a block 42 pixels tall.
            blockHeight = (h + 2) * lines.length;

            // Layout the component and shade the background.
            if ((alignFlags & Graphics.LEFT) > 0)
            {
               // LEFT puts the anchor at the block's left edge, RIGHT at its right edge, and
               // anything else centres it. With the anchor at 120 and width 60, originX is 120, 60
               // or 90.
               originX = getScaledX();
            }
            else if ((alignFlags & Graphics.RIGHT) > 0)
            {
               originX = getScaledX() - blockWidth;
            }
            else
            {
               originX = getScaledX() - blockWidth / 2;
            }

            if ((alignFlags & Graphics.TOP) > 0)
            {
               // Vertical placement follows the same rule with TOP and BOTTOM. Neither flag
               // centres the block on the anchor.
               originY = getScaledY();
            }
            else if ((alignFlags & Graphics.BOTTOM) > 0)
            {
               originY = getScaledY() - blockHeight;
            }
            else
            {
               originY = getScaledY() - blockHeight / 2;
            }

            // Passes the fill colours, bevel, opacity and fill type with a box 8 pixels wider and
            // 2 taller than the text block, starting one pixel above it.
            TrafficUtils.drawBevelBox(g, originX + blockWidth / 2 - 1, originY - 1,
               blockWidth + 8, blockHeight + 2, fillColor1, fillColor2,
               bevelType, transparency, fillType);

            // Outline the focused node.
            if (this == focused)
            {
               // Draws a two-pixel black outline from two nested rectangles just outside the
               // block.
               g.setColor(0);
               g.drawRect(originX - 5, originY - 2, blockWidth + 9, blockHeight + 6);
               g.drawRect(originX - 6, originY - 3, blockWidth + 10, blockHeight + 7);
            }

            g.setColor(color);

            for (int i = 0; i < lines.length; i++)
            {
               if (font != null)
               {
                  // The bitmap font draws from originX, the block's left edge, so its horizontal
                  // alignment comes from the layout above.
                  font.setColor(this.color);

                  // Bitmap fonts are drawn 2 pixels below the
                  // top of the block.
                  font.drawString(g, lines[i], originX, originY + 2 + ((h + 2) * i));
               }
               else
               {
                  // System text is drawn at the scaled anchor and the platform applies the
                  // horizontal anchor bits. HCENTER is used when alignFlags has none. TOP is
                  // always used, because originY already includes the vertical alignment.
                  g.drawString(lines[i], getScaledX(), originY + ((h + 2) * i),
                     Graphics.TOP | ((alignFlags &
                        (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) != 0 ? (alignFlags &
                        (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) : Graphics.HCENTER));
               }
            }
         }
      }
      catch (Exception ex)
      {
         // Any failure only stops this label. It is logged when debug logging is on, and the next
         // node is still painted.
         if (AppConfig.debugLogging)
         {
            Log.debug("Exception rendering label : " + ex.getMessage());
         }
      }

      // Passes painting on to the next node, whether this label drew, stayed empty or failed.
      if (next != null)
      {
         next.paint(g, screen, focused);
      }
   }
}
