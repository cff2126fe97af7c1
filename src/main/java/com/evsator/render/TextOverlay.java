/*
 * Renders a text template as part of an overlay chain: {key.format} tokens are replaced with live
 * navigation, trip, clock, memory and configuration values from the controller. The result is
 * drawn with either a bitmap font or a MIDP system font inside a bevel box. updateTimeCalendars
 * refreshes the shared static calendars that the clock tokens read, so it must run before paint
 * for those values to be current. A token that resolves to null hides the whole text for that
 * frame, while an unknown key expands to an empty string. After drawing, paint passes the Graphics
 * on to the next overlay.
 */
package com.evsator.render;

import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;
import com.evsator.collections.TrafficUtils;
import com.evsator.guidance.RouteTask;
import lib.math.fixed.LongMath;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Displays text with substitution.
 */
public final class TextOverlay implements Overlay {

    /**
     * Shared by every instance: curtime and curdate read it, and only updateTimeCalendars sets it.
     */
    private static Calendar currentCalendar = Calendar.getInstance();
    private static Calendar elapsedCalendar = Calendar.getInstance();
    private static Calendar arrivalCalendar = Calendar.getInstance();
    /**
     * Reused by every formatTime call instead of allocating a new Calendar each time.
     */
    private static Calendar scratchCalendar = Calendar.getInstance();

    /**
     * Clip size from the latest paint call on any instance; resolveX and resolveY scale by it.
     */
    private static int clipHeight = 0;
    private static int clipWidth = 0;

    public String fontSpec = "System:small";
    public String text = "";
    public int color;
    /**
     * x and y are only passed to drawBevelBox; the text anchor comes from width and height through
     * resolveX and resolveY.
     */
    public int x;
    public int y;
    public int width;
    public int height;

    public short arcWidth;
    public short arcHeight;
    /**
     * Bit flags matching the MIDP Graphics anchors: 4 left, 8 right, 0x10 top, 0x20 bottom. When
     * neither bit is set on an axis, the text is centred on that axis.
     */
    public int align;


    /**
     * The font reference spec (fontSpec) for system fonts, after the "sys:" prefix:
     * <pre>
     * char4 = (S)ystem / (M)onospace / (P)roportional
     * char5 = (P)lain    / (B)old / (I)talic      / (U)nderlined
     * char6 = (S)mall / (M)edium / (L)arge
     * </pre>
     */

    private static long wholePart(long from) {
        // Subtracts the fixed-point value of one half, then converts to an integer and back to
        // fixed point.
        return LongMath.toFixed(LongMath.toInteger(LongMath.sub(from, half)));
    }


    /**
     * Fixed-point 1/2, computed once in the static initializer below.
     */
    private static long half;
    public short cornerRadius;
    private Overlay nextOverlay;
    /**
     * Bit 1 makes width absolute pixels and bit 2 does the same for height; otherwise each is a
     * percentage of the clip.
     */
    private int flags = 0;

    public final void setNextOverlay(Overlay overlay) {
        this.nextOverlay = overlay;
    }

    static {
        half = LongMath.div(LongMath.toFixed(1), LongMath.toFixed(2));
    }

    /**
     * Passing false does not clear an earlier setting.
     */
    public final void setAbsoluteX(boolean use) {
        if (use)
            flags |= 1;
    }

    public final void setAbsoluteY(boolean use) {
        if (use)
            flags |= 2;
    }

    private int resolveX() {
        // In relative mode the value scales by the clip: width 25 with a 320-pixel clip gives 80.
        return (flags & 1) > 0 ? width : (width * clipWidth / 100);
    }

    private int resolveY() {
        return (flags & 2) > 0 ? height : (height * clipHeight / 100);
    }

