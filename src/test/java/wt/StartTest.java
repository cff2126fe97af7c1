package wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.evsator.gps.GeoPoint;
import com.evsator.gps.GpsFix;
import com.evsator.gps.GpsListener;
import com.evsator.gps.MockProvider;
import com.evsator.map.NavApp;
import com.evsator.ui.AppController;

import lib.fixedpoint.math.NumberFormat;

/**
 * Starts the MIDlet in MicroEmulator without a window, answers the first-run dialog with No, and
 * waits for the map screen; then drives the simulated car on it.
 */
public class StartTest {

    private static Displayable map;
    private static Path fsRoot;

    /** Starts the MIDlet once for all tests, answers the first-run dialog and returns the map. */
    private static synchronized Displayable startToMap() throws Exception {
        if (map != null) return map;
        Path home = Files.createTempDirectory("wt-start");
        fsRoot = home.resolve(".microemulator/filesystem");
        try (Stream<Path> files = Files.walk(Paths.get("fs"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = fsRoot.resolve(Paths.get("fs").relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        System.setProperty("user.home", home.toString());
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--impl",
                "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "wt.WeTravelMain"});

        Displayable first = waitForScreen("com.evsator.ui.RootSelector");
        Field no = Class.forName("com.evsator.ui.RootSelector").getDeclaredField("noCommand");
        no.setAccessible(true);
        listenerOf(first).commandAction((Command) no.get(null), first);

        map = waitForScreen("com.evsator.map.MapCanvas");
        return map;
    }

    @Test(timeout = 120000)
    public void theMidletReachesTheMapScreen() throws Exception {
        assertEquals("com.evsator.map.MapCanvas", startToMap().getClass().getName());
        assertTrue(new File(fsRoot.toFile(), "c/WT/Map/Tiles0").exists());
    }

    @Test(timeout = 120000)
    public void aRoadCrossedAtRightAnglesIsMatchedByTheAreaSearch() throws Exception {
        // The simulated car drives north onto the E40, which runs east-west with no other road
        // near: the area search takes the lowest distance plus heading cost within 300, so the
        // E40 (cost 90) is the car's road and its label is shown.
        Field owner = startToMap().getClass().getDeclaredField("owner");
        owner.setAccessible(true);
        NavApp nav = (NavApp) owner.get(map);
        // 54 m south of the E40; repeated until the map screen has taken it
        for (int i = 0; i < 20 && (nav.getLastPosition() == null || nav.getLastPosition().gridY != 52587176); i++) {
            nav.mockProvider.updatePosition(fix("51.0498", "3.7288660"), 0);
            Thread.sleep(500);
        }
        for (int i = 0; i < 20 && !"E40".equals(nav.roadName); i++) {
            nav.mockProvider.updatePosition(fix("51.0502857", "3.7288660"), 0);
            Thread.sleep(500);
        }
        assertEquals("E40", nav.roadName);
    }

    @Test(timeout = 120000)
    public void backFromTheGpsUrlFormOpenedOnTheMapReturnsToTheMap() throws Exception {
        // The map opens the GPS settings (no menu below them), Socket URL and OK show the URL
        // form; Back from there unwinds to the map, with no menu screen to stop at.
        Field owner = startToMap().getClass().getDeclaredField("owner");
        owner.setAccessible(true);
        Field field = NavApp.class.getDeclaredField("appController");
        field.setAccessible(true);
        final AppController c = (AppController) field.get(owner.get(map));
        Field type = AppController.class.getDeclaredField("gpsTypeSelected");
        type.setAccessible(true);
        c.showGpsSettings();
        type.setInt(c, 3);
        c.advanceStateMachine();
        waitForScreen("com.evsator.ui.ConnectionForm");
        Thread back = new Thread() {
            public void run() {
                c.goBack();
            }
        };
        back.setDaemon(true);
        back.start();
        back.join(10000);
        assertFalse("Back does not return", back.isAlive());
        waitForScreen("com.evsator.map.MapCanvas");
    }

    @Test(timeout = 120000)
    public void aFixAtZeroZeroIsDroppedAndTheGpsThreadGoesOn() throws Exception {
        // A receiver that reports a fix without coordinates gives 0,0: the map screen drops it,
        // and the thread that delivered it must come back for the next fix.
        Field owner = startToMap().getClass().getDeclaredField("owner");
        owner.setAccessible(true);
        NavApp nav = (NavApp) owner.get(map);
        Field listener = MockProvider.class.getDeclaredField("listener");
        listener.setAccessible(true);
        GpsListener gps = (GpsListener) listener.get(nav.mockProvider);
        GpsFix zero = new GpsFix(fix("0", "0"), 0, NumberFormat.toFixed(-1L), System.currentTimeMillis(), null, null);
        Thread delivery = new Thread(() -> gps.onLocationUpdate(zero));
        delivery.start();
        delivery.join(10000);
        assertFalse(delivery.isAlive());
    }

    private static GeoPoint fix(String latitude, String longitude) {
        return new GeoPoint(NumberFormat.parse(latitude), NumberFormat.parse(longitude), 0, 0, 0);
    }

    private static CommandListener listenerOf(Displayable d) throws Exception {
        Method get = Displayable.class.getDeclaredMethod("getCommandListener");
        get.setAccessible(true);
        return (CommandListener) get.invoke(d);
    }

    /** Waits until the current screen is, or is listened to by, an object of the named class. */
    private static Displayable waitForScreen(String className) throws Exception {
        for (int i = 0; i < 600; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Displayable d = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (d != null && (d.getClass().getName().equals(className)
                    || (listenerOf(d) != null && listenerOf(d).getClass().getName().equals(className)))) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen of " + className);
    }
}
