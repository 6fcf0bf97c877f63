package com.solbevo.vdi.ice.server;

import com.solbevo.vdi.logger.LogLevel;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigType;
import com.solbevo.vdi.logger.config.ConfigurationException;
import com.solbevo.vdi.logger.config.impl.LoggerConfigMgr;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers a shutdown hook that stops the server when the JVM shuts down.
 */
public class Shutdown extends Thread {
	
	static Logger log = Logger.getLogger(Shutdown.class);

	private final Ice ice;

	/**
	 * The hook is registered as soon as the object is built. Registering the same instance a
	 * second time throws IllegalArgumentException.
	 */
	public Shutdown(Ice ice) {
		this.ice = ice;
		setName("Ice Shutdown");

		log.debug("Registering shutdown hook");
		Runtime.getRuntime().addShutdownHook(this);
	}

	/**
	 * Makes a call to shutdown server
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		log.debug("JVM shutdown in progress");
		
		try {
			// Failures are logged at debug level only, so JVM shutdown is never blocked by them.
			ice.stopServer();
		} catch (Exception e) {
			log.debug("Exception while stopping server: " + e, e);
		}
	}

	/**
	 * Removes this shutdown hook 
	 * @return true/false depending on whether operation was successful or not
	 */
	public boolean deregisterHook() {
		log.debug("Deregistering shutdown hook");
		
		// Returns false if the hook was not registered. Throws IllegalStateException if the JVM is
		// already shutting down.
		return Runtime.getRuntime().removeShutdownHook(this);
	}
	
	/**
	 * Support code to manually shutdown the server
	 * @deprecated
	 */
	@SuppressWarnings("deprecation")
	public static void main(String[] args) 
	{
	    File log4jcfg = new File("log4j.cfg");	
	    if (log4jcfg.exists()) {
	    	try {
	    	Map<ConfigAttributes, String> cfg = new HashMap<ConfigAttributes, String>(1);
			cfg.put(ConfigAttributes.CONFIG_FILE, log4jcfg.getPath());
			LoggerConfigMgr.configure(ConfigType.CONFIG_FILE, cfg);
	    	} catch (ConfigurationException ex) {
	    			log.error(ex);
	    	}
	    } else {
	    	LoggerConfigMgr.createBasicLoggerConfig(LogLevel.INFO);
	    }
		log.debug("ICE server control (deprecated)");

		// Only sets up logging and exits with status 1. It does not stop a running server.
		System.exit(1);
	}
}
