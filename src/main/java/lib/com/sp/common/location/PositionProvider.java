package lib.com.sp.common.location;

import java.io.IOException;

import com.sp.app.forms.menu.MainMenu;
import lib.com.sp.common.bluetooth.BluetoothGpsReader;

/**
 * createProvider stores the chosen instance in currentProvider, so a later call replaces it.
 */
public abstract class PositionProvider {
    /**
     * Left as it was when createProvider throws, since no assignment is reached, so it keeps the
     * earlier provider.
     */
    private static PositionProvider currentProvider = null;
    
    /**
     * Protected, so instances come only from subclasses, such as those createProvider returns.
     */
    protected PositionProvider() {
    }
    
    public abstract int getStatus();

    public abstract void requestLocation(MainMenu parent, 
			   int requiredAccuracy, int maxResponseTime, int timeToFirstFix);
    
    public abstract void reset();

    public abstract void reconnect() throws IOException;
    

    /**
     * Queries the Bluetooth driver, loaded by name, for the devices it finds.
     * Returns null when the Bluetooth API or the driver is unavailable.
     */
    public static String[][] queryBluetooth() throws IOException, 
	SecurityException {
	lib.com.sp.common.bt.BluetoothDeviceList driverInstance = null; 
	Class driverClass;
	String[][] devices = null;
	
	// Checking for the API first keeps the driver class from loading on devices without
	// javax.bluetooth.
	if (!hasBluetoothApi()) {
	    return devices;
	}
	
	try {
	    // Loaded by name through reflection, so the class is resolved only after the Bluetooth API
	    // check passes.
	    driverClass = Class.forName("lib.com.sp.common.bt.BluetoothDeviceList");
	    // newInstance needs a public no-argument constructor; any failure in loading or creating
	    // the driver returns null rather than throwing.
	    driverInstance = (lib.com.sp.common.bt.BluetoothDeviceList)driverClass.newInstance();
	    
	} catch (Exception ex) {
	    return devices;
	}

	try {
	    devices = driverInstance.findDevices();
	} catch (Exception ex) {
	    // A failure during the search is only printed, so the caller gets null, the same as when
	    // no Bluetooth API exists.
	    ex.printStackTrace();
	}
	
	return devices;
    }    
    
    
    /**
     * Creates a provider using the device's location API when the criteria
     * allow it and the API is present, otherwise a Bluetooth GPS reader.
     *
     */
    public static PositionProvider createProvider(LocationCriteria crit) throws
	Exception {
	
	try {
	    // The device location API is used only when GPS is enabled in the criteria and the API
	    // class is present. Any failure from either path becomes one generic exception, and its
	    // cause is lost.
	    if (crit.isEnabled()&&hasLocationApi()) {
		currentProvider = GpsLocator.createProvider();
	    } else {
		currentProvider = BluetoothGpsReader.
		    createProvider(crit);
	    }
	} catch (Exception ex) {
	    throw new Exception("No local LBS available and Bluetooth out of commission.");
	}
	
	// The same object now held in currentProvider.
	return currentProvider;
    }
    
    /**
     * Presence is probed by class loading, so this is true only if the runtime can load the class.
     */
    public static boolean hasLocationApi() {
	try {
	    Class.forName("javax.microedition.location.LocationProvider");
	} catch (Exception ex) {
	    return false;
	}
	
	return true;
    }
    
    /**
     * The same class-loading probe as hasLocationApi, for javax.bluetooth; queryBluetooth calls it
     * before touching the driver class.
     */
    public static boolean hasBluetoothApi() {
	try {
	    Class.forName("javax.bluetooth.LocalDevice");
	} catch (Exception ex) {
	    return false;
	}
	
	return true;
    }
}
