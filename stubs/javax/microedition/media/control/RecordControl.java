package javax.microedition.media.control;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-135 RecordControl (absent from MicroEmulator): the members the program calls.
 * The capture stand-in player implements it.
 */
public interface RecordControl extends Control {

    void setRecordLocation(String locator) throws IOException, MediaException;

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
