/*
 * Receives VIPA requests and answers them through a single shared instance. initialize stores the
 * utilities. getServletRequest and getConnectionManager rely on them, so initialize should come
 * before startup. startup finds the listening port from the current pod endpoint's URL, builds two
 * bounded worker pools from global properties and starts a NatterServer with this object as its
 * message processor. Each message goes to the slow or fast pool, is parsed into a VipaRequest and
 * processed against this server, and its reply goes back with the request's cid header. stop shuts
 * down the listener, the pools and the connection manager.
 */
package com.solbevo.vdi.linkedmode.vipa;

import com.solbevo.vdi.linkedmode.ILinkedModeServerUtils;
import com.solbevo.vdi.linkedmode.ILinkedModeUtils;
import com.solbevo.vdi.linkedmode.data.ITopologyManager;
import com.solbevo.vdi.linkedmode.data.PodEndpoint;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil.GlobalPropertiesUtil;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaReply;
import com.solbevo.vdi.linkedmode.vipa.messages.VipaRequest;
import com.solbevo.vdi.lmv.natter.natter.NatterMessage;
import com.solbevo.vdi.lmv.natter.natter.NatterServer;
import com.solbevo.vdi.lmv.natter.natter.SSLEngineFactory;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The VIPA server of this pod: it listens for VIPA requests from the other pods on the port of
 * this server's pod endpoint, has each request carry itself out against the local broker (through
 * ILinkedModeServerUtils) and sends back the reply. Requests run on worker threads: long-running
 * ones (launches) on the slow pool, all others on the fast pool.
 */
public class VipaServer implements IVipaServer, NatterServer.NatterMessageProcessor {

   private static final Logger logger = Logger.getLogger(VipaServer.class);

   /**
    * Made when the class loads; getInstance always returns this same object.
    */
   private static final VipaServer instance = new VipaServer();

   private ILinkedModeUtils utils;
   private ILinkedModeServerUtils serverUtils;
   private IVipaConnectionManager connectionManager;
   private ITopologyManager topologyManager = new TopologyManager();
   private NatterServer natterServer;
   private ThreadPoolExecutor fastPool;
   private ThreadPoolExecutor slowPool;
   /**
    * volatile so isServerStarted reads the current value without the lock. Writes happen only
    * inside the synchronized startup and stop.
    */
   private volatile boolean started = false;

   protected VipaServer() {
   }

   public static VipaServer getInstance() {
      return instance;
   }

   @Override
   public synchronized void initialize(ILinkedModeUtils utils, ILinkedModeServerUtils serverUtils) {
      // getServletRequest calls serverUtils, and both connection manager paths pass utils to
      // VipaConnectionManager. Until initialize runs they see null.
      this.utils = utils;
      this.serverUtils = serverUtils;
   }

   @Override
   public ILinkedModeUtils getUtils() {
      return utils;
   }

   @Override
   public ILinkedModeServerUtils getServerUtils() {
      return serverUtils;
   }

   /**
    * @return the connection manager, made on first use when the server has not started
    */
   @Override
   public synchronized IVipaConnectionManager getConnectionManager() {
      // Made lazily with the current utils. stop shuts it down and sets it to null, so the next
      // call makes a new one.
      if (connectionManager == null) {
         connectionManager = new VipaConnectionManager(utils);
      }
      return connectionManager;
   }

   @Override
   public ITopologyManager getTopologyManager() {
      return topologyManager;
   }

   @Override
   public VipaHttpServletRequest getServletRequest(String userSid, String encPassword, String locale) {
      VipaHttpServletRequest request = new VipaHttpServletRequest(locale);
      // createAndRegisterContext may hand back another request. registered keeps that one when it
      // is a VipaHttpServletRequest and otherwise returns the request built here.
      return registered(serverUtils.createAndRegisterContext(userSid, request, encPassword), request);
   }

   @Override
   public VipaHttpServletRequest getServletRequest(String userSid, String userName, String userDomain, Set<String> groups,
                                                   String encPassword, String locale) {
      VipaHttpServletRequest request = new VipaHttpServletRequest(locale);
      return registered(serverUtils.createAndRegisterContext(userSid, userName, userDomain, groups, request, encPassword),
            request);
   }

   private static VipaHttpServletRequest registered(HttpServletRequest result, VipaHttpServletRequest request) {
      // If the result is null or a different HttpServletRequest type, instanceof is false and the
      // locally built request is returned.
      return result instanceof VipaHttpServletRequest ? (VipaHttpServletRequest) result : request;
   }

   /**
    * @return a request without a user, for operations the requesting pod is trusted to make
    */
   @Override
   public VipaHttpServletRequest getTrustedRequest() {
      return new VipaHttpServletRequest();
   }

   @Override
   public void startup() {
      // Starts with a new connection manager, not one made earlier by getConnectionManager.
      startup(new VipaConnectionManager(utils));
   }

   /**
    * Listens on the port of this server's pod endpoint, on every interface, over SSL.
    */
   @Override
   public void startup(IVipaConnectionManager connectionManager) {
      int port;
      try {
         PodEndpoint endpoint = topologyManager.getCurrentPodEndpoint();
         // The port is the explicit port of the endpoint URL; a URL ending in :32111 gives 32111.
         port = new URL(endpoint.getURL()).getPort();
      } catch (LdapAccessException | IllegalStateException | java.net.MalformedURLException e) {
         // A failed lookup only logs and returns. started stays false, so startup can be called
         // again.
         logger.error("LMV: Unable to determine the VIPA port of this server, VIPA server not started: " + e.getMessage());
         return;
      }
      // InetSocketAddress with only a port binds the wildcard address, so every interface is
      // listened on.
      startup(connectionManager, new InetSocketAddress(port), VipaSSLEngineFactory.getInstance());
   }

