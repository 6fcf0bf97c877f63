package net.calvero.portal;

/**
 * The tunnel of a portal session, as the broker reports it to clients.
 */
public interface PortalTunnelManager {

    /**
     * @return the URL clients reach the tunnel at, or null when the session is not tunnelled
     */
    String getTunnelUrl();
}
