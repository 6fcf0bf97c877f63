/*
 * Drives the server's non-blocking TLS IPC: each processEvents call waits for one selector round,
 * accepts new sockets and turns readable ones into framed messages. An accepted socket gets a
 * server-mode SSLEngine, is registered for reads with a fresh IpcChannelContext, and then goes
 * through the handshake. Reads decrypt into two buffers shared by all connections, so
 * per-connection progress lives in the key's context and leftover partial TLS records live in
 * pendingNetData. Each message is an 8-byte header (little-endian type, then length) plus payload;
 * finished messages are built by IpcMsgFactory and queued on the heartbeat or inbound dispatcher.
 */
package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

public class IpcChannelEventHandler {
   private static Logger log = Logger.getLogger(IpcChannelEventHandler.class);

   /**
    * Decrypted output of unwrap, shared across connections, so each record's plaintext is fully
    * copied into a context and the buffer cleared before the next unwrap.
    */
   private ByteBuffer appData;
   /**
    * Encrypted bytes from the socket, preceded by any saved partial record; also shared, so
    * unconsumed bytes are copied out rather than left here.
    */
   private ByteBuffer netData;
   // Partial TLS record left by a connection's last read, kept until its next read
   private Map<IpcChannelContext, ByteBuffer> pendingNetData = new WeakHashMap<>();

   private IpcConnectionMgr connMgr = IpcConnectionMgr.getInstance();

   public IpcChannelEventHandler() {
      initSessionBuffer();
   }

   private IpcSslUtils sslUtil = IpcSslUtils.getInstance();

   private void initSessionBuffer() {
      appData = ByteBuffer.allocate(65536);
      netData = ByteBuffer.allocate(65536);
   }

   /**
    * Grows ctx.data to at least required bytes by doubling, but never past the declared length
    * ctx.len; Arrays.copyOf keeps bytes already received. Example: len 200000, array 65536,
    * required 70000 gives max(70000, 131072) = 131072; a later required 150000 gives min(200000,
    * 262144) = 200000.
    */
   private static void ensureDataCapacity(IpcChannelContext ctx, int required) {
      if (ctx.data.length < required) {
         // Worked in long so doubling a large array cannot overflow int before the cap is applied.
         long grown = Math.max((long) required, (long) ctx.data.length * 2);
         ctx.data = Arrays.copyOf(ctx.data, (int) Math.min((long) ctx.len, grown));
      }
   }

   /**
    * Cancels the key first so the selector stops reporting it, then closes the channel; a close
    * error is only printed, not rethrown.
    */
   private void closeChannel(SelectionKey key) {
      try {
         key.cancel();
         SelectableChannel channel = key.channel();
         if (channel != null) {
            channel.close();
         }
      }
      catch (IOException ex) {
         System.err.println("Failed to close channel: " + ex.getMessage());
      }
   }

   public void processEvents() throws Exception {
      // Blocks until at least one registered channel is ready or the selector is woken.
      IpcServer.getSelector().select();

      Set<SelectionKey> selectedKeys = IpcServer.getSelector().selectedKeys();
      Iterator<SelectionKey> it = selectedKeys.iterator();

      while (it.hasNext()) {
         SelectionKey key = it.next();
         if (!key.isValid()) {
            // When connection closed, the key will get cancelled
            continue;
         }
         try {
            if (key.isAcceptable()) {
               processAcceptEvent(key);
            }
            else if (key.isReadable()) {
               processReadEvent(key);
            }
            else if (key.isWritable()) {
               // Server should not get OP_WRITE events
               log.error("Should not run into here");
            }
         } catch(IOException e) {
            // The context is read only to log which connection failed before its key is cancelled
            // and its socket closed.
            IpcChannelContext ctx = (IpcChannelContext)key.attachment();
            IpcConnection conn = ctx.conn;
            log.error("IOException on key {}, connection {}, {}", key, conn, e.getMessage());            
            closeChannel(key);
         }
         // The selector never clears its selected-key set itself, so a handled key left in it
         // would be reported again on the next round.
         it.remove();
      }
   }
	
