package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.ceip.IRecordList;

/**
 * Collector object, which returns a recordlist via {@link ICollector#sample ()}
 */
public interface ICollector {
   /**
    * Returns a record list of data to be stored in the database or reported to
    * CEIP servers.
    *
    * @return
    *         Record list of items. May be null
    */
   public IRecordList sample();

   /**
    * Return the frequency that {@link ICollector#sample ()} will get called.
    */
   public Frequency getFrequency();

   /**
    * How often sample() is called. There are just two levels, LOW and HIGH.
    */
   public static enum Frequency {
      LOW, HIGH;
   }
}
