/*
 * Singleton that sits between raw IPC connections and the service handlers. acceptClient handles a
 * connection's first message, checks it and registers the connection under its tag and client id.
 * deliver passes every later message to the handler of the connection's tag, and closeConnection
 * unregisters the connection and tells the handler. Handlers are created lazily, one per tag, and
 * shared by all clients of that service. The connections map is guarded by this object's lock,
 * while handlers and desktop tokens are kept in concurrent maps that need no lock.
 */
package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.agent.standalone.StandaloneAgent;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.solbevo.vdi.agent.standalone.collaboration.CollabIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.solbevo.vdi.agent.standalone.rdeServer.RdeServerIPCHandler;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCHandler;
import com.solbevo.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the identified IPC connections, one per service tag and client id, and the handler of
 * each service. A client identifies itself with a CLIENT_INFO message: its service tag
 * (IPC_SERVICE_TAG_LENGTH bytes, zero padded), its client id (8 bytes, little-endian) and a magic
 * (IPC_MAGIC_NUMBER_LENGTH bytes). The magic is the server's, from its magic file, or the token of
 * the desktop the client id names, for the processes started inside a desktop. A client with a
 * wrong magic or an unknown service is disconnected; an accepted one is told READY.
 */
public class IpcConnectionMgr {
    private static Logger log = Logger.getLogger(IpcConnectionMgr.class);
    private static final IpcConnectionMgr instance = new IpcConnectionMgr();
    /**
     * With tag length T and magic length M, the message needs T + 8 + M bytes: the tag fills bytes
     * 0 to T-1, the client id bytes T to T+7, and the magic the M bytes after that.
     */
    public static final int CLIENT_INFO_LEN = IpcServer.IPC_SERVICE_TAG_LENGTH + 8 + IpcServer.IPC_MAGIC_NUMBER_LENGTH;
    /** Heartbeats are expected every IPC_HEARTBEAT_INTERVAL seconds; three missed ones end it. */
    public static final int HEARTBEAT_TIMEOUT = IpcServer.IPC_HEARTBEAT_INTERVAL * 3;
    /**
     * Payload of the READY message that tells an accepted client it may start sending.
     */
    private static final byte[] READY = new byte[] {1};

    /**
     * Keyed by key(tag, clientId) and guarded by this object's lock, it holds only the current
     * connection of each client.
     */
    private final Map<String, IpcConnection> connections = new HashMap<String, IpcConnection>();
    private final Map<String, IpcMsgHandler> handlers = new ConcurrentHashMap<String, IpcMsgHandler>();
    /**
     * Maps a desktop id to that desktop's token, the alternative magic a client with that id may
     * present.
     */
    private final Map<Long, String> clientMagics = new ConcurrentHashMap<Long, String>();

    private IpcConnectionMgr() {
    }

    public static IpcConnectionMgr getInstance() {
        return instance;
    }

    /**
     * For example, tag "BlastServer" and client id 5 give "BlastServer#5".
     */
    private static String key(String tag, long clientId) {
        return tag + "#" + clientId;
    }

    public IpcMsgHandler getHandler(String tag) {
        IpcMsgHandler handler = handlers.get(tag);
        if (handler == null) {
            handler = createHandler(tag);
            if (handler != null) {
                // Two first connections of a service can race to create its handler. putIfAbsent
                // keeps the first instance and the other is discarded, so every client of a tag
                // shares one handler.
                IpcMsgHandler existing = handlers.putIfAbsent(tag, handler);
                handler = existing != null ? existing : handler;
            }
        }
        return handler;
    }

    /**
     * The agent's own service handlers, made on the first connection of their service.
     */
    private IpcMsgHandler createHandler(String tag) {
        StandaloneAgent agent = StandaloneAgent.GetInstance();
        // An unknown tag yields null, which makes acceptClient refuse the client.
        switch (tag) {
        case "BlastServer":
            return new BlastIPCHandler(agent);
        case DesktopDaemonIPCHandler.HANDLER_NAME:
            return new DesktopDaemonIPCHandler(agent);
        case "DesktopController":
            return new DesktopControllerIPCHandler();
        case SessionRecorderIPCHandler.HANDLER_NAME:
            return new SessionRecorderIPCHandler(agent);
        case RdeServerIPCHandler.HANDLER_NAME:
            return new RdeServerIPCHandler();
        case CollabIPCHandler.HANDLER_NAME:
            return new CollabIPCHandler();
        default:
            return null;
        }
    }

    public synchronized IpcConnection getConnection(String tag, long clientId) {
        return connections.get(key(tag, clientId));
    }

    /**
     * Lets processes of a desktop connect with the desktop's own token instead of the server magic.
     */
    public void prepareClientMagic(long desktopId, String token) {
        // A null token withdraws the desktop's token, just as destroyClientMagic does, since a
        // ConcurrentHashMap cannot store null values.
        if (token == null) {
            clientMagics.remove(desktopId);
        } else {
            clientMagics.put(desktopId, token);
        }
    }

    public void destroyClientMagic(long desktopId) {
        clientMagics.remove(desktopId);
    }

