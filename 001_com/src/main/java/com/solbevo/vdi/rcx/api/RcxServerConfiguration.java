/*
 * Listening host and port, SSL context and thread cap for an RcxServer.
 */
package com.solbevo.vdi.rcx.api;

import javax.net.ssl.SSLContext;

public interface RcxServerConfiguration {

	String getHost();

	int getPort();

	SSLContext getSSLContext();

	int getMaxThreads();

}
