/*
 * Holds the REST API session lifetime and console session timeout, in seconds, as an eagerly
 * created singleton. The constructor loads both values from LDAP, then registers itself as the
 * callback of an LdapReconfigProcessor for properties events on the common DN, so each matching
 * change reruns run on the processor's thread and refreshes the values. clear stops those updates.
 */
package com.solbevo.vdi.vlsi.rest.config;

import com.solbevo.vdi.certssoutil.LdapDefs;
import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class RestApiConfig implements Runnable {
	private static final String EVENT_ATTRIB_CATEGORY_VALUE_PROPERTIES = "properties";

	protected static final Logger logger = Logger.getLogger(RestApiConfig.class);
	private static RestApiConfig instance = new RestApiConfig();

	/**
	 * Defaults of 1800 seconds stay in effect until LDAP supplies a positive value.
	 */
	private AtomicInteger sessionLifetime = new AtomicInteger(1800);
	private AtomicInteger consoleTimeout = new AtomicInteger(1800);

	private LdapReconfigProcessor processor = null;
	
	private RestApiConfig() {
		int[] timeouts = RestApiLdapReader.getTimeoutsFromLDAP();
		setSessionLifetime(timeouts[0]);
		setConsoleSessionTimeout(timeouts[1]);
		
        processor = new LdapReconfigProcessor(EVENT_ATTRIB_CATEGORY_VALUE_PROPERTIES, LdapDefs.getCommonDnFull(), this);
	}

	public int getSessionLifetime() {
		return sessionLifetime.get();
	}

	public void setSessionLifetime(int time) {
		// Non-positive values are ignored, keeping the previous setting.
		if(time > 0) {
			sessionLifetime.set(time);
			logger.debug("Set SessionLifetimeMs to {}", time);
		}
	}

	public int getConsoleSessionTimeout() {
		return consoleTimeout.get();
	}

	public void setConsoleSessionTimeout(int consoleTimeout) {
		if(consoleTimeout > 0) {
			this.consoleTimeout.set(consoleTimeout);
			logger.debug("Set consoleSessionTimeout to {}", consoleTimeout);
		}
	}

	@Override
	public void run() {
		if (logger.isTraceEnabled()) {
			logger.trace("Starting RestApiConfig updater thread");
		}
		int[] timeouts;
		
		// Shares the instance monitor with clear, so clear cannot start while this LDAP read is in
		// progress.
		synchronized (this) {
			timeouts = RestApiLdapReader.getTimeoutsFromLDAP();
		}

		setSessionLifetime(timeouts[0]);
		setConsoleSessionTimeout(timeouts[1]);
		if (logger.isTraceEnabled()) {
			logger.trace("Finished RestApiConfig updater thread");
		}
	}
	
	public synchronized void clear() {
        processor.finish();
    }

	public static RestApiConfig instance() {
		return instance;
	}
}