   /**
    * A handshake that cannot begin, returns false or throws closes the connection through connMgr;
    * only a successful handshake is followed by sending the server signature.
    */
   private void processAcceptEvent(SelectionKey key) throws Exception {
      boolean sslRet;
      SSLContext context = sslUtil.getSslContext();

      ServerSocketChannel srvChannel = (ServerSocketChannel) key.channel();			
      SocketChannel socketChannel = srvChannel.accept();
      socketChannel.configureBlocking(false);
      
      SSLEngine engine = context.createSSLEngine();
      // Server mode: this side answers the peer's handshake instead of starting one.
      engine.setUseClientMode(false);

      IpcConnection conn = new IpcConnection(socketChannel, engine);

      if (log.isDebugEnabled()) {
         log.debug("Accept connection on socketChannel " + socketChannel + ", engine " + engine);
      }

      // Register SocketChannel to Read operation
      socketChannel.register(IpcServer.getSelector() , SelectionKey.OP_READ, new IpcChannelContext(conn));

      try {
         engine.beginHandshake();
      } catch (SSLException e) {
         log.error("Socket channel " + socketChannel + " get SSLException when begin handshake: " + e);

         connMgr.closeConnection(conn);
         return ;
      }

      try {
      sslRet = sslUtil.doHandshake(conn);
         if (!sslRet) {
            log.error("Failed to do handshake with " + conn);
            
            connMgr.closeConnection(conn);
            return ;
         }

         sslUtil.sendServerSignature(conn);
      } catch (Exception e) {
         log.error("Failed to do SSL handshake on socketChannel " + socketChannel + ", engine " + engine + " for Exception " + e);

         connMgr.closeConnection(conn);
         return ;
      }

      if (log.isDebugEnabled()) {
         log.debug("Finish processing accpet event on socketChannel " + socketChannel + ", engine " + engine);
      }
   }

