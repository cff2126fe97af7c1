/*
 * Drives the list screens with no visible display. A headless emulator device is set up once,
 * private fields and methods are reached through reflection, and each test fires a screen's
 * Command through commandAction. The test then checks the AppConfig or selection state that
 * results. Tests that replace static AppConfig arrays restore them in finally.
 */
package com.evsator.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import com.evsator.cache.CityMatch;

/** The list screens: managed POIs, recent destinations, waypoints and nearby POIs. */
public class ListScreensTest {

    /**
     * The headless property is set first, then Headless's private emulator is given the default
     * device descriptor and J2SEDevice.
     */
    @BeforeClass
    public static void device() throws Exception {
        // the emulator's device, as bin/start --headless sets it up (the screens' commands need it)
        System.setProperty("java.awt.headless", "true");
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ((Common) emulator.get(new Headless())).initParams(new ArrayList(),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /**
     * A null owner reads a static field, as the command constants need.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * getDeclaredMethod finds only methods declared on the owner's own class, so a private method
     * inherited from a superclass would not be found.
     */
    private static void call(Object owner, String name) throws Exception {
        Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(owner);
    }

    @Test
    public void deletingAPoiBehindAHiddenEntryRemovesTheOneChosen() throws Exception {
        AppConfig.lastCities = new int[AppConfig.maxLastCities]; // for saveConfig
        // "-1" at array index 0 is hidden from the list, so list entry 0 is Cafe at array index 1.
        // Delete must map the list position back to the array index.
        AppConfig.resizePoiArrays(3);
        AppConfig.poiNames = new String[] {"-1", "Cafe", "Bakery"}; // "-1" is not listed
        try {
            PoiListScreen screen = new PoiListScreen();
            screen.show(null, new AppController(null));
            // refreshList fills poiList from poiNames.
            call(screen, "refreshList");
            ((ChoiceGroup) field(screen, PoiListScreen.class, "poiList")).setSelectedIndex(0, true); // Cafe
            screen.commandAction((Command) field(null, PoiListScreen.class, "deleteCommand"), null);
            // Cafe is removed; the hidden entry stays first and Bakery moves up.
            assertArrayEquals(new String[] {"-1", "Bakery"}, AppConfig.poiNames);
        } finally {
            while (AppConfig.poiCount > 0) AppConfig.removePoi(0);
        }
    }

    @Test
    public void chooseAfterDeletingEveryDestinationDoesNothing() throws Exception {
        AppConfig.lastCities = new int[AppConfig.maxLastCities]; // for saveConfig
        // One waypoint gives a single destination entry.
        AppConfig.recentGpx = "<wpt lat=\"51.04\" lon=\"3.73\"><name>Home</name><type>3</type><wayid>0</wayid></wpt>";
        DestinationList list = new DestinationList();
        // addDestinations fills destinationGroup from recentGpx.
        call(list, "addDestinations");
        ((ChoiceGroup) field(list, DestinationList.class, "destinationGroup")).setSelectedIndex(0, true);
        list.commandAction((Command) field(null, DestinationList.class, "deleteCommand"), null);
        // Deleting the only entry leaves recentGpx as an empty string.
        assertEquals("", AppConfig.recentGpx);
        // Choose stays offered on the now empty list
        list.commandAction((Command) field(null, DestinationList.class, "chooseCommand"), null);
        // Choose on the empty list leaves selectedDestination null.
        assertNull(list.selectedDestination);
    }

    @Test
    public void selectWithNoWaypointsReadDoesNothing() throws Exception {
        WaypointSelectScreen screen = new WaypointSelectScreen();
        // The file does not exist, so loadWaypoints reads no waypoints.
        screen.filePath = "//localhost/c/WT/NoSuchFile.gpx";
        call(screen, "loadWaypoints");
        screen.commandAction((Command) field(null, WaypointSelectScreen.class, "selectCommand"), null);
        // selectCommand with nothing loaded leaves selectedWaypoint null.
        assertNull(screen.selectedWaypoint);
    }

    @Test
    public void anUnnamedTomTomPoiIsListedByItsDistance() throws Exception {
        String[] typeNames = AppConfig.poiTypeNames;
        // All 172 entries are null, so no type name is available for the label.
        AppConfig.poiTypeNames = new String[172]; // maxpoitypename of the shipped POIConfig
        try {
            CityMatch poi = new CityMatch();
            poi.typeIndex = 1024; // a record of the first TTPOI file, as PoiListBuilder numbers them
            poi.distance = 120;
            Method label = PoiSelectForm.class.getDeclaredMethod("choiceLabel", CityMatch.class);
            label.setAccessible(true);
            // With no name, the label is a space followed by the distance and " m".
            assertEquals(" 120 m", label.invoke(new PoiSelectForm(), poi));
        } finally {
            AppConfig.poiTypeNames = typeNames;
        }
    }

    @Test
    public void aPoiTypeUntickedOnTheReusedFormIsDropped() throws Exception {
        String[] typeNames = AppConfig.poiTypeNames;
        // Type 0 has no name, so, as the assertions show, choice position 0 stands for type id 1
        // (Cafe) and position 1 for type id 2 (Bakery).
        AppConfig.poiTypeNames = new String[] {null, "Cafe", "Bakery"};
        try {
            MapSelectForm form = new MapSelectForm();
            form.show(null, new AppController(null));
            ChoiceGroup choices = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
            choices.append("Cafe", null);
            choices.append("Bakery", null);
            Field f = MapSelectForm.class.getDeclaredField("choices");
            f.setAccessible(true);
            // The form's choices are replaced with this group so the test controls which boxes are
            // ticked.
            f.set(form, choices);
            Command ok = (Command) field(null, MapSelectForm.class, "okCommand");
            choices.setSelectedIndex(0, true);
            choices.setSelectedIndex(1, true);
            // The first OK sets both type ids.
            form.commandAction(ok, null);
            choices.setSelectedIndex(0, false); // back on the same form, Cafe unticked
            // The second OK on the same form must clear id 1, not only add ticked ids.
            form.commandAction(ok, null);
            // selectedIds is a flag string read with TrafficUtils.isFlagSet.
            assertFalse(com.evsator.collections.TrafficUtils.isFlagSet(form.selectedIds, 1));
            assertTrue(com.evsator.collections.TrafficUtils.isFlagSet(form.selectedIds, 2));
        } finally {
            AppConfig.poiTypeNames = typeNames;
        }
    }
}
