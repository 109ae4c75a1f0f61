package com.sp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import findme.server.FindMeServer;
import findme.server.Message;
import findme.server.MessageAttachment;

/** Issue 8, the camera: a picture taken, reviewed and sent as a place tag (request 17), with the stand-in camera. */
public class CameraTest {

	private static final String ENCODINGS = "video.snapshot.encodings";
	private static String encodings;
	private FindMeServer server;

	/** The phone's camera sizes, as run.sh gives them: the main menu offers "Photo" only then. */
	@BeforeClass
	public static void camera() {
		// setProperty returns the earlier value, or null, so noCamera can restore it.
		encodings = System.setProperty(ENCODINGS, "encoding=jpeg&width=320&height=240 encoding=jpeg&width=640&height=480");
	}

	@AfterClass
	public static void noCamera() {
		if (encodings == null) {
			// System.setProperty throws on a null value, so a property that was unset before is
			// cleared instead.
			System.clearProperty(ENCODINGS);
		} else {
			System.setProperty(ENCODINGS, encodings);
		}
	}

	@Before
	public void startServer() throws Exception {
		// A new server for each test, stopped in tearDown, so places saved in one test are not
		// seen by the next.
		server = FindMeServer.start(0);
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
		server.stop();
	}

	private static Class<?> cameraForm() throws Exception {
		return Phone.midletClass("com.sp.app.forms.camera.CameraForm");
	}

	private static boolean busy() throws Exception {
		return (Boolean) Phone.call(Phone.field(Phone.midletClass("lib.com.sp.common.gui.ScreenCanvas"), "progressBar"), "isVisible");
	}

