/*
 * Runs "repadmin /showrepl host:port /csv" for one instance and turns its CSV output into an
 * LDAPInstanceReplicationInfo holding one status per replication source. fetchReplicationStatus
 * starts the process and drains stdout on a daemon thread. It waits up to one minute, then hands
 * the bytes to parseCSVDataInternal; a timeout or exception yields an info object carrying a fixed
 * error message. Parsing skips the header and keeps rows whose naming context passes the caller's
 * filter. It marks each source GREEN or RED, and adds a RED entry for the expected partition when
 * no kept row named it.
 */
package com.solbevo.vdi.adamwrapper.utilities;

import com.solbevo.vdi.adamwrapper.objects.LDAPInstanceReplicationInfo;
import com.solbevo.vdi.adamwrapper.objects.LDAPInstanceReplicationInfo.ReplicationStatusFromSource;
import com.solbevo.vdi.logger.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

public class ReplicationStatusUtils {

   private ReplicationStatusUtils(){}

   private static final Logger log = Logger.getLogger(ReplicationStatusUtils.class);

   /**
    * Filled with the instance name and port, e.g. ("ds1", 389) gives "repadmin /showrepl ds1:389
    * /csv".
    */
   private static final String COMMAND_TEMPLATE_TO_FETCH_LDAP_REPLICATION_STATUS = "repadmin /showrepl %s:%d /csv";
   private static final String ERROR_MESSAGE_REPLICATION_STATUS = "Unable to get replication status of server";

   private static final int TIME_OUT_FOR_RUNNING_COMMAND_PER_INSTANCE_IN_MINUTES = 1;

   /**
    * Fixed CSV positions: column 0 holds the row type, column 3 the naming context, column 5 the
    * source DSA, and column 10 the last failure status, where "0" means no failure.
    */
   private static final String REPADMIN_RESULT_VALUE_INFO = "showrepl_INFO";
   private static final String REPADMIN_RESULT_DEFAULT_FAILURE_STATUS = "0";
   private static final int REPADMIN_RESULT_COLUMN_NUM_SHOWREPL_COLUMNS = 0;
   private static final int REPADMIN_RESULT_COLUMN_NUM_SOURCE_DSA = 5;
   private static final int REPADMIN_RESULT_COLUMN_NUM_LAST_FAILURE_STATUS = 10;

   /**
    * With a single instance it returns a default info object without running anything. Otherwise
    * each path assigns a result, so it does not return null.
    */
   public static LDAPInstanceReplicationInfo fetchReplicationStatus(String instanceName, int port,
      Predicate<String> partitionFilter, String partitionDn, List<String> allLDAPInstances) {

      if (allLDAPInstances.size() == 1) {
         return new LDAPInstanceReplicationInfo(instanceName);

      } else {

         LDAPInstanceReplicationInfo instanceReplicationInfo = null;
         try {
            String commandToExecute = String.format(COMMAND_TEMPLATE_TO_FETCH_LDAP_REPLICATION_STATUS, instanceName, port);

            if (log.isDebugEnabled()) {
               log.debug(String.format("Running cmd to fetch replication of %s : %s", instanceName, commandToExecute));
            }

            // Runtime.exec splits the string on whitespace and starts repadmin directly, with no
            // shell involved.
            Process statusFetcher = Runtime.getRuntime().exec(commandToExecute);

            // Read the output while the command runs, so a full pipe cannot block it.
            FutureTask<byte[]> commandOutput = new FutureTask<>(statusFetcher.getInputStream()::readAllBytes);
            // commandOutput.get() below waits until this thread has read to end of stream; stderr
            // is not read.
            Thread outputReader = new Thread(commandOutput, "repadmin-output-" + instanceName);
            outputReader.setDaemon(true);
            outputReader.start();

            //Set the timeout for the process to execute and wait
            boolean isCommandExecutionCompleted = statusFetcher.waitFor(TIME_OUT_FOR_RUNNING_COMMAND_PER_INSTANCE_IN_MINUTES,
               TimeUnit.MINUTES);

            // Only completion within the timeout is checked; the exit code is not, so whatever
            // stdout held is parsed.
            if (isCommandExecutionCompleted) {
               if (log.isDebugEnabled()) {
                  log.debug(String.format("Successfully executed cmd: %s", commandToExecute));
               }
               instanceReplicationInfo = parseCSVDataInternal(instanceName,
                  new ByteArrayInputStream(commandOutput.get()), partitionFilter, partitionDn);

            } else {
               if (log.isDebugEnabled()) {
                  log.debug(String.format("Failed to executed cmd: %s", commandToExecute));
               }
               // The command that did not finish is ended and its pipes closed, so none outlive the poll.
               statusFetcher.destroyForcibly();
               statusFetcher.getOutputStream().close();
               statusFetcher.getErrorStream().close();
               statusFetcher.getInputStream().close();

               // A timed-out instance gets the same generic message as one whose command failed to
               // start.
               instanceReplicationInfo = new LDAPInstanceReplicationInfo(instanceName);
               instanceReplicationInfo.setErrorMessage(ERROR_MESSAGE_REPLICATION_STATUS);
            }
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.debug(String.format("Unable to get replication status of server:%s ", instanceName), e);
            instanceReplicationInfo = new LDAPInstanceReplicationInfo(instanceName);
            instanceReplicationInfo.setErrorMessage(ERROR_MESSAGE_REPLICATION_STATUS);
         } catch (Exception e) {
            log.debug(String.format("Unable to get replication status of server:%s ", instanceName), e);
            instanceReplicationInfo = new LDAPInstanceReplicationInfo(instanceName);
            instanceReplicationInfo.setErrorMessage(ERROR_MESSAGE_REPLICATION_STATUS);
         }

         return instanceReplicationInfo;
      }
   }

