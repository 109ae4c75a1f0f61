package lib.com.sp.common.bt;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Bluetooth device list (JSR-82), loaded by name. findDevices runs a general inquiry and returns one
 * row per device found: {Bluetooth address, friendly name}.
 */
public final class BluetoothDeviceList implements DiscoveryListener {

	private final Vector devices = new Vector();
	private boolean completed = false;
	private int result = INQUIRY_COMPLETED;

	public BluetoothDeviceList() {
	}

	/**
	 * Blocks until the inquiry ends. A device whose name cannot be read is listed under its
	 * address. A stack that is off or fails throws IOException.
	 */
	public final synchronized String[][] findDevices() throws IOException {
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();

		devices.removeAllElements();
		completed = false;

		if (!agent.startInquiry(DiscoveryAgent.GIAC, this))
			throw new IOException("Bluetooth inquiry not started.");

		// Looping on the flag guards against wakeups before completion. After an interrupt the
		// inquiry is cancelled and waiting goes on until the completion callback arrives.
		while (!completed) {
			try {
				wait();
			} catch (InterruptedException e) {
				agent.cancelInquiry(this);
			}
		}

		// Only an error throws, so a cancelled inquiry returns the devices found so far.
		if (result == INQUIRY_ERROR)
			throw new IOException("Bluetooth inquiry failed.");

		String[][] rows = new String[devices.size()][2];
		for (int i = 0; i < rows.length; i++) {
			RemoteDevice device = (RemoteDevice) devices.elementAt(i);
			rows[i][0] = device.getBluetoothAddress();

			try {
				// False lets the stack answer from its cache instead of always asking the device.
				rows[i][1] = device.getFriendlyName(false);
			} catch (IOException e) {
			}

			if (rows[i][1] == null)
				rows[i][1] = rows[i][0];
		}

		return rows;
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
		// The stack may report a device more than once, and only the first report is kept.
		if (!devices.contains(device))
			devices.addElement(device);
	}

	public final synchronized void inquiryCompleted(int discType) {
		result = discType;
		completed = true;
		notifyAll();
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
	}

	public final void serviceSearchCompleted(int transID, int respCode) {
	}
}
