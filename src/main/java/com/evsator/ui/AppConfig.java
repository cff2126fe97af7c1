/*
 * Holds the application's settings in static fields and moves them between text configuration and
 * memory. loadConfig allocates the way-style arrays and lastCities, then reads user settings from
 * record 1 of the "OSMN" record store, way styles from WayConfig, POI types from POIConfig under
 * the map path, and menus from MenuConfig. parseConfig feeds each of these through parseLine,
 * which splits a line into name, optional index and count, and value in one reused Attribute; the
 * section number decides which fields a line may set. saveConfig writes buildConfigDump's text
 * back to record 1 in the same format. The path getters combine the roots and sub-directory names
 * that parsing sets, so they give their configured results only after loadConfig.
 */
package com.evsator.ui;

import com.evsator.translation.Translation;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import lib.fixedpoint.math.NumberFormat;
import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;

/**
 * Every member is static, so the settings are shared by the whole program; only saveConfig is
 * synchronized, and all other reads and writes of these fields take no lock.
 */
public final class AppConfig {
    /**
     * Set by loadConfig and refreshCityFileState from isCityFileMissing; true when City0 under
     * getMapPath() cannot be opened and closed.
     */
    public static boolean cityFileMissing = false;
    /**
     * The way-style arrays below are allocated with 256 entries by loadConfig and filled from
     * WayConfig lines such as linecolor_<scheme>_<type>, where the count part is the type in
     * 0..255.
     */
    public static int[] lineColors;
    public static int[] fillColors;
    public static short[] lineWidths;
    public static boolean[] areaFilled;
    public static boolean[] dotted;
    public static int[] levels;
    public static String[] typeNames;
    public static int[] defaultSpeeds;
    public static int[] maxZooms;
    /**
     * Four rows of 256; the row comes from the digit after "weight" in the key, so weight2_0_5
     * sets weights[2][5].
     */
    public static int[][] weights;
    /**
     * 10000 divided by the type's default speed, in integer arithmetic: 60 gives 166, 50 gives
     * 200.
     */
    public static int[] speedFactors;
    /**
     * Only WayConfig lines whose index equals this scheme are applied, and the comparison uses the
     * value at the time each line is read, so a currentColorScheme line must come before the
     * entries it selects.
     */
    private static int currentColorScheme = 0;
    private static int nbrOfPlaces = 0;
    private static int nbrOfRecent = 0;
    private static int nbrOfFav = 0;
    /**
     * Sized by the nbrOfPlaces line; placeName_i lines need i below that count.
     */
    private static String[] placeNames;
    /**
     * Number of dynamic POI sources; the ten poi* arrays below are kept parallel by
     * resizePoiArrays and removePoi, with position i describing source i in all of them.
     */
    public static int poiCount = 0;
    public static String[] poiUrls;
    private static String[] poiImgUrls;
    public static String[] poiNames;
    public static String[] poiWarningSounds;
    public static String[] poiWarningImages;
    public static String[] poiUserNames;
    public static String[] poiPasswords;
    public static int[] poiWarningDistances;
    public static int[] poiFrequencies;
    public static long[] poiLastUpdates;
    public static boolean map3D = true;
    public static boolean mapRotate = false;
    public static boolean showFullScreen = false;
    public static String btName = "";
    public static String btAddress = "";
    public static boolean btKa = false;
    // address of the heart-rate strap (Set HRM in ConnectionForm); null: none
    public static String hrmAddress = null;
    /**
     * Stays -1 until a GPSType line is read.
     */
    public static int gpsType = -1;
    public static int navigationType = 0;
    public static int[] levelRanges = new int[]{100, 500, 2000, 2000};
    public static int[] zoomLevels = new int[]{100, 20, 5, 5};
    public static boolean[] enabledFlags = new boolean[]{false, false, true, true};
    public static int mockTileX = 34250043;
    public static int mockTileY = 52586658;
    public static boolean backlightOn = false;
    public static int volume = 100;
    public static String uid = "test1";
    public static String password = "PASSWORD";
    // Where HttpRequestThread posts the upload backlog (was fixed to http://www.upload-server.example/php/Hello.php).
    public static String uploadUrl = "http://127.0.0.1:8280/php/Hello.php";
    private static boolean submitNodeTraced = true;
    private static boolean namedTraces = false;
    private static boolean submitGpsTraces = false;
    public static int submitInterval = 300;
    public static int sampleInterval = 10;
    private static String homeServerRoot = "192.168.1.3";
    /**
     * Replaced by the menuNbr line, which also sizes every per-menu array; menuItemCount is the
     * second dimension of every per-icon array, so the count part of MenuIcon lines must lie in
     * 0..5.
     */
    private static int menuCount = 7;
    public static int menuItemCount = 6;
    /**
     * The menu arrays stay null until parseMenuEntry reads a menuNbr line, so any menu line that
     * comes before it fails.
     */
    public static int[] menuBackColors;
    public static int[] menuFontColors;
    public static int[] menuFontColors2;
    public static int[] menuImageTypes;
    public static String[] menuBackIcons;
    public static int[] menuAnimationTypes;
    public static String[][] menuIconDefaults;
    public static int[][] menuIconX1;
    public static int[][] menuIconY1;
    public static int[][] menuIconX2;
    public static int[][] menuIconY2;
    public static String[][] menuIconCaptions;
    public static String[][] menuIconCommands;
    public static String[][] menuIconEnabledTriggers;
    private static String[][] menuIconToggles;
    public static String[][] menuIconAlternateImages;
    public static String[][] menuIconCaptionAlternates;
    private static String[][] menuIconDisableImages;
    public static String[] menuEntrySounds;
    public static String[] menuExitSounds;
    public static String[] menuNames;
    public static int[] menuSelectColors;
    public static String voiceRoot = "/Voice";
    public static String mapRoot = "";
    public static String logRoot = "";
    public static String menuRoot = "";
    /**
     * Recent cities, most recent first, with -1 marking an empty slot; loadConfig allocates
     * maxLastCities entries, and moveCityToFront and trimLastCities work on them in place.
     */
    public static int[] lastCities = null;
    public static int maxLastCities = 5;
    /**
     * Number of slots moveCityToFront keeps; trimLastCities clamps it to maxLastCities, while a
     * citycachsize line sets it without that clamp.
     */
    public static int cityCacheSize = 5;
    /**
     * Ends every line of buildConfigDump; parseLine drops the '\r' before '\n' when it reads the
     * value back.
     */
    private static String lineSeparator = "\r\n";
    /**
     * poiTypeCount and maxGroups come from the maxpoitypename and maxgroupname lines of POIConfig,
     * which also size the four tables below.
     */
    public static int poiTypeCount = 0;
    public static int maxGroups = 0;
    public static String[] poiTypeNames;
    public static int[] poiTypeGroups;
    public static String[] poiTypeImages;
    public static String[] groupNames;
    public static String[] groupImages;
    public static String visiblePoiTypes = "3C001FFC0000000000000000000000000000000000000000000000000020010894000500001C038";
    public static String recentGpx = "";
    private static String favoriteGpx = "";
    public static boolean tracesEnabled = false;
    public static boolean debugLogging = false;
    public static boolean offlineMode = false;
    public static boolean recordingEnabled = false;
    /**
     * Flag string read through TrafficUtils.isFlagSet; parseConfig puts this default back when the
     * value is missing, empty or the text "null".
     */
    public static String binaryConfig = "00803FF";
    public static String tomtomList = "";
    // Entry n is what menu action PI_n runs: a screen class name, or another menu action.
    public static String[] customActions = new String[0];
    public static String spokenLanguage = "New";
    public static String imageCaptureType = "encoding=image/jpg";
    public static String audioCaptureType = "capture://audio";
    public static String videoCaptureType = "capture://video";
    public static String zoomOutMap = "";
    public static String detailMap = "";
    public static String subMap = "";
    public static String subVoicePath = "";
    public static String subSkin = "";
    public static String subMenu = "";
    // -1: not checked yet, 0: no atlases under the map path, 1: atlases present
    public static int atlasState = -1;
    // -1: not checked yet, 1: map files sit in digit sub-directories (see TrafficUtils.openStream)
    public static int defaultPoiIndex = -1;
    public static int errorCount = 0;
    public static int retryCount = 0;
    public static int idleTicks = 0;
    // RouteTask.getProgress counts in percent ({calcprogress} label)
    public static int progressTotal = 100;
    // track fields the skinlets ask to be recorded
    public static String[] trackFields = null;

