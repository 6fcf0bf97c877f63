package com.solbevo.vdi.lmv.natter.natter;

import java.util.HashMap;
import java.util.Map;

/**
 * A NATTER message: a map of string headers and a map of body fields. The "type" header names the
 * message and the "cid" header correlates a response with its request.
 * 
 * A message may carry a PreProcessOutgoingRequestCallback; a connection sending the message as a
 * request gives the callback its name, and every entry the callback adds is sent in place of the
 * same body field, for that connection only.
 */
public class NatterMessage {

	private final Map<String, String> headers;
	private final Map<String, Object> body;
	private final PreProcessOutgoingRequestCallback preProcessCallback;

	public NatterMessage(Map<String, String> headers, Map<String, ?> body) {
		this(headers, body, null);
	}

	public NatterMessage(Map<String, String> headers, Map<String, ?> body, PreProcessOutgoingRequestCallback preProcessCallback) {
		// Both maps are copied, so later changes by the creator do not reach the message.
		this.headers = headers == null ? new HashMap<String, String>() : new HashMap<String, String>(headers);
		this.body = body == null ? new HashMap<String, Object>() : new HashMap<String, Object>(body);
		this.preProcessCallback = preProcessCallback;
	}

	/**
	 * @return the live headers map
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Returns the live body map, typed as the caller expects its values to be.
	 * 
	 * @return body
	 */
	@SuppressWarnings("unchecked")
	public <T> Map<String, T> getBody() {
		return (Map<String, T>) body;
	}

	/**
	 * @return the callback to run before the message is sent down a connection, or null
	 */
	public PreProcessOutgoingRequestCallback getPreProcessCallback() {
		return preProcessCallback;
	}

	/**
	 * Builds the copy of this message sent down the named connection: the callback, if any, is
	 * given the connection name and its entries replace the same body fields.
	 * 
	 * @param connectionName name of the connection the message goes down
	 * @return the message to send
	 */
	NatterMessage forConnection(String connectionName) {
		NatterMessage copy = new NatterMessage(headers, body);
		if (preProcessCallback != null) {
			Map<String, String> extra = new HashMap<String, String>();
			preProcessCallback.preprocessMessage(connectionName, extra);
			copy.body.putAll(extra);
		}
		return copy;
	}

	@Override
	public String toString() {
		return "NatterMessage[headers=" + headers + ", body fields=" + body.keySet() + "]";
	}
}
