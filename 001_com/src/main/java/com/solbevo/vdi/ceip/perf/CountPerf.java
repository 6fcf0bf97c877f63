package com.solbevo.vdi.ceip.perf;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts occurrences per key (for example per protocol), or, through
 * {@link #incrementCount(int)}, how often each size was seen. Safe for concurrent use.
 */
public class CountPerf
{
   private final ConcurrentMap<String, AtomicLong> counts = new ConcurrentHashMap<>();

   /**
    * Counts one occurrence of key. A null key is not counted.
    */
   public void incrementCount(final String key)
   {
      if (key != null)
      {
         counts.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
      }
   }

   /**
    * Counts one occurrence of the size n, so the counts form a histogram of the sizes seen.
    */
   public void incrementCount(final int n)
   {
      incrementCount(Integer.toString(n));
   }

   /**
    * @return the occurrences of key counted since the last reset
    */
   public long getCount(final String key)
   {
      final AtomicLong count = counts.get(key);
      return count == null ? 0L : count.get();
   }

   /**
    * Clears every count.
    */
   public void resetAll()
   {
      counts.clear();
   }
}
