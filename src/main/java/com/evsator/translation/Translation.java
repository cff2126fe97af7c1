package com.evsator.translation;

import com.evsator.collections.TrafficUtils;
import com.evsator.ui.AppConfig;

/**
 * UI strings by id (0..300), kept in AppConfig.items. The bundled English strings (jar
 * /Translation/Default, lines "item_N : text") load on first use, so get() answers even from
 * static initialisers before init. A language "Lang_x" is a file of the same format in
 * logRoot + "Config/" that overrides the bundled strings it names; "Default" keeps them. A
 * character map (setting charactermap, file "CharMap_x" in the same folder) has one
 * "c : text" line per character c to replace in map names.
 */
public final class Translation {

    private static final String DEFAULT_STRINGS = "/Translation/Default";

    private static boolean loaded = false;
    private static char[] mapFrom = new char[0];
    private static String[] mapTo = new String[0];

    /** The text for id, or the id as text when no string has it. */
    public static String get(int id) {
        if (!loaded) {
            loadDefault();
        }
        String text = (id >= 0 && id < AppConfig.items.length) ? AppConfig.items[id] : null;
        return text != null ? text : Integer.toString(id);
    }

    public static void init(String lang) {
        loadDefault();
        if (lang != null && !lang.equals("Default") && !lang.equals("New")) {
            byte[] strings = TrafficUtils.readConfig(AppConfig.logRoot + "Config/" + lang);
            if (strings != null) {
                AppConfig.parseConfig(strings, 1);
            }
        }
        loadCharMap(AppConfig.characterMap);
    }

    /** "Default" followed by the Lang_ files found in logRoot + "Config/". */
    public static String[] getAvailableList() {
        return TrafficUtils.listFiles("file:" + AppConfig.logRoot + "Config/", 2, "Default", null);
    }

    /** Upper case for the ISO-8859-1 letters CLDC's String.toUpperCase leaves alone (e.g. é). */
    public static String toUpper(String s) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u00e0' && c <= '\u00fe' && c != '\u00f7') {
                c = (char) (c - 0x20);
            } else if (c >= 'a' && c <= 'z') {
                c = (char) (c - 0x20);
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Replaces each character named in the character map; unchanged without a map. */
    public static String doCharMap(String s) {
        if (s == null || mapFrom.length == 0) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int k = 0;
            while (k < mapFrom.length && mapFrom[k] != c) {
                k++;
            }
            if (k < mapFrom.length) {
                out.append(mapTo[k]);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static void loadDefault() {
        loaded = true;
        for (int i = 0; i < AppConfig.items.length; i++) {
            AppConfig.items[i] = null;
        }
        byte[] strings = TrafficUtils.loadBytes(DEFAULT_STRINGS);
        if (strings != null) {
            AppConfig.parseConfig(strings, 1);
        }
    }

    private static void loadCharMap(String name) {
        mapFrom = new char[0];
        mapTo = new String[0];
        if (name == null || name.length() == 0) {
            return;
        }
        byte[] bytes = TrafficUtils.readConfig(AppConfig.logRoot + "Config/" + name);
        if (bytes == null) {
            return;
        }
        String text;
        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception e) {
            text = new String(bytes);
        }
        int count = 0;
        char[] from = new char[text.length()];
        String[] to = new String[text.length()];
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int colon = line.indexOf(':', 1);
            if (line.length() > 0 && colon > 0) {
                from[count] = line.charAt(0);
                to[count++] = line.substring(colon + 1).trim();
            }
            start = end + 1;
        }
        mapFrom = new char[count];
        mapTo = new String[count];
        System.arraycopy(from, 0, mapFrom, 0, count);
        System.arraycopy(to, 0, mapTo, 0, count);
    }
}
