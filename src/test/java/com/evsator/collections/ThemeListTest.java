/*
 * Builds a temporary file system root with a Config folder holding a directory named Old.res, a
 * file Plain.res and a file without that ending, registers it with the emulator's FileSystem, and
 * checks what listFiles with type 6 returns.
 */
package com.evsator.collections;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

/** Settings > Screen's config-file list: listFiles type 6 gives the .res themes by name. */
public class ThemeListTest {

    @Test
    public void listsResFilesWithoutTheirEnding() throws Exception {
        File root = Files.createTempDirectory("fs").toFile();
        File config = new File(root, "c/WT/Config");
        // mkdirs also creates the Config folder itself, which the two createNewFile calls below
        // need.
        new File(config, "Old.res").mkdirs();
        new File(config, "Plain.res").createNewFile();
        new File(config, "Lang_Fr").createNewFile();
        Map<String, String> fs = new HashMap<String, String>();
        fs.put(FileSystem.fsRootConfigProperty, root.getPath());
        new FileSystem().registerImplementation(fs);

        // Only Plain comes back, after the empty first entry: the Old.res directory and the file
        // without .res are left out.
        assertArrayEquals(new String[] {"", "Plain"},
                TrafficUtils.listFiles("file://localhost/c/WT/Config", 6, "", ""));
    }
}
