/*
 * Plain holder pairing a client's socket channel and SSLEngine with its tag and client id; the
 * public fields are filled by the constructor without any checks.
 */
package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.logger.Logger;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

public class IpcClientInfo {     
    public SocketChannel socketChannel;
    public SSLEngine engine;
    public String tag;
    public long clientId;    
    private static Logger log = Logger.getLogger(IpcClientInfo.class);
    public IpcClientInfo(String tag, long clientId, SocketChannel socketChannel, SSLEngine engine) {
        this.socketChannel = socketChannel;
        this.engine = engine;
        this.tag = tag;
        this.clientId = clientId;        
    }

    /**
     * Renders every field in one bracketed line for logging.
     */
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("IpcClientInfo[");
      sb.append("socketChannel=");
      sb.append(socketChannel);
      sb.append("|engine=");
      sb.append(engine);
      sb.append("|tag=");
      sb.append(tag);
      sb.append("|clientId=");
      sb.append(clientId);
      sb.append("]");
      return sb.toString();
   }
}
