/*
 * Stand-in for com.swiftmq.net.SSLEngineFactory of the SwiftMQ router (not in swiftmq-client): the
 * plug-in through which the router's NIO network layer obtains the SSLEngine of a connection.
 */
package com.swiftmq.net;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

public interface SSLEngineFactory {

    /**
     * @param socketChannel the channel the engine will secure
     * @param clientMode    true when the router opens the connection
     */
    SSLEngine create(SocketChannel socketChannel, boolean clientMode) throws Exception;
}
