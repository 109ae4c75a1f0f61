package lib.com.sp.common.services;

/**
 * A chunk of data delivered to a ServiceListener, tagged with a number (a tile slot for the map).
 */
public final class ServiceData {
	private long timestamp;
	private byte[] data;
	private boolean last;

	public ServiceData(long timestamp, byte[] data, boolean last) {
		this.timestamp = timestamp;
		this.data = data;
		this.last = last;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final byte[] getData() {
		return data;
	}
}
