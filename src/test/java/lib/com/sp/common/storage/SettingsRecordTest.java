/*
 * Routes MicroEmulator's record store to an in-memory manager through a proxy, then saves a full
 * set of settings. It resets them, loads them back and checks the values. Saving again must write
 * byte for byte the same record 1 of the "_sp_cdata" store.
 */
package lib.com.sp.common.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import lib.com.sp.common.location.GeoLocation;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import com.sp.app.AppSettings;

/** AppSettings.saveData and loadData through RmsStorage on MicroEmulator's in-memory record store. */
public class SettingsRecordTest {

	private static final String PLACE = "R\u012bga, Br\u012bv\u012bbas iela 1";

	private final MicroEmulator emulator = MIDletBridge.getMicroEmulator();

	@After
	public void restoreHost() {
		// Each test swaps the emulator that MIDletBridge hands out. Putting the captured one back
		// keeps later tests off the proxy.
		MIDletBridge.setMicroEmulator(emulator);
	}

	private static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("_sp_cdata", false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void savedSettingsLoadBack() throws Exception {
		MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		// The proxy answers getRecordStoreManager with the in-memory manager and every other call
		// with null.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
		AppSettings.debugEnabled = false;
		MIDlet midlet = new MIDlet() {
			protected void startApp() { }
			protected void pauseApp() { }
			protected void destroyApp(boolean unconditional) { }
		};
		// Display.getDisplay(midlet) finds this and needs no device
		MIDletBridge.getMIDletAccess(midlet).setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { DisplayAccess.class }, (p, m, a) -> null));
		AppSettings app = AppSettings.getInstance(midlet, 1);
		app.loadData(); // as FindMe starts, before any record exists

		app.setRegistered(true);
		app.setMapView((byte) 5, (byte) 1);
		app.setSessionActive(true);
		app.setGpsName("Holux GPS \u0100"); // the GPS device name and address
		app.setGpsAddress("00:0B:0D:88:A1:2C");
		app.setFmServerUrl("http://127.0.0.1:8080/fm-server/gateway");
		app.setCountryCode(371);
		app.setLocation(new GeoLocation("fix", (short) 90, 24.1, 56.95, 3f, 12f));
		app.setThemeIndex((byte) 3);
		app.getProfile().setSerialNumber(4711);
		app.getProfile().setFirstName("J\u0101nis B\u0113rzi\u0146\u0161");
		app.setFindMeRecipients("56.95");
		app.setSelectedUsers("24.1");
		app.setSosRecipients("3.0");
		app.setPathSeparator("\\");
		app.getLocation().setAddress(PLACE); // as LocationForm saves the user's place
		// The static placeholder is set to the place before saving and to a blank before loading.
		// Its value after loadData must therefore come from the record.
		AppSettings.defaultPlaceholder = PLACE;
		app.saveData(); // creates the store
		byte[] saved = record();

		// resetDefaults and a different country code overwrite what memory holds, so each value
		// checked after loadData has to come from the store.
		app.resetDefaults();
		app.setCountryCode(972);
		AppSettings.defaultPlaceholder = " ";
		app.loadData();
		assertTrue(app.isRegistered());
		assertEquals("Holux GPS \u0100", app.getGpsName());
		assertEquals(371, app.getCountryCode());
		assertEquals(PLACE, AppSettings.defaultPlaceholder);
		assertEquals(PLACE, app.getLocation().getAddress());
		app.saveData(); // rewrites record 1
		// The second save must match the first byte for byte, which fails if loading drops or
		// alters any field.
		assertArrayEquals(saved, record());
	}
}
