/*
 * Holds the application's settings and per-type drawing tables in static fields, and moves them
 * between a text "key_index_subIndex : value" format, the MIDP record store "OSMN" and bundled or
 * map-folder config files. loadAll allocates the tables and seeds the record store from the
 * bundled UserConfig if the store has fewer than two records. It then passes the stored user
 * settings, the way config, the map's POIConfig and the menu config through loadConfig, in that
 * order. loadConfig takes one parsed line at a time from parseLine and writes it into the field
 * its key names. saveRecordStore writes the settings back over record 1, in the text form built by
 * dumpState.
 */
package com.evsator.config;

import lib.util.time.Clock;
import com.evsator.util.FileStore;
import com.evsator.util.Log;
import com.evsator.translation.Translation;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/*
 * Global class, holding all kind of configuration and data
 */
public final class AppConfig {

    /** True when the map folder has no readable City0 file */
    public static boolean hasCityData = false;

    // ////////////////////////////////////////////////////////
    // colors / line-widths / types
    // ////////////////////////////////////////////////////////
    public static int lineColors[];
    /**
     * These per-type tables, and lineColors above, get 256 entries each in loadAll. They are
     * filled from config lines whose first index equals colorScheme, and the second index picks
     * the entry, so a line type number must stay below 256.
     */
    public static int fillColors[];
    public static short lineWidths[];
    public static boolean areaFlags[];
    public static boolean dottedFlags[];
    public static int levels[];
    public static String typeNames[];
    public static int defaultSpeeds[];
    public static int maxZooms[];

    // ////////////////////////////////////////////////////////
    // weights
    // ////////////////////////////////////////////////////////
    public static int weights[][];
    /**
     * Filled next to defaultSpeeds as 10000 divided by the speed, using integer division: the
     * default speed 60 gives 166, and a speed of 50 gives 200.
     */
    public static int travelTimes[];

    // ////////////////////////////////////////////////////////
    // Special colors
    // ////////////////////////////////////////////////////////
    private static int colorScheme = 0;

    // ////////////////////////////////////////////////////////
    // Places (Saved Names)
    // ////////////////////////////////////////////////////////
    private static int placeCount = 0;
    /**
     * placeNames is sized to placeCount when the "nbrOfPlaces" line is read. recentCount and
     * favoriteCount are only read and written back; no array here depends on them.
     */
    private static int recentCount = 0;
    private static int favoriteCount = 0;
    private static String placeNames[];

    // ////////////////////////////////////////////////////////
    // POIs
    // ////////////////////////////////////////////////////////
    public static int poiCount = 0;
    /**
     * The POI fields from here down are parallel arrays indexed by POI number. resizePois and
     * removePoi change all of them together, so that entry i in each describes the same POI and
     * poiCount matches their length.
     */
    public static String poiUrls[];
    private static String poiImgUrls[];
    public static String poiNames[];
    public static String poiWarningSounds[];
    public static String poiWarningImages[];
    public static String poiUserNames[];
    public static String poiPasswords[];
    public static int poiWarningDistances[];
    public static int poiFrequencies[];
    public static long poiLastUpdates[];

    // ////////////////////////////////////////////////////////
    // View3 dimension
    // ////////////////////////////////////////////////////////
    public static boolean map3D = true;

    // ////////////////////////////////////////////////////////
    // view rotation
    // ////////////////////////////////////////////////////////
    public static boolean mapRotate = false;

    // ////////////////////////////////////////////////////////
    // Full screen
    // ////////////////////////////////////////////////////////
    public static boolean showFullScreen = false;

    // ////////////////////////////////////////////////////////
    // Navigation device
    // ////////////////////////////////////////////////////////
    public static String btName = "";
    public static String btAddress = "";
    public static boolean btKeepAlive = false;
    public static int gpsType = -1;
    public static int navigationType = 0;
    /**
     * Three parallel arrays with four entries each; an entry at one index in one array goes with
     * the same index in the other two.
     */
    public static int zoomDistances[] = { 100, 500, 2000, 2000 };
    public static int zoomSteps[] = { 100, 20, 5, 5 };
    public static boolean zoomEnabled[] = { false, false, true, true };

    // ////////////////////////////////////////////////////////
    // Mock position, backlight and volume
    // ////////////////////////////////////////////////////////
    public static int mockTileX = 34250043;
    public static int mockTileY = 52586658;
    public static boolean backlightOn = false;
    public static int volume = 100;

    // ////////////////////////////////////////////////////////
    // Gpx Traces
    // ////////////////////////////////////////////////////////
    public static String userUid = "test1";
    public static String password = "test1";
    private static boolean bSubmitNodeTraced = true;
    private static boolean bNamedTraces = false;
    private static boolean bSubmitGPSTraces = false;
    public static int nSampleInterval = 10;
    public static int nSubmitInterval = 300;
    private static String homeServerRoot = "192.168.1.3";

    // ////////////////////////////////////////////////////////
    // menus
    // ////////////////////////////////////////////////////////
    private static int nbrOfMenus = 7;
    public static int nbrOfIcons = 6;
    public static int menuBackColor[];
    public static int menuFontColor[];
    public static int menuFontColor2[];
    public static int menuImageType[];
    public static String menuBackIcon[];
    public static int menuAnimationType[];
    public static String menuIconDefault[][];
    public static int menuIconX1[][];
    public static int menuIconY1[][];
    public static int menuIconX2[][];
    public static int menuIconY2[][];
    public static String menuIconCaption[][];
    public static String menuIconCommand[][];
    public static String menuIconEnabledTrigger[][];
    private static String menuIconToggle[][];
    public static String menuIconAlternateImage[][];
    public static String menuIconCaptionAlternate[][];
    private static String menuIconDisableImage[][];

    public static String menuEntrySound[];
    public static String menuExitSound[];
    public static String menuName[];
    public static int menuSelectColor[];

