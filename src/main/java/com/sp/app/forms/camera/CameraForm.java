/*
 * Shows a live camera viewfinder on this canvas, lets the user pick a snapshot resolution,
 * captures an image and hands it to the review screen, then turns the reviewer's answer into a
 * message with the photo attached. The constructor picks the encoding list from the device's
 * reported snapshot encodings or from built-in lists. initPlayer creates, realizes and prefetches
 * the player, and showNotify starts it; startPlayer does nothing unless initPlayer has already
 * created a player. The player, its video control, the review form and the captured bytes are
 * static, so every instance shares them. close releases the player and returns to the host form.
 */
package com.sp.app.forms.camera;

import com.sp.app.AppSettings;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Attachment;
import com.sp.app.sobjects.Message;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import lib.com.sp.common.gui.ScreenCanvas;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.utils.DelimiterTokenizer;
import lib.com.sp.common.utils.GeneralUtils;

public final class CameraForm extends ScreenCanvas implements
        FormHost, SelectionListener {
    private LeftRightButtonPanel buttonGroup = null;
    private MenuButton captureButton = new MenuButton(BaseForm.strings.getMessage(221));
    /**
     * Created once when the class loads and reused by every CameraForm; startSnapshot switches the
     * display to it.
     */
    private static final ImageReviewForm reviewForm = new ImageReviewForm();
    /**
     * Shared by all instances; releasePlayer and closePlayer set it back to null so the next
     * initPlayer builds a new one.
     */
    private static Player player = null;
    private static VideoControl videoControl;
    /**
     * Last captured image bytes. The capture thread writes them, ImageReviewForm.showImage decodes
     * them, handleEvent attaches them, and close clears them.
     */
    public static byte[] snapshot = null;
    /**
     * Visibility last given to the video control, so refresh calls setVisible only when it
     * changes.
     */
    private boolean videoVisible = true;
    /**
     * Set by initPlayer on platform 3 in place of prefetching; prefetchAndStart then prefetches
     * and starts the player and clears it.
     */
    private boolean pendingStart = false;
    FormHost listener = null;
    private String resolutionLabel = null;
    /**
     * Index into encodings; it wraps at both ends when the user cycles resolutions.
     */
    private byte resolutionIndex = 0;
    /**
     * Encoding strings passed to getSnapshot and parsed by formatResolution, which expects width=
     * followed by &height= in each.
     */
    private String[] encodings;
    private String[] sizeLabels = {"320X240", "640X480"};
    private String[] encodingOptions = {
            "encoding=jpeg&width=320&height=240",
            "encoding=jpeg&width=640&height=480",
    };
    private String[] lowEncodingOptions = {
            "encoding=jpeg&width=160&height=120",
    };
    /**
     * Space-separated tokens of the video.snapshot.encodings system property.
     */
    String[] supportedEncodings;

    public CameraForm(FormHost target) {
        super(true);
        this.listener = target;
        String encodingCapabilities =
                System.getProperty("video.snapshot.encodings");
        DelimiterTokenizer encodingTokens =
                new DelimiterTokenizer(encodingCapabilities, " ");
        supportedEncodings = new String[encodingTokens.countTokens()];
        int tokenIndex = 0;
        while (encodingTokens.hasMoreElements()) {
            supportedEncodings[tokenIndex] = encodingTokens.nextToken();
            tokenIndex++;
        }
        // device type 3 uses the low-resolution option
        if (BaseForm.platformId == 3) {
            encodings = lowEncodingOptions;
        } else if (supportedEncodings.length == 0 || supportedEncodings[0].indexOf("width=") < 0) {
            encodings = encodingOptions;
        } else
            encodings = supportedEncodings;
        // The first label comes from index 0; for example, encoding=jpeg&width=320&height=240
        // gives 320X240.
        resolutionLabel = formatResolution(encodings[resolutionIndex]);
        buttonGroup = new LeftRightButtonPanel();
        buttonGroup.addItem(captureButton);
        buttonGroup.setListener(this);
        buttonGroup.setShowBackground(true);
    }

    /**
     * Takes the text between width= and &height= as the width and everything after height= as the
     * height. For encoding=jpeg&width=640&height=480 this gives 640 and 480, so 640X480. A spec
     * lacking either key makes substring throw.
     */
    private static String formatResolution(String resolutionSpec) {
        String width = resolutionSpec.substring(resolutionSpec.indexOf("width=") + 6,
                resolutionSpec.indexOf("&height="));
        String height = resolutionSpec.substring(resolutionSpec.indexOf("height=") + 7);
        return new StringBuffer().append(width).append("X").append(height).toString();
    }

    /**
     * On platform 3, prefetchAndStart first prefetches and starts the deferred player; startPlayer
     * then starts playback.
     */
    protected final void showNotify() {
        super.showNotify();
        prefetchAndStart();
        startPlayer();
    }

    /**
     * Does nothing, so hiding the canvas does not stop the player; the player is released only in
     * close.
     */
    public final void hideNotify() {
    }

    /**
     * Each arrow is two filled triangles sharing a 12-pixel base along y, giving an arrowhead. The
     * left one has its tip at leftMargin, and the right one has its tip at screenWidth minus
     * rightMargin.
     */
    private static void drawArrows(Graphics g, int y, int leftMargin, int rightMargin) {
        // left
        g.fillTriangle(leftMargin,
                y,
                leftMargin + 12,
                y,
                leftMargin + 18,
                y - 6);
        g.fillTriangle(leftMargin,
                y,
                leftMargin + 12,
                y,
                leftMargin + 18,
                y + 6);
        // right
        g.fillTriangle(BaseForm.screenWidth - rightMargin,
                y,
                BaseForm.screenWidth - rightMargin - 13,
                y,
                BaseForm.screenWidth - rightMargin - 19,
                y - 6);
        g.fillTriangle(BaseForm.screenWidth - rightMargin,
                y,
                BaseForm.screenWidth - rightMargin - 13,
                y,
                BaseForm.screenWidth - rightMargin - 19,
                y + 6);
    }

    public final void paint(Graphics g) {
        g.setColor(BaseForm.theme.getBackgroundColor());
        g.fillRect(0, 0, BaseForm.screenWidth, BaseForm.screenHeight);
        if (resolutionLabel != null) {
            // The label sits 10 pixels plus one font line above the menu. The font height is taken
            // before the label font is set, so it is the font the Graphics had on entry. For
            // example, screen 320, menu 40 and font 16 give y = 254.
            int y = BaseForm.screenHeight -
                    BaseForm.theme.getMenuHeight() -
                    g.getFont().getHeight() -
                    10;
            g.setFont(BaseForm.theme.getLabelFont());
            g.setColor(BaseForm.theme.getTextColor());
            g.drawString(resolutionLabel,
                    getWidth() / 2,
                    y,
                    Graphics.TOP | Graphics.HCENTER);
            // Arrows sit 10 pixels below the label's top, 50 pixels in from each edge.
            drawArrows(g, y + 10, 50, 50);
        }
        if (buttonGroup != null)
            buttonGroup.paint(g);
        if (BaseForm.progressBar.isVisible()) {
            BaseForm.progressBar.paint(g);
        }
    }

    /**
     * Message 14 from the review form becomes a Message with the photo attached. A location is
     * attached when location is already active, or when it was requested and a position is
     * available. Other messages pass straight to the listener.
     */
    public final void handleEvent(final int messageType, final Object message) {
        if (messageType == 14) {
            final Boolean activateLocation = (Boolean) message;
            final Message photoMessage = new Message();
            // Text is Photo-tag[ followed by the current time as GeneralUtils formats it, then ].
            photoMessage.setText(new StringBuffer().append("Photo-tag[").
                    append(GeneralUtils.formatNow()).append("]").toString());
            photoMessage.setCreatedTime(System.currentTimeMillis());
            photoMessage.setKind((byte) BaseForm.app.getProfile().getStateCode());
            final Attachment att = Attachment.create((byte) 4, true, true);
            att.setPosition((byte) 0);
            // Describes the photo by the currently selected resolution, for example 640X480, read
            // again from encodings rather than from the label.
            att.setDescription(formatResolution(encodings[resolutionIndex]));
            att.setData(snapshot);
            // check if loc-service is on
            photoMessage.addAttachment(att);
            if (MainMenu.isLocationActive() || (activateLocation.booleanValue() && MainMenu.currentLocation() != null)) {
                final Attachment loc = Attachment.create((byte) 1, true, true);
                loc.setLocation(MainMenu.currentLocation());
                photoMessage.addAttachment(loc);
            }
            listener.handleEvent(14, photoMessage);
        } else
            listener.handleEvent(messageType, message);
        // Asks the VM to collect garbage after either branch runs.
        Runtime.getRuntime().gc();
    }

    /**
     * While the review form is on screen, the refresh goes to it. Otherwise the direct video is
     * hidden and the canvas repainted while the progress bar is visible, and shown again once the
     * bar is gone; videoControl must be non-null on these paths.
     */
    public final void refresh() {
        if (reviewForm != null && reviewForm.isShown()) {
            reviewForm.refresh();
        } else if (BaseForm.progressBar.isVisible()) {
            if (videoVisible) {
                videoVisible = false;
                videoControl.setVisible(videoVisible);
            }
            repaint();
        } else {
            if (!videoVisible) {
                videoVisible = true;
                videoControl.setVisible(videoVisible);
            }
        }
    }

    private boolean initCamera() {
        boolean success = true;
        try {
            try {
                player = Manager.createPlayer("capture://image");
                if (AppSettings.debugEnabled)
                    AppSettings.Logger.appendLog("initCamera(1)->");
            } catch (Exception mce) {
                try {
                    player = Manager.createPlayer("capture://video");
                    if (AppSettings.debugEnabled)
                        AppSettings.Logger.appendLog("initCamera(2)->");
                } catch (Exception videoError) {
                    // Only the failure messages of the second and third locators are appended to
                    // the on-screen label; a first failure leaves no trace.
                    resolutionLabel = new StringBuffer().append(resolutionLabel).append(videoError.getMessage()).toString();
                    try {
                        player = Manager.createPlayer("capture://devcam0");
                        if (AppSettings.debugEnabled)
                            AppSettings.Logger.appendLog("initCamera(3)->");
                    } catch (Exception devcamError) {
                        resolutionLabel = new StringBuffer().append(resolutionLabel).append(devcamError.getMessage()).toString();
                    }
                }
            }
        } catch (final SecurityException se) {
            releasePlayer();
            success = false;
            if (AppSettings.debugEnabled)
                AppSettings.Logger.appendLog(new StringBuffer().append("SecurityException()->").append(se.getMessage()).toString());
        }
        return success;
    }

    /**
     * Closes the shared player and clears both static references; unlike closePlayer, it does not
     * stop the player first.
     */
    private static void releasePlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
        videoControl = null;
    }

    /**
     * Binds the video control to this canvas as a direct-video area the full screen width wide,
     * placed above the label and the menu. Any failure, including a player that initCamera could
     * not create, is printed and the player closed, so a later call starts over.
     */
    public final void initPlayer() {
        try {
            synchronized (this) {
                if (player == null) {
                    initCamera();
                }
            }
            player.realize();
            // Get the VideoControl for taking snapshots.
            videoControl = (VideoControl)
                    player.getControl("VideoControl");
            // Display the video capture screen.
            if (videoControl != null) {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                        (Canvas) this);
                videoControl.setDisplayFullScreen(false);
                videoControl.setDisplayLocation(0, 0);
                int vcHeight = BaseForm.screenHeight - BaseForm.theme.getMenuHeight() - BaseForm.theme.getLabelFont().getHeight();
                // Example: screen 320, menu 40, label font 16 gives 320 - 40 - 16 - 15 = 249
                // pixels of video height.
                vcHeight = vcHeight - 15;
                videoControl.setDisplaySize(BaseForm.screenWidth, vcHeight);
                videoControl.setVisible(true);
            }
            // Platform 3 skips prefetch here and sets pendingStart, so prefetchAndStart in
            // showNotify does both prefetch and start.
            if (BaseForm.platformId != 3)
                player.prefetch();
            else
                pendingStart = true;
        } catch (Exception t) {
            System.err.println(t);
            closePlayer();
        }
    }

    /**
     * On failure the player is closed, and the viewfinder stays empty until initPlayer runs again.
     */
    private void startPlayer() {
        if (player == null)
            return;
        try {
            // play the video capture data
            player.getDuration();
            player.start();
        } catch (Exception t) {
            System.err.println(t);
            closePlayer();
        }
    }

    /**
     * Holds this instance's lock, the same one initPlayer holds while creating the player;
     * videoControl is left unchanged.
     */
    private void closePlayer() {
        synchronized (this) {
            stopPlayer();
            if (player != null) {
                player.close();
                player = null;
            }
        }
    }

    /**
     * Errors from stop are only printed, so closePlayer still goes on to close the player.
     */
    private static void stopPlayer() {
        if (player != null) {
            // stop the player
            try {
                player.stop();
            } catch (MediaException me) {
                System.err.println(me);
            }
        }
    }

    /**
     * The capture runs off the UI thread, because getSnapshot can block. The progress indicator
     * stays visible until the review form hides it, or until the capture brings no picture.
     */
    private void startSnapshot(final FormHost listener) {
        BaseForm.progressBar.setVisible(true);
        new Thread() {
            public void run() {
                try {
                    // device types 3 and 8 take the snapshot in the default encoding
                    if (getPlatformId() != 3 &&
                            getPlatform() != 8) {
                        // The encoding is read when the thread runs, so a resolution change made
                        // just after pressing capture still applies.
                        snapshot = getVideoControl().getSnapshot(getEncodings(CameraForm.this)[getIndex(CameraForm.this)]);
                    } else {
                        snapshot = getVideoControl().getSnapshot(null);
                    }

                    if (snapshot != null) {
                        // Switches the display to the shared review form before decoding. The
                        // listener passed in receives the reviewer's send event.
                        getAppSettings().getDisplay().setCurrent(getReviewForm());
                        getReviewForm().showImage(listener);
                    } else {
                        BaseForm.progressBar.setVisible(false);
                    }
                } catch (Exception me) {
                    // Any exception, including a null video control, hides the bar, and that
                    // re-enables the capture button in onAction.
                    BaseForm.progressBar.setVisible(false);
                    if (AppSettings.debugEnabled)
                        AppSettings.Logger.appendLog(new StringBuffer().append("doSnapshot(3)->").append(me.getMessage()).toString());
                }
            }
        }.start();
    }

    /**
     * Releases what prefetch acquired; close calls it before closePlayer. It locks on the class,
     * not on an instance.
     */
    private static synchronized void deallocatePlayer() {
        if (player != null) {
            player.deallocate();
        }
    }

    /**
     * Codes come from translateKey: -23 and -21 both release select, -22 releases left, and every
     * release repaints.
     */
    protected final void keyReleased(int keyCode) {
        int code = translateKey(keyCode);
        switch (code) {
            case -23:
                buttonGroup.releaseSelect();
                break;
            case -22:
                buttonGroup.releaseLeft();
                break;
            case -21:
                buttonGroup.releaseSelect();
                break;
            default:
                break;
        }
        repaint();
    }

    /**
     * A -23 press reaches pressSelect at the top. Codes -1 and -6 move through the panel only
     * while it is expanded, and -2 and -5 change the resolution.
     */
    public final void keyPressed(int keyCode) {
        int code = translateKey(keyCode);
        if (code == -23) {
            buttonGroup.pressSelect();
        }
        if (buttonGroup.isExpanded()) {
            if (code == -1) {
                buttonGroup.selectNext();
            } else if (code == -6) {
                buttonGroup.selectPrevious();
            }
        }
        if (code == -22) {
            buttonGroup.pressLeft();
        } else if (code == -21)
            buttonGroup.pressSelect();
        // left and right cycle through the resolutions
        if (code == -2) {
            // Wraps around: with two encodings, stepping back from 0 gives 1 and stepping forward
            // from 1 gives 0. With the single platform-3 encoding the index stays 0.
            if (resolutionIndex > 0)
                resolutionIndex--;
            else
                resolutionIndex = (byte) (getEncodings(this).length - 1);
            resolutionLabel = formatResolution(getEncodings(this)[resolutionIndex]);
        } else if (code == -5) {
            if (resolutionIndex < getEncodings(this).length - 1)
                resolutionIndex++;
            else
                resolutionIndex = 0;
            resolutionLabel = formatResolution(getEncodings(this)[resolutionIndex]);
        }
        repaint();
    }

    /**
     * Acts only when initPlayer deferred the prefetch. pendingStart is cleared in every case, even
     * if it was never set or the start failed.
     */
    private synchronized void prefetchAndStart() {
        if (player != null && pendingStart == true) {
            try {
                player.prefetch();
                player.start();
            } catch (MediaException me) {
                System.err.println(me);
            }
        }
        pendingStart = false;
    }

    public final AppSettings getApp() {
        return BaseForm.app;
    }

    public final Displayable getDisplayable() {
        return this;
    }

    /**
     * Deallocates, stops and closes the player before dropping the snapshot and showing the host's
     * displayable, so the next initPlayer creates a fresh player.
     */
    private void close() {
        super.hideNotify();
        deallocatePlayer();
        closePlayer();
        snapshot = null;
        Runtime.getRuntime().gc();
        BaseForm.app.getDisplay().setCurrent(listener.getDisplayable());
    }

    /**
     * The left button closes the camera. The capture button starts a snapshot only while no
     * capture is running, judged by the shared progress bar. The right button expands the panel or
     * collapses it if already expanded.
     */
    public final void onAction(MenuButton button) {
        if (buttonGroup == null) {
        } else if (button == buttonGroup.getLeftButton()) {
            buttonGroup.reset();
            close();
        } else if (button == captureButton) {
            if (!BaseForm.progressBar.isVisible())
                startSnapshot(this);
            buttonGroup.reset();
        } else {
            if (buttonGroup.getRightButton() == button) {
                if (buttonGroup.isExpanded()) {
                    buttonGroup.reset();
                    return;
                } else
                    buttonGroup.setExpanded(true);
            }
        }
    }

    /**
     * Touching the left button's area presses select, and touching the right button's area presses
     * left.
     */
    public final void pointerPressed(int x, int y) {
        if (buttonGroup.isOverLeftButton(x, y)) {
            buttonGroup.pressSelect();
        } else if (buttonGroup.isOverRightButton(x, y))
            buttonGroup.pressLeft();
        repaint();
    }

    /**
     * Outside both buttons, with the panel collapsed, a tap left of centre steps the resolution
     * back and a tap right of centre steps it forward. On a 240-wide screen, x=119 steps back,
     * x=121 steps forward and x=120 changes nothing.
     */
    public final void pointerReleased(int x, int y) {
        if (buttonGroup.isOverLeftButton(x, y)) {
            buttonGroup.releaseSelect();
        } else if (buttonGroup.isOverRightButton(x, y))
            buttonGroup.releaseLeft();
        else if (buttonGroup.isExpanded()) {
            buttonGroup.selectByTouch(y);
        } else if (x < BaseForm.screenWidth / 2) {
            if (resolutionIndex > 0)
                resolutionIndex--;
            else
                resolutionIndex = (byte) (getEncodings(this).length - 1);
            resolutionLabel = formatResolution(getEncodings(this)[resolutionIndex]);
        } else if (x > BaseForm.screenWidth / 2) {
            if (resolutionIndex < getEncodings(this).length - 1)
                resolutionIndex++;
            else
                resolutionIndex = 0;
            resolutionLabel = formatResolution(getEncodings(this)[resolutionIndex]);
        }
        repaint();
    }

    /**
     * These static accessors let the anonymous capture thread in startSnapshot reach the platform
     * id, video control, encodings, index, review form and app; both platform getters return
     * BaseForm.platformId.
     */
    static byte getPlatformId() {
        return BaseForm.platformId;
    }

    static byte getPlatform() {
        return BaseForm.platformId;
    }

    static VideoControl getVideoControl() {
        return videoControl;
    }

    static String[] getEncodings(CameraForm form) {
        return form.encodings;
    }

    static byte getIndex(CameraForm form) {
        return (form.resolutionIndex);
    }

    static ImageReviewForm getReviewForm() {
        return reviewForm;
    }

    static AppSettings getAppSettings() {
        return BaseForm.app;
    }
}
