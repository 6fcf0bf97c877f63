/*
 * Launch inputs passed to getConnection: desktop id, broker URL, environment map, thumbprint
 * algorithms and credentials.
 */
package com.solbevo.vdi.rcx.api;

import java.util.Map;
import java.util.Set;

public interface RcxLaunchContext {

	String getDesktopId();

	String getBrokerUrl();

	Map<String, String> getEnvironmentInfo();

	Set<String> getSupportedThumbprintAlgorithms();

	String getPassword();

	String getProtectedPasswordKey();

	String getKeyId();

}
