/*
 * Keeps records in an in-memory list that producers append to and a consumer takes as whole
 * batches. startBatch hands over the current list and starts a fresh one; commitBatch drops it,
 * abortBatch puts it back ahead of newer records. enqueue and makeDone wake a waiting startBatch.
 */
package com.solbevo.vdi.ceip.spool;

import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.IRecordList;
import com.solbevo.vdi.ceip.VectorRecordList;

/**
 * Spool that stores records in memory only.
 *
 */
public class MemorySpool implements ISpool {
   
   IRecordList records = new VectorRecordList();
   IRecordList batch = null;
   boolean done = false;
   
   @Override
   public synchronized boolean enqueue(IRecord record) {
      if (done) {
         return false;
      }
      records.add(record);
      notify();
      
      return true;
   }

   @Override
   public synchronized boolean enqueueAll(IRecordList records) {
      if (done) {
         return false;
      }
      this.records.addAll(records);
      notify();
      return true;
   }
   
   @Override
   public synchronized IRecordList startBatch(long timeoutMillis) {
      // Once done is set the loop exits, so the current records are returned even if empty.
      while (records.size() == 0 && !done) {
         
         // No timeout so return empty list
         if (timeoutMillis == 0) {
            return new VectorRecordList();
         }
         
         // Optionally wait for timeout
         try {
            if (timeoutMillis == -1) {
               wait();
            } 
            else {
               // A timed wait happens once; if nothing arrived, the next pass sees timeout 0 and
               // returns an empty list.
               wait(timeoutMillis);
               
               // No more waiting
               timeoutMillis = 0;
            }
         } catch (InterruptedException e) {
            return new VectorRecordList();
         }
      }
      
      // Later enqueues go to the new list, which abortBatch appends after the batch.
      batch = records;
      records = new VectorRecordList();
      
      return batch;      
   }

   @Override
   public synchronized void commitBatch() {
      batch = null;
   }

   @Override
   public synchronized void abortBatch() {
      // Aborting twice, or after a commit, changes nothing.
      if (batch == null) {
         return;
      }
      
      // Need to enqueue in order so batch comes first
      batch.addAll(records);
      records = batch;
      
      batch = null;
   }
   
   @Override
   public synchronized void makeDone() {
      done = true;
      notify();
   }
   
   @Override
   public synchronized void makeReady() {
      done = false;
   }
   
   @Override
   public synchronized void emptySpool() {
      records.clear();
      batch = null;
   }
}
