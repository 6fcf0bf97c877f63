/*
 * Each record is appended to the spool file as one line, and batches are taken from it through a
 * second file in the same folder. startBatch moves the whole spool file over to the batch file,
 * recreates an empty spool file and parses the moved lines back into records. Every public method
 * synchronizes on the spool instance. enqueue, enqueueAll and makeDone call notifyAll to wake a
 * startBatch that is waiting in wait() for records.
 */
package com.solbevo.vdi.ceip.spool;

import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.IRecordList;
import com.solbevo.vdi.ceip.RecordFactory;
import com.solbevo.vdi.ceip.VectorRecordList;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Spool that keeps its records on disk, one record per line, so they survive a restart until a
 * batch holding them is committed. A started batch is moved to its own file; commitBatch deletes
 * that file and abortBatch puts its records back in front of the queue.
 */
public class DiskSpool implements ISpool
{
   private static final Logger logger = Logger.getLogger(DiskSpool.class);

   private final File spoolFile;
   private final File batchFile;
   /**
    * While set, enqueue and enqueueAll refuse records and startBatch stops waiting; makeReady
    * clears it.
    */
   private boolean done = false;

   /**
    * @throws IOException if the spool file cannot be created
    */
   public DiskSpool() throws IOException
   {
      final File dir = DiskSpoolUtil.getSpoolDir();
      spoolFile = new File(dir, DiskSpoolUtil.SPOOL_FILE);
      batchFile = new File(dir, DiskSpoolUtil.BATCH_FILE);
      if (!DiskSpoolUtil.createFile(spoolFile))
      {
         throw new IOException("Cannot create spool file " + spoolFile.getAbsolutePath());
      }
      // A batch left over from a previous run was never committed, so it is queued again.
      abortBatch();
   }

   /**
    * Newlines in a record's text become spaces, because parse reads exactly one record per line.
    * Null records are skipped, and all lines are written in one call.
    */
   private boolean append(final List<IRecord> records)
   {
      final StringBuilder sb = new StringBuilder();
      for (IRecord record : records)
      {
         if (record != null)
         {
            sb.append(record.toString().replace('\n', ' ')).append('\n');
         }
      }
      try
      {
         // The file is recreated first because emptySpool may have deleted it, and APPEND without
         // CREATE fails on a missing file.
         DiskSpoolUtil.createFile(spoolFile);
         Files.write(spoolFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
         return true;
      }
      catch (IOException e)
      {
         logger.error("IO error writing to spool file '" + spoolFile.getAbsolutePath() + "'.");
         if (logger.isDebugEnabled())
         {
            logger.debug("IO error writing to spool file '" + spoolFile.getAbsolutePath() + "':", e);
         }
         return false;
      }
   }

   /**
    * A missing file, or one that cannot be read, gives an empty list, so startBatch then hands out
    * an empty batch.
    */
   private static List<String> readLines(final File file)
   {
      if (!file.exists())
      {
         return new ArrayList<>();
      }
      try
      {
         return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      }
      catch (IOException e)
      {
         logger.error("IO error reading spool file '" + file.getAbsolutePath() + "'.");
         return new ArrayList<>();
      }
   }

   private static IRecordList parse(final List<String> lines)
   {
      final IRecordList records = new VectorRecordList();
      for (String line : lines)
      {
         if (line.isEmpty())
         {
            continue;
         }
         try
         {
            records.add(RecordFactory.getInstance().parseRecord(line));
         }
         catch (IOException e)
         {
            // A damaged line is dropped rather than blocking every later record.
            logger.debug("Dropping unreadable spool record: " + e.getMessage());
         }
      }
      return records;
   }

   @Override
   public synchronized boolean enqueue(final IRecord record)
   {
      if (done || record == null)
      {
         return false;
      }
      final List<IRecord> one = new ArrayList<>();
      one.add(record);
      final boolean ok = append(one);
      // Waiters are woken even when the write failed; startBatch then checks the file length
      // itself.
      notifyAll();
      return ok;
   }

   @Override
   public synchronized boolean enqueueAll(final IRecordList records)
   {
      if (done || records == null)
      {
         return false;
      }
      final boolean ok = append(records);
      notifyAll();
      return ok;
   }

   @Override
   public synchronized IRecordList startBatch(long timeoutMillis)
   {
      // An uncommitted batch is handed out again rather than replaced.
      if (batchFile.exists())
      {
         return parse(readLines(batchFile));
      }
      // A timeout of 0 returns at once. A timeout of -1 waits until records arrive or makeDone is
      // called. Any other value waits once and then sets the timeout to 0, so the next pass
      // returns. For example, with 500 the loop waits up to 500 ms; if the spool is still empty
      // after waking, it returns an empty list.
      while (spoolFile.length() == 0 && !done)
      {
         if (timeoutMillis == 0)
         {
            return new VectorRecordList();
         }
         try
         {
            if (timeoutMillis == -1)
            {
               wait();
            }
            else
            {
               wait(timeoutMillis);
               timeoutMillis = 0;
            }
         }
         catch (InterruptedException e)
         {
            return new VectorRecordList();
         }
      }
      // The loop can also end through makeDone with nothing queued.
      if (spoolFile.length() == 0)
      {
         return new VectorRecordList();
      }
      try
      {
         // Records enqueued after this point go to the fresh spool file, not into this batch.
         Files.move(spoolFile.toPath(), batchFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
         DiskSpoolUtil.createFile(spoolFile);
      }
      catch (IOException e)
      {
         logger.error("IO error starting spool batch: " + e.getMessage());
         return new VectorRecordList();
      }
      // Lines that parse drops stay in the batch file until commitBatch deletes it.
      return parse(readLines(batchFile));
   }

   @Override
   public synchronized void commitBatch()
   {
      // If deletion fails, the file stays, and the next startBatch hands the same batch out again.
      if (batchFile.exists() && !batchFile.delete())
      {
         logger.error("Could not delete committed batch '" + batchFile.getAbsolutePath() + "'.");
      }
   }

   @Override
   public synchronized void abortBatch()
   {
      if (!batchFile.exists())
      {
         return;
      }
      // The batch goes back in front, so the records keep the order they were enqueued in.
      try
      {
         final List<String> lines = new ArrayList<>(Files.readAllLines(batchFile.toPath(), StandardCharsets.UTF_8));
         if (spoolFile.exists())
         {
            lines.addAll(Files.readAllLines(spoolFile.toPath(), StandardCharsets.UTF_8));
         }
         Files.write(spoolFile.toPath(), lines, StandardCharsets.UTF_8);
         // The batch file is deleted only after the merged lines are written, so a failed write
         // leaves the batch to be handed out again.
         Files.delete(batchFile.toPath());
      }
      catch (IOException e)
      {
         logger.error("IO error aborting spool batch: " + e.getMessage());
      }
   }

   @Override
   public synchronized void makeReady()
   {
      done = false;
   }

   @Override
   public synchronized void makeDone()
   {
      // A startBatch that is waiting wakes up and returns an empty list if the spool is still
      // empty.
      done = true;
      notifyAll();
   }

   @Override
   public synchronized void emptySpool()
   {
      // No waiter is woken here; the next append recreates the spool file.
      batchFile.delete();
      spoolFile.delete();
   }
}
