/*
 * Parses the menu configuration shipped as classpath resource /Menu1/MenuConfig and checks every
 * icon of every menu against the arrays AppConfig fills. The test then calls
 * AppController.handleMenuAction with command strings to check the state each one changes and the
 * boolean it returns. Tests that change static AppConfig fields save them first and restore them
 * in finally.
 */
package com.evsator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsator.cache.GeoPoint2;
import com.evsator.cache.Waypoint;
import com.evsator.collections.TrafficUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The shipped /Menu1/MenuConfig, read by AppConfig.parseConfig (section 5), and the menu actions
 * that change state (AppController.handleMenuAction).
 */
public class MenuConfigTest {

    /**
     * Copies a classpath resource byte by byte into an array. assertNotNull fails with the
     * resource name when it is missing.
     */
    private static byte[] resource(String name) throws Exception {
        InputStream in = MenuConfigTest.class.getResourceAsStream(name);
        assertNotNull(name, in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            out.write(c);
        }
        return out.toByteArray();
    }

    @Test
    public void shippedMenuParsesAndEveryItemLeadsSomewhere() throws Exception {
        // The argument 5 selects the menu section of the configuration format.
        AppConfig.parseConfig(resource("/Menu1/MenuConfig"), 5);
        int menus = AppConfig.menuNames.length;
        assertEquals(10, menus);
        assertEquals("Main", AppConfig.menuNames[0]);
        assertEquals("Return", AppConfig.menuIconCommands[0][5]); // back to the navigation map
        assertEquals(1, AppConfig.menuAnimationTypes[0]);
        Set<String> commands = new HashSet<String>();
        for (int m = 0; m < menus; m++) {
            // Each menu has menuItemCount icons, and each icon needs a caption, a box with X1 < X2
            // and Y1 < Y2, and an image file.
            for (int i = 0; i < AppConfig.menuItemCount; i++) {
                String cmd = AppConfig.menuIconCommands[m][i];
                commands.add(cmd);
                assertNotNull(m + "/" + i, AppConfig.menuIconCaptions[m][i]);
                assertTrue(AppConfig.menuIconX1[m][i] < AppConfig.menuIconX2[m][i]);
                assertTrue(AppConfig.menuIconY1[m][i] < AppConfig.menuIconY2[m][i]);
                // the icon is a PNG next to the config
                byte[] png = resource("/Menu1/" + AppConfig.menuIconDefaults[m][i]);
                // 0x89 is the first byte of the PNG signature.
                assertEquals((byte) 0x89, png[0]);
                // AppController reads the menu number from char 6 of menu_?N
                if (cmd.startsWith("menu_")) {
                    // substring(6) skips the five letters of "menu_" and the one character after
                    // them; the rest must parse as a menu number.
                    int target = Integer.parseInt(cmd.substring(6));
                    // The target must be a real menu other than Main (index 0).
                    assertTrue(cmd, target > 0 && target < menus);
                }
            }
        }
        // A class name can serve directly as an icon command.
        assertEquals("wt.api.demo.Demo1", AppConfig.menuIconCommands[5][3]);
        for (String cmd : new String[] {"mode_car", "mode_bike", "mode_foot", "mode_hybrid", "cancelnav",
                "nextwpt", "prevwpt", "clearloaded", "exportGPX", "cleartrace", "sportconfig", "navconfig",
                "toggle_5", "info", "PI_1"}) {
            // Each listed command must appear on at least one icon.
            assertTrue(cmd, commands.contains(cmd));
        }
    }

    @Test
    public void menuActionsCancelTheRouteStepWaypointsAndFlipFlags() {
        String flags = AppConfig.binaryConfig;
        try {
            AppConfig.binaryConfig = "00913FF"; // flag 38 off: a waypoint is picked, not routed to
            AppController c = new AppController(null);
            c.destinationPoint = new GeoPoint2(34250043, 52586658, (byte) 0);
            c.routeDirty = true;
            // cancelnav returns false and clears both the destination and routeDirty.
            assertFalse(c.handleMenuAction("cancelnav"));
            assertNull(c.destinationPoint);
            assertFalse(c.routeDirty);

            c.tracePoints = new Waypoint[] {new Waypoint(1, 2, "a"), new Waypoint(3, 4, "b")};
            // waypointIndex is static, and -1 means no waypoint is selected.
            AppController.waypointIndex = -1;
            c.handleMenuAction("nextwpt");
            assertEquals(0, AppController.waypointIndex);
            c.handleMenuAction("nextwpt");
            assertEquals(1, AppController.waypointIndex);
            c.handleMenuAction("nextwpt");
            assertEquals(-1, AppController.waypointIndex); // past the last: none
            c.handleMenuAction("prevwpt");
            // prevwpt from none goes to the last waypoint, index 1 of 2.
            assertEquals(1, AppController.waypointIndex);
            c.handleMenuAction("clearloaded");
            // clearloaded drops the loaded points and resets the index to none.
            assertNull(c.tracePoints);
            assertEquals(-1, AppController.waypointIndex);

            // With "00913FF", flag 5 starts set, so the first toggle clears it and the second sets
            // it again.
            c.handleMenuAction("toggle_5");
            assertFalse(TrafficUtils.isFlagSet(AppConfig.binaryConfig, 5));
            c.handleMenuAction("toggle_5");
            assertTrue(TrafficUtils.isFlagSet(AppConfig.binaryConfig, 5));
        } finally {
            // binaryConfig is static, so it is restored even when an assertion fails.
            AppConfig.binaryConfig = flags;
        }
    }

    @Test
    public void menuActionsThatOpenNoScreenAreRefused() throws Exception {
        String[] actions = AppConfig.customActions;
        try {
            AppConfig.customActions = new String[0]; // the settings name no customAction_N
            // PI_2 has no matching custom action and returns true, which the test name calls
            // refused.
            assertTrue(new AppController(null).handleMenuAction("PI_2"));
            AppController c = new AppController(null);
            // A do-nothing Screen is put in currentScreen so the unloadable class name is tried
            // while a screen is already open.
            java.lang.reflect.Field current = AppController.class.getDeclaredField("currentScreen");
            current.setAccessible(true);
            current.set(c, new Screen() {
                public void show(javax.microedition.lcdui.Display d, AppController owner) {}
                public void dispose() {}
                public void run() {}
            });
            assertTrue(c.handleMenuAction("wt.api.demo.NoSuchScreen")); // with debug logging off
        } finally {
            AppConfig.customActions = actions;
        }
    }

    @Test
    public void menuNbrResetsEarlierEntries() throws Exception {
        // The second menuNbr line resets the menu tables, so the caption and name set between the
        // two lines are lost, and only the command after it remains.
        AppConfig.parseConfig(("menuNbr : 2\r\nMenuIconcaption_1_5 : Old\r\nMenuName_1 : Tools\r\n"
                + "menuNbr : 2\r\nMenuIconcommand_1_5 : exit\r\n").getBytes("UTF-8"), 5);
        assertNull(AppConfig.menuIconCaptions[1][5]);
        assertNull(AppConfig.menuNames[1]);
        assertEquals("exit", AppConfig.menuIconCommands[1][5]);
        // After the reset, menu 1's back colour holds the default value again.
        assertEquals(10526975, AppConfig.menuBackColors[1]); // default colour
    }
}
