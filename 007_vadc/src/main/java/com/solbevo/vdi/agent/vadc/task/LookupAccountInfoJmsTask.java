package com.solbevo.vdi.agent.vadc.task;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.agent.vadc.XmlApiConfig;
import com.solbevo.vdi.agent.vadc.XmlApiJmsHandler;
import com.solbevo.vdi.agent.vadc.XmlApiUtils;
import com.solbevo.vdi.agent.vadc.request.LookupAccountInfoResponse;
import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/*
 * This class wraps functionality for providing "Lookup Account Info" functionality for the XML API service.
 */
public class LookupAccountInfoJmsTask extends XmlApiJmsTask {
	private static Logger log = Logger.getLogger(LookupAccountInfoJmsTask.class);

	private LookupAccountInfoResponse resp;
	private String xmlReq;

	public LookupAccountInfoJmsTask(String xmlReq) {
		this.xmlReq = xmlReq;
	}

	/**
	 * Returns true only after a response has been handed to onMessage. It returns false when
	 * collaboration is disabled, the request is empty, MessageId is missing, or parsing fails.
	 */
	public boolean processTask(XmlApiJmsHandler jmsHandler) {
		//If collaboration is not enabled, then ignore the request
		XmlApiConfig config = jmsHandler.getXmlApiConfig();
		if (!config.isCollaborationEnabled()) {
			log.debug("Collaboration is disabled, so ignoring message.");
			return false;
		}

		if (!StringUtils.isEmpty(xmlReq)) {
			log.trace("Got a request to add collaborative user");
			try {
				Element root = XmlUtils.getRootElementFromXmlString(xmlReq);
				resp = new LookupAccountInfoResponse();

				String messageId = XmlUtils.getTextValue(root, "MessageId");
				if (StringUtils.isEmpty(messageId)) {
					log.error("Received empty message ID");
					return false;
				}
				resp.setAttr("messageid", messageId);
				resp.setAttr("sessionid", XmlUtils.getTextValue(root, "SessionId"));
				String name = XmlUtils.getTextValue(root, "Account");
				String domain = XmlUtils.getTextValue(root, "DOMAINNAME");

				//Get the SID for this account
				//Start by trying to match the account to local host name first
				String sid = XmlApiUtils.UserNameToSid(name, "LOCALHOST");
				if (StringUtils.isEmpty(sid)) {
					//If the account didn't match the local host name, then try to match the account with the specified domain
					sid = XmlApiUtils.UserNameToSid(name, domain);
				}
				// Invalid or unauthorized accounts still get a response, but without the Name,
				// Email and Sid attributes.
				if (StringUtils.isEmpty(sid)) {
					log.warn("Got invalid sid for user name " + name);
					resp.setIsValidAccount(false);
				} else if (!XmlApiUtils.IsUserAuthorized(sid, config)) {
					log.warn("user " + name + " is not entitled as collaborator");
					resp.setIsValidAccount(false);
				} else {
					log.trace("User name" + name + " maps to sid " + sid + ". Adding it to collaborator list now.");
					resp.setAttr("VALIDACCOUNT_$_Name", name);
					// The email is built from the request rather than looked up. Example: user1
					// and CORP give user1@CORP.
					resp.setAttr("VALIDACCOUNT_$_Email", name + "@" + domain);
					resp.setAttr("VALIDACCOUNT_$_Sid", sid);
				}

				//Build the response XML string and call the response consumer
				resp.setAttr("VALIDACCOUNT_$_Account", domain + "\\" + name);
				jmsHandler.onMessage(resp.getXmlString());

				return true;
			} catch (XmlUtils.XmlUtilsException e1) {
				log.error("Failed to parse xml message for exception: " + Utils.printExceptionStack(e1));
			}
		}
		return false;
	}
}
