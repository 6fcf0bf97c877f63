package net.calvero.modules.jms;

/**
 * Knows the message router this process connects to.
 */
public interface JMSRouterServer {

    /**
     * @param username the identity to connect as; null for this machine's own identity
     */
    JMSRouter getDefaultRouter(String username) throws Exception;
}
