package com.solbevo.vdi.events.server.forwarders.syslog;

/**
 * For updating syslog config.
 */
public interface ISyslogFileConfigUpdater {

	/**
	 * Declares no checked exceptions and returns nothing, so callers get no result from the
	 * update.
	 */
	void enforceLogFileConfig();
}