    public static String voiceRoot = "/Voice";
    public static String mapRoot = "";
    public static String logRoot = "";
    public static String menuRoot = "";
    /**
     * Allocated in loadAll with lastCityCount slots, all set to -1, before any "LastCity" line is
     * read. Unused slots hold -1.
     */
    public static int lastCities[] = null;
    public static int lastCityCount = 5;
    /**
     * Limits how many front slots of lastCities addLastCity keeps filled. trimLastCities sets it,
     * clamped to lastCityCount.
     */
    public static int cityCacheSize = 5;
    /**
     * Lines are saved with CR LF endings, so on reload each line goes through parseLine's CR
     * branch, which decodes the value as UTF-8.
     */
    private static String lineSeparator = "\r\n";

    /**
     * poiTypeCount and groupCount size the POI type and group arrays when the "maxpoitypename" and
     * "maxgroupname" lines are read, so those lines must come before the indexed "poitypename",
     * "image", "typegroup", "groupname" and "groupimage" lines.
     */
    public static int poiTypeCount = 0;
    public static int groupCount = 0;
    public static String poiTypeNames[];
    public static int typeGroups[];
    public static String poiTypeImages[];
    public static String groupNames[];
    public static String groupImages[];
    public static String visiblePoiTypes = "3C001FFC0000000000000000000000000000000000000000000000000020010894000500001C038";
    public static String recentGpx = "";
    private static String favoriteGpx = "";

    public static boolean flagA = false;
    public static boolean flagB = false;
    public static boolean flagC = false;
    public static boolean flagD = false;

    /**
     * loadConfig puts this default back when the stored value is missing, empty or the literal
     * text "null". That text appears when a null field is joined into dumpState's output by string
     * concatenation.
     */
    public static String binaryConfig = "00803FF";
    public static String tomtomList = "";
    public static String slanguage = "New";
    public static String captureString = "encoding=image/jpg";
    public static String audioCaptureString = "capture://audio";
    public static String videoCaptureString = "capture://video";
    public static String zoomOutMap = "";
    public static String detailMap = "";
    public static String subMap = "";
    public static String subVoice = "";
    public static String subSkin = "";
    public static String subMenu = "";

    /** -1 = not checked yet, 0 = no atlas folder, 1 = atlas folder in map path */
    public static int atlasState = -1;

    /**
     * Asks FileStore.isSet about position 2 of the binaryConfig string and returns its answer as
     * is.
     */
    public static boolean hasBinaryConfig() {
        return FileStore.isSet(binaryConfig, 2);
    }

    public static int stateR = 0;
    public static int stateS = 0;
    public static int stateT = 0;

    public static long startTime = Clock.start(0);

    public static short selectedIndex = -1;
    /**
     * Filled by "item_N" lines, with N as the slot, so N must be below 265 or the store throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String items[] = new String[265];
    public static String characterMap = "";
    public static int rotateMode = 0;

    public static final String mirrorModes[] = { "", "M180", "M", "R180", "M270",
            "R90", "R270", "MR90" };
    public static final String rotateModes[] = { "", "R180", "R90", "R270" };

    public static int poiTypeIds[] = new int[] { 251, 252, 254, 254, 255, 256,
            257, 258, 259, 260 };

    /**
     * Scans the indices 0 to counts.length - 1 and returns the first one whose Translation.get
     * text equals trans. Only the length of counts is used. A null argument or no match also
     * returns 0, so a result of 0 does not by itself show that index 0 matched.
     */
    public static short indexOfTranslation(final String trans,
            final int[] counts) {
        if (counts == null) {
            return 0;
        }
        if (trans == null) {
            return 0;
        }

        for (short i = 0; i < counts.length; i++) {
            String str = Translation.get(i);
            if (str.equals(trans)) {
                return i;
            }
        }
        return 0;
    }

    public static final String getMapPath() {
        if (subMap != null && subMap.length() > 0) {
            return mapRoot + "s/" + subMap;
        }
        return mapRoot;
    }

