/*
 * Pairs a security principal with its session and Base64-encodes the session id once at
 * construction. The session must be non-null because getId is called immediately.
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.adamwrapper.utilities.Utility;

public class UserSessionWrapper {

	private SecurityPrincipal user;
	private Session session;
	private String encodedSessionId;
	
	public UserSessionWrapper(SecurityPrincipal user, Session session) {
		this.user = user;
		this.session = session;
		encodedSessionId = Utility.getBase64EncodedString(session.getId());
	}
		
	public String getEncodedSessionId() {
		return encodedSessionId;
	}

	public SecurityPrincipal getUser() {
		return user;
	}
	
	public Session getSession() {
		return session;
	}
}
