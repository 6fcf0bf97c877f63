/*
 * Event kinds that EventMonitor resolves by exact name from incoming payloads.
 */
package com.solbevo.horizon.sg.common.rte.mqtt;

public enum Event {

    CONNECT, DISCONNECT, LOST

}
