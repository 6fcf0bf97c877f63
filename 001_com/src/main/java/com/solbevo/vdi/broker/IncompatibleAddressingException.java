package com.solbevo.vdi.broker;

/**
 * Thrown when the addressing features (IPv4/IPv6) of the client or gateway cannot reach the
 * machine chosen for a launch. It names that machine for the launch failure event.
 */
public class IncompatibleAddressingException extends BrokerException {

    private static final long serialVersionUID = 1L;

    private final String serverId;
    private final String serverName;

    public IncompatibleAddressingException(String msg, String serverId, String serverName) {
        super(msg);
        this.serverId = serverId;
        this.serverName = serverName;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }
}
