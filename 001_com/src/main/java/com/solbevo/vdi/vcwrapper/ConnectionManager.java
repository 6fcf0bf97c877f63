/*
 * Opens logged-in Connection4 sessions to a server, either from a URL or from explicit server,
 * port and SSL settings, through a process-wide singleton that holds no state of its own. Each
 * logged-in open builds the connection and logs in. If login throws VCServerException, it closes
 * the half-opened connection before rethrowing. The caller therefore gets either a connected
 * instance, which it must close itself, or an exception.
 */
package com.solbevo.vdi.vcwrapper;

import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.crypto.DestroyableString;

public class ConnectionManager
{
    private static ConnectionManager instance = new ConnectionManager();

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * The URL is split by the VC helpers into server name, port and SSL flag, which are then
     * passed to the five-argument overload.
     */
    public Connection4 getConnection(String username, DestroyableString password, String url) throws VCServerException {
        String serverName = VC.getServerNameFromURL(url);
        int port = VC.getPortFromURL(url);
        boolean useSSL = VC.getUseSSLFromURL(url);
        return getConnection(username, password, serverName, port, useSSL);
    }

    public Connection4 getConnection(String username, DestroyableString password, String server, int port, boolean useSSL) throws VCServerException {
        Connection4 connection = new Connection4(server, port, useSSL);

        try {
            connection.connect(username, password);
        } catch (VCServerException e) {
            connection.close();
            throw e;
        }

        return connection;
    }

    /**
     * Runs the same steps as the five-argument getConnection overload.
     */
    public Connection4 getConnection4(String username, DestroyableString password, String server, int port, boolean useSSL) throws VCServerException {
        Connection4 connection = new Connection4(server, port, useSSL);

        try {
            connection.connect(username, password);
        } catch (VCServerException e) {
            connection.close();
            throw e;
        }

        return connection;
    }

    /**
     * Uses the connect overload that takes no credentials, over a forced SSL connection;
     * try-with-resources closes it on both success and failure.
     */
    public void validateSSLConnection(String server, int port) throws VCServerException {
        try (Connection4 connection = new Connection4(server, port, true)) {
            connection.connect();
        }
    }
}
