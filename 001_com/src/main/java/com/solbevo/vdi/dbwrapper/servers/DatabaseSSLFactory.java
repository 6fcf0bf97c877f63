package com.solbevo.vdi.dbwrapper.servers;

import java.io.IOException;

import javax.net.ssl.SSLContext;

/**
 * Supplies the SSLContext whose client session cache setupContext clears for a host and port.
 */
public interface DatabaseSSLFactory {

    /**
     * Loads DB SSL Certificate in SSLContext
     *
     * @return SSLContext
     * @throws IOException error in creating SSl context
     */
    public SSLContext getSSLContext() throws IOException;

}
