/*
 * Stand-in for a Bluetooth GPS receiver (a serial-port device that streams NMEA 0183) near the
 * phone, and for the phone's own Bluetooth radio, which MicroEmulator lacks. JSR-82 comes from
 * BlueCove (net.sf.bluecove:bluecove) with its emulated stack (bluecove-emu), run in-process: no
 * native code, no RMI server. The emulator starts this class with the argument
 *     --impl com.sp.app.stubs.device.BluetoothGps
 * (an org.microemu.microedition.ImplementationInitialization), which:
 *  - creates the phone's radio, an emulated local device that becomes the default for every
 *    thread, so the MIDlet's javax.bluetooth calls (the device inquiry, btspp:// connections) use it;
 *  - creates the GPS receiver, a second emulated device (address ADDRESS; its name and the inquiry
 *    time are in bluecove.emulator.properties), discoverable, with a serial-port service that the
 *    emulated stack puts on RFCOMM channel 1;
 *  - streams to each connection to that service, once a second, one group of NMEA sentences
 *    ($GPGGA, $GPGSA, $GPRMC; checksummed, CR-LF ended) of the position of the track (Track) at
 *    that moment, until the phone closes the connection.
 * btspp://ADDRESS:1 needs no stand-in on the phone's side: MicroEmulator's Connector, finding no
 * org.microemu.cldc.btspp.Connection, opens it through BlueCove's com.sun.cdc.io.j2me.btspp.Protocol.
 */
package com.sp.app.stubs.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.microemu.microedition.ImplementationInitialization;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

public class BluetoothGps implements ImplementationInitialization {

    /** The receiver's Bluetooth address; fixed, so a receiver chosen once is found again. */
    public static final String ADDRESS = "0B1D0000A001";

    /** The Serial Port profile's service class (0x1101). */
    private static final String SERIAL_PORT = "1101";

    /** The satellites the receiver reports in use (a fixed sky). */
    private static final String SATELLITES = "02,05,07,13,15,20,24,30,,,,";

    private static boolean started;

