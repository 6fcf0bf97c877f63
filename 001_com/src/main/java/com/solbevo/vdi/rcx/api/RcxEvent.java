/*
 * Describes an event as a type string plus string-keyed string attributes.
 */
package com.solbevo.vdi.rcx.api;

import java.util.Map;

public interface RcxEvent {

	String getType();

	Map<String, String> getAttributes();

}
