/*
 * Starts a new phone with no gateway URL and checks that the first screen is the sign-up form,
 * with a ChoiceItem for the country and a phone field that begins with "371".
 */
package com.sp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {

	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	@Test
	public void newPhoneShowsRegistrationWithCountryAndPhoneField() throws Exception {
		Phone.start(true, null);
		Object form = Phone.waitFor("SignUpForm", 10000);

		Object country = Phone.field(form, "countryChoice");
		Object phone = Phone.field(form, "phoneField");
		// The failure message is the simple class name, so a mismatch shows which class was found.
		assertTrue(country.getClass().getSimpleName(), country.getClass().getSimpleName().equals("ChoiceItem"));
		// getValue is looked up on the class as loaded for the MIDlet and invoked reflectively.
		assertEquals("371", Phone.midletClass("lib.com.sp.common.gui.components.items.TextInputItem")
				.getMethod("getValue").invoke(phone));
	}
}
