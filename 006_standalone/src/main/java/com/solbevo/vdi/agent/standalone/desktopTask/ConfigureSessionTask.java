/*
 * Holds a session configuration request from the broker as a desktop request task, keeping the
 * inherited default timeout and non-concurrent setting.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.ConfigureSessionRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;
import com.solbevo.vdi.logger.Logger;

public class ConfigureSessionTask extends DesktopRequestTask {
	private static Logger log = Logger.getLogger(ConfigureSessionTask.class);
	public ConfigureSessionTask(DesktopHandler handler, ConfigureSessionRequest request) {
		super(handler, request);
	}
}