    public void registerImplementation(Map parameters) {
        try {
            start();
        } catch (IOException e) {
            System.err.println("Stand-in Bluetooth GPS not started: " + e);
        }
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** Creates the phone's radio and the GPS receiver, and starts the receiver's service. */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        final Track track = Track.get();
        Object phone = newStack(null);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(phone);
        final Object gps = newStack(ADDRESS);

        BlueCoveImpl.setThreadBluetoothStackID(gps);
        final StreamConnectionNotifier service;
        try {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            service = (StreamConnectionNotifier) MicroeditionConnector.open(
                    "btspp://localhost:" + SERIAL_PORT + ";name=NMEA;authenticate=false");
        } finally {
            BlueCoveImpl.setThreadBluetoothStackID(null);
        }
        Thread accept = new Thread("gps-bt-service") {
            public void run() {
                BlueCoveImpl.setThreadBluetoothStackID(gps);
                try {
                    while (true) {
                        StreamConnection connection = service.acceptAndOpen();
                        try {
                            stream(connection, gps, track);
                        } catch (IOException e) {
                            connection.close();
                        }
                    }
                } catch (InterruptedIOException e) {
                    // the emulated stack shut down with the JVM
                } catch (IOException e) {
                    System.err.println("Stand-in Bluetooth GPS stopped: " + e);
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        started = true;
    }

    /**
     * A new emulated local device on a BlueCove stack of its own; address null lets the emulator
     * choose. Returns the stack's id, for BlueCoveImpl.setThreadBluetoothStackID.
     */
    private static Object newStack(String address) throws BluetoothStateException {
        BlueCoveImpl.useThreadLocalBluetoothStack();
        try {
            BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
            // port 0: the emulator's device manager runs in this JVM, no RMI registry
            BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryPort", "0");
            if (address != null) {
                BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
            }
            LocalDevice.getLocalDevice();
            return BlueCoveImpl.getThreadBluetoothStackID();
        } finally {
            BlueCoveImpl.setThreadBluetoothStackID(null);
        }
    }

    /**
     * Streams one sentence group a second to the connection, on a thread of its own, while another
     * thread reads from it: the phone sends nothing, so the end of that stream is the phone
     * closing the connection, and then both threads end and this side is closed too, which frees
     * the port for the phone's next connection.
     */
    private static void stream(final StreamConnection connection, final Object gps, final Track track)
            throws IOException {
        final InputStream in = connection.openInputStream();
        final OutputStream out = connection.openOutputStream();
        final Thread sender = new Thread("gps-bt-nmea") {
            public void run() {
                BlueCoveImpl.setThreadBluetoothStackID(gps);
                try {
                    while (true) {
                        long now = System.currentTimeMillis();
                        out.write(sentences(track.at(now)).getBytes("US-ASCII"));
                        out.flush();
                        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
                    }
                } catch (IOException e) {
                    // the connection is closed
                } catch (RuntimeException e) {
                    // the emulated stack shut down with the JVM ("Device Closed")
                } catch (InterruptedException e) {
                    // the phone closed the connection
                }
            }
        };
        Thread watcher = new Thread("gps-bt-close") {
            public void run() {
                BlueCoveImpl.setThreadBluetoothStackID(gps);
                try {
                    while (in.read() >= 0) {
                        // nothing the phone sends means anything to the receiver
                    }
                } catch (IOException e) {
                    // the connection is closed
                } catch (RuntimeException e) {
                    // the emulated stack shut down with the JVM ("Device Closed")
                }
                sender.interrupt();
                try {
                    sender.join();
                    out.close();
                    in.close();
                    connection.close();
                } catch (InterruptedException e) {
                } catch (IOException e) {
                } catch (RuntimeException e) {
                    // the emulated stack shut down with the JVM
                }
            }
        };
        sender.setDaemon(true);
        watcher.setDaemon(true);
        sender.start();
        watcher.start();
    }

    /** The sentence group a receiver sends for one fix: GGA, GSA and RMC, each CR-LF ended. */
    static String sentences(Track.Fix fix) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        utc.setTimeInMillis(fix.time);
        String time = String.format(Locale.ROOT, "%02d%02d%02d.%02d", utc.get(Calendar.HOUR_OF_DAY),
                utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND), utc.get(Calendar.MILLISECOND) / 10);
        String date = String.format(Locale.ROOT, "%02d%02d%02d", utc.get(Calendar.DAY_OF_MONTH),
                utc.get(Calendar.MONTH) + 1, utc.get(Calendar.YEAR) % 100);
        String position = coordinate(fix.latitude, 2) + (fix.latitude < 0 ? ",S," : ",N,")
                + coordinate(fix.longitude, 3) + (fix.longitude < 0 ? ",W" : ",E");
        // knots; the course is left empty when standing still, as receivers do
        String speed = String.format(Locale.ROOT, "%.1f", fix.speed * 3.6 / 1.852);
        String course = fix.speed > 0 ? String.format(Locale.ROOT, "%.1f", fix.course) : "";
        // Fix quality 1, 8 satellites, HDOP 0.9 and a 22.1 m geoid separation never change here,
        // unlike a real receiver, which reports what it sees.
        return sentence("GPGGA," + time + "," + position + ",1,08,0.9,"
                        + String.format(Locale.ROOT, "%.1f", fix.altitude) + ",M,22.1,M,,")
                + sentence("GPGSA,A,3," + SATELLITES + ",1.6,0.9,1.3")
                + sentence("GPRMC," + time + ",A," + position + "," + speed + "," + course + ","
                        + date + ",,,A");
    }

    /** "$" + body + "*" + the XOR of the body's characters in two hex digits + CR-LF. */
    static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return "$" + body + "*" + String.format(Locale.ROOT, "%02X", sum) + "\r\n";
    }

    /** Degrees as NMEA's d..dmm.mmmm: degreeDigits digits of whole degrees, then minutes. */
    static String coordinate(double degrees, int degreeDigits) {
        long tenThousandths = Math.round(Math.abs(degrees) * 60 * 10000);
        long whole = tenThousandths / 600000;
        double minutes = (tenThousandths % 600000) / 10000.0;
        return String.format(Locale.ROOT, "%0" + degreeDigits + "d%07.4f", whole, minutes);
    }
}
