/*
 * Static helpers for the IPC layer. Three invokeMsg variants check their input and queue an
 * outbound message on the outbound dispatcher. Alongside them are a random-string generator, the
 * little-endian decoders used to parse frame headers, and ByteBuffer resizing helpers for
 * SSLEngine overflow and underflow results. The only shared state is one SecureRandom.
 */
package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.logger.Logger;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLEngine;

public class IpcChannelUtils {
   private static Logger log = Logger.getLogger(IpcChannelUtils.class);

   /**
    * One generator reused by every getRandomString call.
    */
   private static final SecureRandom secureRandom = new SecureRandom();


   /**
    * Queues a message with the type fixed at 4, addressed by tag and clientId. It does nothing if
    * the server is inactive, data is null, len is 0 or less, the tag is null or empty, or clientId
    * is negative.
    */
   public static void invokeMsg(byte[] data, int len, long clientId, String tag) {
      IpcMsg msg = null;

      if (!IpcServer.getInstance().isActive()) {
         log.error("Failed to send out message for invalid ipc server.");
         return;
      }

      if (data == null || len <= 0 || tag == null || tag.length() == 0 || clientId < 0) {
         log.error("Failed to send out message for invalid parameter: data=" + data + ", len=" + len + ", tag=" + tag + ", clientId=" + clientId);
         return;
      }

      try {
         msg = (IpcOutboundMsg)IpcMsgFactory.createOutboundIpcMsg(data, 4, len, tag, clientId);
         if (msg != null) {
            LinkedBlockingQueue<IpcMsg> outboundQueue = IpcServer.getOutboundDispatcher().getQueue();

            // put waits while the queue is full; if the thread is interrupted the message is only
            // logged and never queued.
            outboundQueue.put(msg);
         }
      } catch (InterruptedException e) {
         log.error("Failed to enqueue outbound msg");
      } 
   }
   
   /**
    * Same as the overload above, but the caller chooses the type, which must lie from 1 to 7.
    */
   public static void invokeMsg(byte[] data, int type, int len, long clientId, String tag) {
      IpcMsg msg = null;

      if (!IpcServer.getInstance().isActive()) {
         log.error("Failed to send out message for invalid ipc server.");
         return;
      }

      if (data == null || len <= 0 || tag == null || tag.length() == 0 || clientId < 0 ||
          type < 1 ||
          type > 7) {
         log.error("Failed to send out message for invalid parameter: data=" + data + ", len=" + len + ", tag=" + tag + ", clientId=" + clientId + ", type=" + type);
         return;
      }

      try {
         msg = (IpcOutboundMsg)IpcMsgFactory.createOutboundIpcMsg(data, type, len, tag, clientId);
         if (msg != null) {
            LinkedBlockingQueue<IpcMsg> outboundQueue = IpcServer.getOutboundDispatcher().getQueue();

            outboundQueue.put(msg);
         }
      } catch (InterruptedException e) {
         log.error("Failed to enqueue outbound msg");
      } 
   }

   /**
    * Addresses the message by connection instead of tag and clientId, and also refuses a
    * connection whose socket is no longer connected.
    */
   public static void invokeMsg(byte[] data, int type, int len, IpcConnection conn) {
      IpcMsg msg = null;

      if (!IpcServer.getInstance().isActive()) {
         log.error("Failed to send out message for invalid ipc server.");
         return;
      }

      if (data == null || len <= 0 || 
          type < 1 ||
          type > 7) {
         log.error("Failed to send out message for invalid parameter: data=" + data + ", len=" + len + ", type=" + type);
         return;
      }

      if (!conn.isConnected()) {
         log.error("Failed to send out message for SocketChannel " + conn.socketChannel + " already closed");
         return;
      }

      try {
         msg = (IpcOutboundMsg)IpcMsgFactory.createOutboundIpcMsg(data, type, len, conn);
         if (msg != null) {
            LinkedBlockingQueue<IpcMsg> outboundQueue = IpcServer.getOutboundDispatcher().getQueue();

            outboundQueue.put(msg);
         }
      } catch (InterruptedException e) {
         log.error("Failed to enqueue outbound msg");
      } 
   }

   /**
    * Builds len characters, each drawn from A-Z and 0-9 through SecureRandom; a len of 0 or less
    * gives an empty string.
    */
   public static String getRandomString(int len) {
      String az = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < len; i++) {
         sb.append(az.charAt(secureRandom.nextInt(az.length())));
      }

