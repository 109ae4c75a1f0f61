package com.sp.app;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs FindMe in MicroEmulator's headless host inside the test JVM, as the emulator loads it from
 * target/classes with the project's JAD, and lets a test press keys and look at the screen. The record
 * store lives in files under target/phone-home, so a restart keeps what the MIDlet saved.
 */
public final class Phone {

	/** This phone's own number, for the SMS stand-in. */
	public static final String NUMBER = "+37120000000";

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7,
			CLEAR = -8;

	private static final File HOME = new File("target/phone-home").getAbsoluteFile();

	static {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", HOME.getPath());
		System.setProperty("sms.number", NUMBER);
	}

	private Phone() {
	}

	/** Starts FindMe; fresh wipes the record store first (a new phone). */
	public static void start(boolean fresh, String regGatewayUrl) throws Exception {
		if (fresh) {
			delete(new File(HOME, ".microemulator"));
		}
		HOME.mkdirs();
		File jad = new File("target/test-FindMe.jad");
		StringBuilder props = new StringBuilder();
		for (String line : new String(java.nio.file.Files.readAllBytes(new File("FindMe.jad").toPath()), "UTF-8")
				.split("\n")) {
			if (!line.startsWith("MIDlet-Jar-URL") && !line.startsWith("Reg-Gateway-URL")) {
				props.append(line).append('\n');
			}
		}
		if (regGatewayUrl != null) {
			props.append("Reg-Gateway-URL: ").append(regGatewayUrl).append('\n');
		}
		try (FileWriter w = new FileWriter(jad)) {
			w.write(props.toString());
		}
		Headless.main(new String[] { "--rms", "file", "--appclasspath", new File("target/classes").getAbsolutePath(),
				"--propertiesjad", jad.getAbsolutePath(), "com.sp.app.FindMe" });
	}

	/** Ends the running MIDlet as the emulator does when it is closed. */
	public static void stop() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getMIDletAccess() != null) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
			MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext());
		}
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** The simple class name of the screen shown now, or "" when there is none. */
	public static String screen() {
		Displayable d = current();
		return d == null ? "" : d.getClass().getSimpleName();
	}

	/** Waits until the named screen is shown; fails after the timeout. */
	public static Displayable waitFor(String screen, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (screen.equals(screen())) {
				return current();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("expected screen " + screen + " but " + screen() + " is shown");
	}

	/** Presses and releases a key on the screen shown now. */
	public static void key(int code) throws InterruptedException {
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(60);
	}

	/** Types digits and '*' / '#' as key presses. */
	public static void type(String keys) throws InterruptedException {
		for (int i = 0; i < keys.length(); i++) {
			key(keys.charAt(i));
		}
	}

	/** Reads a field of an object of the MIDlet, whatever class declares it. */
	public static Object field(Object o, String name) throws Exception {
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A class of the running MIDlet (the emulator loads them apart from the test's own). */
	public static Class<?> midletClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	private static void delete(File f) throws IOException {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		if (f.exists() && !f.delete()) {
			throw new IOException("cannot delete " + f);
		}
	}
}
