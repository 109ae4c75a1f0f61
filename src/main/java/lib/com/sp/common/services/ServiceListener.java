package lib.com.sp.common.services;

import com.sp.app.AppSettings;

/**
 * Receives the replies of service requests. A success arrives through the Object overload with
 * the status equal to the service id; a failure through the String overload with status -1 or
 * the server's code.
 */
public interface ServiceListener {

	public AppSettings getApp();

	public void dispatch(byte serviceId, byte status, Object data);

	public void dispatch(byte serviceId, byte status, String error);
}
