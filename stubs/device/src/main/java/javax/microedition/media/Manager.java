/*
 * Stand-in for the JSR-135 (MMAPI) class javax.microedition.media.Manager, the phone's camera
 * added. It comes ahead of MicroEmulator's own Manager on the emulator's class path, whose
 * createPlayer(String) returns null for every locator: the host has no capture. Here a "capture://"
 * locator (CameraForm asks for capture://image, then capture://video, then capture://devcam0) gives
 * the stand-in camera, com.sp.app.stubs.device.CapturePlayer. Since this class hides
 * MicroEmulator's, it also keeps every other member doing what MicroEmulator 2.0.4's does (read with
 * javap): any other locator gives null; createPlayer(InputStream, type) plays WAV, AU and MP3
 * through MicroEmulator's SampledAudioPlayer and MIDI through its MidiAudioPlayer, and other types
 * give null; playTone sounds through its PCTone; no content types or protocols are listed.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import com.sp.app.stubs.device.CapturePlayer;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith(CapturePlayer.PROTOCOL)) {
            Player player = new CapturePlayer(locator);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // Null for any other locator, where JSR-135 throws MediaException.
        return null;
    }

    /**
     * A null type fails here, where JSR-135 lets the Manager work out the type.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
