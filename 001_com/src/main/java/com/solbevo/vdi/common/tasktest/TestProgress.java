/*
 * Checks that a TaskManager saves and returns Progress values. Each test builds a local Progress
 * and changes it step by step. After each change it saves the Progress with setProgress, reads it
 * back with getProgress, and compares the percentage and, in the basic test, the phase states.
 * Mismatches are recorded in a TrackedResult, and read or set exceptions end the test early. Both
 * tests use the TaskManager given to the constructor, and each pushes its test name onto the NDC,
 * popping it in a finally block.
 */
package com.solbevo.vdi.common.tasktest;

import com.solbevo.vdi.common.taskframework.Progress;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TestProgress{

   private final static Logger log = Logger.getLogger("com.solbevo.vdi.common.TaskTests");

   TaskManager taskManager;

   public TrackedResult test_basicprogress(String typeOfFactory) {
      // The name is lowercased, so a typeOfFactory of "Persistent" gives
      // "test_persistent_basicprogress".
      final String testName = ("test_"+typeOfFactory+"_basicprogress").toLowerCase();
      TrackedResult tr = new TrackedResult(testName, "Test a "+typeOfFactory+" task can set and get progress");
      NDC.push(testName);
      try {
         //Start with a fresh progress
         Progress progress = new Progress();
         //Set up phases
         for (int i = 0; i < 100; i += 10) {
            // Registers ten phases, progress_0 through progress_90, all "false". The later loop
            // adds the same names again with "true" and expects the new value to replace the old
            // one.
            progress.addPhase("progress_"+i, "false");
         }

         for (int i = 0; i < 100; i += 10) {
            try {
               // Any exception here ends the test at once, since later checks would compare
               // against a percentage that was never set.
               progress.setPercentageComplete(i);
            }
            catch (Exception e) {
               tr.failed("Failed to set percentage complete with value="+i);
               return tr;
            }
            progress.addPhase("progress_"+i, "true");
            //Save the updated progress
            try {
               // A failed save is recorded but the loop goes on, so the read-back below checks
               // whatever the manager returns instead.
               taskManager.setProgress(progress);
            }
            catch (Exception e) {
               tr.failed("Could not set progress information");
            }
             Progress readProgress;
            try {
               readProgress = taskManager.getProgress();
            }
            catch (Exception e) {
               tr.failed("Failed to retrieve progress information");
               return tr;
            }
            int readPerc = readProgress.getPercentageComplete();
            // The mismatch is recorded without returning, so the phase checks still run for this
            // step.
            if (readPerc != i) {
               tr.failed("The percentage complete in the read progress is "+readPerc+", but was "+i+" in the saved one");
            }
            //Check the states - they should be set as true up to the point we've got to, then set to false
            Map<String, String> states = readProgress.getPhases();
            boolean doDebugDump = false;
            for (int j = 0; j < 100; j+= 10) {
               String keyName = "progress_"+j;
               String result;
               // At i = 30, for example, progress_0 to progress_30 must read "true" and
               // progress_40 to progress_90 must read "false".
               if (j <= i) {
                  result = "true";
               }
               else {
                  result = "false";
               }
               String foundResult = states.get(keyName);
               if (result.equals(foundResult)) {
                  //all ok
               }
               else {
                  tr.failed("The state "+keyName+" should have been "+result+", but was "+foundResult);
                  doDebugDump = true;
               }
            }
            //Lets dump the progress
            if (doDebugDump) {
               //Dump the local copy, not the one read back
               log.debug("Dumping progress that was retrived:");
               // Logs the phases of the local progress, so they can be compared with the failure
               // messages that quoted the values read back.
               Map<String, String> statesToCopy = progress.getPhases();
               Set<String> stateNames = statesToCopy.keySet();
               Iterator<String> iter = stateNames.iterator();
               while (iter.hasNext()) {
                  String stateName = iter.next();
                  String stateValue = statesToCopy.get(stateName);
                  log.debug("State name="+stateName+", value="+stateValue);
               }
            }
         }

      }
      finally{
         NDC.pop();
      }

      //If we get here all is ok
      tr.ok();
      return tr;
   }

   /**
    * Checks that setting percentages does what you expected it would, and nothing more.
    * @param typeOfFactory used in the test name
    */
   public TrackedResult test_checkprogressperc(String typeOfFactory) {
      final String testName = ("test_"+typeOfFactory+"_progressperc").toLowerCase();
      TrackedResult tr = new TrackedResult(testName, "Test a "+typeOfFactory+" task can set and get progress");
      NDC.push(testName);
      try {
         Progress progress = new Progress();
         // The loop only ever produces 0 to 99, so shouldWork stays true for every value and each
         // one is expected to be accepted.
         for (int i = 0; i < 100; i++) {
            // Setting outside of -1..100 should fail
            boolean shouldWork = true;
            if (i < -1 || i > 100) {
               shouldWork = false;
            }
            try {
               progress.setPercentageComplete(i);
               if (!shouldWork) {
                  tr.failed("Managed to set percentage with illegal value="+i);
                  return tr;
               }
            }
            catch (Exception e) {
               if (!shouldWork) {
                  //error is expected
               }
               else  {
                  tr.failed("Failed to set percentage complete with value="+i);
               }
               // Returns on any exception, expected or not, so no further percentages are tried.
               return tr;
            }
            //Save the updated progress
            try {
               taskManager.setProgress(progress);
            }
            catch (Exception e) {
               tr.failed("Could not set progress information");
            }
             Progress readProgress;
            try {
               readProgress = taskManager.getProgress();
            }
            catch (Exception e) {
               tr.failed("Failed to retrieve progress information");
               return tr;
            }
            int readPerc = readProgress.getPercentageComplete();
            // As in the basic test, a mismatch is recorded but the loop continues to the next
            // value.
            if (readPerc != i) {
               tr.failed("The percentage complete in the read progress is "+readPerc+", but was "+i+" in the saved one");
            }
         }
      }
      finally{
         NDC.pop();
      }


      //If we get here all is ok
      tr.ok();
      return tr;
   }

   public TestProgress(TaskManager m) {
      taskManager = m;
   }

}