    void acceptClient(IpcConnection conn, byte[] data, int len) {
        // Client info must be sent exactly once, as the first message; a connection that already
        // has a tag and sends it again is closed.
        if (conn.tag != null) {
            log.error("Client info repeated on " + conn + ", closing it");
            closeConnection(conn);
            return;
        }
        if (len < CLIENT_INFO_LEN) {
            log.error("Client info of " + len + " bytes is too short, closing " + conn);
            closeConnection(conn);
            return;
        }
        // The tag is cut at its first zero byte and trimmed, so a tag shorter than the field still
        // matches a handler name.
        String tag = trimZeros(new String(data, 0, IpcServer.IPC_SERVICE_TAG_LENGTH, StandardCharsets.US_ASCII));
        long clientId = IpcChannelUtils.getLongFromArray(data, IpcServer.IPC_SERVICE_TAG_LENGTH);
        byte[] magic = new byte[IpcServer.IPC_MAGIC_NUMBER_LENGTH];
        System.arraycopy(data, IpcServer.IPC_SERVICE_TAG_LENGTH + 8, magic, 0, magic.length);
        // The magic is checked before the tag, so no handler is created for a client that has not
        // presented a valid magic.
        if (!isValidMagic(clientId, magic)) {
            log.error("Client " + tag + " " + clientId + " gave a wrong magic, closing " + conn);
            closeConnection(conn);
            return;
        }
        IpcMsgHandler handler = getHandler(tag);
        if (handler == null) {
            log.error("No handler for IPC service " + tag + ", closing " + conn);
            closeConnection(conn);
            return;
        }
        IpcConnection old;
        // Registering under the lock keeps deliver and closeConnection from seeing a tag without
        // its handler, or a map entry out of step with the connection.
        synchronized (this) {
            conn.setTagAndClientId(tag, clientId);
            conn.setMsgHandler(handler);
            old = connections.put(key(tag, clientId), conn);
        }
        // A reconnect with the same tag and client id replaces the old connection. The old one is
        // disconnected directly, so the handler gets no onDisconnect for it, and a later
        // closeConnection of it leaves the new entry alone.
        if (old != null && old != conn) {
            log.info("Replacing connection " + old);
            old.disconnect();
        }
        conn.setHeartbeatTimeout(HEARTBEAT_TIMEOUT);
        conn.startHeartbeatTimer();
        conn.setReady(true);
        // READY is sent only after the connection is registered and marked ready, so the client's
        // first message finds its handler.
        IpcChannelUtils.invokeMsg(READY, IpcServer.IPC_MESSAGE_TYPE_READY, READY.length, conn);
        log.info("IPC client connected: " + conn);
        // onConnect runs on the calling thread after READY has been sent, outside the lock.
        handler.onConnect(clientId);
    }

    private boolean isValidMagic(long clientId, byte[] magic) {
        String given = trimZeros(new String(magic, StandardCharsets.US_ASCII));
        String serverMagic = IpcServer.ipcMagic;
        String clientMagic = clientMagics.get(clientId);
        // The server magic is tried first, then the token of the desktop the client id names. A
        // client id without a token can pass only with the server magic, and if neither is set,
        // every client is refused.
        return (serverMagic != null && MessageDigest.isEqual(serverMagic.getBytes(StandardCharsets.US_ASCII),
                given.getBytes(StandardCharsets.US_ASCII)))
                || (clientMagic != null && MessageDigest.isEqual(clientMagic.getBytes(StandardCharsets.US_ASCII),
                        given.getBytes(StandardCharsets.US_ASCII)));
    }

    private static String trimZeros(String s) {
        // For example, "Desktop" followed by zero bytes becomes "Desktop"; a string with no zero
        // byte is only trimmed.
        int end = s.indexOf('\0');
        return (end < 0 ? s : s.substring(0, end)).trim();
    }

    void deliver(IpcConnection conn, byte[] data, int len) {
        IpcMsgHandler handler;
        synchronized (this) {
            // A connection that has sent no client info has no tag, so any data on it closes it.
            handler = conn.tag == null ? null : handlers.get(conn.tag);
        }
        if (handler == null) {
            log.error("Data before client info on " + conn + ", closing it");
            closeConnection(conn);
            return;
        }
        // Called outside the lock, so a slow handler does not hold up registrations or closes.
        handler.onInvokeMsg(data, len, conn.clientId);
    }

    public void closeConnection(String tag, long clientId) {
        IpcConnection conn = getConnection(tag, clientId);
        if (conn != null) {
            closeConnection(conn);
        }
    }

    /**
     * Closes the connection; the service handler hears of it when it was the client's current
     * connection.
     */
    public void closeConnection(IpcConnection conn) {
        boolean wasCurrent;
        synchronized (this) {
            // remove(key, conn) succeeds only while this connection is still the registered one,
            // so closing a replaced connection neither unregisters its successor nor notifies the
            // handler.
            wasCurrent = conn.tag != null && connections.remove(key(conn.tag, conn.clientId), conn);
        }
        conn.setReady(false);
        // Every connection passed in is disconnected, whether it was registered or not.
        conn.disconnect();
        if (wasCurrent) {
            log.info("IPC client disconnected: " + conn);
            IpcMsgHandler handler = handlers.get(conn.tag);
            if (handler != null) {
                handler.onDisconnect(conn.clientId);
            }
        }
    }
}
