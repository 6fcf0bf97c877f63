package com.solbevo.vdi.lmv.natter.natter;

import javax.net.ssl.SSLEngine;

/**
 * Interface to a factory for generating client and server SSL Engines for a NatterChannel or NatterServer.
 * 
 * Each engine created by this factory must only be assigned to a single channel, it must not be
 * within a pipeline of two or more channels.
 * 
 * The SSLEngine created by the factory must be assigned all of its required configuration, such as
 * chosen ciphers etc.
 */
public interface SSLEngineFactory {

	/**
	 * Gets the server side engine. NB the engine must have useClientMode
	 * set to false.
	 * 
	 * @param option, an Object for use by the factory in creating a valid SSLEngine.
	 * @return engine to be used in the server side pipeline.
	 */
	public SSLEngine getServerEngine(Object option);
	
	/**
	 * Gets the client side engine. NB the engine must have useClientMode
	 * set to true.
	 * 
	 * @param option, an Object for use by the factory in creating a valid SSLEngine.
	 * @return engine to be used in the client side pipeline.
	 */
	public SSLEngine getClientEngine(Object option);

	/**
	 * Return the handshake timeout in millis, passed to
	 * SslHandler.setHandshakeTimeoutMillis().
	 * 
	 * @return millis.
	 */
	public long getHandshakeTimeout();
}
