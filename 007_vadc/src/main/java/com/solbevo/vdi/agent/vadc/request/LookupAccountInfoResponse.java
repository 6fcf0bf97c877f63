/*
 * Produces a LookupAccountInfoResponse message in one of two shapes chosen by setIsValidAccount:
 * the reflective layout with a VALIDACCOUNT group, or a hand-built tree with an InvalidAccount
 * element.
 */
package com.solbevo.vdi.agent.vadc.request;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The bean class of LookupAccountInfoResponse xml api JMS message
 *
 */
public class LookupAccountInfoResponse extends XmlApiJmsRequest {
	
	public String messageid = "";
	public String sessionid = "";
	/**
	 * Each _$_ field becomes a child of a VALIDACCOUNT element; for example, VALIDACCOUNT_$_Email
	 * gives <Email>.
	 */
	public String VALIDACCOUNT_$_Name = "";
	public String VALIDACCOUNT_$_Email = "";
	public String VALIDACCOUNT_$_Account = "";
	public String VALIDACCOUNT_$_Sid = "";
	private boolean isValidAccount = true;
	
	public LookupAccountInfoResponse() {
		id = "LookupAccountInfoResponse";
		command = "LookupAccountInfoResponse";
	}

	public void setIsValidAccount(boolean isValid) {
		isValidAccount = isValid;
	}
	
	@Override
	public String getXmlString() {
        String message ;
		
		if(isValidAccount) {
			message = super.getXmlString();
	        // Swaps the serialized <MESSAGEID> element for <MessageId>; with an empty messageid no
	        // such element exists and nothing changes.
	        message = message.replace(DocumentHelper.createElement("MESSAGEID").addText(messageid).asXML(), 
	        		DocumentHelper.createElement("MessageId").addText(messageid).asXML());
		}else {
			// Built by hand, so these elements appear even when their values are empty.
			Element root = DocumentHelper.createElement("TERMINALCOMMAND");
			root.addElement("ID").addText("LookupAccountInfoResponse");
			root.addElement("COMMAND").addText("LookupAccountInfoResponse");
			root.addElement("MessageId").addText(messageid);
			root.addElement("SESSIONID").addText(sessionid);
			root.addElement("InvalidAccount").addText(VALIDACCOUNT_$_Account);
			message = root.asXML();
		}
		
		return message;
	}
	
}
