package com.evsator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The shipped /Menu1/MenuConfig, read by AppConfig.parseConfig (section 5).
 */
public class MenuConfigTest {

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
        AppConfig.parseConfig(resource("/Menu1/MenuConfig"), 5);
        int menus = AppConfig.menuNames.length;
        assertEquals(6, menus);
        assertEquals("Main", AppConfig.menuNames[0]);
        assertEquals("View_Map", AppConfig.menuIconCommands[0][0]);
        assertEquals(1, AppConfig.menuAnimationTypes[0]);
        for (int m = 0; m < menus; m++) {
            for (int i = 0; i < AppConfig.menuItemCount; i++) {
                String cmd = AppConfig.menuIconCommands[m][i];
                assertNotNull(m + "/" + i, AppConfig.menuIconCaptions[m][i]);
                assertTrue(AppConfig.menuIconX1[m][i] < AppConfig.menuIconX2[m][i]);
                assertTrue(AppConfig.menuIconY1[m][i] < AppConfig.menuIconY2[m][i]);
                // the icon is a PNG next to the config
                byte[] png = resource("/Menu1/" + AppConfig.menuIconDefaults[m][i]);
                assertEquals((byte) 0x89, png[0]);
                // AppController reads the menu number from char 6 of menu_?N
                if (cmd.startsWith("menu_")) {
                    int target = Integer.parseInt(cmd.substring(6));
                    assertTrue(cmd, target > 0 && target < menus);
                }
            }
        }
        assertEquals("wt.api.demo.Demo1", AppConfig.menuIconCommands[5][3]);
    }

    @Test
    public void menuNbrResetsEarlierEntries() throws Exception {
        AppConfig.parseConfig(("menuNbr : 2\r\nMenuIconcaption_1_5 : Old\r\nMenuName_1 : Tools\r\n"
                + "menuNbr : 2\r\nMenuIconcommand_1_5 : exit\r\n").getBytes("UTF-8"), 5);
        assertNull(AppConfig.menuIconCaptions[1][5]);
        assertNull(AppConfig.menuNames[1]);
        assertEquals("exit", AppConfig.menuIconCommands[1][5]);
        assertEquals(10526975, AppConfig.menuBackColors[1]); // default colour
    }
}