   /**
    * Reads once, places any saved partial record first, then unwraps one record at a time until
    * netData is empty. Each OK result's plaintext is fed through the header/payload state in ctx,
    * which may finish several messages or stop mid-header or mid-payload until a later read.
    */
   private void processReadEvent(SelectionKey key) throws IOException {
      // The key carries the channel context attached at registration.
      IpcChannelContext ctx = (IpcChannelContext)key.attachment();

      IpcConnection conn = ctx.conn;
      SocketChannel socketChannel = conn.socketChannel;
      SSLEngine engine = conn.engine;

      // Clear the shared netData buffer before this read.
      netData.clear();
      // Taking the entry out means it is saved again only if this read also ends on a partial
      // record.
      ByteBuffer pending = pendingNetData.remove(ctx);
      if (pending != null) {
         // Saved bytes go first so the new bytes complete the earlier record.
         netData.put(pending);
      }

      // Perform the read operation on the key's channel,
      // into the netData buffer.
      int bytesRead = socketChannel.read(netData);

      // && binds before ||: this runs on new bytes, or on zero new bytes when saved bytes exist;
      // an incomplete record then just underflows and is saved again.
      if (bytesRead > 0 || bytesRead == 0 && pending != null) {
         // Flip buffer so we can read the bytes just read in
         netData.flip();

         while (netData.hasRemaining()) {
            // Decrypts at most one TLS record per call and advances netData past it.
            SSLEngineResult result = engine.unwrap(netData, appData);

            switch (result.getStatus()) {
               case OK:
                  appData.flip();
                  if (log.isTraceEnabled()) {
                     log.trace(appData.remaining() + " bytes from address " + socketChannel.getRemoteAddress() + ", engine " + engine + ", ctx " + ctx);
                  }

                  // An OK result can carry no application bytes, in which case there is nothing to
                  // frame.
                  if (appData.remaining() == 0) {
                     appData.clear();
                     break;
                  }

                  while (appData.remaining() > 0) {
                     // Header phase: fewer than 8 header bytes collected so far.
                     if (ctx.headerLen < 8) {
                        int remaining = appData.remaining();
                        // Header is not complete
                        if (appData.remaining() < 8 - ctx.headerLen) {
                           if (log.isTraceEnabled()) {
                              log.trace("Header is not complete, need more data(require " + (8 - ctx.headerLen) + " bytes, only get " + remaining + " bytes)");
                           }
                           // Copies what is there; continue then leaves the loop because appData
                           // is now empty.
                           appData.get(ctx.header, ctx.headerLen, remaining);
                           ctx.headerLen += remaining;
                           continue;
                        }

                        appData.get(ctx.header, ctx.headerLen, 8 - ctx.headerLen);
                        ctx.headerLen = 8;

                        // Example: header bytes 05 00 00 00 10 00 00 00 give type 5 and len 16.
                        ctx.type = IpcChannelUtils.getIntFromArray(ctx.header, 0);
                        ctx.len = IpcChannelUtils.getIntFromArray(ctx.header, 4);

                        // A length whose top byte is 0x80 or more decodes as negative, and the
                        // connection is dropped before any array is sized from it.
                        if (ctx.len < 0) {
                           log.error("Invalid payload length " + ctx.len + " from " + conn);
                           connMgr.closeConnection(conn);
                           return;
                        }

                        // Starts no larger than appData's capacity and is grown as payload
                        // arrives; a zero length gives an empty array and the frame completes at
                        // once.
                        ctx.data = new byte[Math.min(ctx.len, appData.capacity())];
                     }

                     if (ctx.dataLen < ctx.len) {
                        // Data is not complete
                        if (appData.remaining() < ctx.len - ctx.dataLen) {
                           int remaining = appData.remaining();
                           if (log.isTraceEnabled()) {
                              log.trace("Data is not complete, need more data(require " + (ctx.len - ctx.dataLen) + " bytes, only get " + remaining + " bytes");
                           }
                           // Grows first so the array fits dataLen + remaining before the copy.
                           ensureDataCapacity(ctx, ctx.dataLen + remaining);
                           appData.get(ctx.data, ctx.dataLen, remaining);
                           ctx.dataLen += remaining;
                           continue;
                        }

                        ensureDataCapacity(ctx, ctx.len);
                        appData.get(ctx.data, ctx.dataLen, ctx.len - ctx.dataLen);
                        ctx.dataLen = ctx.len;
                     }

                     // A whole frame is in ctx; any bytes left in appData start the next frame's
                     // header in the same loop.
                     if (ctx.headerLen == 8 && ctx.dataLen == ctx.len) {
                        IpcInboundMsg msg = (IpcInboundMsg)IpcMsgFactory.createInboundIpcMsg(ctx.data, ctx.type, ctx.len, ctx.conn);
                        if (msg != null) {
                           try {
                              // Type 6 messages go to their own dispatcher queue; every other type
                              // shares the inbound queue.
                              if (ctx.type == 6) {
                                 IpcServer.getHeartbeatDispatcher().getQueue().put(msg);
                              } else {
                                 IpcServer.getInboundDispatcher().getQueue().put(msg);
                              }
                           } catch (InterruptedException e) {
                              // If interrupted, this message is not queued, yet the framing below
                              // still resets.
                              log.error("Failed to enque msg for exception: " + e);
                           }
                        }

                        // Reset header and data length, no partial data 
                        ctx.reset();
                     }
                  }

                  appData.clear();
                  break;
               case BUFFER_OVERFLOW:
                  // Swaps in a larger buffer that keeps the bytes already in appData; the loop
                  // then retries the same record, which the engine did not consume.
                  appData = IpcChannelUtils.enlargeApplicationBuffer2(engine, appData);
                  break;
               case BUFFER_UNDERFLOW:
                  // netData ends in an incomplete record: its remaining bytes are copied to a
                  // buffer owned by this context and flipped for reading, and the method returns
                  // to wait for more data.
                  pending = ByteBuffer.allocate(netData.remaining());
                  pending.put(netData).flip();
                  pendingNetData.put(ctx, pending);
                  return;
               case CLOSED:
                  // The peer's TLS close ends the connection.
                  connMgr.closeConnection(conn);
                  return;
               default:
                  throw new IllegalStateException("Invalid SSL status: " + result.getStatus());
            }
         }
      } else if (bytesRead < 0 ) {
         if (log.isDebugEnabled()) {
            log.error("Received end of stream of " + conn);
         }
         // A read of -1 means the peer closed the stream.
         connMgr.closeConnection(conn);
      } else if (bytesRead == 0) {
         if (log.isDebugEnabled()) {
            log.debug("Received 0 bytes of " + conn);
         }
      }
   }
}