      return sb.toString();
   }

   /*
    * Reads a little-endian int from the given offset.
    */
   public static int getIntFromArray(byte[] buf, int offset) {
      // Byte 0 is least significant, and masking with 0xFF stops each byte from sign-extending.
      // Example: {0x10, 0x27, 0, 0} gives 0x2710 = 10000; a top byte of 0x80 or more gives a
      // negative result.
      return ((buf[offset] & 0xFF) << 0) |
             ((buf[offset + 1] & 0xFF) << 8)  |
             ((buf[offset + 2] & 0xFF) << 16) |
             ((buf[offset + 3] & 0xFF) << 24);
   }

   /*
    * Reads a little-endian long from the given offset.
    */
   public static long getLongFromArray(byte[] buf , int offset) {
      // Each byte is widened to long before shifting, because an int shift by 32 or more wraps and
      // would lose the upper bytes.
      return ((long)(buf[offset] & 0xFF) << 0) |
             ((long)(buf[offset + 1] & 0xFF) << 8)  |
             ((long)(buf[offset + 2] & 0xFF) << 16) |
             ((long)(buf[offset + 3] & 0xFF) << 24) |
             ((long)(buf[offset + 4] & 0xFF) << 32) |
             ((long)(buf[offset + 5] & 0xFF) << 40) |
             ((long)(buf[offset + 6] & 0xFF) << 48) |
             ((long)(buf[offset + 7] & 0xFF) << 56);
   }
	
   /*
    * Enlarging the packet buffer
    */
   public static ByteBuffer enlargePacketBuffer(SSLEngine engine, ByteBuffer buffer) {
      return enlargeBuffer(buffer, engine.getSession().getPacketBufferSize());
   }

   /*
    * Enlarging the application data buffer
    */
   public static ByteBuffer enlargeApplicationBuffer(SSLEngine engine, ByteBuffer buffer) {
      return enlargeBuffer(buffer, engine.getSession().getApplicationBufferSize());
   }

   /*
    * Compares sessionProposedCapacity with buffer's capacity. If buffer's capacity is smaller,
    * returns a buffer with the proposed capacity. If it's equal or larger, returns a buffer
    * with capacity twice the size of the initial one.
    */
   public static ByteBuffer enlargeBuffer(ByteBuffer buffer, int sessionProposedCapacity) {
      // Example: a proposed 16709 against capacity 65536 gives a new 131072-byte buffer. Both
      // branches return an empty buffer, so callers must copy over any content they still need.
      if (sessionProposedCapacity > buffer.capacity()) {
         buffer = ByteBuffer.allocate(sessionProposedCapacity);
      } else {
         buffer = ByteBuffer.allocate(buffer.capacity() * 2);
      }
      return buffer;
   }
	
   /*
    * Handling buffer underflow (netBuffer), returns a bigger buffer with the same data, if needed
    * otherwise return the same one.
    */
   public static ByteBuffer handleBufferUnderflow(SSLEngine engine, ByteBuffer src, ByteBuffer dst) {
      // Grows only when the session's packet size exceeds src. src must be in write mode since it
      // is flipped before copying, and the copy is returned still in write mode, ready for more
      // reads.
      int netSize = engine.getSession().getPacketBufferSize();
      if (netSize > src.capacity()) {
         ByteBuffer b = ByteBuffer.allocate(netSize);
         src.flip();
         b.put(src);
         return b;
      } else {
         return src;
      }
   }

   public static ByteBuffer enlargeApplicationBuffer2(SSLEngine engine, ByteBuffer appData) {
      int appSize = engine.getSession().getApplicationBufferSize();
      // Adds room for a full record on top of the bytes already written, so decrypted data is
      // kept. Example: position 60000 and application size 16709 give capacity 76709, holding the
      // 60000 copied bytes.
      ByteBuffer newBuffer = ByteBuffer.allocate(appSize + appData.position());
      appData.flip();
      newBuffer.put(appData);
      return newBuffer;
   }

   /**
    * Returns netData itself unless the session's packet size exceeds appData's capacity; otherwise
    * netData's bytes are copied into a new buffer of packet size.
    */
   public static ByteBuffer handleBufferUnderflow2(SSLEngine engine, ByteBuffer netData, ByteBuffer appData) {
      ByteBuffer newBuffer = netData;
      int netSize = engine.getSession().getPacketBufferSize();
      if (netSize > appData.capacity()) {
         newBuffer = ByteBuffer.allocate(netSize);
         netData.flip();
         newBuffer.put(netData);
      }
      return newBuffer;
   }
}
