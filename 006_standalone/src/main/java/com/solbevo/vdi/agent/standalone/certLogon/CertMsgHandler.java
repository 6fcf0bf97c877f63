/*
 * Serves one socket connection that carries XML requests. start launches a thread whose run loop
 * reads length-prefixed frames, decodes each through Pkcs11Message.decodeRequest, dispatches it by
 * type and writes the XML reply back with the same framing. Logon state in certStruct and
 * isLogoned is set by a logon request and cleared by logout, and the get-objects and sign handlers
 * read it, so the expected order is logon, then listing or signing, then logout. The loop ends on
 * a short read, an oversized length, an exception or stop, and the socket is then closed.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CertMsgHandler implements Runnable
{
   private static Logger log = Logger.getLogger(CertMsgHandler.class);
   private SocketChannel pSocket;
   private Thread certMsgThread;
   /**
    * Set by start and cleared by stop; run checks it only before each frame.
    */
   private boolean running = false;
   private CertLogonUtils.CertStruct certStruct = null;
   private CertLogonUtils certLogonUtils = null;
   /**
    * True only while certStruct holds the certificate matched by the last PIN; it gates signing
    * and chooses which objects are listed.
    */
   private boolean isLogoned = false;
   private String platform;
   /**
    * Equals 524288; it caps a frame's declared byte length on read and a reply's character count
    * on send.
    */
   private final int MAX_LENGTH = 2048 * 256;

   public CertMsgHandler(String platform)
   {
      this.platform = platform;
      log.debug("Create CertMsgHandler for " + this.platform);
   }

   /**
    * A second call while running is ignored; the new thread takes over the socket and closes it
    * when its loop ends.
    */
   public void start(SocketChannel pSocket)
   {
      if (running)
      {
         log.info("CertMsgHandler Thread is already running");
         return;
      }

      certLogonUtils = CertLogonUtils.getInstance();
      this.pSocket = pSocket;
      running = true;
      certMsgThread = new Thread(this, "CertMsgThread");
      certMsgThread.start();
   }

   /**
    * Returns the serialized reply, or null when decodeRequest finds no known request type, in
    * which case run sends nothing.
    */
   public String handleRequest(String message) throws Exception
   {
      String resp = null;
      Pkcs11Message request = Pkcs11Message.decodeRequest(message);
      if (request instanceof Pkcs11LogonRequest)
      {
         final Pkcs11LogonRequest logonReq = (Pkcs11LogonRequest) request;
         log.debug("Recv pkcs11 logon request: " + logonReq.toLogString());
         resp = handleLogonRequest(logonReq);
      }
      else if (request instanceof Pkcs11GetObjectsRequest)
      {
         final Pkcs11GetObjectsRequest getObjectsReq = (Pkcs11GetObjectsRequest) request;
         log.debug("Recv pkcs11 get object request: " + getObjectsReq.toLogString());
         resp = handleGetObjectsRequest(getObjectsReq);
      }
      else if (request instanceof Pkcs11SignRequest)
      {
         final Pkcs11SignRequest signReq = (Pkcs11SignRequest) request;
         log.debug("Recv pkcs11 sign request: " + signReq.toLogString());
         resp = handleSignRequest(signReq);
      }
      else if (request instanceof Pkcs11LogoutRequest)
      {
         final Pkcs11LogoutRequest logoutReq = (Pkcs11LogoutRequest) request;
         log.debug("Recv pkcs11 logout request: " + logoutReq.toLogString());
         resp = handleLogoutRequest(logoutReq);
      }
      else
      {
         log.warn("pkcs11 request is not a valid instance");
      }
      return resp;
   }

   private String handleLogonRequest(Pkcs11LogonRequest req) throws Exception
   {
      String errReason = null;
      // A null lookup result means no certificate matched the PIN: the reply carries
      // CKR_PIN_INVALID and any earlier logon is dropped.
      certStruct = certLogonUtils.getCertStruct(req.getPin());
      if (certStruct != null)
      {
         isLogoned = true;
      }
      else
      {
         isLogoned = false;
         errReason = "CKR_PIN_INVALID";
      }

      Pkcs11LogonResponse rsp = new Pkcs11LogonResponse(req.getMessageId(),
            req.getSessionId(), isLogoned, errReason);
      log.debug("Send Pkcs11LogonResponse:" + rsp.toLogString());
      return rsp.toString();
   }

   private String handleLogoutRequest(Pkcs11LogoutRequest req) throws Exception
   {
      // Always replies with success, even with no prior logon.
      if (isLogoned)
      {
         certStruct = null;
         isLogoned = false;
      }
      Pkcs11LogoutResponse rsp = new Pkcs11LogoutResponse(req.getMessageId(),
            req.getSessionId(), true, null);
      log.debug("Send Pkcs11LogoutResponse:" + rsp.toLogString());
      return rsp.toString();
   }

   private String handleGetObjectsRequest(Pkcs11GetObjectsRequest req)
         throws Exception
   {
      boolean result = true;
      String reason = null;

      List<Pkcs11Object> objects = null;
      // After logon only the objects for the logged-on certificate are listed; before it, the
      // getAllObjects list is sent.
      if (isLogoned)
      {
         objects = certLogonUtils.getObjects(certStruct, true);
      }
      else
      {
         objects = certLogonUtils.getAllObjects(false);
      }
      Pkcs11GetObjectsResponse rsp = new Pkcs11GetObjectsResponse(
            req.getMessageId(), req.getSessionId(), result, reason, objects);
      log.debug("Send Pkcs11GetObjectsResponse: " + rsp.toLogString());
      return rsp.toString();
   }

   private String handleSignRequest(Pkcs11SignRequest req) throws Exception
   {
      if (!isLogoned)
      {
         log.error("SSO unix domain socket for Pkcs11Message is not logged on");
         Pkcs11SignResponse rsp = new Pkcs11SignResponse(
               req.getMessageId(), req.getSessionId(), false,
               "CKR_USER_NOT_LOGGED_IN", null, 0);
         log.debug("Send Pkcs11SignResponse: " + rsp.toLogString());
         return rsp.toString();
      }

      String signedData = certLogonUtils.sign(req.getRawBuf(),
            req.getKeyHandle(), req.getMechanism(), certStruct);
      Pkcs11SignResponse rsp = new Pkcs11SignResponse(req.getMessageId(),
            req.getSessionId(), true, null, signedData, 0);
      log.debug("Send Pkcs11SignResponse: " + rsp.toLogString());
      return rsp.toString();
   }

   /**
    * Writes a 4-byte big-endian count of UTF-8 bytes, then the bytes of an XML declaration
    * followed by the message; the 21-byte declaration plus a 20-byte message gives a prefix of 41.
    * Null, empty or over-long messages are logged and dropped without writing.
    */
   private void sendMsg(String msg) throws Exception
   {
      if (msg == null || msg.isEmpty())
      {
         log.error("message is null or empty");
         return;
      }

      if (msg.length() > MAX_LENGTH)
      {
         log.error("message length is more than" + MAX_LENGTH);
         return;
      }
      msg = "<?xml version=\"1.0\"?>" + msg;
      // Length prefix counts encoded bytes, not characters
      byte[] data = msg.getBytes("UTF8");
      ByteBuffer bb = ByteBuffer.allocate(data.length + 5);
      if (msg != null && !msg.isEmpty() && msg.length() < MAX_LENGTH)
      {
         bb.putInt(data.length);
         bb.put(data);
      }
      bb.flip();
      pSocket.write(bb);
   }

   /**
    * Each iteration needs all 4 length bytes from one read, then reads until the payload is full
    * or the stream ends, decodes it as UTF-8 and answers before reading the next frame, so
    * requests on one connection are handled in order.
    */
   @Override
   public void run()
   {
      int length;
      boolean result = false;
      log.debug("Cert recvMsg thread running");

      try
      {
         log.debug("Accept cert logon connection");

         while (running)
         {
            ByteBuffer bufHead = ByteBuffer.allocate(4);
            log.trace("Begin to recv cert logon message.");

            /* get len */
            result = pSocket.read(bufHead) == 4;
            if (!result)
            {
               log.error("Failed to get length of pkcs11 message.");
               return;
            }

            bufHead.flip();
            length = bufHead.getInt();
            // A negative length passes this check and makes allocate throw, which the generic
            // catch logs.
            if (length > MAX_LENGTH)
            {
               log.error("wrapped length is over " + length);
               return;
            }

            /* get msg */
            ByteBuffer bufData = ByteBuffer.allocate(length);
            while (bufData.hasRemaining() && pSocket.read(bufData) >= 0)
            {
            }
            result = !bufData.hasRemaining();
            if (!result)
            {
               log.error("Failed to get pkcs11 message, expect length "
                     + length);
               return;
            }
            bufData.flip();

            String resp = handleRequest(new String(bufData.array(), "UTF8"));
            if (StringUtils.isNotEmpty(resp))
            {
               sendMsg(resp);
            }
         }
      }
      catch (IOException e)
      {
         log.error("SSO unix domain socket trans failed: "
               + Utils.printExceptionStack(e));
      }
      catch (Exception e)
      {
         log.error("Cert message failed: " + Utils.printExceptionStack(e));
      }
      finally
      {
         // Closes the socket on every exit path, normal or exceptional.
         CloseMsgHandler();
      }
   }

   /**
    * Clears the flag, waits one second, then closes the socket; closing a channel also makes a
    * blocked read throw, which ends the thread.
    */
   synchronized public void stop()
   {
      if (running)
      {
         running = false;
         try
         {
            Thread.sleep(1000);

         }
         catch (Exception e)
         {
         }
         CloseMsgHandler();
      }
   }

   /**
    * Nulls pSocket after closing, so a later call from stop or run does nothing; close errors are
    * only logged.
    */
   private void CloseMsgHandler()
   {
      try
      {
         if (pSocket != null)
         {
            pSocket.close();
            pSocket = null;
         }
      }
      catch (Exception e)
      {
         log.warn("Msg handler close exception in CertMsgHandler"
               + e.getMessage());
      }
   }
}
