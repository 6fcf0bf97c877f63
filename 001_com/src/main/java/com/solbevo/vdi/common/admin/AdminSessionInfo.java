/*
 * Entries are appended in call order and may repeat, since no check is made on the name or type.
 */
package com.solbevo.vdi.common.admin;

import java.util.LinkedList;
import java.util.List;

/**
 * Simple class holding the session entries, each with its server name and
 * server type.
 */
public class AdminSessionInfo {
	public enum ServerType { SERVER_SG, SERVER_CB };
	
	/**
	 * This is an inner, non-static class. Each entry therefore keeps a reference to the
	 * AdminSessionInfo that built it and can only be created through such an instance.
	 */
	public class SessionEntry {
		private String serverName;
		private ServerType serverType;
		
		public String getServerName() {
			return serverName;
		}
		
		public ServerType getServerType() {
			return serverType;
		}
		
		public SessionEntry(String serverName, ServerType serverType) {
			this.serverName = serverName;
			this.serverType = serverType;
		}
	}
	
	private List<SessionEntry> sessionEntries = new LinkedList<SessionEntry>();

	/**
	 * Returns the live list, so changes made by the caller show up in this object.
	 */
	public List<SessionEntry> getSessionEntries() {
		return sessionEntries;
	}
	
	public void addSessionEntry(String serverName, ServerType serverType) {
		sessionEntries.add(new SessionEntry(serverName, serverType));
	}
}
