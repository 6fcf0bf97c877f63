/*
 * Wraps one accepted TLS socket: it owns the SocketChannel and SSLEngine and carries a tag and
 * client id, which are null and -1 until setTagAndClientId is called. Liveness is watched by a
 * heartbeat timer that checks every 4 seconds whether the time since the last updateHeartbeatTime
 * exceeds the timeout. When it does, the handler's onTimeout runs and IpcConnectionMgr closes the
 * connection by tag and id. disconnect stops the timer and closes the socket.
 */
package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLEngine;

public class IpcConnection {
   private static Logger     log = Logger.getLogger(IpcConnection.class);

   public SocketChannel      socketChannel;
   public SSLEngine          engine;
   public long               clientId;
   public String             tag;
   /**
    * Timeout in seconds, multiplied by 1000 in checkHeartbeat; it stays 0 until
    * setHeartbeatTimeout is called.
    */
   private int timeout = 0;
   private Timer timer = null;
   private IpcConnectionMgr connMgr;
   private IpcMsgHandler handler;
   /**
    * Atomic so the flag can be set and read from different threads without locking.
    */
   private AtomicBoolean isReady = new AtomicBoolean(false);

   /**
    * Volatile because the timer thread reads it while other threads update it.
    */
   private volatile long     lastHeartbeatTime;

   /**
    * Both arguments are required; a null one throws IllegalArgumentException.
    */
   public IpcConnection(SocketChannel socketChannel, SSLEngine engine) {
      this.tag = null;
      this.clientId = -1;

      if (socketChannel == null || engine == null) {
          throw new IllegalArgumentException("Invalid SocketChannel " + socketChannel + ", or SSLEngine " + engine);
      }

      this.socketChannel = socketChannel;
      this.engine = engine;

      this.connMgr = IpcConnectionMgr.getInstance();
   }

   public void setTagAndClientId(String tag, long clientId) {
      this.tag = tag;
      this.clientId = clientId;
   }

   public void setMsgHandler(IpcMsgHandler handler) {
      this.handler = handler;
   }

   public void setHeartbeatTimeout(int timeout) {
      this.timeout = timeout;
   }

   public boolean isConnected() {
      return socketChannel.isConnected();
   }

   /**
    * Stops the timer first so no timeout check runs against a closed socket; calling again on a
    * closed socket only logs.
    */
   public void disconnect() {
      stopHeartbeatTimer();

      if (!isConnected()) {
         if (log.isDebugEnabled()) {
            log.debug(this + " is already closed");
         }
         return;
      }

      try {
         socketChannel.close();
      } catch(IOException e) {
         log.error("Failed to close connection " + this.toString() + " for IOException: " + e.getMessage());
      }
      if (log.isDebugEnabled()) {
         log.debug(this + " is closed");
      }
   }

   /**
    * Runs on the timer thread. The timer is stopped before the callback so it fires at most once;
    * with no handler set, only the timer stops and the connection stays open.
    */
   private void heartbeatTimeout() {
      log.error("Heartbeat timeout on connection " + this);

      stopHeartbeatTimer();

      if (handler != null) {
         if (isConnected()) {
            handler.onTimeout(clientId);
            connMgr.closeConnection(tag, clientId);
         } else {
            if (log.isDebugEnabled()) {
               log.debug(this + " is closed, skip trigger timeout callback");
            }
            return;
         }
      }
   }

   private void checkHeartbeat() {
      long curr = Utils.getJVMUptime();

      if (log.isTraceEnabled()) {
         log.trace("Check heartbeat at " + curr + " on connection " + this);
      }

      // Example: a timeout of 10 gives a threshold of 10000, compared with the uptime difference
      // since the last heartbeat.
      if (curr - lastHeartbeatTime > timeout * 1000) {
         heartbeatTimeout();
      }
   }

   public void startHeartbeatTimer() {
      this.timer = new Timer();
      // Resets the last-heartbeat time because the first check runs at once (delay 0) and must
      // compare against now rather than a stale value.
      lastHeartbeatTime = Utils.getJVMUptime();
      this.timer.schedule(new TimerTask() {
         public void run() {
            checkHeartbeat();
         }
      }, 0L, 4000L);

      if (log.isDebugEnabled()) {
         log.debug("Heartbeat timer for connection " + this + " started, timeout is " + timeout + "s, check timestamp every 4s");
      }
   }

   /**
    * Synchronized because the timer thread (through heartbeatTimeout) and callers of disconnect
    * may stop the timer at the same time; the null check turns a second stop into a no-op.
    */
   public synchronized void stopHeartbeatTimer() {
      if (timer == null) {
         if (log.isDebugEnabled()) {
            log.debug("Heartbeat timer for connection " + this + " not started");
         }
         return;
      }
      timer.cancel();
      timer = null;

      if (log.isDebugEnabled()) {
         log.debug("Heartbeat timer for connection " + this + " stopped");
      }
   }

   public long getLastHeartbeatTime() {
      return lastHeartbeatTime;
   } 

   public void updateHeartbeatTime(long time) {
      lastHeartbeatTime = time;
   } 

   public Boolean isReady() {
      return this.isReady.get();
   }

   public void setReady(boolean isReady) {
      this.isReady.set(isReady);
   }

   /**
    * Built for logs; a closed channel prints Closed instead of throwing.
    */
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Connection[");
      sb.append("remoteAddr=");
      try {
         sb.append(socketChannel.getRemoteAddress());
      } catch (ClosedChannelException e) {
         sb.append("Closed");
      } catch (IOException e) {
         sb.append("Exception: " + e);
      }
      sb.append("|connected=");
      sb.append(isConnected());
      sb.append("|clientId=");
      sb.append(clientId);
      sb.append("|tag=");
      sb.append(tag);
      sb.append("|timeout=");
      sb.append(timeout);
      sb.append("|lastHeartbeatTime=");
      sb.append(lastHeartbeatTime);
      sb.append("|isReady=");
      sb.append(isReady());
      sb.append("]");
      return sb.toString();
   }
}
