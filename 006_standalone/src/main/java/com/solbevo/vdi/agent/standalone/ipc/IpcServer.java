/*
 * Runs a single local IPC server. startService starts a thread whose run method binds a
 * non-blocking loopback listener on an OS-chosen port and registers it for accepts on a shared
 * selector. It then writes the port and a fresh random magic string to two files, starts the
 * inbound, outbound and heartbeat dispatcher threads, and loops handing selector events to
 * IpcChannelEventHandler until stopService raises the stop flag. The selector and dispatchers are
 * static and are assigned only during that initialisation, so their getters return null before it.
 * The class also holds the wire constants: message type IDs, header length, queue lengths and
 * buffer sizes.
 */
package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.logger.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

public class IpcServer implements Runnable
{
   private static Logger log = Logger.getLogger(IpcServer.class);
   /**
    * active is true only while the event loop runs after a successful init. shouldStop starts
    * true, which is how startService knows the server is not yet running. Both are volatile
    * because caller threads write them and the server thread reads them.
    */
   private volatile boolean active = false;
   private volatile boolean shouldStop = true;
   private String SERVER_PORT_PATH = "/var/solbevo/ipc.port";
   private String IPC_MAGIC_PATH = "/var/solbevo/viewagent/ipc.magic";
   /**
    * Created eagerly; with the private constructor, this is the only instance.
    */
   private static IpcServer ipcServer = new IpcServer();

   /* Message struct on the wire
    *
    *            header                        data
    *  0                 4               8                                   24
    *  +-----------------+---------------+----------------------------------+
    *  | IPC_MESSAGE_ID  | message data  |    ... ...                       |
    *  |     4 bytes.    | length bytes. |                                  |
    *  +-----------------+---------------+----------------------------------|
    *
    * */
   // length of message header: id and data-length
   public static final int IPC_MESSAGE_HEADER_LEN = 8;
   // queue of inbound ipc messages
   public static final int IPC_INBOUND_QUEUE_LEN = 300;
   public static final int IPC_OUTBOUND_QUEUE_LEN = 300;
   public static final int IPC_HEARTBEAT_QUEUE_LEN = 300;
   public static final int IPC_HEARTBEAT_INTERVAL = 4;       // heartbeat interval
   public static String ipcMagic = null;

   // IPC message ID
   public static final int IPC_MESSAGE_TYPE_UNKNOWN = 0;
   /**
    * These IDs go in the first int of every header. IpcOutboundMsg rejects type 4 (DATA) until the
    * connection reports ready.
    */
   public static final int IPC_MESSAGE_TYPE_CLIENT_INFO = 1;
   public static final int IPC_MESSAGE_TYPE_SERVER_HASH = 2;
   public static final int IPC_MESSAGE_TYPE_SERVER_SIGNATURE = 3;
   public static final int IPC_MESSAGE_TYPE_DATA = 4;
   public static final int IPC_MESSAGE_TYPE_DISCONNECT = 5;
   public static final int IPC_MESSAGE_TYPE_HEARTBEAT = 6;
   public static final int IPC_MESSAGE_TYPE_READY = 7;    // vdi agent session is ready

   // magic number length
   public static final int IPC_MAGIC_NUMBER_LENGTH = 40;
   // service tag length
   public static final int IPC_SERVICE_TAG_LENGTH = 40;

   // SSL parcket buffer
   public static final int APP_BUFFER_SIZE = 64 * 1024;
   /**
    * Every IpcOutboundMsg starts its encrypted buffer at this size; the SSL engine may demand a
    * larger one.
    */
   public static final int PACKET_BUFFER_SIZE = 64 * 1024;

   // Socket address for IPC
   public static final String IPC_ADDRESS = "127.0.0.1";    // ipc server host address
   // accept backlog
   public static final int MAX_PENDING_CONNECTOINS = 8 * 1024;

   private Thread IpcServerThread = null;

   /**
    * Static and replaced on every call to startDispatcherThread, so the getters return the most
    * recently started dispatchers.
    */
   private static IpcInboundDispatcher inboundDispatacher;
   private static IpcOutboundDispatcher outboundDispatcher;
   private static IpcHeartbeatDispatcher heartbeatDispatcher;

   private int port;
   private static Selector selector;

   private IpcChannelEventHandler eventProcessor;

   private IpcServer()
   {
   }

   public static IpcServer getInstance()
   {
      return ipcServer;
   }


   public static Selector getSelector()
   {
      return selector;
   }

   public static IpcInboundDispatcher getInboundDispatcher()
   {
      return inboundDispatacher;
   }

   public static IpcOutboundDispatcher getOutboundDispatcher()
   {
      return outboundDispatcher;
   }

   public static IpcHeartbeatDispatcher getHeartbeatDispatcher()
   {
      return heartbeatDispatcher;
   }

   /**
    * The steps run in order and stop at the first failure. The socket must come first because
    * prepareIpcInfo writes the port it obtained. A failure in prepareIpcInfo therefore leaves the
    * socket bound with no dispatcher threads and no event processor.
    */
   private boolean initIpcServer()
   {
      log.info("Initialize IPC server, app buffer size is " + APP_BUFFER_SIZE
              + ", packet buffer size is " + PACKET_BUFFER_SIZE);

      if (!setupSocketChannel()) {
         return false;
      }

      if (!prepareIpcInfo()) {
         return false;
      }

      startDispatcherThread();
      initEventProcessor();

      log.info("Initialize IPC server done");
      return true;
   }

