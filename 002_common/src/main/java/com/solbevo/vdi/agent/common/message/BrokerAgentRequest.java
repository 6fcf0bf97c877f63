/*
 * Holds the data shared by requests from the Broker, built either from a ComponentMessage or from
 * a parsed MQTT JSON tree. The ComponentMessage constructor copies the message ID and the server,
 * pool and user DN properties. The JSON constructor stores the tree and sets isMqttRequest.
 * handleSensitiveData parses a ComponentMessage's XML text and, when the message carries a data
 * encryption key, decrypts marked values in place. mqttRequestToString turns the stored JSON tree
 * back into text.
 */
package com.solbevo.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.agent.common.JMSHandler;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

import net.calvero.pae.security.crypto.EncryptionUtility;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class BrokerAgentRequest {

	private static Logger log = Logger.getLogger(BrokerAgentRequest.class);
	public String jmsMessageId;

	public boolean isMqttRequest = false;
	/* cm properties */
	String serverdn;
	String pooldn;
	String userdn;
	JsonNode jsonNode;

	BrokerAgentRequest(ComponentMessage cm) throws Exception {
		this.jmsMessageId = cm.getJMSMessageId();
		this.serverdn = cm.getStringProperty("ServerDn");
		this.pooldn = cm.getStringProperty("ServerPoolDn");
		this.userdn = cm.getStringProperty("UserDn");
	}

	/**
	 * Only jsonNode and the flag are set here, so jmsMessageId and the three DN fields stay null
	 * for MQTT requests.
	 */
	public BrokerAgentRequest(JsonNode node) {
		this.jsonNode = node;
		this.isMqttRequest = true;
	}

	/**
	 * Replaces ASKS-encrypted values in an XML element and its children with
	 * their decrypted equivalents
	 * 
	 * @param node          node in an XML block
	 * @param decipheredkey key used to decrypt the values
	 * @throws SecurityManagerException if decryption fails
	 */
	private void handleSensitiveDataForElement(Element node, byte[] decipheredkey) throws SecurityManagerException {
		String value = XmlUtils.getTextValue(node);
		// Only text that starts with the ASKS marker is decrypted; any other value is left as it
		// is.
		if (value != null && value.startsWith("{#-ASKS=")) {
			if (log.isTraceEnabled()) {
				log.trace("ASKS decrypt for " + node.getName());
			}
			DestroyableString destroyableString = net.calvero.pae.security.crypto.SecurityManager
					.manager().decrypt(value, decipheredkey);
			if (destroyableString != null) {
				// If decryption returns null, the node keeps its encrypted text and only an error
				// is logged.
				node.setText(destroyableString.getCipherString());
			} else {
				log.error("Failed to decrypt " + node.getName() + " with ASKS key.");
			}
		}
		// Children are visited whether or not this node was decrypted, so marked values at any
		// depth are handled.
		List<Element> listElement = node.elements();
		for (Element e : listElement) {
			handleSensitiveDataForElement(e, decipheredkey);
		}
	}

	protected Element handleSensitiveData(ComponentMessage cm, JMSHandler jmsHandler) throws Exception {
		String text = cm.getMessageText();
		// Parse the XML and transform sensitive fields
		Element node = XmlUtils.getRootElementFromXmlString(text);
		// Any failure while unwrapping the key or decrypting is logged and swallowed, so the
		// caller still gets the element, with some values possibly still encrypted; a parse
		// failure above is not caught and propagates.
		try {
			String wrappedKey = cm.getMessageDataEncryptionKey();
			if (!(StringUtils.isEmpty(wrappedKey)))
			{
				String unwrappedKey = jmsHandler.unwrapMessageDataEncryptionKey(wrappedKey);
				// An empty wrapped or unwrapped key skips decryption entirely.
				if (!(StringUtils.isEmpty(unwrappedKey)))
				{
					byte[] decipheredKey = net.calvero.pae.security.crypto.SecurityManager.manager().decrypt(unwrappedKey, null,  null);
					handleSensitiveDataForElement(node, decipheredKey);
				}
			}
		} catch (Exception e) {
		    log.error("Failed to decrypt sensitive data: " + EncryptionUtility.printExceptionStack(e));
		}
		return node;
	}

	protected String mqttRequestToString() {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(jsonNode);
		} catch (Exception e) {
			log.warn("failed to convert mqttRequest to string: " + e.getMessage());
			// Callers get null instead of an exception when serialization fails.
			return null;
		}
	}
}
