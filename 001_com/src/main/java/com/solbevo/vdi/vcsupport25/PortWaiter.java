package com.solbevo.vdi.vcsupport25;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Waits until a machine accepts TCP connections on a set of addresses, e.g. the ports of its remote
 * display protocols after it has started.
 */
public class PortWaiter {

   /** Time between connection attempts to an address that refused. */
   private static final long RETRY_MS = 500L;

   private final InetSocketAddress[] addresses;

   public PortWaiter(InetSocketAddress[] addresses) {
      this.addresses = addresses.clone();
   }

   /**
    * Tries each address until it accepts a connection or the time is up.
    *
    * @return the addresses that never accepted one; empty when all did
    */
   public InetSocketAddress[] waitForAll(long timeoutMs) throws InterruptedException {
      long end = System.currentTimeMillis() + Math.max(0L, timeoutMs);
      List<InetSocketAddress> pending = new ArrayList<>(Arrays.asList(addresses));
      while (true) {
         pending.removeIf(PortWaiter::accepts);
         long left = end - System.currentTimeMillis();
         if (pending.isEmpty() || left <= 0) {
            return pending.toArray(new InetSocketAddress[0]);
         }
         Thread.sleep(Math.min(RETRY_MS, left));
      }
   }

   private static boolean accepts(InetSocketAddress address) {
      try (Socket s = new Socket()) {
         s.connect(address, (int) RETRY_MS);
         return true;
      } catch (IOException e) {
         return false;
      }
   }
}
