package lib.com.sp.common.services;

/**
 * A request run by ServiceDispatcher: a null body means GET, otherwise the body is POSTed.
 */
public interface ServiceRequest {

	public String getUrl();

	/**
	 * Null selects GET; an empty array is still POSTed, with Content-Length 0.
	 */
	public byte[] getBody();

	/**
	 * Gets the whole reply, or null when the request failed or the status was not 200.
	 */
	public void onResponse(byte[] responseData);
}
