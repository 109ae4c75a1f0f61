package com.sp.app;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;

import findme.server.FindMeServer;

/**
 * Runs FindMe in MicroEmulator's headless host inside the test JVM, as the emulator loads it from
 * target/classes with the project's JAD, and lets a test press keys and look at the screen. The record
 * store lives in files under target/phone-home, so a restart keeps what the MIDlet saved.
 */
public final class Phone {

	/** This phone's own number, for the SMS stand-in. */
	public static final String NUMBER = "+37120000000";

	/**
	 * Negative codes for the navigation and soft keys, as keyPressed takes them; digits, '*' and
	 * '#' are pressed by their character code, which never clashes with these.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7,
			CLEAR = -8;

	/** Where the record store lives (-Dphone.home), and the MIDlet's classes (-Dphone.classes). */
	private static final File HOME = new File(System.getProperty("phone.home", "target/phone-home")).getAbsoluteFile();

	private static final File CLASSES = new File(System.getProperty("phone.classes", "target/classes")).getAbsoluteFile();

	static {
		// Set when the class loads, so they are in place before Headless.main reads them. With
		// user.home at HOME, the emulator keeps its file record store under HOME.
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", HOME.getPath());
		System.setProperty("sms.number", NUMBER);
		System.setProperty("video.snapshot.encodings",
				"encoding=jpeg&width=320&height=240 encoding=jpeg&width=640&height=480");
	}

	private Phone() {
	}

	/** Starts FindMe; fresh wipes the record store first (a new phone). */
	public static void start(boolean fresh, String regGatewayUrl) throws Exception {
		// Threads left by an earlier start would otherwise keep acting on the screens of this one.
		endThreads();
		if (fresh) {
			// Only the emulator's folder under HOME is wiped; HOME itself stays.
			delete(new File(HOME, ".microemulator"));
		}
		HOME.mkdirs();
		File jad = new File("target/test-FindMe.jad");
		StringBuilder props = new StringBuilder();
		// Copies the project's JAD without its jar URL, since the classes come from
		// --appclasspath, and without its gateway URL, which is replaced below. A null
		// regGatewayUrl leaves the JAD with no gateway URL at all.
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
		// The file record store is what lets a start with fresh false find what the last run
		// saved.
		Headless.main(new String[] { "--rms", "file", "--impl", "com.sp.app.stubs.device.BluetoothGps", "--appclasspath", CLASSES.getPath(),
				"--propertiesjad", jad.getAbsolutePath(), "com.sp.app.FindMe" });
	}

