/*
 * Holds one remote node's outstanding start and stop counts, last acknowledgement time and name.
 */
package com.solbevo.vdi.desktopcontroller;

public class RemotePoolManager {
    public int outstandingStarts;
    public int outstandingStops;
    public long lastAck;
    public String nodeName;
}