    /**
     * secondsToDestination / 60 goes into the minute fields, e.g. 5400 gives 90; elapsedCalendar keeps its
     * date with the hour zeroed, and arrivalCalendar adds the value to the current minute.
     */
    public static void updateTimeCalendars(AppController controller) {
        // One timestamp feeds both calendars, so they agree on the current minute.
        long now = System.currentTimeMillis();
        currentCalendar.setTime(new Date(now));

        elapsedCalendar.set(Calendar.HOUR_OF_DAY, 0);
        elapsedCalendar.set(Calendar.SECOND, 0);
        // The division truncates, so any part below a full minute is dropped: 119 seconds gives 1.
        elapsedCalendar.set(Calendar.MINUTE, (int) (controller.secondsToDestination / 60));

        arrivalCalendar.setTime(new Date(now));
        arrivalCalendar.set(Calendar.MINUTE, (int) (currentCalendar.get(Calendar.MINUTE) + controller.secondsToDestination / 60));
    }

 
    /**
     * Formats a millisecond time by loading it into scratchCalendar and reusing
     * formatCalendarField.
     */
    private static String formatTime(long time, String what) {
        TextOverlay.scratchCalendar.setTime(new Date(time));
        return formatCalendarField(TextOverlay.scratchCalendar, what);
    }

    /**
     * "h" and "h:m" use the 12-hour HOUR field and "hd" uses the 24-hour field. An unrecognised
     * format returns an empty string, so the template still shows.
     */
    private static String formatCalendarField(Calendar cal, String what) {
        if (what.equals("h")) {
            return cal.get(Calendar.HOUR) + "";
        } else if (what.equals("hd")) {
            return cal.get(Calendar.HOUR_OF_DAY) + "";
        } else if (what.equals("m")) {
            return TrafficUtils.padTwoDigits(cal.get(Calendar.MINUTE));
        } else if (what.equals("h:m")) {
            return cal.get(Calendar.HOUR) + ":" + TrafficUtils.padTwoDigits(cal.get(Calendar.MINUTE));
        } else if (what.equals("ampm")) {
            // AM_PM is 0 for the morning half of the day.
            return cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
        }
        return "";
    }

    private static String trackSpeed(long value, String what) {
        // Divides the raw value by 100 in fixed point, then applies the speed formatting below.
        return formatSpeedParts(LongMath.div(LongMath.toFixed(value), LongMath.toFixed(100)), what);
    }

    private static String formatSpeedParts(long speed, String what) {
        // The fixed-point speed is scaled by 3600 and truncated. If the product is 12345, pkmh
        // gives 12 (the thousands) and phmf gives 3 (the hundreds digit).
        long mph = LongMath.toInteger(LongMath.mul(speed, LongMath.toFixed(3600)));
        if (what.equals("pkmh"))
            return (mph / 100 / 10) + "";
        if (what.equals("phmf"))
            return (mph / 100 % 10) + "";
        else if (what.equals("default"))
            return TrafficUtils.formatSpeedValue(speed) + "";
        // Unknown formats give an empty string.
        return "";
    }

    /**
     * For 12345, pkm gives 12, pm gives 345 and m gives the full 12345; default and default2 hand
     * the value to TrafficUtils.
     */
    private static String formatDistance(long value, String what) {
        if (what.equals("default"))
            return TrafficUtils.formatDistance(value);
        else if (what.equals("default2"))
            return TrafficUtils.formatDistanceDecimal(value);
        else if (what.equals("pkm"))
            return (value / 1000) + "";
        else if (what.equals("pm"))
            return (value % 1000) + "";
        else if (what.equals("m"))
            return value + "";
        return "";
    }

    private static String fractionDigits(long value) {
        // Takes the value minus its whole part, turns it into a decimal string and drops the first
        // two characters of that string.
        return LongMath.toDecimalString(LongMath.sub(value, wholePart(value))).substring(2);
    }

    /**
     * Any format other than text or bin returns null, which blanks the whole template.
     */
    private static String formatBoolean(boolean flag, String what) {
        if (what.equals("text"))
            return flag ? "true" : "false";
        else if (what.equals("bin"))
            return flag ? "1" : "0";
        return null;
    }