	/** Waits until the condition holds: the phone takes keys on its own event thread. */
	static void until(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 5 s; once time runs out, assertTrue fails with the message.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Capture, then the review form with the picture decoded; returns the picture's width. */
	private static int capture() throws Exception {
		Phone.key(Phone.SOFT1);
		Object review = Phone.waitFor("ImageReviewForm", 10000);
		until("busy bar still up", () -> !busy()); // the review form takes it down once the picture is decoded
		Object picture = Phone.field(review, "backgroundImage");
		return (Integer) Phone.call(picture, "getWidth");
	}

	/** Opens the review menu and presses Save, "add location" first set to the given state. */
	private static void save(boolean location) throws Exception {
		Object review = Phone.current();
		Object check = Phone.field(review, "toggleButton");
		Phone.key(Phone.SOFT1); // Options
		// The check box is toggled only when it differs from the wanted state; the until below
		// waits for the event thread to apply the change.
		if ((Boolean) Phone.call(check, "isChecked") != location) {
			Phone.key(Phone.UP);
			Phone.key(Phone.SOFT1);
			Phone.key(Phone.DOWN);
		}
		until("add location", () -> Phone.call(check, "isChecked").equals(location));
		Phone.key(Phone.SOFT1); // Save: request 17 with rl=NaN
		assertEquals("Place saved.", Phone.alert(10000));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("CameraForm", 5000); // the viewfinder, for the next picture
	}

	@Test
	public void pictureReviewedAndSentIsStoredAsAPlaceAndListed() throws Exception {
		Phone.register(server);
		Phone.menu(13);
		Object camera = Phone.waitFor("CameraForm", 5000);
		// 400 is Player.STARTED in the mobile media API.
		until("camera not started", () -> Phone.call(Phone.field(cameraForm(), "player"), "getState").equals(400));
		Phone.key(Phone.RIGHT);
		// RIGHT moves to the next size in the encodings list, 640x480.
		until("size", () -> "640X480".equals(Phone.field(camera, "resolutionLabel")));

		// a 640x480 picture starts centred; arrows pan it; Back returns to the viewfinder
		assertEquals(640, capture());
		Object review = Phone.current();
		int x = (Integer) Phone.field(review, "offsetX");
		// Centred: on a 240-wide canvas, offsetX is -(640 - 240) / 2 = -200.
		assertEquals(-(640 - Phone.current().getWidth()) / 2, x);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.UP);
		// One RIGHT press moves offsetX by 5.
		until("panned", () -> Phone.field(review, "offsetX").equals(x + 5));
		Phone.key(Phone.SOFT2);
		Phone.waitFor("CameraForm", 5000);
		assertEquals(640, capture());
		save(true);
		Phone.key(Phone.LEFT);
		// LEFT goes back to 320x240, so the two saved places differ in size.
		assertEquals(320, capture());
		save(false);
		Phone.key(Phone.SOFT2); // Back from the viewfinder closes the camera
		Phone.waitFor("MainMenu", 5000);
		assertEquals(null, Phone.field(cameraForm(), "player"));

		List<Message> places = server.getPlaces(server.findUserByPhone("37120000000").getId());
		// getPlaces lists the later save first: index 0 is the 320x240 picture saved without
		// location, and index 1 is the 640x480 one with it.
		assertEquals(2, places.size());
		for (Message place : places) {
			assertEquals("NaN", place.getNote());
			assertTrue(place.getText(), place.getText().startsWith("Photo-tag["));
		}
		List<MessageAttachment> small = places.get(0).getAttachments();
		assertEquals(1, small.size());
		assertEquals(4, small.get(0).getType());
		assertEquals("320X240", small.get(0).getDescription());
		assertEquals(240, ImageIO.read(new ByteArrayInputStream(small.get(0).getData())).getHeight());
		List<MessageAttachment> large = places.get(1).getAttachments();
		assertEquals(2, large.size());
		assertEquals("640X480", large.get(0).getDescription());
		assertEquals(640, ImageIO.read(new ByteArrayInputStream(large.get(0).getData())).getWidth());
		// Saving with location adds a second attachment, of type 1, that carries the position.
		assertEquals(1, large.get(1).getType());
		assertEquals(56.9465, large.get(1).getLocation().getLatitude(), 0.001); // the phone's location

		// the place list (Messages, Places: request 19)
		Phone.menu(16);
		Phone.waitFor("MessagesMenu", 5000);
		Phone.menu(7);
		Object list = Phone.waitFor("BookmarkList", 10000);
		long end = System.currentTimeMillis() + 10000;
		while (((Vector<?>) Phone.field(list, "items")).size() < 2) {
			assertTrue("places not listed", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		assertEquals(places.get(0).getText(), Phone.call(((Vector<?>) Phone.field(list, "items")).get(0), "getText"));
	}

	@Test
	public void aPhoneThatListsNoSnapshotSizesTakesPicturesInTheFormsOwnSizes() throws Exception {
		Phone.register(server);
		// sizes holds the value set in camera(), which is never null, so setProperty can restore
		// it in finally.
		String sizes = System.setProperty(ENCODINGS, ""); // "Photo" is offered, no size given
		try {
			Phone.menu(13);
			Object camera = Phone.waitFor("CameraForm", 5000);
			assertEquals("320X240", Phone.field(camera, "resolutionLabel"));
			until("camera not started", () -> Phone.call(Phone.field(cameraForm(), "player"), "getState").equals(400));
			assertEquals(320, capture());
		} finally {
			System.setProperty(ENCODINGS, sizes);
		}
	}

	@Test
	public void captureFailingUnexpectedlyTakesTheBusyBarDown() throws Exception {
		Phone.register(server);
		Phone.menu(13);
		Phone.waitFor("CameraForm", 5000);
		Object control = Phone.field(cameraForm(), "videoControl");
		java.lang.reflect.Field f = cameraForm().getDeclaredField("videoControl");
		f.setAccessible(true);
		// videoControl is static, so the field is set with a null target.
		f.set(null, null); // the capture thread meets a NullPointerException
		Phone.key(Phone.SOFT1);
		// Gives the capture thread time to raise the busy bar, so the check below cannot pass
		// before the capture has started.
		Thread.sleep(500);
		until("busy bar left up", () -> !busy());
		assertEquals("CameraForm", Phone.screen());
		f.set(null, control); // so the next capture is not ignored
		assertEquals(320, capture());
	}
}