    /**
     * TrafficUtils.addUnique receives the current array, which is null before the first call, and
     * its result replaces trackFields.
     */
    public static void addTrackField(String field) {
        trackFields = TrafficUtils.addUnique(trackFields, field);
    }
    /**
     * Kept as a fixed-point value built by NumberFormat.toFixed rather than a plain 0.
     */
    public static long lastTraceSubmit = NumberFormat.toFixed(0L);
    public static short selectedIndex = -1;
    /**
     * Filled by section 1 lines of the form item_n, where n selects the slot.
     */
    public static String[] items = new String[301];
    public static String characterMap = "";
    // LWUIT theme resource under logRoot+"Config/" (app.init.ScreenFactory); empty = plain LCDUI forms
    public static String resourceName = "";
    public static int rotateMode = 0;
    public static final String[] rotateModes = new String[]{"", "M180", "M", "R180", "M270", "R90", "R270", "MR90", "Sensor"};
    public static final String[] rotateModesSimple = new String[]{"", "R180", "R90", "R270", "Sensor"};
    public static int[] messageTypeLabelIds = new int[]{253, 252, 254, 270, 255, 256, 257, 258, 272, 251, 260};
    public static int suspensionDistance = 25;
    public static int fastAngle = 5;
    public static int viewAngle = 25;

    /**
     * Walks the ids in order and returns the position of the first one whose Translation.get text
     * equals str; with ids {253, 252} and str equal to the text of 252 it returns 1. A null array,
     * a null str and no match all return 0, the same as a match at position 0. The short counter
     * limits use to arrays below 32768 entries.
     */
    public static short findTranslatedIndex(String str, int[] iArr) {
        if (iArr == null) {
            return (short) 0;
        }
        if (str == null) {
            return (short) 0;
        }
        for (short index = (short) 0; index < iArr.length; index = (short) (index + 1)) {
            if (Translation.get(iArr[index]).equals(str)) {
                return index;
            }
        }
        return (short) 0;
    }

    /**
     * With no subMap the map root is used as is; otherwise "s/" is appended straight to the root,
     * so mapRoot "E:/Map" and subMap "EU" give "E:/Maps/EU".
     */
    public static final String getMapPath() {
        if (subMap == null || subMap.length() <= 0) {
            return mapRoot;
        }
        StringBuffer append = new StringBuffer(String.valueOf(mapRoot)).append("s/").append(subMap);
        return append.toString();
    }

