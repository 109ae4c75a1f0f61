package lib.com.sp.common.bluetooth;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import com.sp.app.AppSettings;
import com.sp.app.forms.menu.MainMenu;
import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.location.LocationCriteria;
import lib.com.sp.common.location.PositionProvider;

public final class BluetoothGpsReader extends PositionProvider implements Runnable {

	private static BluetoothGpsReader instance = null;

	private MainMenu listener;
	private final Thread watchdog = new Thread(this);
	// 1 = receiving, 2 = waiting, 3 = stopped
	private int state = 2;

	protected String address;
	private NmeaParser parser;
	private StreamConnection connection;
	private InputStreamReader reader;
	private Thread readThread;

	GeoLocation lastFix;

	/**
	 * Creates the BluetoothGPSReader.
	 */
	private BluetoothGpsReader(String address, String model) {
		this.address = address;
		this.parser = NmeaParser.getInstance();
	}

	/**
	 * Only one reader may exist: a second call closes the previous one. Any failure is rethrown as
	 * a generic error.
	 */
	public static PositionProvider createProvider(LocationCriteria criteria) throws Exception {
		try {
			if (null != instance)
				instance.reset();

			instance = new BluetoothGpsReader(criteria.getAddress(), criteria.getModel());
		} catch (Exception e) {
			throw new Exception("Bluetooth GPS error.");
		}

		return instance;
	}

	public final int getStatus() {
		return mapState(state);
	}

	/**
	 * Stops the watchdog if running and connects only when a listener is given; a connection
	 * IOException is silently dropped.
	 */
	public final void requestLocation(MainMenu listener, int timeout, int maxAge, int accuracy) {
		this.listener = listener;

		if (watchdog.isAlive())
			watchdog.interrupt();

		if (this.listener != null) {
			state = 2;

			try {
				connect();
			} catch (IOException e) {
				
			}
		}
	}

	public final void reset() {
		closeStreams();
	}

	public final void reconnect() throws IOException {
		if (watchdog.isAlive())
			watchdog.interrupt();

		if (listener == null)
			return;

		state = 2;

		connect();
	}

	/**
	 * Opens an RFCOMM stream on channel 1 and starts a new read thread; run keeps looping only
	 * while that thread is the current readThread.
	 */
	private synchronized void connect() throws IOException {
		AppSettings.Logger.appendLog("connect()->btspp://" + address + ":1");

		connection = (StreamConnection) Connector.open("btspp://" + address + ":1", Connector.READ);
		reader = new InputStreamReader(connection.openInputStream());

		readThread = new Thread(this);
		readThread.start();
	}

	/**
	 * Clearing readThread makes a running loop in run leave after its current iteration.
	 */
	private synchronized void closeStreams() {
		try {
			if (reader != null)
				reader.close();
		} catch (IOException ine) {
		}

		try {
			if (connection != null)
				connection.close();
		} catch (IOException ine) {
		}

		reader = null;
		connection = null;
		readThread = null;
	}

	private GeoLocation readFix() {
		return parser.getFix();
	}

	/**
	 * Reads characters up to a carriage return (13), trims non-printable ends and parses the
	 * sentence if its checksum matches. A line that trims to nothing is skipped.
	 */
	public final void run() {
		try {
			while (Thread.currentThread() == readThread) {
				try {
					StringBuffer sb = new StringBuffer();
					int c;

					while ((c = reader.read()) != 13) {
						if (c < 0)
							throw new IOException("end of stream");
						sb.append((char) c);
					}

					// trim non-printable characters from both ends
					try {
						while (sb.charAt(0) < 33 || sb.charAt(0) > 126)
							sb.deleteCharAt(0);

						while (sb.charAt(sb.length() - 1) < 33 || sb.charAt(sb.length() - 1) > 126)
							sb.deleteCharAt(sb.length() - 1);
					} catch (IndexOutOfBoundsException IOOBE) {
						continue;
					}

					String sentence = sb.toString();

					if (NmeaParser.isValidChecksum(sentence))
						parser.parseSentence(sentence);

					// The fix is read even when the sentence was rejected, so the previous fix is
					// reported again; a null fix throws, which the generic catch drops. A sentence
					// without a fix counts as receiving; the first fix after waiting is reported below.
					lastFix = readFix();
					if (!lastFix.isFixed())
						state = 1;
					lastFix.setTimestamp(System.currentTimeMillis());

					if (listener != null) {
						listener.locationUpdated(this, lastFix);

						if (state != 1 && lastFix.isFixed()) {
							state = 1;
							listener.providerStateChanged(this, mapState(state));
						}
					} else {
						state = 2;
						listener.providerStateChanged(this, mapState(state));
					}
				} catch (IOException ioe) {
					// After a read error waits two seconds and closes the streams, which ends the
					// loop; a thread that connect has replaced leaves the new streams open.
					try {
						Thread.sleep(2000); // sleep two seconds
					} catch (InterruptedException e) {
					}

					ioe.printStackTrace();
					if (Thread.currentThread() == readThread)
						closeStreams();
				} catch (Exception e) {
				}
			}
		} catch(Throwable te) { }

		// A thread replaced by connect leaves the new connection and its state alone.
		if (readThread != null && readThread != Thread.currentThread())
			return;

		closeStreams();

		state = 3;	
		listener.providerStateChanged(this, mapState(state));
	}

	/**
	 * Parses the current state code into an application specific code.
	 */
	private static int mapState(int state) {
		int code = -1;
		switch (state) {
			case 1:
				code = 1;
				break;
			case 2:
				code = 2;
				break;
			case 3:
				code = 3;
				break;
		}

		return code;
	}

}
