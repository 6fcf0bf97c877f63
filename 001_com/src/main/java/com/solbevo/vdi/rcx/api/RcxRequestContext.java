/*
 * Caller details handed to each request processor operation except ping: user identity, locale,
 * location, and protocol and tunnel redirection preferences.
 */
package com.solbevo.vdi.rcx.api;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public interface RcxRequestContext {

	String getCapId();

	String getLocationId();

	Locale getLocale();

	String getUsername();

	String getDomain();

	String getUserSid();

	Set<String> getUserSids();

	String getPreferredProtocol();

	List<String> getSupportedProtocols();

	String getProtocolRedirectionUrl();

	boolean isRequireTunnelRedirection();

}
