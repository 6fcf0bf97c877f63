/*
 * Performs one stop-and-relaunch of a ProgramHandler on its own thread, holding the handler's
 * monitor so it cannot interleave with the handler's synchronized methods.
 */
package com.solbevo.vdi.agent.standalone.utility;

class RestartProcessThread extends Thread {

   private ProgramHandler programHandler;

   public RestartProcessThread(ProgramHandler handler) {
      this.programHandler = handler;
   }

   @Override
   public void run() {
      if (programHandler == null) {
         return;
      }
      
      synchronized (programHandler) {
         if (programHandler.process == null) {
            return;
         }
         // State is rechecked under the lock because it may have changed since spawning; the stop
         // waits up to 30 seconds before forcing.
         if (!programHandler.isAvailable) {
            programHandler.stopProcess(30);
            programHandler.startProcess();
         }
      }
   }
}
