/*
 * Server lifecycle: initialize with a configuration and request processor, start, stop, report
 * status, and consume pod events.
 */
package com.solbevo.vdi.rcx.api;

import java.util.function.Consumer;

public interface RcxServer {

	void initialize(RcxServerConfiguration configuration, RcxRequestProcessor requestProcessor);

	void start() throws Exception;

	void stop() throws Exception;

	RcxServerStatus getStatus();

	Consumer<RcxEvent> getPodEventDispatcher();

}
