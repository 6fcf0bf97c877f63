package com.jaldetro.directory.util;

import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.service.AdServiceFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Plain LDAP sockets with the service's read timeout. JNDI finds the factory through its static
 * getDefault method.
 */
public class AdTimeoutSocketFactory extends SocketFactory {

    private static final AdTimeoutSocketFactory instance = new AdTimeoutSocketFactory();

    public static SocketFactory getDefault() {
        return instance;
    }

    private static int getSocketTimeout() {
        AdService adService = AdServiceFactory.getInstance().getAdService();
        Integer timeout = adService.getSocketTimeout();
        return timeout == null ? 0 : timeout;
    }

    private static Socket withTimeout(Socket s) throws IOException {
        s.setSoTimeout(getSocketTimeout());
        return s;
    }

    @Override
    public Socket createSocket() throws IOException {
        return withTimeout(new Socket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket s = createSocket();
        s.connect(new InetSocketAddress(host, port), getSocketTimeout());
        return s;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket s = createSocket();
        s.connect(new InetSocketAddress(host, port), getSocketTimeout());
        return s;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket s = createSocket();
        s.bind(new InetSocketAddress(localHost, localPort));
        s.connect(new InetSocketAddress(host, port), getSocketTimeout());
        return s;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket s = createSocket();
        s.bind(new InetSocketAddress(localAddress, localPort));
        s.connect(new InetSocketAddress(address, port), getSocketTimeout());
        return s;
    }
}
