/*
 * Drives a set of collectors on a timer: each pump call sleeps for the configured period, then
 * enqueues samples to the default spool. High-frequency collectors are sampled on every call,
 * others only when cycleCount is zero, which is on the first call and then once every
 * ceipLowFreqRatio calls. The VAC upgrade collector gets a separate counter when a low-frequency
 * cycle would outlast the fourteen-day retention period.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.ceip.config.ConfigurationFactory;
import com.solbevo.vdi.ceip.config.IConfiguration;
import com.solbevo.vdi.ceip.spool.ISpool;
import com.solbevo.vdi.ceip.spool.SpoolFactory;
import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.TimeUnit;

/**
 * This acts as a scheduler / base class for the collectors.
 */
public class BaseCollector
{
   private static final Logger  LOG          = Logger.getLogger(BaseCollector.class);

   private long                 cycleCount   = 0;
   private long                 vacCycleCount   = 0;
   private static final long                 RETENTION_PERIOD   = TimeUnit.DAYS.toMillis(14);
   private IConfiguration       configuration;
   private ICollector []        collectors;

   public BaseCollector(final ICollector... theCollectors)
   {
      configuration = ConfigurationFactory.getInstance().getConfiguration();

      // Only an explicit null reaches here; an empty varargs call already gives a zero-length
      // array.
      if (theCollectors == null)
      {
         collectors = new ICollector[0];
      }
      else
      {
         collectors = theCollectors;
      }
   }

   /**
    * Dispatch data from collectors to the spool.
    *
    */
   public void pump()
   {
      long period = configuration.getInt("ceipCollectPeriod", 60) * 1000;
      if (period <= 0)
      {
         period = 60000L;
      }

      // With the defaults of 60 s and 10080, low-frequency collectors run once every 10080
      // minutes, i.e. every seven days.
      long ratio = configuration.getInt("ceipLowFreqRatio", 10080);
      if (ratio <= 0)
      {
         ratio = 10080L;
      }

      try
      {
         Thread.sleep(period);
      }
      catch (InterruptedException e)
      {
         // stopping
         return;
      }

      ISpool spool = SpoolFactory.getInstance().getSpool();
      if (null == spool)
      {
         LOG.debug("Failed to get default spool for CEIP config collector");
         // Returning before the counters advance keeps a pending low-frequency sample for the next
         // call.
         return;
      }

      // Example: period 180 s and ratio 10080 give 1,814,400,000 ms, above the 1,209,600,000 ms
      // retention, so VAC is suppressed; the defaults give half the retention and are not.
      final boolean suppressVAC = period * ratio > RETENTION_PERIOD;        //suppressVAC if a low frequency cycle is longer than the retention period
      for (ICollector collector : collectors)
      {
         if (suppressVAC && (collector instanceof VACAutoAgentUpgradeTaskDataCollector)) {
            continue;                                                        //skip VACAutoAgentUpgradeTaskDataCollector when period is longer than retention period.
         }    
         if (collector.getFrequency() == ICollector.Frequency.HIGH)
         {
            spool.enqueueAll(collector.sample());
         }
         else
         {
            if (cycleCount == 0)
            {
               spool.enqueueAll(collector.sample());
            }
         }
      }
      
      if (suppressVAC) {
         // With a 180 s period this is 6720; the counter is incremented before the check, so the
         // first VAC sample comes on the 6720th call, not the first.
         long vacRatio = RETENTION_PERIOD/period;                           //number of cycles per retention period
         if (++vacCycleCount>=vacRatio) {
            for (ICollector collector : collectors)
            {
               if (collector instanceof VACAutoAgentUpgradeTaskDataCollector)
               {
                  spool.enqueueAll(collector.sample());
               }
            } 
            vacCycleCount = 0;
         }
      }
      
      if (++cycleCount >= ratio)
      {
         cycleCount = 0;
      }
   }
}
