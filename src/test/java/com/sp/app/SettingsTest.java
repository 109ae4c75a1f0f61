/*
 * Checks the "My info" form and the settings menu against a fresh FindMeServer for each test,
 * reading form items and the ScreenCanvas statics by reflection. Language and theme changes take
 * effect while the form is still open, so the test waits for the canvas's strings and theme to
 * match before going on. It then restarts the phone to show that both choices were saved. A second
 * test covers live events, About, and the new-SIM flow that clears the registration, and a third
 * shows that live events still work after a language change.
 */
package com.sp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import findme.server.FindMeServer;

/** Issue 8: "My info" (SettingsForm) and the settings menu (SettingsMenu): live events, About, new SIM card. */
public class SettingsTest {

	private FindMeServer server;

	@Before
	public void startServer() throws Exception {
		server = FindMeServer.start(0);
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
		server.stop();
	}

	private static Object app() throws Exception {
		return Phone.field(MIDletBridge.getCurrentMIDlet(), "settings");
	}

	/**
	 * Passes the class as loaded for the MIDlet rather than an instance, so the field read is a
	 * static one.
	 */
	private static Object screenCanvas(String field) throws Exception {
		return Phone.field(Phone.midletClass("lib.com.sp.common.gui.ScreenCanvas"), field);
	}

	/** The background colour of the theme in use, and of palette i. */
	private static int background() throws Exception {
		return (Integer) Phone.call(screenCanvas("theme"), "getBackgroundColor");
	}

	/**
	 * Builds the theme for a palette index so the active background can be compared with that
	 * palette's background.
	 */
	private static int background(int palette) throws Exception {
		Object theme = Phone.call(Phone.midletClass("lib.com.sp.common.gui.Theme"), "forPalette", (byte) palette);
		return (Integer) Phone.call(theme, "getBackgroundColor");
	}

	/**
	 * Expects the main menu to be showing: menu 8 opens the settings and entry 0 opens the form,
	 * which waitFor returns.
	 */
	private static Object myInfo() throws Exception {
		Phone.menu(8); // Settings
		Phone.waitFor("SettingsMenu", 5000);
		Phone.menu(0); // My info
		return Phone.waitFor("SettingsForm", 5000);
	}

	private static Object selected(Object form, String choice) throws Exception {
		return Phone.call(Phone.field(form, choice), "getSelectedIndex");
	}

	@Test
	public void myInfoLanguageAndThemeAreAppliedAndKeptAfterARestart() throws Exception {
		Phone.register(server);
		Object form = myInfo();
		assertEquals("Test User", Phone.call(Phone.field(form, "nameField"), "getValue"));
		assertEquals("37120000000", Phone.call(Phone.field(form, "phoneField"), "getValue"));
		assertEquals("test.user@example.lv", Phone.call(Phone.field(form, "emailField"), "getValue"));
		// A newly registered phone starts with language 0 and theme 2.
		assertEquals(0, selected(form, "languageChoice"));
		assertEquals(2, selected(form, "themeChoice"));

		for (int i = 0; i < 3; i++) {
			Phone.key(Phone.DOWN); // phone, e-mail, language
		}
		for (int i = 0; i < 4; i++) {
			// Four RIGHTs move the language from index 0 to index 4, the same index asserted after
			// the restart.
			Phone.key(Phone.RIGHT); // Russian, Latvian, Lithuanian, Bulgarian: each one loaded at once
		}
		// Waits until the app's bundle is the very object the canvas draws with, and that bundle
		// is Bulgarian.
		CameraTest.until("language not applied", () -> Phone.call(app(), "getLanguageBundle") == screenCanvas("strings")
				&& "Bulgarian".equals(Phone.call(screenCanvas("strings"), "getLanguageName")));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT); // Rock&Roll, applied at once
		// Waits until the background in use equals palette 3's.
		CameraTest.until("theme not applied", () -> background() == background(3));
		Phone.key(Phone.SOFT2); // Back stores the theme
		Phone.waitFor("SettingsMenu", 5000);
		assertEquals((byte) 3, Phone.call(app(), "getThemeIndex"));

		Phone.stop();
		Phone.start(false, server.getRegGatewayUrl());
		Phone.waitFor("MainMenu", 10000);
		Phone.synced();
		// After the restart, the language code and bundle come back as Bulgarian, and the
		// background matches palette 3 again.
		assertEquals("bg", Phone.call(app(), "getLanguageCode"));
		assertEquals("Bulgarian", Phone.call(Phone.call(app(), "getLanguageBundle"), "getLanguageName"));
		assertEquals(background(3), background());
		form = myInfo();
		assertEquals(4, selected(form, "languageChoice"));
		assertEquals(3, selected(form, "themeChoice"));
	}

	@Test
	public void settingsMenuShowsLiveEventsAndAboutAndANewSimCardUnregisters() throws Exception {
		Phone.register(server);
		Phone.menu(8);
		Phone.waitFor("SettingsMenu", 5000);
		// Menu entry 1 asks for live events and shows the no-events alert.
		Phone.menu(1); // Live events: /ua.en
		assertEquals("No live events at the moment. Please check again later.", Phone.alert(5000));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("SettingsMenu", 5000);
		// The next menu key is pressed only once the busy bar is hidden again.
		CameraTest.until("busy bar left up", () -> !(Boolean) Phone.call(screenCanvas("progressBar"), "isVisible"));
		Phone.menu(6); // About: from the JAD
		// The About text starts with the name and version, checked literally.
		assertTrue(Phone.alert(5000).startsWith("FindMe\nVersion 1.4.4\n"));
		Phone.key(Phone.SOFT1);
		Phone.waitFor("SettingsMenu", 5000);

		Phone.menu(3); // New SIM card
		Phone.alert(5000);
		// Answering No keeps the phone registered.
		Phone.key(Phone.SOFT2); // No
		Phone.waitFor("SettingsMenu", 5000);
		assertEquals(Boolean.TRUE, Phone.call(app(), "isRegistered"));
		Phone.menu(3);
		Phone.alert(5000);
		// Answering Yes exits, and the next start shows the sign-up form because the app is no
		// longer registered.
		Phone.key(Phone.SOFT1); // Yes: the settings reset and saved, and FindMe exits
		Phone.waitForExit(5000);

		Phone.start(false, server.getRegGatewayUrl());
		Phone.waitFor("SignUpForm", 10000);
		assertFalse((Boolean) Phone.call(app(), "isRegistered"));
	}

	@Test
	public void liveEventsShowAfterALanguageChange() throws Exception {
		Phone.register(server);
		myInfo();
		for (int i = 0; i < 3; i++) {
			Phone.key(Phone.DOWN); // phone, e-mail, language
		}
		// A single RIGHT from index 0 selects Russian.
		Phone.key(Phone.RIGHT); // Russian: a new bundle
		CameraTest.until("language not applied", () -> "Russian".equals(Phone.call(screenCanvas("strings"), "getLanguageName")));
		Phone.key(Phone.SOFT2);
		Phone.waitFor("SettingsMenu", 5000);
		Phone.menu(1); // Live events
		assertEquals("No live events at the moment. Please check again later.", Phone.alert(5000));
	}
}
