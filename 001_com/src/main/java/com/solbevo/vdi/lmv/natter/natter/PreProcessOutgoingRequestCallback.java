package com.solbevo.vdi.lmv.natter.natter;

import java.util.Map;

/**
 * Interface for allowing additional processing, such as adding custom headers,
 * for outgoing requests.
 */
public interface PreProcessOutgoingRequestCallback {
	/**
	 * Custom headers are added by putting entries into the given headers map.
	 */
	void preprocessMessage(Object message, Map<String, String> headers);
}
