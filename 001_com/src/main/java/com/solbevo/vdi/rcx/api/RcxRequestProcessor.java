package com.solbevo.vdi.rcx.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handed to RcxServer.initialize together with the server configuration. Every request operation
 * is declared to throw a bare Exception, so callers have to catch Exception broadly. Only ping
 * reports unavailability through its return value instead. Session operations take a session
 * identifier, while querySessions and performDesktopOperation take a desktop identifier.
 */
public interface RcxRequestProcessor {

	/**
	 * Tests if the underlying pod or agent is responding to requests.
	 *
	 * @return {@code true} if the pod or agent is available, {@code false} if not
	 */
	boolean ping();

	/**
	 * Gets the list of sessions with the requested {@code desktopId} that have
	 * one of the given {@code states}
	 *
	 * @param context   the request context
	 * @param desktopId the identifier of the desktop to query
	 * @param states    the set of desktop session states
	 * @return the list of sessions for the given {@code desktopId}, or an empty
	 *         list if there are none
	 * @throws Exception if an error occurred processing the request
	 */
	List<Map<String, Object>> querySessions(RcxRequestContext context, String desktopId, Set<String> states) throws Exception;

	/**
	 * Gets connection information for the requested desktop.
	 *
	 * @param requestContext the request context
	 * @param launchContext the launch context
	 * @return the {@link Map} with the retrieved connection information
	 * @throws Exception if an error occurred processing the request
	 */
	Map<String, Object> getConnection(RcxRequestContext requestContext, RcxLaunchContext launchContext) throws Exception;

	/**
	 * Disconnects the session with the specified identifier.
	 *
	 * @param requestContext the request context
	 * @param sessionId the session identifier
	 * @throws Exception if an error occurred processing the request
	 */
	void disconnectSession(RcxRequestContext requestContext, String sessionId) throws Exception;

	/**
	 * Kills the session with the specified identifier.
	 *
	 * @param requestContext the request context
	 * @param sessionId the session identifier
	 * @throws Exception if an error occurred processing the request
	 */
	void killSession(RcxRequestContext requestContext, String sessionId) throws Exception;

	/**
	 * Performs the specified operation for the requested desktop.
	 *
	 * @param requestContext the request context
	 * @param desktopId the desktop identifier
	 * @param operation the operation to perform
	 * @throws Exception if an error occurred processing the request
	 */
	void performDesktopOperation(RcxRequestContext requestContext, String desktopId, String operation) throws Exception;

}
