package com.solbevo.vdi.ceip.spool;

import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.IRecordList;
import com.solbevo.vdi.ceip.VectorRecordList;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Spool that will dump records to a single disk file. Should only be used for diagnostic purposes
 * as it does not provide any uploading.
 *
 */
public class DumpSpool implements ISpool {
   /**
    * Failures are written to this class's log; a write failure also makes the enqueue call return
    * false.
    */
   private static final Logger logger = Logger.getLogger(DumpSpool.class);

   private boolean done = false;
   
   private File dumpFile;

   /**
    * Constructor
    */
   public DumpSpool() {
      // The dump path is resolved once here, so every append and emptySpool work on this same
      // file.
      dumpFile = DiskSpoolUtil.getSpoolDumpFile();
   }
   
   /** 
    * Appends the given sting data to the dump file.
    * 
    * @param data string data to append to dump file
    * @return true if data inserted successfully to file or there was no file, false otherwise.
    */
   private boolean appendToFile(String data) {
      
      // createFile is called again before every append, so a file removed by emptySpool is handled
      // on the next write.
      if (DiskSpoolUtil.createFile(dumpFile)) {
         // write data into file
         try (FileOutputStream out = new FileOutputStream(dumpFile, true)) {
            byte[] bytes = data.getBytes();
            // The stream is opened in append mode, so earlier records stay in the file.
            // Try-with-resources closes it even if write throws.
            out.write(bytes, 0, bytes.length);
         } catch (IOException e) {
            logger.error("IO error writing to file '" + dumpFile.getAbsolutePath() + "'.");
            if (logger.isDebugEnabled()) {
               logger.debug("IO error writing to file '" + dumpFile.getAbsolutePath() + "':", e);
            }
            return false;
         }
      }
      return true;
   }

   @Override
   public synchronized boolean enqueue(IRecord record) {

      // Once makeDone is called, records are refused with false until makeReady is called.
      if (done) {
         return false;
      }

      if (record == null) {
         return false;
      }

      // Each record goes on its own line in square brackets. A record printing as abc is written
      // as "[abc]" plus a newline.
      return appendToFile('[' + record.toString() + "]\n");
   }

   @Override
   public synchronized boolean enqueueAll(IRecordList records) {

      if (done) {
         return false;
      }

      if (records == null) {
         return false;
      }

      // The list is written as its own toString with no brackets added, followed by one newline.
      return appendToFile(records.toString() + "\n");
   }

   /**
    * This spool never hands records out, so the result is always an empty list. A timeout of 0
    * returns at once, -1 waits until notified, and any other value waits up to that many
    * milliseconds.
    */
   @Override
   public synchronized IRecordList startBatch(long timeout) {

      // Optionally wait for timeout
      if (timeout != 0) {
         try {
            if (timeout == -1) {
               wait();
            } else {
               wait(timeout);
            }
         } catch (InterruptedException e) {
         }
      }

      return new VectorRecordList();
   }

   /**
    * These do nothing because no batch ever holds records.
    */
   @Override
   public synchronized void commitBatch() {
   }

   @Override
   public synchronized void abortBatch() {
   }

   @Override
   public synchronized void makeDone() {
      done = true;
   }

   @Override
   public synchronized void makeReady() {
      done = false;
   }

   @Override
   public synchronized void emptySpool() {
      try {
         // This deletes the whole dump, not just part of it.
         dumpFile.delete();
      } catch (SecurityException e) {
         logger.error("I/O exception '" + dumpFile.getAbsolutePath() + "'.");
      }
   }
}
