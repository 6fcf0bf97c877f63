package com.solbevo.vdi.ceip.perf;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts events per kind since it was created, so their rate over that time can be reported.
 */
public class RatePerf
{
   private final long startMillis = System.currentTimeMillis();

   private final ConcurrentMap<String, AtomicLong> events = new ConcurrentHashMap<>();

   /**
    * Records one event of the given kind.
    */
   public void recordEvent(final String kind)
   {
      events.computeIfAbsent(kind, k -> new AtomicLong()).incrementAndGet();
   }
}
