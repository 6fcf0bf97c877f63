/*
 * Supplies the server side of TLS for IPC connections and a signature proof of the server key. The
 * singleton's constructor first loads a PEM certificate, then the matching PEM private key, from
 * paths chosen by OS. It stores them in an in-memory BCFKS keystore and builds a TLSv1.2
 * SSLContext. The certificate must load first because the key pair takes its public key from it.
 * doHandshake drives one engine's handshake over its socket channel using buffers and an executor
 * held in instance fields, so every call shares them. sendServerSignature signs a fresh random
 * string and sends its digest and signature as two IPC messages.
 */
package com.solbevo.vdi.agent.standalone.ipc;

import com.solbevo.vdi.agent.standalone.utility.DigestAlgorithmUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.commonutils.JCA;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class IpcSslUtils
{
   private final Logger log = Logger.getLogger(IpcSslUtils.class);

   /**
    * One worker thread runs all delegated handshake tasks, one after another, off the handshake
    * loop's thread.
    */
   private ExecutorService executor = Executors.newSingleThreadExecutor();

   /**
    * The key and certificate paths depend on whether Utils.isMac reports macOS.
    */
   private String SERVER_PRIVATE_KEY_PATH = Utils.isMac() ?
           "/Library/Application Support/Solbevo Horizon/ssl/rui.key" :
           "/etc/solbevo/ssl/rui.key";
   private String SERVER_CERT_PATH = Utils.isMac() ?
           "/Library/Application Support/Solbevo Horizon/ssl/rui.crt" :
           "/etc/solbevo/ssl/rui.crt";
   private static final String SERVER_KEYSTORE_ALIAS = "serverkey";
   /**
    * Length of the random string signed by sendServerSignature.
    */
   private static final int RANDOM_STRING_LEN = 256;

   private SSLContext context;
   /**
    * Static and set once by initSslContext through loadCertificate and initKeyPair.
    */
   private static Certificate[] certChain;
   private static X509Certificate cert = null;
   private static KeyStore keyStore;
   private static KeyPair keyPair;
   private static KeyManagerFactory keyManagerFactory;

   /**
    * Used only as the source argument for handshake wraps in doHandshake; nothing in this class
    * writes to it.
    */
   private ByteBuffer srvAppData = ByteBuffer.allocate(IpcServer.APP_BUFFER_SIZE);
   private ByteBuffer peerAppData = ByteBuffer.allocate(IpcServer.APP_BUFFER_SIZE);

   /**
    * peerNetData keeps partly received TLS records between loop passes through compact. srvNetData
    * holds one wrap's output until it has been written to the channel.
    */
   private ByteBuffer srvNetData = ByteBuffer.allocate(IpcServer.PACKET_BUFFER_SIZE);
   private ByteBuffer peerNetData = ByteBuffer.allocate(IpcServer.PACKET_BUFFER_SIZE);

   private static IpcSslUtils sslUtil = new IpcSslUtils();

   private IpcSslUtils() {
      initSslContext();
   }

   public static IpcSslUtils getInstance()
   {
      return sslUtil;
   }

   public SSLContext getSslContext()
   {
      return context;
   }

   /**
    * Loops until the engine reports FINISHED or NOT_HANDSHAKING. It returns false when a socket
    * read fails or the engine has been closed; every other exit returns true.
    */
   public boolean doHandshake(IpcConnection conn)
   {
      SocketChannel socketChannel = conn.socketChannel;

      SSLEngine engine = conn.engine;

      if (log.isTraceEnabled()) {
         log.trace("About to do SSL handshake with socket channel: " + socketChannel +
                 ", engine " + engine);
      }

      // The buffers are shared by every call, so clearing drops bytes left over from a previous
      // connection's handshake.
      srvNetData.clear();
      peerNetData.clear();

      SSLEngineResult.HandshakeStatus handshakeStatus = engine.getHandshakeStatus();
      SSLEngineResult result;
      while (handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED &&
              handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
         switch (handshakeStatus) {
            case NEED_UNWRAP:
               try {
                  // A negative read means end of stream. If both directions are already done, the
                  // handshake has failed. Otherwise both sides are closed, and the loop then
                  // follows the engine's status, normally NEED_WRAP to send a close message. Once
                  // outbound is closed, the check after the loop returns false.
                  if (socketChannel.read(peerNetData) < 0) {
                     if (engine.isInboundDone() && engine.isOutboundDone()) {
                        return false;
                     }
                     try {
                        engine.closeInbound();
                     }
                     catch (SSLException e) {
                        log.error("This engine was forced to close inbound, without having received " +
                                "the proper SSL/TLS close notification message from the " +
                                "peer, due to end of stream.");
                     }
                     engine.closeOutbound();
                     handshakeStatus = engine.getHandshakeStatus();
                     break;
                  }
               }
               catch (IOException e) {
                  log.error("Failed to read from socketChannel " + socketChannel
                          + ", IOException: " + e);
                  return false;
               }

               // Flip so unwrap reads what has arrived. compact afterwards moves any unconsumed
               // partial record to the front, so the next read appends to it.
               peerNetData.flip();
               try {
                  result = engine.unwrap(peerNetData, peerAppData);
                  peerNetData.compact();
                  handshakeStatus = result.getHandshakeStatus();
               }
               catch (SSLException e) {
                  log.error("Handeshake SSL exception while unwarp: " + e + ", close connection");
                  engine.closeOutbound();
                  handshakeStatus = engine.getHandshakeStatus();
                  break;
               }
               switch (result.getStatus()) {
                  case OK:
                     break;
                  // The decrypted output did not fit. peerAppData is replaced by a larger buffer
                  // and the same input is unwrapped again on the next pass, since the status is
                  // still NEED_UNWRAP.
                  case BUFFER_OVERFLOW:
                     peerAppData = IpcChannelUtils.enlargeApplicationBuffer(engine, peerAppData);
                     break;
                  // Only part of a record has arrived. handleBufferUnderflow returns the buffer to
                  // read more bytes into before retrying.
                  case BUFFER_UNDERFLOW:
                     peerNetData = IpcChannelUtils.handleBufferUnderflow(engine, peerNetData, peerAppData);
                     break;
                  // If outbound is already done, both sides are closed and the handshake has
                  // failed. Otherwise outbound is closed so the engine can wrap a close message on
                  // a later pass.
                  case CLOSED:
                     if (engine.isOutboundDone()) {
                        return false;
                     } else {
                        engine.closeOutbound();
                        handshakeStatus = engine.getHandshakeStatus();
                        break;
                     }
                  default:
                     break;
               }
               break;
            case NEED_WRAP:
               // Each wrap's output is written in full before the next wrap, so the buffer can
               // start empty.
               srvNetData.clear();
               try {
                  result = engine.wrap(srvAppData, srvNetData);
                  handshakeStatus = result.getHandshakeStatus();
               }
               catch (SSLException e) {
                  log.error("Handeshake SSL exception while wrap: " + e + ", close connection");
                  engine.closeOutbound();
                  handshakeStatus = engine.getHandshakeStatus();
                  break;
               }
               switch (result.getStatus()) {
                  // The write loop repeats until every byte is sent, which matters on a
                  // non-blocking channel where one write may send only part. A write failure is
                  // only logged.
                  case OK:
                     srvNetData.flip();
                     try {
                        while (srvNetData.hasRemaining()) {
                           socketChannel.write(srvNetData);
                        }
                     }
                     catch (IOException e) {
                        log.error("Failed to write to socketChannel " + socketChannel
                                + ", IOException: " + e);
                     }
                     break;
                  case BUFFER_UNDERFLOW:
                     break;
                  case BUFFER_OVERFLOW:
                     srvNetData = IpcChannelUtils.enlargePacketBuffer(engine, srvNetData);
                     break;
                  // The engine produced a close message: it is sent, and any unread peer input is
                  // discarded.
                  case CLOSED:
                     try {
                        srvNetData.flip();
                        while (srvNetData.hasRemaining()) {
                           socketChannel.write(srvNetData);
                        }
                        peerNetData.clear();
                     }
                     catch (Exception e) {
                        log.error("Failed to send CLOSE msg to peer due to exception: " + e);
                        handshakeStatus = engine.getHandshakeStatus();
                     }
                     break;
                  default:
                     log.error("IllegalStateException, Invalid SSL status:" + result.getStatus());
                     throw new IllegalStateException("Invalid SSL status: " + result.getStatus());
               }
               break;
            // Tasks run asynchronously on the executor, so the status read straight afterwards may
            // still be NEED_TASK. The outer loop then passes through this case again until the
            // tasks finish.
            case NEED_TASK:
               Runnable task;
               while ((task = engine.getDelegatedTask()) != null) {
                  executor.execute(task);
               }
               handshakeStatus = engine.getHandshakeStatus();
               break;
            case FINISHED:
               break;
         }
      }

      // Reaching here with outbound closed means the loop ended through a close rather than a
      // finished handshake, so the connection is reported as failed.
      if (engine.isOutboundDone()) {
         return false;
      }

      if (log.isTraceEnabled()) {
         log.trace("SSL Handshake done with socket channel " + socketChannel
                 + ", engine " + engine);
      }
      return true;
   }

   /*
    * Create and init SSL context, load server cert and key
    */
   private void initSslContext() {
      try {
         // BCFKS is the Bouncy Castle FIPS keystore type, so a provider offering it must be
         // registered.
         keyStore = KeyStore.getInstance("BCFKS");
         keyStore.load(null,null);

         // load the certificate
         loadCertificate();

         initKeyPair();
         keyStore.setKeyEntry(SERVER_KEYSTORE_ALIAS, keyPair.getPrivate(),
                 new char[0], certChain);

         keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keyManagerFactory.init(keyStore, "".toCharArray());

         context = SSLContext.getInstance("TLSv1.2");
         context.init(keyManagerFactory.getKeyManagers(), null, null);
      }
      catch (Exception e) {
         log.error("SSL context initialze error: " + e);
      }
   }

   /*
    * Get key pair for IPC SSL communication
    */
   private void initKeyPair() throws IOException {
      PrivateKey privateKey = null;
      PublicKey publicKey = null;

      log.debug("Init key pair");
      PEMParser parser = null;
      try {
         FileInputStream inStream = new FileInputStream(SERVER_PRIVATE_KEY_PATH);
         InputStreamReader inReader = new InputStreamReader(inStream);
         parser = new PEMParser(inReader);
         Object privatekey = parser.readObject();
         JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
         if(privatekey instanceof PrivateKeyInfo) {
            privateKey = converter.getPrivateKey((PrivateKeyInfo)privatekey);
         }else if(privatekey instanceof PEMKeyPair) {
            PrivateKeyInfo keyInfo = ((PEMKeyPair)privatekey).getPrivateKeyInfo();
            privateKey = converter.getPrivateKey(keyInfo);
         }
         else {
            log.error("Failed to parse private key from " + SERVER_PRIVATE_KEY_PATH);
         }

         publicKey = cert.getPublicKey();
         keyPair = new KeyPair(publicKey, privateKey);

         log.info("PublicKey algorithm: " + publicKey.getAlgorithm() + ", format: "
                 + publicKey.getFormat());
         log.info("PrivateKey algorithm: " + privateKey.getAlgorithm() +
                 ", format: " + privateKey.getFormat());

      }
      catch (Exception e) {
         log.error("Failed to init key pair for IPC, error: " + Utils.printExceptionStack(e));
      }
      finally {
         if (parser != null) {
            parser.close();
         }
      }
   }

   /*
    * Load server certificate from file
    */
   private void loadCertificate() throws IOException, CertificateException {
      log.info("Load IPC SSL certificate from " + SERVER_CERT_PATH);

      Reader r = new InputStreamReader(new FileInputStream(SERVER_CERT_PATH));
      Object certHolder;
      PEMParser pemParser = new PEMParser(r);
      try{
         certHolder = pemParser.readObject();
      }catch(Exception e){
         log.error("Parse certificate error: " + e);
         throw e;
      }finally{
         pemParser.close();
      }
      cert = new JcaX509CertificateConverter()
              .setProvider(JCA.getBouncyCastleProviderName())
              .getCertificate((X509CertificateHolder) certHolder);
      certChain = new X509Certificate[1];
      certChain[0] = cert;
   }

   /**
    * Generate random string
    * @param len length of the string
    * @return random string
    */
   private String getRandomString(int len) {
      String az = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
      StringBuilder sb = new StringBuilder();
      SecureRandom secureRandom = new SecureRandom();
      for (int i = 0; i < len; i++) {
         sb.append(az.charAt(secureRandom.nextInt(az.length())));
      }
      return sb.toString();
   }

   /**
    * The signature and digest algorithms are both picked by DigestAlgorithmUtils from the private
    * key. Every failure path returns before either message is queued. The random source string
    * itself is never sent: the peer receives its digest as a SERVER_HASH message, then the
    * signature over the same UTF-8 bytes as a SERVER_SIGNATURE message, in that order.
    */
   public void sendServerSignature(IpcConnection conn)
   {
      String sigAlgorithm;
      String hashAlgorithm;
      byte[] hash = null;
      byte[] signature = null;
      MessageDigest digest = null;

      if (log.isDebugEnabled()) {
         log.debug("Send server signature to client");
      }

      String source = getRandomString(RANDOM_STRING_LEN);

      // select the signature and digest algorithm
      try {
         sigAlgorithm = DigestAlgorithmUtils.selectSignatureAlgorithm(keyPair.getPrivate());
         hashAlgorithm = DigestAlgorithmUtils.selectDigestAlgorithm(keyPair.getPrivate());
      } catch (IllegalArgumentException e) {
         log.error("Failed to select digest/signature algorithm for server signature: " + e.getMessage());
         return;
      }

      // create hash for server
      try {
         digest = MessageDigest.getInstance(hashAlgorithm);
      } catch (NoSuchAlgorithmException e) {
         log.error("Failed to get " + hashAlgorithm + " digest: " + e);
         return;
      }
      hash = digest.digest(source.getBytes(StandardCharsets.UTF_8));

      // sign message with server private key
      try {
         Signature sig = Signature.getInstance(sigAlgorithm);
         sig.initSign(keyPair.getPrivate());
         sig.update(source.getBytes(StandardCharsets.UTF_8));
         signature = sig.sign();
      }
      catch (Exception e) {
         log.error("Failed to create server signature for exception: " + e);
         return;
      }

      IpcChannelUtils.invokeMsg(hash, IpcServer.IPC_MESSAGE_TYPE_SERVER_HASH,
              hash.length, conn);
      IpcChannelUtils.invokeMsg(signature, IpcServer.IPC_MESSAGE_TYPE_SERVER_SIGNATURE,
              signature.length, conn);
   }
}
