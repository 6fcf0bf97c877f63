package com.solbevo.vdi.lmv.natter.natter;

/**
 * A SendableConnection allows natter requests to be sent down them.
 */
public interface SendableConnection {

	/**
	 * Returns the name of this connection.
	 * 
	 * @return name
	 */
	public String getName();
	
	/**
	 * Prepares a request for transmission down the connection.
	 * 
	 * The returned cid correlates the request with a later execution request.
	 * Execute using sendRequestExecute(). To cancel use cancelRequest().
	 * 
	 * @param request the request to prepare
	 * @param timeoutMillis optional completion timeout.
	 * @param secure whether we want both ends to be secured and SSL enabled.
	 * @return cid that will be used to correlate the response with the request.
	 * @throws IllegalStateException if the request cannot be prepared.
	 */
	public String sendRequestPrepare(NatterRequest request,
			long timeoutMillis, boolean secure) throws IllegalStateException;
	
	/**
	 * As per {@link SendableConnection#sendRequestPrepare(NatterRequest, long, boolean)}, but
	 * with the sub-request telemetry to use for the request.
	 *
	 * @throws IllegalStateException if the request cannot be prepared.
	 */
	public String sendRequestPrepare(NatterRequest request,
			long timeoutMillis, boolean secure, NatterRequest.SubRequestTelemetryImpl telemetry) 
		throws IllegalStateException;

	/**
	 * Sends a previously prepared request.
	 * 
	 * @param cid as returned by sendRequestPrepare(...)
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 */
	public void sendRequestExecute(String cid) throws IllegalArgumentException,
		IllegalStateException;
	

	/**
	 * Cancels the request that has previously been prepared.
	 * 
	 * @param cid the cid for the request. 
	 */
	public void cancelRequest(String cid);

}
