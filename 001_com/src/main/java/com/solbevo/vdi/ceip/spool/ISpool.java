package com.solbevo.vdi.ceip.spool;

import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.IRecordList;

/**
 * Interface for a spool.
 *
 */
public interface ISpool {
   
   /**
    * Enqueue a record.
    */
   boolean enqueue(IRecord record);
   
   /**
    * Enqueue multiple records.
    */
   boolean enqueueAll(IRecordList records);
   
   /**
    * Start a batch, get records. The commitBatch should commit and write
    * to a disk store (if we're using a persistent spool and not a memory one),
    * while the abortBatch should keep the records so the calling code can try
    * again later.
    */
   IRecordList startBatch(long timeoutMillis);
   
   /**
    * Commits the batch started by the startBatch call.
    */
   void commitBatch();
   
   /**
    * Aborts the batch started by the startBatch call. Records that were in the batch
    * should be re-enqueued in the order they were originally recorded.
    */
   void abortBatch();
   
   
   /**
    * Resets the spool so we can enqueue again.
    */
   void makeReady();
   
   /**
    * Marks spool as done. No further
    * enqueue operations will succeed unless makeReady is called.
    */
   void makeDone();
   
   /**
    * Empties spool (removes data from memory and disk).
    */
   void emptySpool();
}
