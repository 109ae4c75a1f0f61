/*
 * Stand-in for the phone's camera: the JSR-135 Player that a "capture://" locator gives (see the
 * stand-in javax.microedition.media.Manager), Controllable, and its VideoControl. The player goes
 * through the JSR-135 states (realize, prefetch, start, stop, deallocate, close) and tells its
 * listeners. getSnapshot(imageType) takes a picture: it draws what the camera "sees" (a view over
 * a town by a river, with the moment of the capture written in) at the size the imageType asks
 * for, and encodes it as JPEG or PNG. The viewfinder (USE_DIRECT_VIDEO) calls are checked as
 * JSR-135 says, but it shows nothing: the MIDlet's canvas stays as the MIDlet paints it.
 */
package com.sp.app.stubs.device;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

public class CapturePlayer implements Player, VideoControl {

    /** The locators this player serves start so. */
    public static final String PROTOCOL = "capture://";

    /** The sensor's own size: a snapshot that names no size has it. */
    private static final int SOURCE_WIDTH = 640;
    private static final int SOURCE_HEIGHT = 480;

    private final String locator;
    private int state = UNREALIZED;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    /** Media time: microseconds started before the last start, and when that start was. */
    private long startedBefore;
    private long startedAt;

    private boolean displayInitialized;

    public CapturePlayer(String locator) {
        this.locator = locator;
    }

