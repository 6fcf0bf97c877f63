package com.solbevo.vdi.lmv.natter.natter;

/**
 * Supplies, one at a time, the connections a request may be sent down to reach its target. A
 * request tries the next connection whenever the previous one fails.
 */
public interface ConnectionIterator {

	/**
	 * Returns the next connection to try.
	 * 
	 * @return the connection, or null once there are no more
	 */
	public SendableConnection nextConnection();

	/**
	 * Returns the name of what the connections lead to (a pod, a site or an endpoint).
	 * 
	 * @return target
	 */
	public String getTarget();
}
