package net.calvero.portal;

import com.solbevo.vdi.logger.Logger;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import net.calvero.pae.profile.model.PAEContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tunnel of a user's session: how its desktop connections are carried through the secure
 * gateway. The ports raised for a capability (connection) are kept until the broker restarts;
 * a connection through no gateway is reached directly, so its reply names the server itself.
 */
public class TunnelManager implements PortalTunnelManager {

    /**
     * Where the client connects for a raised port.
     */
    public static class PortReply {
        private String clientHost;
        private int clientPort = -1;
        private String clientToken;

        public String getClientHost() {
            return clientHost;
        }

        public int getClientPort() {
            return clientPort;
        }

        public String getClientToken() {
            return clientToken;
        }

        void set(String host, int port, String token) {
            this.clientHost = host;
            this.clientPort = port;
            this.clientToken = token;
        }
    }

    /**
     * A port could not be raised.
     */
    public static class TunnelManagerException extends Exception {
        private static final long serialVersionUID = 1L;

        private final boolean protocolSupported;
        private String serverId;
        private String serverName;

        public TunnelManagerException(String message) {
            this(message, false);
        }

        /**
         * @param protocolSupported true when the gateways carry the protocol, so the connection
         *        failed only for want of a tunnel (a co-manager could take it)
         */
        public TunnelManagerException(String message, boolean protocolSupported) {
            super(message);
            this.protocolSupported = protocolSupported;
        }

        public boolean isProtocolSupported() {
            return protocolSupported;
        }