   /**
    * The port is written as decimal text, e.g. port 54321 becomes the five characters 54321. The
    * magic is 40 random characters written as UTF-8 bytes. FileOutputStream truncates both files,
    * so old content is replaced. ipcMagic is assigned before its file is written, so it stays set
    * even if that write fails.
    */
   private boolean prepareIpcInfo()
   {
      try {
         // dump port to file
         Writer wr = new OutputStreamWriter(new FileOutputStream(SERVER_PORT_PATH),
                 StandardCharsets.UTF_8);
         wr.write(Integer.toString(port));
         wr.close();

         // generate IPC magic
         ipcMagic = IpcChannelUtils.getRandomString(IPC_MAGIC_NUMBER_LENGTH);
         OutputStream os = new FileOutputStream(IPC_MAGIC_PATH);
         os.write(ipcMagic.getBytes("UTF-8"));
         os.close();
      }
      catch (IOException e) {
         log.error("Failed to prepare IPC port and magic info for exception: " + e);
         return false;
      }

      log.info("IPC port and magic dumped to file " + SERVER_PORT_PATH + ", " + IPC_MAGIC_PATH);
      return true;
   }

   /*
    * Init server socket channel
    */
   private boolean setupSocketChannel()
   {
      try {
         // Kept static so other IPC classes can reach the same selector through getSelector.
         selector = SelectorProvider.provider().openSelector();

         ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
         serverSocketChannel.configureBlocking(false);

         // Port 0 lets the OS pick a free ephemeral port on the loopback address; the backlog
         // allows 8192 pending connections.
         serverSocketChannel.socket()
                 .bind(new InetSocketAddress(IPC_ADDRESS, 0), MAX_PENDING_CONNECTOINS);
         serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);

         // Get ephemeral port
         InetSocketAddress addr = (InetSocketAddress) serverSocketChannel.getLocalAddress();
         port = addr.getPort();
      }
      catch (IOException e) {
         log.error("Failed to setup socket channel for exception: " + e);
         return false;
      }

      log.info("IPC server socket channel established on address " + IPC_ADDRESS +
              ", port " + port);
      return true;
   }

   private void startHeartbeatThread()
   {
      heartbeatDispatcher = new IpcHeartbeatDispatcher(IPC_HEARTBEAT_QUEUE_LEN);
      new Thread(heartbeatDispatcher).start();
      log.info("Hearbeat dispatcher thread started");
   }

   /**
    * Each dispatcher gets its own thread and a queue of capacity 300.
    */
   private void startDispatcherThread()
   {
      inboundDispatacher = new IpcInboundDispatcher(IPC_INBOUND_QUEUE_LEN);
      outboundDispatcher = new IpcOutboundDispatcher(IPC_OUTBOUND_QUEUE_LEN);
      heartbeatDispatcher = new IpcHeartbeatDispatcher(IPC_HEARTBEAT_QUEUE_LEN);
      new Thread(inboundDispatacher).start();
      new Thread(outboundDispatcher).start();
      new Thread(heartbeatDispatcher).start();
      log.info("Inbound, outbound and heartbeat dispatcher thread started");
   }

   private void initEventProcessor()
   {
      eventProcessor = new IpcChannelEventHandler();
   }

   /**
    * If init fails, the method returns without setting active, and shouldStop stays false, so
    * startService refuses to start again until stopService is called. Every exception from
    * processEvents is caught and logged, so one failing event does not end the thread. Only
    * shouldStop ends the loop, and it is checked only between processEvents calls.
    */
   @Override
   public void run()
   {
      if (!initIpcServer()) {
         log.error("IPC server init failed");
         return;
      }

      log.info("IPC channel event handler thread starting");
      active = true;
      while (!shouldStop) {
         try {
            eventProcessor.processEvents();
         }
         catch (ClosedChannelException e) {
            log.error("Failed to process channel events for ClosedChannelException: " + e);
         }
         catch (SSLException e) {
            log.error("Failed to process channel events for SSLException: " + e);
         }
         catch (IOException e) {
            log.error("Failed to process channel events for IOException: " + e);
         }
         catch (Exception e) {
            log.error("Failed to process channel events for Exception: " + e);
         }
      }
      active = false;

      log.info("IPC channel event handler thread stopped");
   }

   /*
    * Start the IPC server thread
    */
   public synchronized void startService()
   {
      if (!shouldStop) {
         log.error("IPC server already started");
         return;
      }

      log.info("Will now start IPC server");
      shouldStop = false;
      IpcServerThread = new Thread(this, "IpcServerThread");
      IpcServerThread.start();
   }

   /*
    * Stop the IPC server thread
    */
   public synchronized void stopService()
   {
      log.info("Will now stop IPC server");
      shouldStop = true;
      try {
         if (IpcServerThread != null) {
            IpcServerThread.interrupt();
            IpcServerThread.join(15 * 1000);
            IpcServerThread = null;
         }
      }
      catch (Exception e) {
         log.error("Failed to stop ipc server for Exception: " + e);
      }
   }


   /**
    * Polled state: true only between a successful init and the end of the event loop.
    */
   public boolean isActive()
   {
      return active;
   }
}
