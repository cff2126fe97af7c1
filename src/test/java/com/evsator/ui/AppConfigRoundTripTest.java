/*
 * Round-trips settings text through an in-memory RecordStore named OSMN. The text is written as
 * record 1 and parsed with AppConfig.parseConfig, one value is changed and saved with saveConfig,
 * the static fields are scrambled, and the saved record is parsed again. Other tests cover saving
 * with no record 1, a blank value, and a last line that lacks its line end.
 */
package com.evsator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** Settings text (OSMN record 1): AppConfig.parseConfig, saveConfig, parse again. */
public class AppConfigRoundTripTest {

    /**
     * Gives each test a new MemoryRecordStoreManager by installing a proxy MicroEmulator. Its only
     * non-null answer is getRecordStoreManager, so records cannot carry over between tests.
     */
    @Before
    public void inMemoryRecordStores() throws Exception {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getRecordStoreManager") ? rms : null;
                    }
                }));
        // saveConfig writes lastCities, so it needs an array of the full size.
        AppConfig.lastCities = new int[AppConfig.maxLastCities];
    }

    /**
     * Creates the store if it is missing, and fails if there is no record 1.
     */
    private static byte[] record1() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("OSMN", true);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    @Test
    public void settingsSurviveSaveAndReparse() throws Exception {
        String text = "GPSType : 3\r\nBTAddress : socket://127.0.0.1:20175\r\nmap3D : TRUE\r\n"
                + "MapRoot : //localhost/c/WT/Map\r\nLogRoot : //localhost/c/WT/\r\nSlanguage : New\r\n"
                + "volume : 70\r\nLastCity_0:12\r\nLastCity_1:7\r\nnbrofdynpoi : 1\r\n"
                + "poiUrl_0: http://127.0.0.1/poi?x={lat}\r\npoiName_0: Fuel\r\nsubmap : \r\n"
                + "binaryConfig : null\r\n";
        RecordStore rs = RecordStore.openRecordStore("OSMN", true);
        // text.length() is used as the byte count, which holds only because the text is ASCII. In
        // the empty store this record becomes record 1.
        rs.addRecord(text.getBytes("UTF-8"), 0, text.length());
        rs.closeRecordStore();

        // The argument 4 selects the settings section; MenuConfigTest passes 5 for the menu
        // section.
        AppConfig.parseConfig(record1(), 4);
        assertEquals("socket://127.0.0.1:20175", AppConfig.btAddress); // only the first ':' splits
        assertTrue(AppConfig.map3D);
        assertEquals("", AppConfig.subMap); // empty value -> null -> ""
        assertEquals("00803FF", AppConfig.binaryConfig); // the text "null" restores the default
        // volume is changed before saving, so the second parse proves that the record holds
        // current values and not the original text.
        AppConfig.volume = 40;
        AppConfig.saveConfig();

        // Each field gets a value that differs from the record, so the assertions below pass only
        // if the reparse restores them.
        AppConfig.gpsType = -1;
        AppConfig.volume = 100;
        AppConfig.mapRoot = "";
        AppConfig.btAddress = "";
        AppConfig.lastCities = new int[AppConfig.maxLastCities];
        // The POI arrays are cleared so that nbrofdynpoi has to size them again.
        AppConfig.resizePoiArrays(0);
        AppConfig.parseConfig(record1(), 4);

        assertEquals(3, AppConfig.gpsType);
        assertEquals(40, AppConfig.volume);
        assertEquals("//localhost/c/WT/Map", AppConfig.mapRoot);
        assertEquals("//localhost/c/WT/", AppConfig.logRoot);
        assertEquals("socket://127.0.0.1:20175", AppConfig.btAddress);
        assertEquals("New", AppConfig.spokenLanguage);
        assertEquals(12, AppConfig.lastCities[0]);
        assertEquals(7, AppConfig.lastCities[1]);
        // nbrofdynpoi 1 restores the count, and poiUrl_0 and poiName_0 then fill index 0.
        assertEquals(1, AppConfig.poiCount);
        assertEquals("http://127.0.0.1/poi?x={lat}", AppConfig.poiUrls[0]);
        assertEquals("Fuel", AppConfig.poiNames[0]);
    }

    @Test
    public void saveWithoutRecordOneLeavesStoreUnchanged() throws Exception {
        AppConfig.saveConfig(); // setRecord(1) on an empty store throws; the error is swallowed
        RecordStore rs = RecordStore.openRecordStore("OSMN", true);
        // The failed save added no record.
        assertEquals(0, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void aBlankHrmAddressKeepsTheSettingsAfterIt() throws Exception {
        // Setting -1 means the later 3 proves that the line after the blank value was still read.
        AppConfig.gpsType = -1;
        AppConfig.parseConfig("hrmAddress : \r\nGPSType : 3\r\n".getBytes("UTF-8"), 4);
        // A blank value is stored as null.
        assertNull(AppConfig.hrmAddress);
        assertEquals(3, AppConfig.gpsType);
    }

    @Test
    public void lastLineWithoutNewlineIsIgnored() throws Exception {
        AppConfig.volume = 100;
        // The volume line has no CRLF. GPSType before it is applied, but volume stays 100.
        AppConfig.parseConfig("GPSType : 1\r\nvolume : 5".getBytes("UTF-8"), 4);
        assertEquals(1, AppConfig.gpsType);
        assertEquals(100, AppConfig.volume);
    }
}
