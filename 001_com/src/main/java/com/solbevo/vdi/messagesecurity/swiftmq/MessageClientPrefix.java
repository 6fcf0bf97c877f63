package com.solbevo.vdi.messagesecurity.swiftmq;

/**
 * Prefixes of the message client status keys ("PREFIX_clientID") a message router records:
 * the time of the client's last connect and disconnect, and the mark of a client being deleted.
 */
public enum MessageClientPrefix {
    CONNECT, DISCONNECT, MARKDELETE
}
