/*
 * Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.VideoControl.
 * MicroEmulator 2.0.4 ships javax.microedition.media without it, and no artifact at hand has it.
 * Only the members CameraForm calls are declared. In JSR-135 VideoControl extends GUIControl,
 * which declares initDisplayMode; GUIControl is absent too, so that method is declared here.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * JSR-135 also declares size getters such as getSourceWidth; they are left out here.
 */
public interface VideoControl extends Control {

    /** Display mode in which the video is painted directly onto a Canvas (JSR-135 value 1). */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
