package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-135 VideoControl (MicroEmulator has only Tone/VolumeControl): the members the
 * program calls. The camera stand-in player implements it.
 */
public interface VideoControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