   /**
    * Also usable on any CSV stream. Fewer than two records, e.g. a header alone, yields only the
    * message "Error while communicating the server".
    */
   public static LDAPInstanceReplicationInfo parseCSVDataInternal(String instanceName, InputStream is,
      Predicate<String> partitionFilter, String userPartitionDn) {

      LDAPInstanceReplicationInfo returnValue = new LDAPInstanceReplicationInfo(instanceName);

      // On IOException this returns an empty list after setting a parse error message, so the size
      // check below then applies.
      List<CSVRecord> csvRecordList = readCsvRecords(instanceName, is, returnValue);

      if (csvRecordList == null) {
         return returnValue;
      }
      if (csvRecordList.size() <= 1) {
         if (log.isDebugEnabled()) {
            String rowValue = csvRecordList.isEmpty() ? "" : csvRecordList.get(0).toString();
            log.debug(String.format("Error while communicating the server:%s,%n %s", instanceName, rowValue));
         }
         returnValue.setErrorMessage("Error while communicating the server");
         return returnValue;
      }

      // Keyed by source name in a TreeMap, so there is one entry per source and the final list
      // comes out in sorted name order.
      Map<String, ReplicationStatusFromSource> replicationStatusBySource = new TreeMap<>();

      boolean userPartitionFound = false;
      for (CSVRecord csvRecord : csvRecordList) {
         //Skip the header row
         if (csvRecord.getRecordNumber() <= 1) {
            continue;
         }

         if (processDataRecord(csvRecord, instanceName, partitionFilter, userPartitionDn, replicationStatusBySource)) {
            userPartitionFound = true;
         }
      }

      // The partition DN is used as a key in the same map as the source names, so its entry
      // appears among them in sorted order.
      addMissingUserPartitionStatus(userPartitionDn, userPartitionFound, replicationStatusBySource);

      // When no row passed the filter and no partition entry was added, the source list is left
      // unset.
      if (!replicationStatusBySource.isEmpty()) {
         returnValue.setReplicationStatusBySrcList(new ArrayList<>(replicationStatusBySource.values()));
      }
      return returnValue;
   }

