/*
 * Holds one connection's progress through an 8-byte-header frame: how much header and payload has
 * arrived, the decoded type and length, and the arrays they fill, so one message can span several
 * reads.
 */
package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.logger.Logger;

public class IpcChannelContext {

   private static Logger log = Logger.getLogger(IpcChannelContext.class);

   public int           headerLen = 0;
   public int           dataLen   = 0;

   public int           type;
   public int           len       = 0;

   public byte[]        header;
   public byte[]        data;
   public IpcConnection conn;

   public IpcChannelContext(IpcConnection conn) {
      this.conn = conn;
      // Header holds the message type followed by the payload length
      this.header = new byte[8];
   }

   /**
    * Clears only the counters; header, type, len and data are overwritten when the next header
    * completes.
    */
   public void reset() {
      headerLen = 0;
      dataLen = 0;
   }

   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("IpcChannelContext[");
      sb.append("headerLen=");
      sb.append(headerLen);
      sb.append("|dataLen=");
      sb.append(dataLen);
      sb.append("]");
      return sb.toString();
   }
}