	/**
	 * Ends the threads and timers (all MIDletThreads) that earlier starts of FindMe left running, as a
	 * phone ends them with the program. The emulator only interrupts them, and FindMe's loops sleep
	 * on: in this JVM they would go on showing screens, sending requests and loading the CPU.
	 */
	@SuppressWarnings({ "deprecation", "removal" })
	private static void endThreads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MIDletThread) {
				// A stopped thread may take a moment to unwind; each one gets up to 5 s before the
				// next.
				t.stop();
				t.join(5000);
			}
		}
	}

	/** Ends the running MIDlet as the emulator does when it is closed. */
	public static void stop() throws Exception {
		// Only FindMe is destroyed; once it has ended itself the launcher is current and is left
		// alone.
		if (running() && MIDletBridge.getMIDletAccess() != null) {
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

	/** Waits until the named screen (or one of "A|B") is shown; fails after the timeout. */
	public static Displayable waitFor(String screen, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Both sides are wrapped in '|' so only whole names match: "MainMenu|ReportForm"
			// becomes "|MainMenu|ReportForm|", which holds "|ReportForm|" but not "|Form|". No
			// screen gives "||", which never matches a name.
			if (("|" + screen + "|").contains("|" + screen() + "|")) {
				return current();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("expected screen " + screen + " but " + screen() + " is shown");
	}

	/**
	 * Presses and releases a key on the screen shown now, and returns once the MIDlet has handled
	 * both (the emulator queues key events; a call queued after them marks their end).
	 */
	public static void key(int code) throws InterruptedException {
		DisplayAccess display = display(); // a key that ends FindMe leaves none to ask afterwards
		display.keyPressed(code);
		display.keyReleased(code);
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		// This runs on the event queue after both key events, so the latch opens only once they
		// are handled.
		display.getDisplay().callSerially(done::countDown);
		// Waits at most 200 × 50 ms = 10 s, and stops early once FindMe no longer runs.
		for (int i = 0; i < 200 && running() && !done.await(50, java.util.concurrent.TimeUnit.MILLISECONDS); i++) {
			// a key that ends FindMe leaves the call unrun
		}
		// A little over the 50 ms after which a field commits a digit, so the next key does not
		// meet it half done.
		Thread.sleep(60);
	}

	/** Types digits and '*' / '#' as key presses. */
	public static void type(String keys) throws InterruptedException {
		for (int i = 0; i < keys.length(); i++) {
			// A char widens to its code: '5' presses 53 and '*' presses 42.
			key(keys.charAt(i));
		}
	}

	/**
	 * Takes a fresh phone through FindMe's own registration screens to the main menu: the phone
	 * number (SMS check, requests 0 and 1), the activation text, then the details form (request 2).
	 * Returns with the main menu shown after its start-up sync (see synced()). The user is then
	 * server.findUserByPhone("37120000000"), named "Test User", password "secret1". The number must
	 * be new to that back-end (a fresh FindMeServer): for a known one the form locks the password.
	 */
	public static void register(FindMeServer server) throws Exception {
		start(true, server.getRegGatewayUrl());
		waitFor("SignUpForm", 10000);
		key(DOWN);
		// "+37120000000" without "+371" leaves "20000000".
		typeInto(NUMBER.substring(4)); // after the prefilled dial code 371
		key(SOFT1);
		activate();
		finish();
		synced();
	}

	/**
	 * On the details form (name selected): fills it for "Test User" (password "secret1"), sends it
	 * (request 2), answers the "registered" alert and waits for the main menu.
	 */
	public static void finish() throws Exception {
		fillDetails("Test User", "test.user@example.lv", "secret1", "secret1");
		key(SOFT1);
		String done = alert(10000); // registered (48)
		// An alert of any type other than 2 means the details were refused, and its text is
		// reported.
		if (!Byte.valueOf((byte) 2).equals(field(current(), "type"))) {
			throw new AssertionError("registration refused: " + done);
		}
		key(SOFT1);
		waitFor("MainMenu|ReportForm", 10000); // the start-up sync may already show its status dialog
	}

	/**
	 * After the phone number is sent: waits for the activation text (SMS check, requests 0 and 1
	 * answered, the busy bar gone: the form ignores keys while it is up), then presses "Next" and
	 * waits for the details form, its name field selected.
	 */
	public static void activate() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Polls until the form is at step 1 with a single item and the shared busy bar is hidden;
		// keys sent earlier would be ignored.
		while (!Byte.valueOf((byte) 1).equals(field(current(), "step")) || ((Vector<?>) field(current(), "items")).size() != 1
				|| (Boolean) call(field(midletClass("lib.com.sp.common.gui.ScreenCanvas"), "progressBar"), "isVisible")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no activation text; " + screen() + " is shown");
			}
			Thread.sleep(50);
		}
		key(SOFT1); // "Next": the details form
		waitForItem(9, "SignUpForm", 5000);
	}

	/**
	 * Waits for the main menu's start-up sync (request 10): its reply opens the status dialog
	 * (ReportForm), which is left unchanged by its own return to the menu; then the menu is shown.
	 */
	public static void synced() throws Exception {
		waitFor("ReportForm", 15000);
		call(current(), "goBack");
		waitFor("MainMenu", 5000);
	}

	/**
	 * Runs a menu item of the MenuForm shown (main menu, settings or messages submenu) by its id,
	 * moving down to it and pressing select.
	 */
	public static void menu(int id) throws Exception {
		Object form = current();
		Vector<?> items = (Vector<?>) field(form, "items");
		for (int i = 0; i < items.size(); i++) {
			// Checks the item selected now, then moves one down, so every position is tried once
			// before failing.
			if (((Integer) call(items.get((Integer) field(form, "selectedIndex")), "getId")) == id) {
				key(SELECT);
				return;
			}
			key(DOWN);
		}
		throw new AssertionError("no item " + id + " on " + screen());
	}

	/** Waits until FindMe has ended itself (the emulator's launcher is then the MIDlet). */
	public static void waitForExit(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (running()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("FindMe still runs, " + screen() + " is shown");
			}
			Thread.sleep(50);
		}
	}

	/** Whether FindMe is the running MIDlet. */
	public static boolean running() {
		return MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.sp.app.FindMe");
	}

	/** Fills the details form (name, e-mail, password, confirmation), the name being selected. */
	public static void fillDetails(String name, String email, String password, String confirm) throws Exception {
		enter(name);
		// Skipped untouched: the fifth DOWN below reaches the e-mail field.
		for (int i = 0; i < 4; i++) {
			key(DOWN); // gender, day, month, year
		}
		key(DOWN);
		enter(email);
		key(DOWN);
		enter(password);
		key(DOWN);
		enter(confirm);
	}

	/**
	 * Types digits on the keypad into the selected field of the form shown, waiting for each one to
	 * be committed (the field commits a digit by a timer 50 ms after its key). The field's multi-tap
	 * timer now and then loses or garbles a digit when keys come fast; then the typed digits are
	 * cleared and typed again.
	 */
	public static void typeInto(String digits) throws Exception {
		Object form = current();
		Object field = ((Vector<?>) field(form, "items")).get((Integer) field(form, "selectedIndex"));
		// The text already in the field, such as a prefilled dial code; the digits are checked as
		// added to it.
		String start = (String) field(field, "buffer");
		for (int attempt = 0; attempt < 3; attempt++) {
			String value = start;
			// A null value marks a digit that was lost or garbled and ends this attempt.
			for (int i = 0; i < digits.length() && value != null; i++) {
				String want = value + digits.charAt(i);
				key(digits.charAt(i));
				long end = System.currentTimeMillis() + 3000;
				// Each digit gets up to 3 s to appear in the buffer.
				while (!want.equals(field(field, "buffer")) && System.currentTimeMillis() < end) {
					Thread.sleep(10);
				}
				value = want.equals(field(field, "buffer")) ? want : null;
				Thread.sleep(40);
			}
			if (value != null) {
				return;
			}
			Thread.sleep(200);
			// Clears only what this attempt added: start "371" with buffer "3712000" takes 4
			// CLEARs.
			for (int n = ((String) field(field, "buffer")).length() - start.length(); n > 0; n--) {
				key(CLEAR);
			}
			Thread.sleep(200);
		}
		throw new AssertionError("typed " + digits + " but the field holds " + field(field, "value"));
	}

	/** Opens the text box of the selected field, writes text there and presses its OK. */
	public static void enter(String text) throws Exception {
		String form = screen();
		key(SELECT);
		TextBox box = (TextBox) waitFor("InputTextBox", 5000);
		box.setString(text);
		command(Command.OK);
		waitFor(form, 5000);
	}

	/** Fires the command of the given type on the screen shown now. */
	public static void command(int type) throws Exception {
		Displayable d = current();
		// getCommands is not public, so it is reached by reflection.
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(d)) {
			if (((Command) c).getCommandType() == type) {
				display().commandAction((Command) c, d);
				return;
			}
		}
		throw new AssertionError("no command of type " + type + " on " + screen());
	}

	/** Waits for an alert (SimpleAlert/ConfirmAlert) and returns its text. */
	public static String alert(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// keys reach an alert only once it has been shown (showNotify)
			Displayable d = current();
			// The class name test covers both SimpleAlert and ConfirmAlert.
			if (d != null && d.getClass().getSimpleName().endsWith("Alert") && Boolean.TRUE.equals(call(d, "isShown"))) {
				return (String) call(field(d, "messageItem"), "getText");
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected an alert but " + screen() + " is shown");
			}
			Thread.sleep(50);
		}
	}

	/** Waits until the named form (a BaseDialog) shows the given number of items. */
	public static Displayable waitForItem(int count, String screen, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (screen.equals(screen()) && ((Vector<?>) field(current(), "items")).size() == count) {
				return current();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("expected " + count + " items on " + screen + ", " + screen() + " is shown");
	}

	/** Reads a field of an object of the MIDlet, whatever class declares it. */
	public static Object field(Object o, String name) throws Exception {
		// With a Class, the field is read as a static one.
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

	/**
	 * Calls a method (by name and argument count) of an object of the MIDlet, or a static one when o is
	 * a Class. Use this rather than Method.invoke: after 15 calls of one Method the JVM generates an
	 * accessor class, which the emulator's class loader cannot load (IllegalAccessError).
	 */
	public static Object call(Object o, String name, Object... args) throws Exception {
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
				// The first method matching name and argument count wins, searching the object's
				// own class before its superclasses; overloads of the same count are not told
				// apart.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
					try {
						return java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? h.invokeWithArguments(args)
								: h.bindTo(o).invokeWithArguments(args);
					} catch (Exception | Error e) {
						throw e;
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A class of the running MIDlet (the emulator loads them apart from the test's own). */
	public static Class<?> midletClass(String name) throws ClassNotFoundException {
		// Needs a running MIDlet: getCurrentMIDlet must not be null.
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	/**
	 * Depth-first, so each folder is empty when deleted; a missing file is no error.
	 */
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