   /**
    * Starts listening.
    *
    * @param connectionManager connections to the other pods
    * @param listenAddress where to listen
    * @param sslEngineFactory the server SSL engines, or null for plain connections
    * @return the port listened on, or -1 when already started
    */
   public synchronized int startup(IVipaConnectionManager connectionManager, InetSocketAddress listenAddress,
                                   SSLEngineFactory sslEngineFactory) {
      // A repeat call returns -1 and ignores its arguments, leaving the running pools and
      // connection manager in place.
      if (started) {
         logger.debug("LMV: VIPA server already started");
         return -1;
      }
      this.connectionManager = connectionManager;
      // Pool sizes and queue lengths come from global properties, read each time the server
      // starts.
      fastPool = newPool("VipaFast", GlobalPropertiesUtil.getVipaServerMaxFastThreads(),
            GlobalPropertiesUtil.getVipaServerMaxFastQueueSize());
      slowPool = newPool("VipaSlow", GlobalPropertiesUtil.getVipaServerMaxSlowThreads(),
            GlobalPropertiesUtil.getVipaServerMaxSlowQueueSize());
      // This object is passed as the processor, so every incoming message reaches
      // processNatterMessage.
      natterServer = new NatterServer(listenAddress, this, null, sslEngineFactory);
      natterServer.setMaxMessageSize(GlobalPropertiesUtil.getVipaServerMaxMessageSize());
      int port;
      try {
         port = natterServer.startup();
      } catch (Exception e) {
         logger.error("LMV: VIPA server failed to start on " + listenAddress + ": " + e.getMessage());
         // On failure both pools are discarded and started stays false, so a later startup can
         // retry. The cause is wrapped in IllegalStateException.
         fastPool.shutdownNow();
         slowPool.shutdownNow();
         natterServer = null;
         throw new IllegalStateException("VIPA server failed to start", e);
      }
      started = true;
      logger.info("LMV: VIPA server listening on port " + port);
      return port;
   }

   private static ThreadPoolExecutor newPool(final String name, int threads, int queueSize) {
      final AtomicInteger count = new AtomicInteger(0);
      // Core and maximum sizes are equal, so the pool runs up to threads tasks and queues up to
      // queueSize more. With 4 threads and a queue of 100, the 105th pending task makes execute
      // throw RejectedExecutionException. processNatterMessage turns that into a "too busy"
      // failure.
      ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(queueSize), new ThreadFactory() {
               @Override
               public Thread newThread(Runnable r) {
                  Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                  // Daemon workers do not keep the JVM alive.
                  t.setDaemon(true);
                  return t;
               }
            });
      // Idle workers exit after 60 seconds, even core ones.
      pool.allowCoreThreadTimeOut(true);
      return pool;
   }

   @Override
   public synchronized void stop() {
      if (!started) {
         return;
      }
      // Cleared first, so isServerStarted reports false while teardown runs. shutdown, unlike
      // shutdownNow, lets tasks already queued finish.
      started = false;
      natterServer.shutdown();
      natterServer = null;
      fastPool.shutdown();
      slowPool.shutdown();
      if (connectionManager != null) {
         connectionManager.shutdown();
         connectionManager = null;
      }
      logger.info("LMV: VIPA server stopped");
   }

   @Override
   public boolean isServerStarted() {
      return started;
   }

   /**
    * Hands the request to a worker thread; the reply goes back with the request's cid.
    */
   @Override
   public void processNatterMessage(final NatterMessage message, final NatterServer.NatterResponseFuture responseFuture,
                                    Object attachment) {
      // The pool is chosen from the raw message before it is parsed.
      final ThreadPoolExecutor pool = VipaRequest.isMessageLongRunning(message) ? slowPool : fastPool;
      try {
         pool.execute(new Runnable() {
            @Override
            public void run() {
               process(message, responseFuture);
            }
         });
      } catch (RejectedExecutionException e) {
         logger.warn("LMV: VIPA server too busy, rejecting " + message.getHeaders().get("type"));
         // A null future means no reply is expected, so a rejected message is only logged.
         if (responseFuture != null) {
            responseFuture.fail(new IllegalStateException("VIPA server too busy"));
         }
      }
   }

   private void process(NatterMessage message, NatterServer.NatterResponseFuture responseFuture) {
      // The reply carries this same cid so the sender can match it to its request.
      String cid = message.getHeaders().get("cid");
      try {
         VipaRequest request = VipaRequest.parseNatterMessage(message);
         if (logger.isDebugEnabled()) {
            logger.debug("LMV: Processing VIPA request " + request.getMessageType());
         }
         VipaReply reply = request.processMessage(this);
         // The request is processed even when no reply is wanted; its result is then discarded.
         if (responseFuture == null) {
            return;
         }
         if (reply == null) {
            // A null reply to a request expecting one is reported to the sender as a failure.
            responseFuture.fail(new VipaException("No reply to " + request.getMessageType()));
            return;
         }
         NatterMessage response = reply.toNatterMessage();
         response.getHeaders().put("cid", cid);
         responseFuture.respond(response);
      } catch (VipaException | RuntimeException e) {
         logger.warn("LMV: Failed to process VIPA request " + message.getHeaders().get("type") + ": " + e.getMessage());
         if (responseFuture != null) {
            responseFuture.fail(e);
         }
      }
   }
}
