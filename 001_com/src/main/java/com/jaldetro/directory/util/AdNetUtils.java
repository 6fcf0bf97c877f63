package com.jaldetro.directory.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Network checks.
 */
public class AdNetUtils {

    private AdNetUtils() {
    }

    /**
     * True when a TCP connection to the port opens within the timeout.
     */
    public static boolean isPortListening(String host, int port, int timeoutMs) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
