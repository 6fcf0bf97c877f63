/*
 * Holds the server id in a static volatile field: setServerId stores it, blank meaning null, and
 * getServerId lazily fills a null id from the host name, else "localhost".
 */
package com.solbevo.vdi.ice.server;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Identity of this tunnel server: the "server.id" setting, else the local host name.
 */
public final class ServerInfo {

    private static volatile String serverId;

    private ServerInfo() {
    }

    public static String getServerId() {
        // Read once into a local so check and return agree.
        String id = serverId;
        if (id == null) {
            try {
                id = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                id = "localhost";
            }
            serverId = id;
        }
        return id;
    }

    public static void setServerId(String id) {
        serverId = (id == null || id.isEmpty()) ? null : id;
    }
}