    // --- Player ---

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            startedAt = System.currentTimeMillis();
            notifyListeners(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
        }
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            startedBefore += (System.currentTimeMillis() - startedAt) * 1000;
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
        }
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            if (state == STARTED) {
                startedBefore += (System.currentTimeMillis() - startedAt) * 1000;
            }
            state = CLOSED;
            notifyListeners(PlayerListener.CLOSED, null);
            MIDletBridge.removeMediaPlayer(this);
        }
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        throw new MediaException("a live capture cannot be positioned");
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        return state == STARTED ? startedBefore + (System.currentTimeMillis() - startedAt) * 1000 : startedBefore;
    }

    public synchronized int getState() {
        return state;
    }

    /** A live capture has no known duration. */
    public synchronized long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public synchronized String getContentType() {
        checkRealized();
        return "video/x-raw";
    }

    /** A live capture does not repeat; the count is only checked. */
    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    // --- Controllable ---

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] {this};
    }

    /** "VideoControl", by its short or full name; no other control. */
    public synchronized Control getControl(String controlType) {
        checkRealized();
        if (controlType == null) {
            throw new IllegalArgumentException("control type is null");
        }
        if (controlType.equals("VideoControl") || controlType.equals(VideoControl.class.getName())) {
            return this;
        }
        return null;
    }

    // --- VideoControl ---

    /** Only USE_DIRECT_VIDEO on a Canvas. */
    public synchronized Object initDisplayMode(int mode, Object arg) {
        if (displayInitialized) {
            throw new IllegalStateException("display mode already set");
        }
        if (mode != USE_DIRECT_VIDEO) {
            throw new IllegalArgumentException("display mode " + mode + " not supported");
        }
        if (!(arg instanceof Canvas)) {
            throw new IllegalArgumentException("USE_DIRECT_VIDEO needs a Canvas");
        }
        displayInitialized = true;
        return null;
    }

    public synchronized void setDisplayLocation(int x, int y) {
        // The location here, and the size, full-screen flag and visibility below, are only checked
        // and then ignored. A real VideoControl moves, resizes, or shows and hides the video.
        checkDisplay();
    }

    public synchronized void setDisplaySize(int width, int height) throws MediaException {
        checkDisplay();
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("display size " + width + "x" + height);
        }
    }

    public synchronized void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
        checkDisplay();
    }

    public synchronized void setVisible(boolean visible) {
        checkDisplay();
    }

    /**
     * Takes a picture. imageType is "encoding=jpeg|png" with optional "&width=W&height=H" (the
     * sensor's 640x480 when absent); null takes the first of the encodings the phone lists in
     * video.snapshot.encodings.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        synchronized (this) {
            checkDisplay();
        }
        if (imageType == null) {
            String encodings = System.getProperty("video.snapshot.encodings", "encoding=png").trim();
            int space = encodings.indexOf(' ');
            imageType = space < 0 ? encodings : encodings.substring(0, space);
        }
        String encoding = null;
        int width = SOURCE_WIDTH;
        int height = SOURCE_HEIGHT;
        String[] parameters = imageType.split("&");
        for (int i = 0; i < parameters.length; i++) {
            int eq = parameters[i].indexOf('=');
            String key = eq < 0 ? parameters[i] : parameters[i].substring(0, eq);
            String value = eq < 0 ? "" : parameters[i].substring(eq + 1);
            try {
                if (key.equals("encoding")) {
                    encoding = value.toLowerCase();
                } else if (key.equals("width")) {
                    width = Integer.parseInt(value);
                } else if (key.equals("height")) {
                    height = Integer.parseInt(value);
                }
            } catch (NumberFormatException e) {
                throw new MediaException("bad image type: " + imageType);
            }
        }
        String format;
        if ("jpeg".equals(encoding) || "jpg".equals(encoding)) {
            format = "jpeg";
        } else if ("png".equals(encoding)) {
            format = "png";
        } else {
            throw new MediaException("image type not supported: " + imageType);
        }
        if (width <= 0 || height <= 0 || width > 4 * SOURCE_WIDTH || height > 4 * SOURCE_HEIGHT) {
            throw new MediaException("image size not supported: " + imageType);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(view(width, height), format, out)) {
                throw new MediaException("no " + format + " encoder");
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    /** What the camera sees: a town on a river under the sky, with the capture time. */
    private static BufferedImage view(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int horizon = h * 62 / 100;
        // sky and sun
        g.setPaint(new GradientPaint(0, 0, new Color(0x3A7BD5), 0, horizon, new Color(0xBFE3FF)));
        g.fillRect(0, 0, w, horizon);
        g.setColor(new Color(0xFFE98A));
        g.fillOval(w * 78 / 100, h * 8 / 100, h / 7, h / 7);
        // the town: roofs, and three spires
        g.setColor(new Color(0x5A4636));
        int[] roofs = {0, 9, 4, 11, 7, 13, 5, 10, 3, 8, 6, 12, 4, 9, 0};
        for (int i = 0; i < roofs.length - 1; i++) {
            int x = w * i / (roofs.length - 1);
            int top = horizon - h * roofs[i] / 100;
            g.fillRect(x, top, w / (roofs.length - 1) + 1, horizon - top);
        }
        spire(g, w * 22 / 100, horizon, w / 28, h * 40 / 100);
        spire(g, w * 47 / 100, horizon, w / 22, h * 52 / 100);
        spire(g, w * 66 / 100, horizon, w / 30, h * 33 / 100);
        // the river, with ripples
        g.setPaint(new GradientPaint(0, horizon, new Color(0x2E5E8C), 0, h, new Color(0x10304F)));
        g.fillRect(0, horizon, w, h - horizon);
        g.setColor(new Color(0x6F9CC8));
        g.setStroke(new BasicStroke(Math.max(1, h / 240f)));
        for (int i = 1; i <= 6; i++) {
            int y = horizon + (h - horizon) * i / 7;
            int x = (i * 37 % 10) * w / 12;
            g.drawLine(x, y, x + w / 5, y);
        }
        // the capture time and size
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "  " + w + "x" + h;
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(9, h / 20)));
        int tx = w / 40;
        int ty = h - h / 30;
        g.setColor(Color.BLACK);
        g.drawString(stamp, tx + 1, ty + 1);
        g.setColor(new Color(0xFFB000));
        g.drawString(stamp, tx, ty);
        g.dispose();
        return image;
    }

    private static void spire(Graphics2D g, int x, int base, int width, int height) {
        int tower = height * 45 / 100;
        g.fillRect(x - width / 2, base - tower, width, tower);
        Polygon spire = new Polygon();
        spire.addPoint(x - width / 2, base - tower);
        spire.addPoint(x, base - height);
        spire.addPoint(x + width / 2, base - tower);
        g.fillPolygon(spire);
    }

    // --- checks and events ---

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    private void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player is not realized");
        }
    }

    private void checkDisplay() {
        if (!displayInitialized) {
            throw new IllegalStateException("initDisplayMode has not been called");
        }
    }

    private void notifyListeners(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.elementAt(i).playerUpdate(this, event, data);
        }
    }

    public String toString() {
        return "CapturePlayer[" + locator + "]";
    }
}
