package com.solbevo.vdi.rcx.api;

/**
 * Adds session unlock. RcxServer.initialize accepts the base processor type, so support for unlock
 * must be detected by its runtime type.
 */
public interface RcxRequestProcessor2 extends RcxRequestProcessor {

	/**
	 * Unlocks the session described by the given unlock context.
	 *
	 * @param requestContext the request context
	 * @param unlockContext the unlock context
	 * @throws Exception if an error occurred processing the request
	 */
	void unlockSession(RcxRequestContext requestContext, RcxUnlockContext unlockContext) throws Exception;

}