    private static String formatHeading(int degrees, String what) {
        if (what.equals("deg"))
            return degrees + "";
        // Octants are 45 degrees wide and centred on the compass points, so the first boundary is
        // 22. For 100 degrees the loop passes 22 and 67 and stops at 112, giving octant 2, E. For
        // 350 degrees it runs to octant 8, which wraps to 0, N. Values of 22 or below, including
        // negatives, stay at 0.
        int boundary = 22;
        int octant = 0;
        while (degrees > boundary) {
            boundary += 45;
            ++octant;
        }
        if (octant == 8)
            octant = 0;
        if (what.equals("08"))
            return octant + "";
        else if (what.equals("dir")) {
            switch (octant) {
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
        // Reached for any format other than deg, 08 or dir, and blanks the template.
        return null;
    }

    /**
     * Maps a token key and its format suffix to text, comparing keys in order so the first match
     * wins. A null return tells expandTemplate to drop the whole string for this frame, as when
     * there is no destination, position or trace set. An unmatched key gives an empty string
     * instead.
     */
    private static String resolveToken(String key, AppController controller, String format) {
        if (key.equals("GPGSV")) {
            String info = controller.getSatelliteText();
            // The satellite text is shown only with the full format; any other format hides the
            // template.
            return format.equals("full") ? info : null;
        } else if (key.equals("curspd"))
            return formatSpeedParts(controller.getNavigationScreen().currentSpeed, format);
        else if (key.equals("streetname"))
            return controller.getNavigationScreen().streetName != null && controller.getNavigationScreen().streetName.length() > 0
                    ? controller.getNavigationScreen().streetName : "";
        else if (key.equals("curtime"))
            return formatCalendarField(currentCalendar, format);
        else if (key.equals("curdate")) {
            // Reads the calendar refreshed by updateTimeCalendars, not the live clock.
            // Calendar.MONTH counts from zero, hence the +1 below.
            Calendar cal = currentCalendar;
            if (format.equals("yy"))
                return TrafficUtils.padTwoDigits(cal.get(Calendar.YEAR));
            else if (format.equals("mm"))
                return TrafficUtils.padTwoDigits(cal.get(Calendar.MONTH) + 1);
            else if (format.equals("dd"))
                return TrafficUtils.padTwoDigits(cal.get(Calendar.DATE));
            else if (format.equals("dd-mm-yy"))
                return TrafficUtils.padTwoDigits(cal.get(Calendar.DATE)) + "-" + TrafficUtils.padTwoDigits(cal.get(Calendar.MONTH) + 1) + "-" + TrafficUtils.padTwoDigits(cal.get(Calendar.YEAR));
            else if (format.equals("mm-dd-yy"))
                return TrafficUtils.padTwoDigits(cal.get(Calendar.MONTH) + 1) + "-" + TrafficUtils.padTwoDigits(cal.get(Calendar.DATE)) + "-" + TrafficUtils.padTwoDigits(cal.get(Calendar.YEAR));
            else if (format.equals("ddmmyy"))
                return TrafficUtils.padTwoDigits(cal.get(Calendar.DATE)) + TrafficUtils.padTwoDigits(cal.get(Calendar.MONTH) + 1) + TrafficUtils.padTwoDigits(cal.get(Calendar.YEAR));
            else if (format.equals("mmddyy"))
                return TrafficUtils.padTwoDigits(cal.get(Calendar.MONTH) + 1) + TrafficUtils.padTwoDigits(cal.get(Calendar.DATE)) + TrafficUtils.padTwoDigits(cal.get(Calendar.YEAR));
            // An unknown date format gives an empty string rather than null.
            return "";
        } else if (key.equals("arrtime"))
            return controller.destinationPoint != null ? formatCalendarField(arrivalCalendar, format) : null;
        else if (key.equals("elaptime"))
            return controller.destinationPoint != null ? formatCalendarField(elapsedCalendar, format) : null;
        else if (key.equals("actiondist"))
            return controller.destinationPoint != null ? (controller.destinationDistance > 0 ? formatDistance(controller.stepIndex, format) : null) : null;
        else if (key.equals("actiontype")) {
            // With no destination, or a negative route index, the token is null and the text is
            // hidden.
            if (controller.destinationPoint == null)
                return null;
            int step = controller.getRouteIndex();
            if (step < 0)
                return null;
            // Indices 0-9 print as digits and 10 upward as letters, so 12 becomes 'c'.
            return step < 10 ? step + "" : (char) (step + 'a' - 10) + "";
        } else if (key.equals("gpsstatus"))
            return controller.activeIndex + "";
        else if (key.equals("satcount"))
            return controller.getSatelliteCount() + "";
        else if (key.equals("destdist"))
            return controller.destinationPoint != null ? (controller.destinationDistance > 0 ? formatDistance(controller.destinationDistance, format) : null) : null;
        else if (key.equals("linedist"))
            return controller.destinationPoint != null ? (controller.destinationDistance > 0 ? formatDistance(controller.destinationPoint.distanceTo(controller.nearestPoint), format) : null) : null;
        else if (key.equals("heading"))
            return formatHeading(TrafficUtils.normalizeDegrees(90 - controller.viewPitch), format);
        else if (key.equals("destheading"))
            return controller.destinationPoint != null ? (controller.nearestPoint != null ? formatHeading((short) (270 - controller.destinationPoint.bearingTo(controller.nearestPoint)), format) : null) : null;
        else if (key.equals("alt"))
            return formatDistance(controller.displayMode, format);
        else if (key.equals("avgtrkspd"))
            return controller.traceSet != null ? trackSpeed(controller.traceSet.averageTrackSpeed(), format) : null;
        else if (key.equals("maxpd"))
            return controller.traceSet != null ? trackSpeed(controller.traceSet.maxSpeed(), format) : null;
        else if (key.equals("avgtrpspd"))
            return controller.traceSet != null ? trackSpeed(controller.traceSet.averageTripSpeed(), format) : null;
        else if (key.equals("trkdst"))
            return controller.traceSet != null ? formatDistance(controller.traceSet.trackDistance(), format) : null;
        else if (key.equals("trpdst"))
            return controller.traceSet != null ? formatDistance(controller.traceSet.tripDistance(), format) : null;
        else if (key.equals("trktime"))
            return controller.traceSet != null ? formatTime(controller.traceSet.trackTime(), format) : null;
        else if (key.equals("trptime"))
            return controller.traceSet != null ? formatTime(controller.traceSet.tripTime(), format) : null;
        else if (key.equals("maxspd"))
            return controller.traceSet != null ? trackSpeed(controller.traceSet.maxSpeed(), format) : null;
        else if (key.equals("maxalt"))
            return controller.traceSet != null ? formatDistance(controller.traceSet.maxAltitude(), format) : null;
        else if (key.equals("minalt"))
            return controller.traceSet != null ? formatDistance(controller.traceSet.minAltitude(), format) : null;
        else if (key.equals("minalt"))
            return controller.traceSet != null ? formatDistance(controller.traceSet.minAltitude(), format) : null;
        else if (key.equals("climb"))
            return controller.traceSet != null ? formatDistance(controller.traceSet.climb(), format) : null;
        else if (key.equals("descent"))
            return controller.traceSet != null ? formatDistance(controller.traceSet.descent(), format) : null;
        else if (key.equals("pos"))
            return controller.nearestPoint != null ? (controller.nearestPoint != null ? (format.equals("lons") ? LongMath.toDecimalString(controller.nearestPoint.getLongitude()) : (format.equals("londeg") ? LongMath.toInteger(wholePart(controller.nearestPoint.getLongitude())) + "" : (format.equals("lonf") ? fractionDigits(controller.nearestPoint.getLongitude()) : (format.equals("lats") ? LongMath.toDecimalString(controller.nearestPoint.getLatitude()) : (format.equals("latdeg") ? LongMath.toInteger(wholePart(controller.nearestPoint.getLatitude())) + "" : (format.equals("latf") ? fractionDigits(controller.nearestPoint.getLatitude()) : null)))))) : null) : null;
        else if (key.equals("memf")) {
            // Running garbage collection first makes the free figure show memory after a
            // collection.
            System.gc();
            Runtime runtime = Runtime.getRuntime();
            return runtime.freeMemory() + "";
        } else if (key.equals("memt")) {
            Runtime runtime = Runtime.getRuntime();
            return runtime.totalMemory() + "";
        } else if (key.equals("calcoutofmemrestart"))
            return AppConfig.retryCount + "";
        else if (key.equals("recalc"))
            return AppConfig.errorCount + "";
        else if (key.equals("failedrecalc"))
            return AppConfig.idleTicks + "";
        else if (key.equals("maxsessionspeed"))
            return formatSpeedParts(AppConfig.lastTraceSubmit, format);
        else if (key.equals("calcprogress")) {
            // Progress is shown only while the route task reports state 1; otherwise the template
            // is hidden.
            RouteTask ns = RouteTask.getInstance();
            if (ns.getState() != 1)
                return null;
            int progress = ns.getProgress();
            // The p format and any unknown format give the raw progress, pd10 gives its last digit
            // and pd20 the remainder modulo 5: 47 gives 47, 7 and 2.
            return format.equals("p") ? progress + "" : (format.equals("pd10") ? progress % 10 + "" : (format.equals("pd20") ? progress % 5 + "" : progress + ""));
        } else if (key.equals("fullscreen"))
            return formatBoolean(AppConfig.showFullScreen, format);
        else if (key.equals("tracing"))
            return formatBoolean(AppController.isDebugLogging(), format);
        else if (key.equals("rootdir"))
            return AppConfig.logRoot;
        else if (key.equals("vdop"))
            return LongMath.toDecimalString(controller.verticalDilution);
        else if (key.equals("hdop"))
            return LongMath.toDecimalString(controller.horizontalDilution);
        else if (key.equals("maxsessionspeed"))
            return formatSpeedParts(AppConfig.lastTraceSubmit, format);
        
        // An unrecognised key expands to an empty string, so a template with a misspelt key still
        // draws.
        return "";
    }

    /**
     * Copies the text between tokens and appends each resolved value. With "ETA {arrtime.h:m}",
     * the prefix "ETA " is copied, the token splits at its first dot into key arrtime and format
     * h:m, and the result is appended. A null from any token makes the whole result null. An
     * opening brace with no closing brace is copied as plain text.
     */
    public static String expandTemplate(String text, AppController controller) {
        String resolved = "";
        int cursor = 0;
        int openIndex = text.indexOf("{");
        while (openIndex >= 0) {
            int closeIndex = text.indexOf("}", openIndex);
            if (closeIndex > 0) {
                if (cursor < openIndex)
                    resolved = resolved + text.substring(cursor, openIndex);
                // The cursor marks the first character not yet copied; text before a brace is
                // copied only if it lies past the cursor.
                cursor = closeIndex + 1;
                String token = text.substring(openIndex + 1, closeIndex);
                String modifier = "";
                int dotIndex = token.indexOf(".");
                if (dotIndex >= 0) {
                    modifier = token.substring(dotIndex + 1);
                    token = token.substring(0, dotIndex);
                }
                String value = resolveToken(token, controller, modifier);
                if (value == null)
                    return null;
                resolved = resolved + value;
            }
            // The search resumes just after the previous opening brace, not after the closing one.
            openIndex = text.indexOf("{", openIndex + 1);
        }
        // Whatever follows the last token is copied here, or the whole string when there are no
        // tokens.
        if (cursor < text.length())
            resolved = resolved + text.substring(cursor);
        return resolved;
    }

    public final void paint(Graphics graphics, AppController controller) {
        // The clip size is stored first because resolveX and resolveY both read it.
        clipHeight = graphics.getClipHeight();
        clipWidth = graphics.getClipWidth();
        BitmapFont bitmapFont = null;
        boolean useBitmapFont = true;
        int boxX = this.x;
        int boxY = this.y;
        String content;
        // A null or empty expansion draws nothing, but the chain below still continues.
        if ((content = expandTemplate(text, controller)) == null || content.length() == 0) {
        } else {
            int textHeight;
            int textWidth;
            // Only a spec starting with "sys:" selects a system font; any other spec, including
            // the default "System:small", goes to BitmapFont.
            if (fontSpec.startsWith("sys:"))
                useBitmapFont = false;
            if (useBitmapFont) {
                bitmapFont = new BitmapFont(fontSpec);
                textHeight = bitmapFont.getHeight();
                textWidth = bitmapFont.stringWidth(content);
            } else {
                int typeface = 0;
                // Characters 4 and 5 must exist or charAt throws; an unlisted letter leaves the
                // value 0.
                switch (fontSpec.charAt(4)) {
                    case 'S':
                        typeface = Font.FACE_SYSTEM;
                        break;
                    case 'M':
                        typeface = Font.FACE_MONOSPACE;
                        break;
                    case 'P':
                        typeface = Font.FACE_PROPORTIONAL;
                        break;
                }
                int style = 0;
                switch (fontSpec.charAt(5)) {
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
                }
                int sizeConstant = 0;
                // The size letter is optional; when it is missing or unknown the size is 0, which
                // equals MIDP's SIZE_MEDIUM.
                switch (fontSpec.length() > 6 ? fontSpec.charAt(6) : ' ') {
                    case 'S':
                        sizeConstant = Font.SIZE_SMALL;
                        break;
                    case 'M':
                        sizeConstant = Font.SIZE_MEDIUM;
                        break;
                    case 'L':
                        sizeConstant = Font.SIZE_LARGE;
                        break;
                }
                Font font = Font.getFont(typeface, style, sizeConstant);
                graphics.setFont(font);
                textHeight = font.getHeight();
                textWidth = font.stringWidth(content);
            }
            int textX;
            // With resolveX at 120 and a 40-pixel string, left anchoring starts the text at 120,
            // right anchoring at 80, and the centred default at 100.
            if ((align & 4) > 0)
                textX = resolveX();
            else if ((align & 8) > 0)
                textX = resolveX() - textWidth;
            else
                textX = resolveX() - textWidth / 2;

            int textY;
            // The same three cases apply vertically, using the top and bottom bits.
            if ((align & 0x10) > 0)
                textY = resolveY();
            else if ((align & 0x20) > 0) {
                textY = resolveY() - textHeight;
            } else {
                textY = resolveY() - textHeight / 2;
            }
            // The box is sized from the measured text plus a margin of 8 by 4 pixels, and also
            // takes x and y as separate arguments.
            TrafficUtils.drawBevelBox(graphics, textX + textWidth / 2 - 1, textY - 1, textWidth + 8, textHeight + 4, boxX, boxY, arcHeight, cornerRadius, arcWidth);
            graphics.setColor(color);
            if (useBitmapFont) {
                bitmapFont.setColor(color);
                // The bitmap font starts drawing two pixels below the computed textY.
                bitmapFont.drawString(graphics, content, textX, textY + 2);
            } else {
                // The system font path ignores the computed textX and textY and lets drawString
                // place the text from the resolved anchor point with the align bits.
                graphics.drawString(content, resolveX(), resolveY(), align);
            }
        }
        // Runs on every paint, even when this overlay drew nothing.
        if (nextOverlay != null)
            nextOverlay.paint(graphics, controller);
    }


}