    /**
     * Compares the argument with poiNames, not poiUrls, over the first poiCount entries. It
     * returns -1 when nothing matches, and a null url throws NullPointerException as soon as
     * poiCount is above 0.
     */
    public static final int indexOfPoi(final String url) {
        for (int i = 0; i < poiCount; i++) {
            if (url.equals(poiNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Always ends in a slash: voiceRoot "/Voice" with subVoice "en" gives "/Voices/en/", and with
     * no sub-voice it gives "/Voice/".
     */
    public static final String getVoicePath() {
        if (subVoice != null && subVoice.length() > 0) {
            return voiceRoot + "s/" + subVoice + "/";
        }
        return voiceRoot + "/";
    }

    /**
     * With no sub-skin the result is the empty string, not a folder path.
     */
    public static final String getSkinPath() {
        if (subSkin != null && subSkin.length() > 0) {
            return logRoot + "Skins/" + subSkin;
        }
        return "";
    }

    /**
     * With no sub-menu it falls back to "/Menu1", the same folder that loadMenuConfig reads its
     * bundled resource from.
     */
    public static final String getMenuPath() {
        if (subMenu != null && subMenu.length() > 0) {
            return logRoot + "Menus/" + subMenu;
        }
        return "/Menu1";
    }

    /**
     * A zoom-out map always sends the result to the Atlases folder under logRoot, without touching
     * the file system. Otherwise the first call checks once whether the current map path has an
     * Atlases folder and stores the answer in atlasState. Later calls reuse that answer even if
     * subMap or mapRoot changes, unless atlasState is set back to -1.
     */
    public static final String getAtlasPath() {
        if (zoomOutMap != null && zoomOutMap.length() > 0) {
            return "file:" + logRoot + "Atlases";
        }
        if (atlasState == -1) {
            if (FileStore.exists("file:" + getMapPath() + "/Atlases")) {
                atlasState = 1;
            } else {
                atlasState = 0;
            }
        }
        if (atlasState == 0) {
            return "";
        }
        if (atlasState == 1) {
            return "file:" + getMapPath() + "/Atlases";
        }
        return "";
    }

    public static final String getAtlasDir() {
        return "file:" + logRoot + "Atlases";
    }

    /**
     * Returns the configured zoom-out map name, or "DefaultZoomOut" when it is null or empty.
     */
    public static final String getZoomOutName() {
        if (zoomOutMap != null && zoomOutMap.length() > 0) {
            return zoomOutMap;
        }
        return "DefaultZoomOut";
    }

    /**
     * Returns true when the City0 file could not be opened, which is the inverse of what the name
     * says. A null stream also gives true: is.close() then throws NullPointerException, and the
     * catch block sets the flag.
     */
    private static boolean hasCityDataFile() {
        String file = getMapPath() + "/City0";
        boolean emptyCities = true;

        InputStream is = null;
        try {
            is = FileStore.openStream(file);
            if (is == null) {
                emptyCities = true;
            } else {
                emptyCities = false;
            }
            is.close();
        } catch (Exception e) {
            emptyCities = true;
        }

        return emptyCities;
    }

    /**
     * Refreshes hasCityData after the map path has changed, since loadAll sets it only once.
     */
    public static void checkCityData() {
        hasCityData = hasCityDataFile();
    }

    /**
     * Builds the full saved config as one string of "key : value" lines, which parseLine reads
     * back. The count lines (nbrofdynpoi, nbrOfPlaces) come before their indexed entries because
     * loadConfig allocates the arrays when it reads the counts. The POI arrays must be at least
     * poiCount long and lastCities must already be allocated by loadAll, or the loops throw.
     */
    private static String dumpState() {
        String current = "";
        String ls = lineSeparator;
        current = current + "currentColorScheme : " + colorScheme + ls;
        current = current + "nbrofdynpoi : " + poiCount + ls;
        for (int i = 0; i < poiCount; i++) {
            current = current + "poiUrl_" + i + ": " + poiUrls[i] + ls;
            current = current + "poiImgUrl_" + i + ": " + poiImgUrls[i] + ls;
            current = current + "poiName_" + i + ": " + poiNames[i] + ls;
            current = current + "poiFrequency_" + i + ": " + poiFrequencies[i]
                    + ls;
            current = current + "poilastUpdate_" + i + ": " + poiLastUpdates[i]
                    + ls;
            current = current + "poiwarningsound_" + i + ": "
                    + poiWarningSounds[i] + ls;
            current = current + "poiwarningimage_" + i + ": "
                    + poiWarningImages[i] + ls;
            current = current + "poiusername_" + i + ": " + poiUserNames[i]
                    + ls;
            current = current + "poipwd_" + i + ": " + poiPasswords[i] + ls;
            current = current + "poiwarningdistance_" + i + ": "
                    + poiWarningDistances[i] + ls;
        }
        current = current + "nbrOfPlaces : " + placeCount + ls;
        current = current + "nbrOfRecent : " + recentCount + ls;
        current = current + "nbrOfFav : " + favoriteCount + ls;
        for (int i = 0; i < placeCount; i++) {
            current = current + "placeName_" + i + ": " + placeNames[i] + ls;
        }
        current = current + "map3D : " + map3D + ls;
        current = current + "mapRotate : " + mapRotate + ls;
        current = current + "showFullScreen : " + showFullScreen + ls;
        current = current + "BTName : " + btName + ls;
        current = current + "BTAddress : " + btAddress + ls;
        current = current + "BTKA : " + btKeepAlive + ls;
        current = current + "GPSType : " + gpsType + ls;
        // These lines write fixed values instead of fields. loadConfig has no branch for these
        // keys, so they have no effect on reload.
        current = current + "activeVoice : " + null + ls;
        current = current + "language : " + 0 + ls;
        current = current + "navigationType : " + navigationType + ls;
        current = current + "Uid : " + userUid + ls;
        current = current + "pwd : " + password + ls;
        current = current + "submitNodeTraced : " + bSubmitNodeTraced + ls;
        current = current + "sampleInterval : " + nSampleInterval + ls;
        current = current + "namedTraces : " + false + ls;
        current = current + "submitGPSTraces : " + false + ls;
        current = current + "submitInterval : " + nSubmitInterval + ls;
        current = current + "lastTraceSubmit : " + 0 + ls;
        current = current + "nbrOfMessages : " + 0 + ls;
        current = current + "message_0_0 : Enter City" + ls;
        current = current + "homeServerRoot : " + homeServerRoot + ls;
        current = current + "mocktilex : " + mockTileX + ls;
        current = current + "mocktiley : " + mockTileY + ls;
        current = current + "backlighton : " + backlightOn + ls;
        current = current + "volume : " + volume + ls;
        current = current + "VoiceRoot : " + voiceRoot + ls;
        current = current + "MapRoot : " + mapRoot + ls;
        current = current + "LogRoot : " + logRoot + ls;
        current = current + "MenuRoot : " + menuRoot + ls;
        current = current + "Slanguage : " + slanguage + ls;
        // LastCity lines are written without a space before the colon. parseLine accepts this
        // because ':' also ends the index.
        for (int i = 0; i < lastCityCount; i++) {
            current = current + "LastCity_" + i + ":" + lastCities[i] + ls;
        }
        current = current + "binaryConfig : " + binaryConfig + ls;
        current = current + "visiblepoitypes : " + visiblePoiTypes + ls;
        current = current + "recentGPX : " + recentGpx + ls;
        current = current + "favoriteGPX : " + favoriteGpx + ls;
        current = current + "tomtomlist : " + tomtomList + ls;
        current = current + "capturestring : " + captureString + ls;
        current = current + "audiocapturestring : " + audioCaptureString + ls;
        current = current + "videocapturestring : " + videoCaptureString + ls;
        current = current + "zoomoutmap : " + zoomOutMap + ls;
        current = current + "detailmap : " + detailMap + ls;
        current = current + "submap : " + subMap + ls;
        current = current + "subvoice : " + subVoice + ls;
        current = current + "subskin : " + subSkin + ls;
        current = current + "submenu : " + subMenu + ls;
        current = current + "charactermap : " + characterMap + ls;
        current = current + "rotatemode : " + rotateMode + ls;
        current = current + "citycachsize : " + cityCacheSize + ls;
        current = current + "suspensiondistance : " + suspensionDistance + ls;
        current = current + "fastangle : " + fastAngle + ls;
        return current;
    }

    /**
     * Clamps the requested size to lastCityCount, sets every slot from that size upward to -1 and
     * makes it the new cityCacheSize. For example, with 5 slots, newCount 3 clears slots 3 and 4
     * and sets the size to 3, while newCount 9 is clamped to 5 and clears nothing.
     */
    static void trimLastCities(final int newCount) {
        int count = newCount;
        if (count > lastCityCount) {
            count = lastCityCount;
        }
        for (int i = count; i < AppConfig.lastCityCount; i++) {
            lastCities[i] = -1;
        }
        cityCacheSize = count;
    }

    /**
     * Moves city to slot 0 and shifts the older entries down by one, skipping copies of city.
     * Slots at or beyond cityCacheSize are set to -1. The snapshot in oldLastCities is needed
     * because the loop writes into the same array it reads from.
     */
    static void addLastCity(final int city) {
        int oldLastCities[] = new int[lastCityCount];
        for (int i = 0; i < lastCityCount; i++) {
            oldLastCities[i] = lastCities[i];
        }
        int skip = 0;
        // Tracing [1,2,9,4,5] with city 9 and size 5: slots 1 and 2 get 1 and 2, then old 9 is
        // skipped and slot 3 gets 4. The loop stops when i + skip reaches 4, so slot 4 keeps its
        // old 5, and the result is [9,1,2,4,5]. With no match, old slot 4 is dropped.
        for (int i = 0; (i + skip) < (lastCityCount - 1); i++) {
            while (oldLastCities[i + skip] == city) {
                skip++;
            }

            if ((i + 1) < cityCacheSize) {
                AppConfig.lastCities[i + 1] = oldLastCities[i + skip];
            } else {
                AppConfig.lastCities[i + 1] = -1;
            }
        }

        // With a cache size of 0, slot 0 is left as is, so nothing new is remembered.
        if (cityCacheSize > 0) {
            AppConfig.lastCities[0] = city;
        }
    }

    /**
     * Overwrites record 1, the user config, with the current settings. setRecord needs that record
     * to exist, which loadAll ensures by seeding the store. It is synchronized, so two saves
     * cannot interleave their open/set/close sequences on the shared store. A failure is printed,
     * and the store is closed if it had been opened.
     */
    public static synchronized void saveRecordStore() {

        RecordStore localRS = null;
        String current = dumpState();
        try {
            byte[] contentBytes = current.getBytes();
            localRS = RecordStore.openRecordStore("OSMN", true);
            localRS.setRecord(1, contentBytes, 0, contentBytes.length);
            localRS.closeRecordStore();
        } catch (Exception e) {
            System.out
                    .println("Exception while performing recordstore save");
            if (localRS != null) {
                try {
                    localRS.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Reads one line starting at startIndex into line and returns the index just after its '\n'.
     * It returns -1 when no line feed follows, so a last line without one is not read. The key
     * ends at the first '_', space or ':'. After a '_' come an index and, after a second '_', a
     * sub-index, each ended by the next separator. Only the first ':' starts the value, so colons
     * inside values such as URLs are kept.
     */
    private static int parseLine(final byte[] bytes, final ConfigLine line,
            final int startIndex) {
        int valueStart = 0;
        int keyIndision = -1;
        int indexIndision = -1;
        int subIndexIndision = -1;
        int indexEnd = -1;
        int subIndexEnd = -1;
        boolean ascii = false;

        line.reset();

        // Trace for "linecolor_0_12: 255\r\n" from position 0. The '_' at 9 sets key "linecolor"
        // and starts the index at 10. The '_' at 11 parses index 0 and starts the sub-index at 12.
        // The ':' at 14 sets valueStart 15 and parses sub-index 12. The '\n' at 20 takes 4 bytes "
        // 255", which trim to "255".
        for (int i = startIndex; i < bytes.length; i++) {
            if (bytes[i] == '\n') {
                // A CR before the line feed is left out of the value. Only this branch decodes as
                // UTF-8, falling back to the default encoding. Lines ending in LF alone are always
                // decoded with the platform default.
                if (bytes[i - 1] == '\r') {
                    if ((i - valueStart - 1) == 0) {
                        line.value = null;
                    } else {
                        try {
                            line.value = (new String(bytes, valueStart, i
                                    - valueStart - 1, "UTF-8")).trim();
                        } catch (Exception e) {
                            line.value = (new String(bytes, valueStart, i
                                    - valueStart - 1)).trim();
                        }
                    }
                } else {
                    if ((i - valueStart) == 0) {
                        line.value = null;
                    } else {
                        line.value = (new String(bytes, valueStart, i
                                - valueStart)).trim();
                    }
                }
                // An empty value, or one that is only spaces, is stored as null. Callers that read
                // line.value directly must accept null.
                if (line.value != null && line.value.equals("")) {
                    line.value = null;
                }
                return i + 1;
            }
            if (bytes[i] == ':' && !ascii) {
                valueStart = i + 1;
                ascii = true;
            }
            // Once the key, index and sub-index are done, later spaces and underscores fall
            // through every branch, so they can appear freely inside values.
            if (bytes[i] == '_' || bytes[i] == ' ' || bytes[i] == ':') {
                if (keyIndision == -1) {
                    keyIndision = i;
                    line.key = new String(bytes, startIndex, keyIndision
                            - startIndex).trim();
                    if (bytes[i] == '_' && valueStart == 0 && indexIndision == -1) {
                        indexIndision = i + 1;
                    }
                } else if (indexIndision > 0 && indexEnd < 0) {
                    indexEnd = i;
                    // Integer.parseInt throws NumberFormatException on a non-numeric index, and
                    // nothing here or in loadConfig catches it.
                    line.index = Integer.parseInt(new String(bytes,
                            indexIndision, indexEnd - indexIndision).trim());
                    // check for second index
                    if (bytes[i] == '_' && valueStart == 0
                            && indexIndision != -1) {
                        subIndexIndision = i + 1;
                    }
                } else if (subIndexIndision > 0 && subIndexEnd < 0) {
                    subIndexEnd = i;
                    line.subIndex = Integer.parseInt(new String(bytes,
                            subIndexIndision, subIndexEnd - subIndexIndision)
                            .trim());
                }
            }
        }
        return -1;
    }

    /**
     * Every branch is checked for every line, without else, so each key needs its own test. Lines
     * keyed to arrays that have not been allocated yet throw. Colour-scheme lines for any scheme
     * other than the current colorScheme are ignored, so the "currentColorScheme" line must be
     * read before them. loadAll does this by reading the user record before the way config.
     */
    public static void loadConfig(final byte bytes[]) {
        int offset = 0;
        ConfigLine line = new ConfigLine();
        while ((offset = parseLine(bytes, line, offset)) > 0) {
            if (line.key.equals("item")) {
                items[line.index] = line.value;
            }

            // read color scheme
            if (line.key.equals("currentColorScheme")) {
                colorScheme = line.asInt();
            }

            if (line.key.equals("poiUrl")) {
            }
            if (line.key.equals("BTName")) {
                btName = line.value;
            }
            if (line.key.equals("BTAddress")) {
                btAddress = line.value;
            }
            if (line.key.equals("BTKA")) {
                btKeepAlive = line.asBoolean();
            }
            // read the gps type
            if (line.key.equals("GPSType")) {
                gpsType = line.asInt();
            }
            // read 3D
            if (line.key.equals("map3D")) {
                map3D = line.asBoolean();
            }
            if (line.key.equals("mapRotate")) {
                mapRotate = line.asBoolean();
            }
            if (line.key.equals("showFullScreen")) {
                showFullScreen = line.asBoolean();
            }

            // read navigationType
            if (line.key.equals("navigationType")) {
                navigationType = line.asInt();
            }

            // read user id
            if (line.key.equals("Uid")) {
                userUid = line.value;
            }
            // read password
            if (line.key.equals("pwd")) {
                password = line.value;
            }

            // read submit interval
            if (line.key.equals("submitInterval")) {
                nSubmitInterval = line.asInt();
            }
            // read sample interval
            if (line.key.equals("sampleInterval")) {
                nSampleInterval = line.asInt();
            }

            // read mocktilex
            if (line.key.equals("mocktilex")) {
                mockTileX = line.asInt();
            }
            // read mocktiley
            if (line.key.equals("mocktiley")) {
                mockTileY = line.asInt();
            }

            // read backlighton
            if (line.key.equals("backlighton")) {
                backlightOn = line.asBoolean();
            }

            // read volume
            if (line.key.equals("volume")) {
                volume = line.asInt();
            }

            // how many places have been linked
            if (line.key.equals("nbrOfPlaces")) {
                placeCount = line.asInt();
                placeNames = new String[placeCount];
            }
            if (line.key.equals("nbrOfRecent")) {
                recentCount = line.asInt();
            }
            if (line.key.equals("nbrOfFav")) {
                favoriteCount = line.asInt();
            }

            // fill places
            if (line.key.equals("placeName")) {
                placeNames[line.index] = line.value;
            }

            // read linecolor
            if (line.key.equals("linecolor") && colorScheme == line.index) {
                lineColors[line.subIndex] = line.asInt();
            }
            if (line.key.equals("fillColor") && colorScheme == line.index) {
                fillColors[line.subIndex] = line.asInt();
            }

            if (line.key.equals("width") && colorScheme == line.index) {
                lineWidths[line.subIndex] = (short) line.asInt();
            }

            // read area
            if (line.key.equals("area") && colorScheme == line.index) {
                areaFlags[line.subIndex] = line.asBoolean();
            }
            if (line.key.equals("width") && colorScheme == line.index) {
                lineWidths[line.subIndex] = (short) line.asInt();
            }
            if (line.key.equals("dotted") && colorScheme == line.index) {
                dottedFlags[line.subIndex] = line.asBoolean();
            }

            // read level
            if (line.key.equals("level") && colorScheme == line.index) {
                levels[line.subIndex] = line.asInt();
            }
            // read type
            if (line.key.equals("typename") && colorScheme == line.index) {
                typeNames[line.subIndex] = line.value;
            }

            // read default speed
            if (line.key.equals("defaultspeed") && colorScheme == line.index) {
                defaultSpeeds[line.subIndex] = line.asInt();
                // A defaultspeed of 0 would make this integer division throw ArithmeticException.
                travelTimes[line.subIndex] = 10000
                        / defaultSpeeds[line.subIndex];
            }

            // read max zoom
            if (line.key.equals("maxzoom") && colorScheme == line.index) {
                maxZooms[line.subIndex] = line.asInt();
            }

            // read weights, the weight table number follows the key
            if (line.key.startsWith("weight") && colorScheme == line.index) {
                // The table number is the text after "weight" in the key: "weight2_0_5 : 7" stores
                // 7 in weights[2][5] when scheme 0 is current. weights has four tables, so the
                // number must be 0 to 3.
                int wt = Integer.parseInt(line.key.substring(6));
                weights[wt][line.subIndex] = line.asInt();
            }

            // read number of menus
            if (line.key.equals("menuNbr")) {
                // initMenus replaces all the menu arrays, so a "menuNbr" line discards any menu
                // values read before it and must come before the MenuIcon and Menu lines.
                nbrOfMenus = line.asInt();
                initMenus();
            }
            if (line.key.equals("MenuIcondefault")) {
                menuIconDefault[line.index][line.subIndex] = line.value;
            }
            if (line.key.equals("MenuIconpositionX1")) {
                menuIconX1[line.index][line.subIndex] = line.asInt();
            }
            if (line.key.equals("MenuIconpositionY1")) {
                menuIconY1[line.index][line.subIndex] = line.asInt();
            }
            if (line.key.equals("MenuIconpositionX2")) {
                menuIconX2[line.index][line.subIndex] = line.asInt();
            }
            if (line.key.equals("MenuIconpositionY2")) {
                menuIconY2[line.index][line.subIndex] = line.asInt();
            }
            if (line.key.equals("MenuIconcaption")) {
                menuIconCaption[line.index][line.subIndex] = line.value;
            }
            if (line.key.equals("MenuIconcommand")) {
                menuIconCommand[line.index][line.subIndex] = line.value;
            }
            if (line.key.equals("MenuIconenabledtrigger")) {
                menuIconEnabledTrigger[line.index][line.subIndex] = line.value;
            }
            if (line.key.equals("MenuIcontoggle")) {
                menuIconToggle[line.index][line.subIndex] = line.value;
            }
            if (line.key.equals("MenuIconalternateimage")) {
                menuIconAlternateImage[line.index][line.subIndex] = line.value;
            }
            if (line.key.equals("MenuIconcaptionalternate")) {
                menuIconCaptionAlternate[line.index][line.subIndex] = line.value;
            }
            if (line.key.equals("MenuBackColor")) {
                menuBackColor[line.index] = line.asInt();
            }
            if (line.key.equals("MenuFontColor")) {
                menuFontColor[line.index] = line.asInt();
            }
            if (line.key.equals("MenuFontColor2")) {
                menuFontColor2[line.index] = line.asInt();
            }
            if (line.key.equals("MenuImageType")) {
                // "tile" maps to 1, "center" to 2, and any other text to 0.
                menuImageType[line.index] = 0;
                if (line.value.equals("tile")) {
                    menuImageType[line.index] = 1;
                }
                if (line.value.equals("center")) {
                    menuImageType[line.index] = 2;
                }
            }

            // read menu sounds
            if (line.key.equals("MenuEntrySound")) {
                menuEntrySound[line.index] = line.value;
            }
            if (line.key.equals("MenuExitSound")) {
                menuExitSound[line.index] = line.value;
            }
            if (line.key.equals("MenuSelectColor")) {
                menuSelectColor[line.index] = line.asInt();
            }
            if (line.key.equals("MenuName")) {
                menuName[line.index] = line.value;
            }
            if (line.key.equals("MenuBackIcon")) {
                menuBackIcon[line.index] = line.value;
            }
            if (line.key.equals("MenuAnnimationType")) {
                menuAnimationType[line.index] = line.asInt();
            }

            if (line.key.equals("MenuIcondisableimage")) {
                menuIconDisableImage[line.index][line.subIndex] = line.value;
            }

            // get voice
            if (line.key.equals("VoiceRoot")) {
                // Empty values arrive as null, so each root is turned back into "" so that the
                // path getters can append to it.
                voiceRoot = line.value;
                if (voiceRoot == null) {
                    voiceRoot = "";
                }
            }

            // get map
            if (line.key.equals("MapRoot")) {
                mapRoot = line.value;
                if (mapRoot == null) {
                    mapRoot = "";
                }
            }

            // get log
            if (line.key.equals("LogRoot")) {
                logRoot = line.value;
                if (logRoot == null) {
                    logRoot = "";
                }
            }

            // get menu
            if (line.key.equals("MenuRoot")) {
                menuRoot = line.value;
                if (menuRoot == null) {
                    menuRoot = "";
                }
            }

            if (line.key.equals("LastCity")) {
                // The index must be below lastCityCount, since lastCities has exactly that many
                // slots.
                lastCities[line.index] = line.asInt();
            }

            if (line.key.equals("maxpoitypename")) {
                poiTypeCount = line.asInt();
                poiTypeNames = new String[poiTypeCount];
                typeGroups = new int[poiTypeCount];
                poiTypeImages = new String[poiTypeCount];
            }

            if (line.key.equals("maxgroupname")) {
                groupCount = line.asInt();
                groupNames = new String[groupCount];
                groupImages = new String[groupCount];
            }

            if (line.key.equals("poitypename")) {
                poiTypeNames[line.index] = line.value;
            }
            if (line.key.equals("image")) {
                poiTypeImages[line.index] = line.value;
            }

            if (line.key.equals("typegroup")) {
                typeGroups[line.index] = line.asInt();
            }

            if (line.key.equals("groupname")) {
                groupNames[line.index] = line.value;
            }
            if (line.key.equals("groupimage")) {
                groupImages[line.index] = line.value;
            }

            if (line.key.equals("binaryConfig")) {
                binaryConfig = line.asText();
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

            if (line.key.equals("visiblepoitypes")) {
                visiblePoiTypes = line.value;
            }

            if (line.key.equals("recentGPX")) {
                recentGpx = line.value;
            }

            if (line.key.equals("favoriteGPX")) {
                favoriteGpx = line.value;
            }

            if (line.key.equals("tomtomlist")) {
                tomtomList = line.value;
            }

            if (line.key.equals("capturestring")) {
                captureString = line.asText();
            }
            if (line.key.equals("audiocapturestring")) {
                audioCaptureString = line.asText();
            }
            if (line.key.equals("videocapturestring")) {
                videoCaptureString = line.asText();
            }

            if (line.key.equals("zoomoutmap")) {
                zoomOutMap = line.asText();
            }

            if (line.key.equals("detailmap")) {
                detailMap = line.asText();
            }

            if (line.key.equals("submap")) {
                subMap = line.asText();
            }

            if (line.key.equals("subvoice")) {
                subVoice = line.asText();
            }

            if (line.key.equals("subskin")) {
                subSkin = line.asText();
            }

            if (line.key.equals("submenu")) {
                subMenu = line.asText();
            }

            if (line.key.equals("Slanguage")) {
                slanguage = line.asText();
            }

            // Resets the POI arrays to the stated count. Any POI entries read before this line may
            // be lost, depending on what FileStore.extend keeps.
            if (line.key.equals("nbrofdynpoi")) {
                poiCount = line.asInt();
                resizePois(poiCount);
            }
            if (line.key.equals("poiUrl")) {
                // poiUrl is the only POI key that grows the arrays itself. The other POI keys
                // index straight into arrays that a previous nbrofdynpoi or poiUrl line has sized.
                if (poiUrls == null) {
                    resizePois(line.index + 1);
                }
                if (poiUrls.length < line.index + 1) {
                    resizePois(line.index + 1);
                }
                poiUrls[line.index] = line.asRaw();
            }
            if (line.key.equals("poiImgUrl")) {
                poiImgUrls[line.index] = line.asRaw();
            }
            if (line.key.equals("poiName")) {
                poiNames[line.index] = line.asRaw();
            }
            if (line.key.equals("poiFrequency")) {
                poiFrequencies[line.index] = line.asInt();
            }
            if (line.key.equals("poilastUpdate")) {
                poiLastUpdates[line.index] = line.asLong();
            }
            if (line.key.equals("poiwarningsound")) {
                poiWarningSounds[line.index] = line.asRaw();
            }
            if (line.key.equals("poiwarningimage")) {
                poiWarningImages[line.index] = line.asRaw();
            }
            if (line.key.equals("poiusername")) {
                poiUserNames[line.index] = line.asRaw();
            }
            if (line.key.equals("poipwd")) {
                poiPasswords[line.index] = line.asRaw();
            }
            if (line.key.equals("poiwarningdistance")) {
                poiWarningDistances[line.index] = line.asInt();
            }

            if (line.key.equals("charactermap")) {
                characterMap = line.asRaw();
            }

            if (line.key.equals("rotatemode")) {
                rotateMode = line.asInt();
            }
            if (line.key.equals("citycachsize")) {
                cityCacheSize = line.asInt();
            }
            if (line.key.equals("suspensiondistance")) {
                suspensionDistance = line.asInt();
            }

            if (line.key.equals("fastangle")) {
                fastAngle = line.asInt();
            }

        }
    }

    /**
     * Compares case-insensitively, so "//Local" and "//LOCAL" also count. mapRoot is never null
     * here, because loadConfig turns a null MapRoot into "".
     */
    private static boolean isLocalMap() {
        return mapRoot.toLowerCase().startsWith("//local");
    }

    /**
     * Deletes the whole "OSMN" store if it holds any record. The next loadAll then finds fewer
     * than two records and seeds it again from the bundled UserConfig.
     */
    public static void resetRecordStore() {
        RecordStore localRS = null;
        try {
            localRS = RecordStore.openRecordStore("OSMN", true);
            System.out.println("Config has " + localRS.getNumRecords()
                    + " records");
            Log.log("Config has " + localRS.getNumRecords() + " records");
            int numRecords = localRS.getNumRecords();
            System.out.println("recreatin RMS");
            localRS.closeRecordStore();

            if (numRecords > 0) {
                RecordStore.deleteRecordStore("OSMN");
            }
        } catch (Exception e) {
            Log.log("Error reseting RMS : " + e.getMessage());
        }
    }

    /**
     * The table defaults are set before any config is read, so types that have no config lines
     * keep max zoom 13, speed 60 (travel time 166) and zero weights. Errors in the record-store
     * phase are printed and the defaults are kept, but loading of the way, POI and menu configs
     * still continues.
     */
    public static void loadAll() {
        RecordStore localRS = null;

        lineColors = new int[256];
        fillColors = new int[256];

        lineWidths = new short[256];
        areaFlags = new boolean[256];
        dottedFlags = new boolean[256];

        levels = new int[256];
        typeNames = new String[256];
        defaultSpeeds = new int[256];
        travelTimes = new int[256];
        maxZooms = new int[256];
        weights = new int[4][256];

        for (int i = 0; i < 256; i++) {
            maxZooms[i] = 13;
            defaultSpeeds[i] = 60;
            travelTimes[i] = 10000 / defaultSpeeds[i];
        }

        for (int wt = 0; wt < 4; wt++) {
            for (int j = 0; j < 256; j++) {
                weights[wt][j] = 0;
            }
        }

        lastCities = new int[AppConfig.lastCityCount];
        for (int i = 0; i < AppConfig.lastCityCount; i++) {
            lastCities[i] = -1;
        }

        try {
            localRS = RecordStore.openRecordStore("OSMN", true);
            System.out.println("Config has " + localRS.getNumRecords()
                    + " records");
            Log.log("Config has " + localRS.getNumRecords() + " records");
            int numRecords = localRS.getNumRecords();
            // A store with fewer than two records is rebuilt with record 1 holding the bundled
            // user config and record 2 holding two zero bytes. Record 1 is what loadAll reads and
            // saveRecordStore overwrites.
            if (numRecords < 2) {
                System.out.println("recreatin RMS");
                localRS.closeRecordStore();
                if (numRecords > 0) {
                    RecordStore.deleteRecordStore("OSMN");
                }
                localRS = RecordStore.openRecordStore("OSMN", true);
                byte configBytes[] = FileStore.readResource("/Config/UserConfig");
                localRS.addRecord(configBytes, 0, configBytes.length);
                byte currentStartBytes[] = new byte[2];
                localRS.addRecord(currentStartBytes, 0, currentStartBytes.length);
            }
            byte localConfigData[] = localRS.getRecord(1);
            localRS.closeRecordStore();
            // The user config is read first because it sets mapRoot, subMap, subMenu and
            // colorScheme. The file lookups and colour-scheme filter below depend on those values.
            loadConfig(localConfigData);
            hasCityData = hasCityDataFile();
            System.gc();
            System.gc();

        } catch (Exception e) {
            System.out.println("Exception while performing recordstore startup : " + e.getMessage());
            if (localRS != null) {
                try {
                    localRS.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }

        byte bytes[] = null;
        // For a local map, the map folder's WayConfig is preferred. If it is missing, the bundled
        // resource is used, so the type tables are always filled.
        if (isLocalMap()) {
                bytes = FileStore.readFile(FileStore.resolvePath(mapRoot) + "/Config/WayConfig");
        }
        if (bytes == null) {
            bytes = FileStore.readResource("/Config/WayConfig");
        }

        loadConfig(bytes);

        // POIConfig is optional and is read only when the current map path has one.
        bytes = FileStore.readFile(getMapPath() + "/POIConfig");

        if (bytes != null) {
            loadConfig(bytes);
        }

        loadMenuConfig();
    }

    /**
     * Each per-icon array is sized nbrOfMenus by nbrOfIcons (7 by 6 with the field defaults) and
     * starts empty. Per-menu colours get fixed defaults, and sounds, names and back icons start as
     * null.
     */
    private static void initMenus() {
        menuIconDefault = new String[nbrOfMenus][nbrOfIcons];
        menuIconX1 = new int[nbrOfMenus][nbrOfIcons];
        menuIconY1 = new int[nbrOfMenus][nbrOfIcons];
        menuIconX2 = new int[nbrOfMenus][nbrOfIcons];
        menuIconY2 = new int[nbrOfMenus][nbrOfIcons];
        menuIconCaption = new String[nbrOfMenus][nbrOfIcons];
        menuIconCommand = new String[nbrOfMenus][nbrOfIcons];
        menuIconEnabledTrigger = new String[nbrOfMenus][nbrOfIcons];
        menuIconToggle = new String[nbrOfMenus][nbrOfIcons];
        menuIconAlternateImage = new String[nbrOfMenus][nbrOfIcons];
        menuIconDisableImage = new String[nbrOfMenus][nbrOfIcons];
        menuIconCaptionAlternate = new String[nbrOfMenus][nbrOfIcons];

        menuBackColor = new int[nbrOfMenus];
        menuFontColor = new int[nbrOfMenus];
        menuFontColor2 = new int[nbrOfMenus];
        menuImageType = new int[nbrOfMenus];
        menuBackIcon = new String[nbrOfMenus];
        menuEntrySound = new String[nbrOfMenus];
        menuExitSound = new String[nbrOfMenus];
        menuName = new String[nbrOfMenus];
        menuSelectColor = new int[nbrOfMenus];
        menuAnimationType = new int[nbrOfMenus];

        for (int i = 0; i < nbrOfMenus; i++) {
            menuBackColor[i] = 0xa0a0ff;
            menuFontColor[i] = 0xffffff;
            menuFontColor2[i] = 0x4040c0;
            menuImageType[i] = 0;
            menuBackIcon[i] = null;
            menuAnimationType[i] = 0;

            menuEntrySound[i] = null;
            menuExitSound[i] = null;

            menuSelectColor[i] = 0x5050a0;
            menuName[i] = null;
        }
    }

    /**
     * Resizes each POI array to size through FileStore.extend and sets poiCount to size, so the
     * count and every array length stay equal.
     */
    public static void resizePois(final int size) {
        poiCount = size;
        poiUrls = FileStore.extend(poiUrls, size);
        poiImgUrls = FileStore.extend(poiImgUrls, size);
        poiNames = FileStore.extend(poiNames, size);
        poiFrequencies = FileStore.extend(poiFrequencies, size);
        poiLastUpdates = FileStore.extend(poiLastUpdates, size);
        poiWarningSounds = FileStore.extend(poiWarningSounds, size);
        poiWarningImages = FileStore.extend(poiWarningImages, size);
        poiUserNames = FileStore.extend(poiUserNames, size);
        poiPasswords = FileStore.extend(poiPasswords, size);
        poiWarningDistances = FileStore.extend(poiWarningDistances, size);
        poiCount = size;
    }

    /**
     * Removes entry pos from every POI array. poiCount is taken from the shortened poiUrls, so it
     * stays equal to the array lengths.
     */
    public static void removePoi(final int pos) {
        poiUrls = FileStore.removeAt(poiUrls, pos);
        poiCount = poiUrls.length;
        poiImgUrls = FileStore.removeAt(poiImgUrls, pos);
        poiNames = FileStore.removeAt(poiNames, pos);
        poiFrequencies = FileStore.removeAt(poiFrequencies, pos);
        poiLastUpdates = FileStore.removeAt(poiLastUpdates, pos);
        poiWarningSounds = FileStore.removeAt(poiWarningSounds, pos);
        poiWarningImages = FileStore.removeAt(poiWarningImages, pos);
        poiUserNames = FileStore.removeAt(poiUserNames, pos);
        poiPasswords = FileStore.removeAt(poiPasswords, pos);
        poiWarningDistances = FileStore.removeAt(poiWarningDistances, pos);
    }

    /**
     * Reads POIConfig again from the current map path, for use after the map path has changed. If
     * the folder has no such file, the POI fields are left as they are.
     */
    public static void loadPoiConfig() {
        byte bytes[] = null;
        bytes = FileStore.readFile(getMapPath() + "/POIConfig");

        if (bytes != null) {
            loadConfig(bytes);
        }

    }

    /**
     * Uses the menu folder's MenuConfig only for local maps, and otherwise the bundled
     * "/Menu1/MenuConfig".
     */
    public static void loadMenuConfig() {
        byte bytes[] = null;
        if (isLocalMap()) {
            bytes = FileStore.readFile(getMenuPath() + "/MenuConfig");
        }
        if (bytes == null) {
            bytes = FileStore.readResource("/Menu1/MenuConfig");
        }

        loadConfig(bytes);
        System.gc();
    }

    /**
     * Both fields are restored from the "suspensiondistance" and "fastangle" lines and written
     * back by dumpState. Being static, they are usable before this point in the file.
     */
    public static int suspensionDistance = 0;
    public static int fastAngle = 0;
}
