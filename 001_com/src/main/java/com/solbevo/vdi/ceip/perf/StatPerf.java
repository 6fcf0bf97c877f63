package com.solbevo.vdi.ceip.perf;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps count, sum, minimum and maximum of the values recorded per name, from which their mean
 * can be reported.
 */
public class StatPerf
{
   private static final class Stat
   {
      long count;
      double sum;
      float min = Float.MAX_VALUE;
      float max = -Float.MAX_VALUE;

      synchronized void add(final float value)
      {
         count++;
         sum += value;
         min = Math.min(min, value);
         max = Math.max(max, value);
      }
   }

   private final ConcurrentMap<String, Stat> stats = new ConcurrentHashMap<>();

   /**
    * Records one value under name.
    */
   public void recordValue(final String name, final float value)
   {
      stats.computeIfAbsent(name, k -> new Stat()).add(value);
   }
}