   private static List<CSVRecord> readCsvRecords(String instanceName, InputStream is,
      LDAPInstanceReplicationInfo returnValue) {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(is));
           CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT)) {
         return csvParser.getRecords();
      } catch (IOException e) {
         log.error(String.format("Unable to parse replication status of server:%s ", instanceName));
         log.debug(String.format("Unable to parse replication status of server:%s ", instanceName), e);
         returnValue.setErrorMessage("Error while parsing the replication status");
         return Collections.emptyList();
      }
   }

   /**
    * Reports whether this row named the user partition, even when the row is RED. A kept row with
    * fewer than 11 fields makes get throw.
    */
   private static boolean processDataRecord(CSVRecord csvRecord, String instanceName,
      Predicate<String> partitionFilter, String userPartitionDn,
      Map<String, ReplicationStatusFromSource> replicationStatusBySource) {

      String namingContext = csvRecord.get(3);
      if (!partitionFilter.test(namingContext)) {
         return false;
      }

      boolean userPartitionFound = namingContext.equalsIgnoreCase(userPartitionDn);

      String showReplColumnsValue = csvRecord.get(REPADMIN_RESULT_COLUMN_NUM_SHOWREPL_COLUMNS);
      String sourceDSA = normalizeSourceDsa(csvRecord, csvRecord.get(REPADMIN_RESULT_COLUMN_NUM_SOURCE_DSA));
      String failureStatus = normalizeFailureStatus(instanceName, sourceDSA,
         csvRecord.get(REPADMIN_RESULT_COLUMN_NUM_LAST_FAILURE_STATUS));

      // GREEN uses putIfAbsent and RED uses put, so RED wins. If a source has a GREEN Schema row
      // and then a RED Configuration row, it ends RED; a GREEN row after a RED one leaves it RED.
      if (REPADMIN_RESULT_VALUE_INFO.equalsIgnoreCase(showReplColumnsValue) && "".equals(failureStatus)) {
         replicationStatusBySource.putIfAbsent(sourceDSA, new ReplicationStatusFromSource(sourceDSA,
            LDAPInstanceReplicationInfo.ReplicationStatus.GREEN, ""));
      } else {
         String errorMessage = String.format(
            "Destination Server:%s unable to fetch data from source:%s. Error Code : %s ", instanceName, sourceDSA,
            failureStatus);
         replicationStatusBySource.put(sourceDSA, new ReplicationStatusFromSource(sourceDSA,
            LDAPInstanceReplicationInfo.ReplicationStatus.RED, errorMessage));

         if (log.isDebugEnabled()) {
            log.debug(String.format("Destination Server:%s unable to fetch data from src:%s , %s", instanceName,
               sourceDSA, csvRecord));
         }
      }
      return userPartitionFound;
   }

   /**
    * A null value is logged and treated as empty. Two fixed instance suffixes are removed, so rows
    * for one host share a key.
    */
   private static String normalizeSourceDsa(CSVRecord csvRecord, String sourceDSA) {
      if (sourceDSA == null) {
         log.error(String.format("SourceDSA value is null for row %s", csvRecord));
         sourceDSA = "";
      }

      // Strip the instance suffixes from the source DSA name.
      sourceDSA = sourceDSA.replace("$SolbevoHzeDS", "");
      return sourceDSA.replace("$VMwareVDMDS", "");
   }

   /**
    * Any status other than "0", including non-numeric text, counts as a failure and becomes a
    * message; null and "0" become "".
    */
   private static String normalizeFailureStatus(String instanceName, String sourceDSA, String failureStatus) {
      if (failureStatus != null && !REPADMIN_RESULT_DEFAULT_FAILURE_STATUS.equals(failureStatus)) {
         return String.format("Destination Server:%s unable to fetch data from src:%s", instanceName, sourceDSA);
      }
      return "";
   }

   /**
    * A blank expected partition DN adds nothing, so callers that pass none get no partition entry.
    */
   private static void addMissingUserPartitionStatus(String userPartitionDn, boolean userPartitionFound,
      Map<String, ReplicationStatusFromSource> replicationStatusBySource) {
      if (!userPartitionFound && !StringUtils.isBlank(userPartitionDn)) {
         replicationStatusBySource.put(userPartitionDn,
            new ReplicationStatusFromSource(userPartitionDn, LDAPInstanceReplicationInfo.ReplicationStatus.RED,
               "Partition not found in repadmin output"));
      }
   }
}
