package wt;

import static org.junit.Assert.assertEquals;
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

/**
 * Starts the MIDlet in MicroEmulator without a window, answers the first-run dialog with No, and
 * waits for the map screen.
 */
public class StartTest {

    @Test(timeout = 120000)
    public void theMidletReachesTheMapScreen() throws Exception {
        Path home = Files.createTempDirectory("wt-start");
        Path fsRoot = home.resolve(".microemulator/filesystem");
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

        Displayable map = waitForScreen("com.evsator.map.MapCanvas");
        assertEquals("com.evsator.map.MapCanvas", map.getClass().getName());
        assertTrue(new File(fsRoot.toFile(), "c/WT/Map/Tiles0").exists());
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