        /** @return the id of the server the connection was for, as the launch reports it */
        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }
    }

    /**
     * One raised port of a capability.
     */
    static final class Port {
        final String protocol;
        final String server;
        final int port;

        Port(String protocol, String server, int port) {
            this.protocol = protocol;
            this.server = server;
            this.port = port;
        }
    }

    private static final Logger log = Logger.getLogger(TunnelManager.class);
    private static final Map<String, List<Port>> ports = new ConcurrentHashMap<>();
    private static final Map<String, Long> sessionTimeouts = new ConcurrentHashMap<>();

    private final String securityGatewayId;
    private final boolean capLess;
    private final boolean multiAware;
    private final boolean allowPsgSelection;
    private final boolean allowAbsgSelection;
    private final boolean pspGateway;
    private volatile String tunnelUrl;

    /**
     * The tunnel of a session through the given gateway.
     */
    public TunnelManager(String securityGatewayId) {
        this(securityGatewayId, false, false, false, false, false);
    }

    public TunnelManager(boolean capLess, boolean multiAware, boolean allowPsgSelection, boolean allowAbsgSelection) {
        this(null, capLess, multiAware, allowPsgSelection, allowAbsgSelection, false);
    }

    /**
     * @param capLess          true when connections need no capability (the tunnel is off)
     * @param multiAware       true when the client handles several tunnels
     * @param pspGateway       true when HTML access goes through the gateway
     */
    public TunnelManager(boolean capLess, boolean multiAware, boolean allowPsgSelection, boolean allowAbsgSelection,
                         boolean pspGateway) {
        this(null, capLess, multiAware, allowPsgSelection, allowAbsgSelection, pspGateway);
    }

    private TunnelManager(String securityGatewayId, boolean capLess, boolean multiAware, boolean allowPsgSelection,
                          boolean allowAbsgSelection, boolean pspGateway) {
        this.securityGatewayId = securityGatewayId;
        this.capLess = capLess;
        this.multiAware = multiAware;
        this.allowPsgSelection = allowPsgSelection;
        this.allowAbsgSelection = allowAbsgSelection;
        this.pspGateway = pspGateway;
    }

    public String getSecurityGatewayId() {
        return securityGatewayId;
    }

    /**
     * Same as getSecurityGatewayId.
     */
    public String getGatewayId() {
        return securityGatewayId;
    }

    /**
     * @return true when the session is not tunnelled, so the gateways only co-manage the display
     *         protocols (same as isCapLess)
     */
    public boolean isCoManager() {
        return capLess;
    }

    public boolean isCapLess() {
        return capLess;
    }

    public boolean isMultiAware() {
        return multiAware;
    }

    public boolean isAllowPsgSelection() {
        return allowPsgSelection;
    }

    public boolean isAllowAbsgSelection() {
        return allowAbsgSelection;
    }

    public boolean isPspGateway() {
        return pspGateway;
    }

    @Override
    public String getTunnelUrl() {
        return tunnelUrl;
    }

    /**
     * Sets the gateway session of a user who signed in: the tunnel is reached at the address
     * the client used for the broker.
     */
    public void prepareGatewaySession(PAEContext context, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder url = new StringBuilder();
        url.append(request.getScheme()).append("://").append(request.getServerName());
        int port = request.getServerPort();
        if (port > 0 && !(("https".equals(request.getScheme()) && port == 443) || ("http".equals(request.getScheme())
                && port == 80))) {
            url.append(':').append(port);
        }
        tunnelUrl = url.toString();
        if (context != null && context.getCapId() != null) {
            ports.putIfAbsent(context.getCapId(), java.util.Collections.synchronizedList(new ArrayList<>()));
        }
        log.debug("Gateway session prepared at {}", tunnelUrl);
    }

    // ------------------------------------------------------------------ ports

    /**
     * Raises the port of a protocol connection of a capability.
     *
     * @param reply receives where the client connects
     */
    public static void raiseTunnelPort(String capId, String protocol, String token, String server, int port,
                                       String serverDnsName, Object clientAddress, Object clientFeatures, Object options,
                                       boolean restored, PortReply reply, String tunnelId, Object extra)
            throws TunnelManagerException {
        if (capId == null) {
            throw new TunnelManagerException("no capability for " + protocol, protocol != null);
        }
        if (server == null || port <= 0) {
            throw new TunnelManagerException("no server for " + protocol);
        }
        add(capId, new Port(protocol, server, port));
        reply.set(serverDnsName != null ? serverDnsName : server, port, token);
    }

    /**
     * Raises a port to a server of a capability.
     *
     * @return the port the client connects to
     */
    public static int raiseTunnelPort(String capId, String server, int port, Object options, int flags)
            throws TunnelManagerException {
        if (capId == null || server == null || port <= 0) {
            throw new TunnelManagerException("cannot raise port " + server + ":" + port);
        }
        add(capId, new Port(null, server, port));
        return port;
    }

    /**
     * Raises a path of the broker for a capability.
     */
    public static void raiseTunnelPort(String capId, String path, Object options, PortReply reply)
            throws TunnelManagerException {
        if (capId == null || path == null) {
            throw new TunnelManagerException("cannot raise path " + path);
        }
        add(capId, new Port("path", path, -1));
        reply.set(null, -1, path);
    }

    /**
     * @param timeToLive ms the connection's session lives; -1 without limit
     */
    public static void setSessionTimeout(String connectionId, long timeToLive) {
        if (connectionId != null) {
            sessionTimeouts.put(connectionId, timeToLive);
        }
    }

    public static Long getSessionTimeout(String connectionId) {
        return connectionId == null ? null : sessionTimeouts.get(connectionId);
    }

    /**
     * @return the number of ports raised for the capability
     */
    public static int getPortCount(String capId) {
        List<Port> p = capId == null ? null : ports.get(capId);
        return p == null ? 0 : p.size();
    }

    /**
     * The broker (re)started: the ports of earlier sessions are gone.
     */
    public static void broadcastBrokerStartup() {
        ports.clear();
        sessionTimeouts.clear();
        log.info("Tunnel ports reset at broker startup");
    }

    private static void add(String capId, Port port) {
        ports.computeIfAbsent(capId, k -> java.util.Collections.synchronizedList(new ArrayList<>())).add(port);
    }
}
