/*
 * Adds a free-form launch data map and a desktop-or-application session type.
 */
package com.solbevo.vdi.rcx.api;

import java.util.Map;

public interface RcxLaunchContext3 extends RcxLaunchContext2 {
	Map<String, Object> getLaunchData();
	SessionType getSessionType();
	static enum SessionType {
		DESKTOP,
		APPLICATION
	};
}
