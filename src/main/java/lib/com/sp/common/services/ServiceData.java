package lib.com.sp.common.services;

/**
 * A chunk of data delivered to a ServiceListener, tagged with a number (a tile slot for the map).
 */
public final class ServiceData {
	private long id;
	private byte[] data;
	private boolean last;

	public ServiceData(long id, byte[] data, boolean last) {
		this.id = id;
		this.data = data;
		this.last = last;
	}

	public final long getId() {
		return id;
	}

	/**
	 * Returns the held array, not a copy, so changes show through to every holder.
	 */
	public final byte[] getData() {
		return data;
	}
}
