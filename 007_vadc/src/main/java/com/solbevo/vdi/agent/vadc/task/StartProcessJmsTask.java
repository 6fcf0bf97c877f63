package com.solbevo.vdi.agent.vadc.task;

import com.solbevo.vdi.agent.vadc.XmlApiApp;
import com.solbevo.vdi.agent.vadc.XmlApiJmsHandler;
import com.solbevo.vdi.agent.vadc.request.StartProcessRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/*
 * This class wraps functionality for starting a new process on a remote session host, such as for the case of
 * launching a new app session, or a desktop session.
 */
public class StartProcessJmsTask extends XmlApiJmsTask {
	private static Logger log = Logger.getLogger(StartProcessJmsTask.class);

	private StartProcessRequest request;
	private String applicationId;
	
	//Constructors
	/**
	 * If app is null, then it's a desktop session, otherwise it's an app session.
	 * @param agentSessionId
	 * @param userDN
	 * @param app - if this is null, then a desktop session will be launched.
	 * @param filePaths
	 * @param appMaximized
	 */
	public StartProcessJmsTask(String agentSessionId, String userDN, XmlApiApp app, List<String> filePaths, boolean appMaximized) {
		request = new StartProcessRequest();
		request.setAttr("userdn", userDN);
		request.setAttr("sessionid", agentSessionId);

		// For a desktop only userdn and sessionid are sent. filePaths and appMaximized are
		// ignored, and applicationId stays null.
		if (app == null) {
			//Do nothing.
		} else {
			// getApplicationId returns this appDn, so callers can tell which app the task
			// launched.
			applicationId = app.appDn;
			request.setAttr("application__APPID", app.appDn);
			request.setAttr("application__APPEXECUTABLE", app.appExecutable);
			// APPARGUMENTS is left out when the arguments are null or empty. APPMAXIMIZED is
			// always sent for apps.
			if (!StringUtils.isEmpty(app.appArgs)) {
				request.setAttr("application__APPARGUMENTS", app.appArgs);
			}
			request.setAttr("application__APPMAXIMIZED", Boolean.toString(appMaximized));
			request.setFilePaths(filePaths);
		}
	}

	//Getters
	public String getApplicationId() {
		return applicationId;
	}
	
	//Public Methods
	public boolean processTask(XmlApiJmsHandler jmsHandler) {
		return super.processTask(jmsHandler, request.getXmlString());
	}
}
