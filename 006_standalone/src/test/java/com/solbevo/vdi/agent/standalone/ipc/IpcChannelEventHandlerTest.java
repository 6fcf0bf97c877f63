/*
 * Sets up a TLS 1.2 connection in which the client's bytes pass through a relay that forwards at
 * most 1000 bytes per write. The server side is accepted as a non-blocking channel and wrapped,
 * together with an SSLEngine, in an IpcConnection, and its read events are fed to
 * IpcChannelEventHandler.processReadEvent through reflection. Reflection also replaces IpcServer's
 * static inbound dispatcher with a fresh IpcInboundDispatcher, so the queue the handler fills is
 * the one the test polls. Both 40000-byte messages have to come out with their length and content
 * intact.
 */
package com.solbevo.vdi.agent.standalone.ipc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Messages from an IPC client reach the inbound queue whole when TCP delivers their TLS records
 * in pieces (here a relay passes on 1000 bytes at a time).
 */
public class IpcChannelEventHandlerTest {

   @Test
   @Timeout(value = 30, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
   public void recordSplitAcrossReadsIsKept() throws Exception {
      // A self-signed EC certificate for CN=localhost, valid for 3600_000 ms, which is one hour.
      KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
      X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
              new X500Name("CN=localhost"), BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 3600_000),
              new X500Name("CN=localhost"), kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(null, null);
      // The empty password given to the key entry has to match the one passed to kmf.init.
      ks.setKeyEntry("k", kp.getPrivate(), new char[0], new X509Certificate[] { cert });
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, new char[0]);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // The same store serves as the client's trust store, so the client trusts exactly this
      // certificate; the server context has keys only and the client presents none.
      tmf.init(ks);
      SSLContext srv = SSLContext.getInstance("TLSv1.2");
      srv.init(kmf.getKeyManagers(), null, null);
      SSLContext cli = SSLContext.getInstance("TLSv1.2");
      cli.init(null, tmf.getTrustManagers(), null);

      ServerSocketChannel ssc = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
      // The client connects to the relay rather than to ssc, so every client-to-server byte passes
      // through pump in chunks of 1000 bytes.
      ServerSocket relay = new ServerSocket(0);
      byte[] payload = new byte[40000];
      for (int i = 0; i < payload.length; i++) {
         // (byte) (i * 7) gives a repeating pattern in which misplaced bytes fail the array
         // comparison; for example i = 37 gives 259, stored as 3.
         payload[i] = (byte) (i * 7);
      }
      Thread client = new Thread(() -> {
         try (Socket in = relay.accept(); Socket out = new Socket("127.0.0.1", ssc.socket().getLocalPort())) {
            // Server-to-client traffic is copied in 65536-byte chunks, so only the inbound
            // direction gets fragmented.
            new Thread(() -> pump(out, in, 65536)).start();
            pump(in, out, 1000);
         } catch (Exception e) {
            // the test fails on the missing messages
         }
      });
      client.start();
      SSLSocket s = (SSLSocket) cli.getSocketFactory().createSocket("127.0.0.1", relay.getLocalPort());

      // Blocks until the relay thread, having accepted s, opens its own connection to ssc.
      SocketChannel ch = ssc.accept();
      ch.configureBlocking(false);
      SSLEngine engine = srv.createSSLEngine();
      engine.setUseClientMode(false);
      engine.beginHandshake();
      IpcConnection conn = new IpcConnection(ch, engine);
      new Thread(() -> {
         try {
            OutputStream o = s.getOutputStream();
            // An 8-byte header: an int of value 2 in little-endian order, then the length in
            // little-endian order. 40000 is 0x9C40, so its bytes are 0x40 and 0x9C and the two
            // high bytes stay 0.
            byte[] header = { 2, 0, 0, 0, (byte) payload.length, (byte) (payload.length >> 8), 0, 0 };
            // Both messages are written before flush, so they travel as one TLS stream whose
            // records the relay cuts at arbitrary points.
            for (int m = 0; m < 2; m++) {
               o.write(header);
               o.write(payload);
            }
            o.flush();
         } catch (Exception e) {
            // the test fails on the missing messages
         }
      }).start();
      // The handshake advances as the writer thread's first write starts the client side of it.
      assertEquals(true, IpcSslUtils.getInstance().doHandshake(conn));

      // The name has to match the static field in IpcServer exactly, or getDeclaredField throws
      // NoSuchFieldException; set(null, …) works only because the field is static.
      Field f = IpcServer.class.getDeclaredField("inboundDispatacher");
      f.setAccessible(true);
      IpcInboundDispatcher inbound = new IpcInboundDispatcher(10);
      f.set(null, inbound);
      Method read = IpcChannelEventHandler.class.getDeclaredMethod("processReadEvent", SelectionKey.class);
      read.setAccessible(true);
      IpcChannelEventHandler handler = new IpcChannelEventHandler();
      Selector sel = Selector.open();
      SelectionKey key = ch.register(sel, SelectionKey.OP_READ, new IpcChannelContext(conn));
      // Stops once both messages are queued or the channel closes. Clearing selectedKeys lets the
      // next select report fresh readiness, and the 30 s Timeout ends the test if neither
      // condition is met.
      while (inbound.getQueue().size() < 2 && ch.isOpen()) {
         if (sel.select(200) > 0) {
            sel.selectedKeys().clear();
            read.invoke(handler, key);
         }
      }
      for (int m = 0; m < 2; m++) {
         IpcInboundMsg msg = (IpcInboundMsg) inbound.getQueue().poll();
         assertEquals(payload.length, msg.getLen());
         assertArrayEquals(payload, msg.getData());
      }
      s.close();
      ch.close();
      ssc.close();
      relay.close();
   }

   /**
    * Copies until end of stream or an error, flushing each chunk and sleeping 3 ms between chunks
    * so the receiver tends to see them as separate reads; any exception simply ends the copy.
    */
   private static void pump(Socket from, Socket to, int chunk) {
      try {
         InputStream in = from.getInputStream();
         OutputStream out = to.getOutputStream();
         byte[] b = new byte[chunk];
         int n;
         while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
            out.flush();
            Thread.sleep(3);
         }
      } catch (Exception e) {
         // connection ended
      }
   }
}
