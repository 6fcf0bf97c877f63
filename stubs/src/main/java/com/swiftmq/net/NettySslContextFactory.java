/*
 * Stand-in for com.swiftmq.net.NettySslContextFactory of the SwiftMQ router (not in swiftmq-client):
 * the plug-in through which the router's Netty network layer obtains the SSL context of its
 * connections (an io.netty.handler.ssl.SslContext, typed Object in the router's API).
 */
package com.swiftmq.net;

public interface NettySslContextFactory {

    /**
     * @param clientMode true for the context of connections the router opens
     * @return the Netty SslContext
     */
    Object create(boolean clientMode) throws Exception;
}
