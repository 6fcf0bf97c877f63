package com.jaldetro.directory.service;

import com.jaldetro.directory.api.AdPkiManager;
import com.solbevo.rpc.dcom.DComSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps one DCOM session per certificate authority host, for certificate requests over RPC, and
 * closes them when the service stops.
 */
public class ActiveDirectoryPkiManager implements AdPkiManager {
    private static final Logger logger = LogManager.getLogger();

    private static final ActiveDirectoryPkiManager INSTANCE = new ActiveDirectoryPkiManager();

    private final Map<String, DComSession> caSessions = new ConcurrentHashMap<>();

    static ActiveDirectoryPkiManager getInstance() {
        return INSTANCE;
    }

    /**
     * The session to the CA host's endpoint mapper port, made on first use.
     */
    public DComSession getSession(String caHost, int epmapPort) {
        return caSessions.computeIfAbsent(caHost.toLowerCase() + ":" + epmapPort, k -> new DComSession(caHost, epmapPort));
    }

    public void stop() {
        logger.info("Closing {} CA sessions", caSessions.size());
        caSessions.values().forEach(DComSession::close);
        caSessions.clear();
    }
}