    /**
     * Compares str with the first poiCount names only and returns -1 when none matches; str must
     * be non-null, since equals is called on it.
     */
    public static final int findPoiIndex(String str) {
        for (int i = 0; i < poiCount; i++) {
            if (str.equals(poiNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The result always ends with '/'. /Voice gives /Voice/, and subVoicePath EN gives /Voices/EN/.
     */
    public static final String getVoicePath() {
        StringBuffer append;
        if (subVoicePath == null || subVoicePath.length() <= 0) {
            append = new StringBuffer(String.valueOf(voiceRoot)).append("/");
        } else {
            append = new StringBuffer(String.valueOf(voiceRoot)).append("s/").append(subVoicePath).append("/");
        }
        return append.toString();
    }

    /**
     * Returns an empty string when no skin is chosen, unlike getMenusPath, which has a fallback;
     * logRoot "E:/Nav/" and subSkin "Dark" give "E:/Nav/Skins/Dark".
     */
    public static final String getSkinsPath() {
        if (subSkin == null || subSkin.length() <= 0) {
            return "";
        }
        StringBuffer append = new StringBuffer(String.valueOf(logRoot)).append("Skins/").append(subSkin);
        return append.toString();
    }

    /**
     * With no submenu the bundled "/Menu1" is returned; logRoot "E:/Nav/" and subMenu "Big" give
     * "E:/Nav/Menus/Big".
     */
    public static final String getMenusPath() {
        if (subMenu == null || subMenu.length() <= 0) {
            return "/Menu1";
        }
        StringBuffer append = new StringBuffer(String.valueOf(logRoot)).append("Menus/").append(subMenu);
        return append.toString();
    }

    /**
     * A configured zoomOutMap always points to the Atlases directory under logRoot. Otherwise the
     * first call checks whether getMapPath()/Atlases exists and stores the answer in atlasState;
     * later calls reuse that stored answer without checking the file system again.
     */
    public static final String getAtlasUrl() {
        if (zoomOutMap == null || zoomOutMap.length() <= 0) {
            if (atlasState == -1) {
                if (TrafficUtils.fileExists(new StringBuffer("file:").append(getMapPath()).append("/Atlases").toString())) {
                    atlasState = 1;
                } else {
                    atlasState = 0;
                }
            }
            if (atlasState == 0) {
                return "";
            }
            if (atlasState == 1) {
                StringBuffer append = new StringBuffer("file:").append(getMapPath()).append("/Atlases");
                return append.toString();
            }
            // Reached only when atlasState holds a value other than -1, 0 or 1.
            return "";
        }
        StringBuffer append2 = new StringBuffer("file:").append(logRoot).append("Atlases");
        return append2.toString();
    }

    public static final String getLogAtlasUrl() {
        StringBuffer append = new StringBuffer("file:").append(logRoot).append("Atlases");
        return append.toString();
    }

    /**
     * "DefaultZoomOut" stands in whenever no zoom-out map is configured.
     */
    public static final String getZoomOutName() {
        if (zoomOutMap == null || zoomOutMap.length() <= 0) {
            return "DefaultZoomOut";
        }
        return zoomOutMap;
    }

    /**
     * Asks TrafficUtils.isFlagSet about flag 2 of the binaryConfig string.
     */
    public static final boolean hasBinaryFlag() {
        return TrafficUtils.isFlagSet(binaryConfig, 2);
    }

    /**
     * Opens and closes City0 under getMapPath() only to see whether it can be read; no data is
     * read.
     */
    private static boolean isCityFileMissing() {
        String path = new StringBuffer(String.valueOf(getMapPath())).append("/City0").toString();
        boolean missing;
        try {
            InputStream inputStream = TrafficUtils.openStream(path);
            if (inputStream == null) {
                missing = true;
            } else {
                missing = false;
            }
            // a missing stream fails here and is reported as missing below
            inputStream.close();
        } catch (Exception e) {
            missing = true;
        }
        return missing;
    }

    /**
     * Call after mapRoot or subMap changes so cityFileMissing describes the new map path.
     */
    public static void refreshCityFileState() {
        cityFileMissing = isCityFileMissing();
    }

    // Serializes the user settings in the "key : value" format read back by parseConfig
    private static String buildConfigDump() {
        // Each key must be spelled as parseConfig expects it, and indexed keys use name_i: so
        // parseLine can split the index off; for example "poiUrl_2: x" gives name poiUrl and index
        // 2.
        String dump = "currentColorScheme : " + currentColorScheme + lineSeparator;
        dump += "nbrofdynpoi : " + poiCount + lineSeparator;
        // Walks poiCount entries, so every poi* array must hold at least that many.
        for (int i = 0; i < poiCount; i++) {
            dump += "poiUrl_" + i + ": " + poiUrls[i] + lineSeparator;
            dump += "poiImgUrl_" + i + ": " + poiImgUrls[i] + lineSeparator;
            dump += "poiName_" + i + ": " + poiNames[i] + lineSeparator;
            dump += "poiFrequency_" + i + ": " + poiFrequencies[i] + lineSeparator;
            dump += "poilastUpdate_" + i + ": " + poiLastUpdates[i] + lineSeparator;
            dump += "poiwarningsound_" + i + ": " + poiWarningSounds[i] + lineSeparator;
            dump += "poiwarningimage_" + i + ": " + poiWarningImages[i] + lineSeparator;
            dump += "poiusername_" + i + ": " + poiUserNames[i] + lineSeparator;
            dump += "poipwd_" + i + ": " + poiPasswords[i] + lineSeparator;
            dump += "poiwarningdistance_" + i + ": " + poiWarningDistances[i] + lineSeparator;
        }
        dump += "nbrOfPlaces : " + nbrOfPlaces + lineSeparator;
        dump += "nbrOfRecent : " + nbrOfRecent + lineSeparator;
        dump += "nbrOfFav : " + nbrOfFav + lineSeparator;
        for (int i2 = 0; i2 < nbrOfPlaces; i2++) {
            dump += "placeName_" + i2 + ": " + placeNames[i2] + lineSeparator;
        }
        dump += "map3D : " + map3D + lineSeparator;
        dump += "mapRotate : " + mapRotate + lineSeparator;
        dump += "showFullScreen : " + showFullScreen + lineSeparator;
        dump += "BTName : " + btName + lineSeparator;
        dump += "BTAddress : " + btAddress + lineSeparator;
        dump += "BTKA : " + btKa + lineSeparator;
        // A null address is written as the text "null", which parseConfig turns back into null.
        dump += "hrmAddress : " + hrmAddress + lineSeparator;
        dump += "GPSType : " + gpsType + lineSeparator;
        dump += "activeVoice : " + null + lineSeparator;
        dump += "language : " + 0 + lineSeparator;
        dump += "navigationType : " + navigationType + lineSeparator;
        dump += "Uid : " + uid + lineSeparator;
        dump += "pwd : " + password + lineSeparator;
        dump += "uploadUrl : " + uploadUrl + lineSeparator;
        dump += "submitNodeTraced : " + submitNodeTraced + lineSeparator;
        dump += "sampleInterval : " + sampleInterval + lineSeparator;
        dump += "namedTraces : " + false + lineSeparator;
        dump += "submitGPSTraces : " + false + lineSeparator;
        dump += "submitInterval : " + submitInterval + lineSeparator;
        dump += "lastTraceSubmit : " + 0L + lineSeparator;
        dump += "nbrOfMessages : " + 0 + lineSeparator;
        dump += "message_0_0 : Enter City" + lineSeparator;
        dump += "homeServerRoot : " + homeServerRoot + lineSeparator;
        dump += "mocktilex : " + mockTileX + lineSeparator;
        dump += "mocktiley : " + mockTileY + lineSeparator;
        dump += "backlighton : " + backlightOn + lineSeparator;
        dump += "volume : " + volume + lineSeparator;
        dump += "VoiceRoot : " + voiceRoot + lineSeparator;
        dump += "MapRoot : " + mapRoot + lineSeparator;
        dump += "LogRoot : " + logRoot + lineSeparator;
        dump += "MenuRoot : " + menuRoot + lineSeparator;
        dump += "Slanguage : " + spokenLanguage + lineSeparator;
        // lastCities must already be allocated by loadConfig, or this loop fails on the first
        // entry.
        for (int i = 0; i < maxLastCities; i++) {
            dump += "LastCity_" + i + ":" + lastCities[i] + lineSeparator;
        }
        dump += "binaryConfig : " + binaryConfig + lineSeparator;
        dump += "visiblepoitypes : " + visiblePoiTypes + lineSeparator;
        dump += "recentGPX : " + recentGpx + lineSeparator;
        dump += "favoriteGPX : " + favoriteGpx + lineSeparator;
        dump += "tomtomlist : " + tomtomList + lineSeparator;
        dump += "resourcename : " + resourceName + lineSeparator;
        // Written in index order, so parseConfig can rebuild the array at the same positions.
        for (int i = 0; i < customActions.length; i++) {
            dump += "customAction_" + i + ": " + customActions[i] + lineSeparator;
        }
        dump += "capturestring : " + imageCaptureType + lineSeparator;
        dump += "audiocapturestring : " + audioCaptureType + lineSeparator;
        dump += "videocapturestring : " + videoCaptureType + lineSeparator;
        dump += "zoomoutmap : " + zoomOutMap + lineSeparator;
        dump += "detailmap : " + detailMap + lineSeparator;
        dump += "submap : " + subMap + lineSeparator;
        dump += "subvoice : " + subVoicePath + lineSeparator;
        dump += "subskin : " + subSkin + lineSeparator;
        dump += "submenu : " + subMenu + lineSeparator;
        dump += "charactermap : " + characterMap + lineSeparator;
        dump += "rotatemode : " + rotateMode + lineSeparator;
        // "citycachsize" is the exact key parseConfig reads back.
        dump += "citycachsize : " + cityCacheSize + lineSeparator;
        dump += "suspensiondistance : " + suspensionDistance + lineSeparator;
        dump += "fastangle : " + fastAngle + lineSeparator;
        return dump + "viewangle : " + viewAngle + lineSeparator;
    }

    /**
     * Caps size at maxLastCities, sets slots from size on to -1 and keeps size as the new cache
     * size; with maxLastCities 5, size 3 clears slots 3 and 4, while size 9 becomes 5 and clears
     * nothing.
     */
    static void trimLastCities(int size) {
        if (size > maxLastCities) {
            size = maxLastCities;
        }
        for (int i = size; i < maxLastCities; i++) {
            lastCities[i] = -1;
        }
        cityCacheSize = size;
    }

    // Puts the city first in the recent list, dropping its older occurrences
    static void moveCityToFront(int city) {
        // Works from a copy because lastCities is rewritten while older entries are still being
        // read.
        int[] previous = new int[maxLastCities];
        int skipped = 0;
        for (int i = 0; i < maxLastCities; i++) {
            previous[i] = lastCities[i];
        }
        // Each pass fills slot i+1 from the next old entry that is not city, and skipped counts
        // the copies of city passed over. With {7,3,9,-1,-1}, city 9 and cacheSize 5, slots 1..3
        // become 7, 3, -1, slot 4 keeps -1 and slot 0 becomes 9, giving {9,7,3,-1,-1}. With
        // {7,3,9,4,2} and city 5, the result is {5,7,3,9,4}: the oldest entry falls off.
        for (int i = 0; skipped + i < maxLastCities - 1; i++) {
            while (previous[i + skipped] == city) {
                skipped++;
            }
            // Slots at or beyond cityCacheSize are set to -1, so the list never holds more than
            // cityCacheSize cities.
            if (i + 1 < cityCacheSize) {
                lastCities[i + 1] = previous[i + skipped];
            } else {
                lastCities[i + 1] = -1;
            }
        }
        // With a cache size of 0, the city is not stored at all.
        if (cityCacheSize > 0) {
            lastCities[0] = city;
        }
    }

    /**
     * Replaces record 1, which loadConfig creates on first start. If that record is missing,
     * setRecord throws, the error is printed and, with debugLogging, logged, and the store is left as
     * it was. synchronized keeps two saves from interleaving their open, write and close.
     */
    public static synchronized void saveConfig() {
        // buildConfigDump runs outside the try, so an exception from it, such as lastCities not
        // yet allocated, reaches the caller before the store is opened.
        String configDump = buildConfigDump();
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("OSMN", true);
            // The text is stored as UTF-8, which parseLine decodes again for CRLF-terminated
            // lines.
            recordStore.setRecord(1, configDump.getBytes("UTF-8"), 0, configDump.getBytes("UTF-8").length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Exception while performing recordstore save");
            if (debugLogging) {
                Log.debug(new StringBuffer("Exception writing config : ").append(e.getMessage()).toString());
            }
            // Closes the store after a failed write, ignoring any error from the close.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    // Reads one line of the form name[_index[_count]] : value, returns the next offset or -1 at the end
    private static int parseLine(byte[] bytes, Attribute attr, int start) {
        int pos = start;
        int valueStart = 0;
        // -1 marks a part not found yet; valueStart stays 0 until the first ':' is seen.
        int nameEnd = -1;
        int indexStart = -1;
        int countStart = -1;
        int indexEnd = -1;
        int countEnd = -1;
        int colonSeen = 0;
        // One Attribute is reused for every line, so the fields left by the previous line are
        // cleared first.
        attr.reset();
        // If the buffer does not end with '\n', the last line is never returned, the loop ends and
        // -1 is returned, so that line is ignored.
        for (; pos < bytes.length; pos++) {
            if (bytes[pos] == '\n') {
                // For a CRLF line the '\r' is excluded from the value, which is decoded as UTF-8,
                // falling back to the platform's default encoding if that decode throws.
                if (bytes[pos - 1] == '\r') {
                    if (pos - valueStart - 1 == 0) {
                        attr.value = null;
                    } else {
                        try {
                            attr.value = new String(bytes, valueStart, pos - valueStart - 1, "UTF-8").trim();
                        } catch (Exception e) {
                            attr.value = new String(bytes, valueStart, pos - valueStart - 1).trim();
                        }
                    }
                } else if (pos - valueStart == 0) {
                    attr.value = null;
                } else {
                    attr.value = new String(bytes, valueStart, pos - valueStart).trim();
                }
                // A value that is blank after trimming becomes null, so "key : " and "key :" both
                // read as null.
                if (attr.value != null && attr.value.equals("")) {
                    attr.value = null;
                }
                // The next call starts right after this '\n'; the result is at least 1, so
                // parseConfig's loop only stops on -1.
                return pos + 1;
            }
            // Only the first ':' starts the value, so colons inside values such as URLs or capture
            // strings stay in the value.
            if (bytes[pos] == ':' && colonSeen == 0) {
                valueStart = pos + 1;
                colonSeen = 1;
            }
            // '_', ' ' and ':' are delimiters before the value. Tracing "linecolor_1_12 : 255":
            // the first '_' ends the name linecolor and starts the index, the second '_' gives
            // index 1 and starts the count, the ' ' gives count 12, the ':' starts the value, and
            // the value is "255".
            if (bytes[pos] == '_' || bytes[pos] == ' ' || bytes[pos] == ':') {
                if (nameEnd == -1) {
                    nameEnd = pos;
                    attr.name = new String(bytes, start, nameEnd - start).trim();
                    // An index part starts only when the name ends at '_' before any colon, so
                    // "BTName : a_b" leaves index and count unset even though the value holds '_'.
                    if (bytes[pos] == '_' && valueStart == 0 && indexStart == -1) {
                        indexStart = pos + 1;
                    }
                } else if (indexStart > 0 && indexEnd < 0) {
                    indexEnd = pos;
                    // A non-numeric index makes Integer.parseInt throw NumberFormatException,
                    // which leaves parseLine and parseConfig and ends the parse.
                    attr.index = Integer.parseInt(new String(bytes, indexStart, pos - indexStart).trim());
                    if (bytes[pos] == '_' && valueStart == 0 && indexStart != -1) {
                        countStart = pos + 1;
                    }
                } else if (countStart > 0 && countEnd < 0) {
                    countEnd = pos;
                    attr.count = Integer.parseInt(new String(bytes, countStart, pos - countStart).trim());
                }
            }
        }
        return -1;
    }

    /**
     * Each line is compared with every key. A menuNbr line reallocates all menu arrays and resets
     * their defaults, discarding any menu lines read before it, so it must come first in
     * MenuConfig.
     */
    private static void parseMenuEntry(Attribute attr) {
        if (attr.name.equals("menuNbr")) {
            menuCount = attr.getInt();
            menuIconDefaults = new String[menuCount][menuItemCount];
            menuIconX1 = new int[menuCount][menuItemCount];
            menuIconY1 = new int[menuCount][menuItemCount];
            menuIconX2 = new int[menuCount][menuItemCount];
            menuIconY2 = new int[menuCount][menuItemCount];
            menuIconCaptions = new String[menuCount][menuItemCount];
            menuIconCommands = new String[menuCount][menuItemCount];
            menuIconEnabledTriggers = new String[menuCount][menuItemCount];
            menuIconToggles = new String[menuCount][menuItemCount];
            menuIconAlternateImages = new String[menuCount][menuItemCount];
            menuIconDisableImages = new String[menuCount][menuItemCount];
            menuIconCaptionAlternates = new String[menuCount][menuItemCount];
            menuBackColors = new int[menuCount];
            menuFontColors = new int[menuCount];
            menuFontColors2 = new int[menuCount];
            menuImageTypes = new int[menuCount];
            menuBackIcons = new String[menuCount];
            menuEntrySounds = new String[menuCount];
            menuExitSounds = new String[menuCount];
            menuNames = new String[menuCount];
            menuSelectColors = new int[menuCount];
            menuAnimationTypes = new int[menuCount];
            // Per-menu defaults that later MenuBackColor, MenuFontColor, MenuSelectColor and
            // similar lines may override.
            for (int i = 0; i < menuCount; i++) {
                menuBackColors[i] = 10526975;
                menuFontColors[i] = 16777215;
                menuFontColors2[i] = 4210880;
                menuImageTypes[i] = 0;
                menuBackIcons[i] = null;
                menuAnimationTypes[i] = 0;
                menuEntrySounds[i] = null;
                menuExitSounds[i] = null;
                menuSelectColors[i] = 5263520;
                menuNames[i] = null;
            }
        }
        if (attr.name.equals("MenuIcondefault")) {
            // The index selects the menu (0..menuCount-1) and the count selects the icon
            // (0..menuItemCount-1); values outside these ranges throw
            // ArrayIndexOutOfBoundsException.
            menuIconDefaults[attr.index][attr.count] = attr.value;
        }
        if (attr.name.equals("MenuIconpositionX1")) {
            menuIconX1[attr.index][attr.count] = attr.getInt();
        }
        if (attr.name.equals("MenuIconpositionY1")) {
            menuIconY1[attr.index][attr.count] = attr.getInt();
        }
        if (attr.name.equals("MenuIconpositionX2")) {
            menuIconX2[attr.index][attr.count] = attr.getInt();
        }
        if (attr.name.equals("MenuIconpositionY2")) {
            menuIconY2[attr.index][attr.count] = attr.getInt();
        }
        if (attr.name.equals("MenuIconcaption")) {
            menuIconCaptions[attr.index][attr.count] = attr.value;
        }
        if (attr.name.equals("MenuIconcommand")) {
            menuIconCommands[attr.index][attr.count] = attr.value;
        }
        if (attr.name.equals("MenuIconenabledtrigger")) {
            menuIconEnabledTriggers[attr.index][attr.count] = attr.value;
        }
        if (attr.name.equals("MenuIcontoggle")) {
            menuIconToggles[attr.index][attr.count] = attr.value;
        }
        if (attr.name.equals("MenuIconalternateimage")) {
            menuIconAlternateImages[attr.index][attr.count] = attr.value;
        }
        if (attr.name.equals("MenuIconcaptionalternate")) {
            menuIconCaptionAlternates[attr.index][attr.count] = attr.value;
        }
        if (attr.name.equals("MenuBackColor")) {
            menuBackColors[attr.index] = attr.getInt();
        }
        if (attr.name.equals("MenuFontColor")) {
            menuFontColors[attr.index] = attr.getInt();
        }
        if (attr.name.equals("MenuFontColor2")) {
            menuFontColors2[attr.index] = attr.getInt();
        }
        // "tile" gives 1, "center" gives 2 and any other text gives 0; the value must be present,
        // since equals is called on it.
        if (attr.name.equals("MenuImageType")) {
            menuImageTypes[attr.index] = 0;
            if (attr.value.equals("tile")) {
                menuImageTypes[attr.index] = 1;
            }
            if (attr.value.equals("center")) {
                menuImageTypes[attr.index] = 2;
            }
        }
        if (attr.name.equals("MenuEntrySound")) {
            menuEntrySounds[attr.index] = attr.value;
        }
        if (attr.name.equals("MenuExitSound")) {
            menuExitSounds[attr.index] = attr.value;
        }
        if (attr.name.equals("MenuSelectColor")) {
            menuSelectColors[attr.index] = attr.getInt();
        }
        if (attr.name.equals("MenuName")) {
            menuNames[attr.index] = attr.value;
        }
        if (attr.name.equals("MenuBackIcon")) {
            menuBackIcons[attr.index] = attr.value;
        }
        if (attr.name.equals("MenuAnnimationType")) {
            menuAnimationTypes[attr.index] = attr.getInt();
        }
        if (attr.name.equals("MenuIcondisableimage")) {
            menuIconDisableImages[attr.index][attr.count] = attr.value;
        }
        // Pushed onto AppController.pluginQueue in the order the lines appear in the file.
        if (attr.name.equals("PlugInInit")) {
            AppController.pluginQueue.push(attr.value);
        }
    }

    /**
     * The maxpoitypename and maxgroupname lines allocate new tables, replacing any earlier ones,
     * so the per-entry lines must follow them; the index is the type or group position.
     */
    private static void parsePoiTypeEntry(Attribute attr) {
        if (attr.name.equals("maxpoitypename")) {
            poiTypeCount = attr.getInt();
            poiTypeNames = new String[poiTypeCount];
            poiTypeGroups = new int[poiTypeCount];
            poiTypeImages = new String[poiTypeCount];
        } else if (attr.name.equals("maxgroupname")) {
            maxGroups = attr.getInt();
            groupNames = new String[maxGroups];
            groupImages = new String[maxGroups];
        } else if (attr.name.equals("poitypename")) {
            poiTypeNames[attr.index] = attr.value;
        } else if (attr.name.equals("image")) {
            poiTypeImages[attr.index] = attr.value;
        } else if (attr.name.equals("typegroup")) {
            poiTypeGroups[attr.index] = attr.getInt();
        } else if (attr.name.equals("groupname")) {
            groupNames[attr.index] = attr.value;
        } else if (attr.name.equals("groupimage")) {
            groupImages[attr.index] = attr.value;
        }
    }

    // section: 1 item list, 2 way styles, 3 POI types, 5 menus, anything else user settings
    public static void parseConfig(byte[] bytes, int section) {
        int pos = 0;
        // A single Attribute serves every line; each branch must use its fields before the next
        // parseLine call resets them.
        Attribute attr = new Attribute();
        // Runs until parseLine finds no further line ending with '\n'.
        while ((pos = parseLine(bytes, attr, pos)) > 0) {
            if (section == 2) {
                if (attr.name.equals("currentColorScheme")) {
                    currentColorScheme = attr.getInt();
                    continue;
                }
                // Example: with currentColorScheme 1, "linecolor_1_12 : 255" sets lineColors[12]
                // to 255, and "linecolor_0_12" is skipped.
                if (attr.name.equals("linecolor") && currentColorScheme == attr.index) {
                    lineColors[attr.count] = attr.getInt();
                    continue;
                }
                if (attr.name.equals("fillColor") && currentColorScheme == attr.index) {
                    fillColors[attr.count] = attr.getInt();
                    continue;
                }
                if (attr.name.equals("width") && currentColorScheme == attr.index) {
                    lineWidths[attr.count] = (short) attr.getInt();
                    continue;
                }
                if (attr.name.equals("area") && currentColorScheme == attr.index) {
                    areaFilled[attr.count] = attr.getBoolean();
                    continue;
                }
                if (attr.name.equals("width") && currentColorScheme == attr.index) {
                    lineWidths[attr.count] = (short) attr.getInt();
                    continue;
                }
                if (attr.name.equals("dotted") && currentColorScheme == attr.index) {
                    dotted[attr.count] = attr.getBoolean();
                    continue;
                }
                if (attr.name.equals("level") && currentColorScheme == attr.index) {
                    levels[attr.count] = attr.getInt();
                    continue;
                }
                if (attr.name.equals("typename") && currentColorScheme == attr.index) {
                    typeNames[attr.count] = attr.value;
                    continue;
                }
                if (attr.name.equals("defaultspeed") && currentColorScheme == attr.index) {
                    defaultSpeeds[attr.count] = attr.getInt();
                    // The speed factor is recomputed with each speed, so "defaultspeed_0_3 : 50"
                    // makes speedFactors[3] equal 200.
                    speedFactors[attr.count] = 10000 / defaultSpeeds[attr.count];
                    continue;
                }
                if (attr.name.equals("maxzoom") && currentColorScheme == attr.index) {
                    maxZooms[attr.count] = attr.getInt();
                    continue;
                }
                // parseLine ends the name at the first '_', so "weight3_0_7 : 40" has name
                // weight3, index 0 and count 7; substring(6) yields "3" and, with scheme 0,
                // weights[3][7] becomes 40. The row digit must be 0..3.
                if (attr.name.startsWith("weight") && currentColorScheme == attr.index) {
                    int num = Integer.parseInt(attr.name.substring(6));
                    weights[num][attr.count] = attr.getInt();
                }
                // Lines that match no way-style key are ignored.
                continue;
            }
            if (section == 5) {
                parseMenuEntry(attr);
                continue;
            }
            if (section == 3) {
                parsePoiTypeEntry(attr);
                continue;
            }
            if (section == 1) {
                // items holds 301 entries, so n in item_n must lie in 0..300.
                if (attr.name.equals("item")) {
                    items[attr.index] = attr.value;
                }
                continue;
            }
            attr.name.equals("poiUrl");
            if (attr.name.equals("BTName")) {
                btName = attr.value;
            }
            if (attr.name.equals("BTAddress")) {
                btAddress = attr.value;
            }
            if (attr.name.equals("BTKA")) {
                btKa = attr.getBoolean();
            }
            if (attr.name.equals("hrmAddress")) {
                // The text "null", as buildConfigDump writes for a missing address, reads back as
                // null.
                hrmAddress = (attr.value == null || attr.value.equals("null")) ? null : attr.value;
            }
            if (attr.name.equals("GPSType")) {
                gpsType = attr.getInt();
            }
            if (attr.name.equals("map3D")) {
                map3D = attr.getBoolean();
            }
            if (attr.name.equals("mapRotate")) {
                mapRotate = attr.getBoolean();
            }
            if (attr.name.equals("showFullScreen")) {
                showFullScreen = attr.getBoolean();
            }
            if (attr.name.equals("navigationType")) {
                navigationType = attr.getInt();
            }
            if (attr.name.equals("Uid")) {
                uid = attr.value;
            }
            if (attr.name.equals("pwd")) {
                password = attr.value;
            }
            if (attr.name.equals("uploadUrl")) {
                uploadUrl = attr.value;
            }
            if (attr.name.equals("submitInterval")) {
                submitInterval = attr.getInt();
            }
            if (attr.name.equals("sampleInterval")) {
                sampleInterval = attr.getInt();
            }
            if (attr.name.equals("mocktilex")) {
                mockTileX = attr.getInt();
            }
            if (attr.name.equals("mocktiley")) {
                mockTileY = attr.getInt();
            }
            if (attr.name.equals("backlighton")) {
                backlightOn = attr.getBoolean();
            }
            if (attr.name.equals("volume")) {
                volume = attr.getInt();
            }
            // Allocates a new placeNames array, so placeName lines must come after this one.
            if (attr.name.equals("nbrOfPlaces")) {
                nbrOfPlaces = attr.getInt();
                placeNames = new String[nbrOfPlaces];
            }
            if (attr.name.equals("nbrOfRecent")) {
                nbrOfRecent = attr.getInt();
            }
            if (attr.name.equals("nbrOfFav")) {
                nbrOfFav = attr.getInt();
            }
            if (attr.name.equals("placeName")) {
                placeNames[attr.index] = attr.value;
            }
            // A missing root becomes "" so that the path getters never build on the text "null".
            if (attr.name.equals("VoiceRoot")) {
                voiceRoot = attr.value;
                if (voiceRoot == null) {
                    voiceRoot = "";
                }
            }
            if (attr.name.equals("MapRoot")) {
                mapRoot = attr.value;
                if (mapRoot == null) {
                    mapRoot = "";
                }
            }
            if (attr.name.equals("LogRoot")) {
                logRoot = attr.value;
                if (logRoot == null) {
                    logRoot = "";
                }
            }
            if (attr.name.equals("MenuRoot")) {
                menuRoot = attr.value;
                if (menuRoot == null) {
                    menuRoot = "";
                }
            }
            // The index must be below maxLastCities, and lastCities must be allocated, which
            // loadConfig does before parsing.
            if (attr.name.equals("LastCity")) {
                lastCities[attr.index] = attr.getInt();
            }
            if (attr.name.equals("binaryConfig")) {
                binaryConfig = attr.getString();
                if (binaryConfig == null) {
                    binaryConfig = "00803FF";
                }
                if (binaryConfig.equals("null")) {
                    binaryConfig = "00803FF";
                }
                if (binaryConfig.length() < 1) {
                    binaryConfig = "00803FF";
                }
            }
            if (attr.name.equals("visiblepoitypes")) {
                visiblePoiTypes = attr.value;
            }
            if (attr.name.equals("recentGPX")) {
                recentGpx = attr.value;
            }
            if (attr.name.equals("favoriteGPX")) {
                favoriteGpx = attr.value;
            }
            if (attr.name.equals("tomtomlist")) {
                tomtomList = attr.value;
            }
            if (attr.name.equals("resourcename")) {
                resourceName = attr.getString();
            }
            // The array grows to index+1 first, so customAction lines may arrive in any order.
            if (attr.name.equals("customAction")) {
                customActions = TrafficUtils.ensureCapacity(customActions, attr.index + 1);
                customActions[attr.index] = attr.getStringOrNull();
            }
            if (attr.name.equals("capturestring")) {
                imageCaptureType = attr.getString();
            }
            if (attr.name.equals("audiocapturestring")) {
                audioCaptureType = attr.getString();
            }
            if (attr.name.equals("videocapturestring")) {
                videoCaptureType = attr.getString();
            }
            if (attr.name.equals("zoomoutmap")) {
                zoomOutMap = attr.getString();
            }
            if (attr.name.equals("detailmap")) {
                detailMap = attr.getString();
            }
            if (attr.name.equals("submap")) {
                subMap = attr.getString();
            }
            if (attr.name.equals("subvoice")) {
                subVoicePath = attr.getString();
            }
            if (attr.name.equals("subskin")) {
                subSkin = attr.getString();
            }
            if (attr.name.equals("submenu")) {
                subMenu = attr.getString();
            }
            if (attr.name.equals("Slanguage")) {
                spokenLanguage = attr.getString();
            }
            // Sets poiCount and sizes all ten POI arrays together.
            if (attr.name.equals("nbrofdynpoi")) {
                poiCount = attr.getInt();
                resizePoiArrays(poiCount);
            }
            // A poiUrl line grows the arrays to index+1 when needed, and resizePoiArrays also sets
            // poiCount; without an nbrofdynpoi line, poiUrl_3 leaves poiCount at 4. The other poi
            // keys do not grow the arrays, so their index must already fit.
            if (attr.name.equals("poiUrl")) {
                if (poiUrls == null) {
                    resizePoiArrays(attr.index + 1);
                }
                if (poiUrls.length < attr.index + 1) {
                    resizePoiArrays(attr.index + 1);
                }
                poiUrls[attr.index] = attr.getStringOrNull();
            }
            if (attr.name.equals("poiImgUrl")) {
                poiImgUrls[attr.index] = attr.getStringOrNull();
            }
            if (attr.name.equals("poiName")) {
                poiNames[attr.index] = attr.getStringOrNull();
            }
            if (attr.name.equals("poiFrequency")) {
                poiFrequencies[attr.index] = attr.getInt();
            }
            if (attr.name.equals("poilastUpdate")) {
                poiLastUpdates[attr.index] = attr.getLong();
            }
            if (attr.name.equals("poiwarningsound")) {
                poiWarningSounds[attr.index] = attr.getStringOrNull();
            }
            if (attr.name.equals("poiwarningimage")) {
                poiWarningImages[attr.index] = attr.getStringOrNull();
            }
            if (attr.name.equals("poiusername")) {
                poiUserNames[attr.index] = attr.getStringOrNull();
            }
            if (attr.name.equals("poipwd")) {
                poiPasswords[attr.index] = attr.getStringOrNull();
            }
            if (attr.name.equals("poiwarningdistance")) {
                poiWarningDistances[attr.index] = attr.getInt();
            }
            if (attr.name.equals("charactermap")) {
                characterMap = attr.getStringOrNull();
            }
            if (attr.name.equals("rotatemode")) {
                rotateMode = attr.getInt();
            }
            // Unlike trimLastCities, this does not clamp the value to maxLastCities.
            if (attr.name.equals("citycachsize")) {
                cityCacheSize = attr.getInt();
            }
            if (attr.name.equals("suspensiondistance")) {
                suspensionDistance = attr.getInt();
            }
            if (attr.name.equals("fastangle")) {
                fastAngle = attr.getInt();
            }
            if (attr.name.equals("viewangle")) {
                viewAngle = attr.getInt();
            }
        }
    }

    /**
     * The case-insensitive "//local" prefix decides whether loadConfig and loadMenuConfig look for
     * WayConfig and MenuConfig on the file system before using the bundled copies.
     */
    private static boolean isLocalMapRoot() {
        if (mapRoot.toLowerCase().startsWith("//local")) {
            return true;
        }
        return false;
    }

    /**
     * Deletes the whole store when it has any records, so the next loadConfig rebuilds it from
     * /Config/UserConfig; failures are only logged.
     */
    public static void resetConfigStore() {
        try {
            RecordStore open = RecordStore.openRecordStore("OSMN", true);
            System.out.println(new StringBuffer("Config has ").append(open.getNumRecords()).append(" records").toString());
            Log.debug(new StringBuffer("Config has ").append(open.getNumRecords()).append(" records").toString());
            int records = open.getNumRecords();
            System.out.println("recreatin RMS");
            open.closeRecordStore();
            if (records > 0) {
                RecordStore.deleteRecordStore("OSMN");
            }
        } catch (Exception e) {
            Log.debug(new StringBuffer("Error reseting RMS : ").append(e.getMessage()).toString());
        }
    }

    /**
     * Allocates the style arrays and lastCities before touching the store, so they exist even when
     * the store read fails. The order matters: the user settings set mapRoot, subMap and subMenu,
     * which the later WayConfig, POIConfig and MenuConfig lookups depend on.
     */
    public static void loadConfig() {
        lineColors = new int[256];
        fillColors = new int[256];
        lineWidths = new short[256];
        areaFilled = new boolean[256];
        dotted = new boolean[256];
        levels = new int[256];
        typeNames = new String[256];
        defaultSpeeds = new int[256];
        speedFactors = new int[256];
        maxZooms = new int[256];
        weights = new int[4][256];
        // Every way type starts with max zoom 13 and default speed 60, giving a speed factor of
        // 166 until WayConfig overrides it.
        for (int i = 0; i < 256; i++) {
            maxZooms[i] = 13;
            defaultSpeeds[i] = 60;
            speedFactors[i] = 10000 / defaultSpeeds[i];
        }
        for (int i = 0; i < 4; i++) {
            for (int s = 0; s < 256; s++) {
                weights[i][s] = 0;
            }
        }
        // All recent-city slots start empty (-1) before LastCity lines are read.
        lastCities = new int[maxLastCities];
        for (int i = 0; i < maxLastCities; i++) {
            lastCities[i] = -1;
        }
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore("OSMN", true);
            System.out.println(new StringBuffer("Config has ").append(open.getNumRecords()).append(" records").toString());
            Log.debug(new StringBuffer("Config has ").append(open.getNumRecords()).append(" records").toString());
            int numRecords = open.getNumRecords();
            // With fewer than two records the store is deleted and rebuilt: record 1 gets the
            // bundled defaults and record 2 two zero bytes. In a new MIDP record store the first
            // added record has ID 1, which getRecord below and saveConfig rely on.
            if (numRecords < 2) {
                // first start: fill the store from the bundled defaults
                System.out.println("recreatin RMS");
                open.closeRecordStore();
                if (numRecords > 0) {
                    RecordStore.deleteRecordStore("OSMN");
                }
                open = RecordStore.openRecordStore("OSMN", true);
                byte[] defaults = TrafficUtils.loadBytes("/Config/UserConfig");
                open.addRecord(defaults, 0, defaults.length);
                byte[] empty = new byte[2];
                open.addRecord(empty, 0, empty.length);
            }
            // Record 1 is parsed as user settings; 4 is just a section number other than 1, 2, 3
            // and 5.
            byte[] record = open.getRecord(1);
            open.closeRecordStore();
            parseConfig(record, 4);
            // Checked here because mapRoot and subMap are only known after the user settings have
            // been parsed.
            cityFileMissing = isCityFileMissing();
            System.gc();
            System.gc();
        } catch (Exception e) {
            System.out.println(new StringBuffer("Exception while performing recordstore startup : ").append(e.getMessage()).toString());
            if (open != null) {
                try {
                    open.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
        byte[] conf = null;
        // A local map root lets a WayConfig in the parent directory of mapRoot take the place of
        // the bundled one; when none can be read, the bundled copy is used.
        if (isLocalMapRoot()) {
            conf = TrafficUtils.readConfig(new StringBuffer(String.valueOf(TrafficUtils.getParentPath(mapRoot))).append("/Config/WayConfig").toString());
        }
        if (conf == null) {
            conf = TrafficUtils.loadBytes("/Config/WayConfig");
        }
        parseConfig(conf, 2);
        // POIConfig is optional; when the map path has none, the POI type tables stay as they
        // were.
        byte[] poiConfig = TrafficUtils.readConfig(new StringBuffer(String.valueOf(getMapPath())).append("/POIConfig").toString());
        if (poiConfig != null) {
            parseConfig(poiConfig, 3);
        }
        // Menus are loaded last, after subMenu has been read from the user settings.
        loadMenuConfig();
    }

    /**
     * Reads a settings file of the user record's "key : value" lines (a .cfg chosen in the file
     * browser) over the current settings. An unreadable file changes nothing.
     */
    public static void loadConfig(String path) {
        byte[] conf = TrafficUtils.readConfig(path);
        if (conf != null) {
            parseConfig(conf, 4);
        }
    }

    /**
     * Each of the ten POI arrays is passed to TrafficUtils.ensureCapacity with newSize and
     * replaced by the result, so they stay the same length; poiCount is set to newSize.
     */
    public static void resizePoiArrays(int newSize) {
        poiCount = newSize;
        poiUrls = TrafficUtils.ensureCapacity(poiUrls, newSize);
        poiImgUrls = TrafficUtils.ensureCapacity(poiImgUrls, newSize);
        poiNames = TrafficUtils.ensureCapacity(poiNames, newSize);
        poiFrequencies = TrafficUtils.ensureCapacity(poiFrequencies, newSize);
        poiLastUpdates = TrafficUtils.ensureCapacity(poiLastUpdates, newSize);
        poiWarningSounds = TrafficUtils.ensureCapacity(poiWarningSounds, newSize);
        poiWarningImages = TrafficUtils.ensureCapacity(poiWarningImages, newSize);
        poiUserNames = TrafficUtils.ensureCapacity(poiUserNames, newSize);
        poiPasswords = TrafficUtils.ensureCapacity(poiPasswords, newSize);
        poiWarningDistances = TrafficUtils.ensureCapacity(poiWarningDistances, newSize);
        poiCount = newSize;
    }

    /**
     * Removes position index from all ten arrays through TrafficUtils.removeAt; poiCount takes the
     * new length of poiUrls, and index must be valid for every array.
     */
    public static void removePoi(int index) {
        poiUrls = TrafficUtils.removeAt(poiUrls, index);
        poiCount = poiUrls.length;
        poiImgUrls = TrafficUtils.removeAt(poiImgUrls, index);
        poiNames = TrafficUtils.removeAt(poiNames, index);
        poiFrequencies = TrafficUtils.removeAt(poiFrequencies, index);
        poiLastUpdates = TrafficUtils.removeAt(poiLastUpdates, index);
        poiWarningSounds = TrafficUtils.removeAt(poiWarningSounds, index);
        poiWarningImages = TrafficUtils.removeAt(poiWarningImages, index);
        poiUserNames = TrafficUtils.removeAt(poiUserNames, index);
        poiPasswords = TrafficUtils.removeAt(poiPasswords, index);
        poiWarningDistances = TrafficUtils.removeAt(poiWarningDistances, index);
    }

    /**
     * Rereads the POI types for the current getMapPath(), for example after subMap changes;
     * without a readable POIConfig the existing tables are kept.
     */
    public static void loadPoiConfig() {
        byte[] conf = TrafficUtils
                .readConfig(new StringBuffer(String.valueOf(getMapPath()))
                        .append("/POIConfig").toString());
        if (conf != null) {
            parseConfig(conf, 3);
        }
    }

    /**
     * With a local map root, MenuConfig is first looked for under getMenusPath(); otherwise, or if
     * that read gives null, the bundled /Menu1/MenuConfig is parsed.
     */
    public static void loadMenuConfig() {
        byte[] conf = null;
        if (isLocalMapRoot()) {
            conf = TrafficUtils.readConfig(new StringBuffer(
                    String.valueOf(getMenusPath())).append("/MenuConfig").toString());
        }
        if (conf == null) {
            conf = TrafficUtils.loadBytes("/Menu1/MenuConfig");
        }
        parseConfig(conf, 5);
        System.gc();
    }
}
