package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the administrator's script for a broker event ("DeleteVm", "SessionRequested", ...). The
 * script of an event is the command in the system property "vdi.scripting.&lt;event&gt;"; it gets
 * the event's values as environment variables. An event without a script counts as succeeded.
 */
public final class ScriptingEventHandler {

   private static final Logger log = Logger.getLogger(ScriptingEventHandler.class);

   /** How long a script run synchronously may take. */
   private static final long SCRIPT_TIMEOUT_SECONDS = 60L;

   private ScriptingEventHandler() {
   }

   private static String scriptFor(String event) {
      String command = System.getProperty("vdi.scripting." + event);
      return command == null || command.trim().isEmpty() ? null : command.trim();
   }

   /**
    * @return true when a script is configured for the event
    */
   public static boolean isEventEnabled(String event) {
      return scriptFor(event) != null;
   }

   /**
    * Runs the event's script.
    *
    * @param wait wait for the script and report its result; else start it and return true
    * @return false when the script failed, exited non-zero or timed out
    */
   public static boolean callEvent(String event, PropertyBag params, boolean wait) {
      String command = scriptFor(event);
      if (command == null) {
         return true;
      }
      ProcessBuilder pb = new ProcessBuilder(command.split("\\s+"));
      Map<String, String> env = pb.environment();
      for (Map.Entry<String, String> e : params.toStringMap(false).entrySet()) {
         if (e.getValue() != null) {
            env.put(e.getKey(), e.getValue());
         }
      }
      env.put("EVENT", event);
      pb.redirectErrorStream(true);
      pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
      try {
         Process p = pb.start();
         if (!wait) {
            return true;
         }
         if (!p.waitFor(SCRIPT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            log.warn("Script for event " + event + " timed out");
            return false;
         }
         boolean ok = p.exitValue() == 0;
         if (!ok) {
            log.warn("Script for event " + event + " exited with " + p.exitValue());
         }
         return ok;
      } catch (Exception e) {
         if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
         }
         log.warn("Script for event " + event + " failed: " + e.getMessage());
         return false;
      }
   }

   /**
    * Adds the machine's name, DN and address to the script environment; nothing for null.
    */
   public static void addMachineInfoToEnvironment(MachineInformation machine, PropertyBag params) {
      if (machine == null) {
         return;
      }
      params.add("MachineName", machine.getName());
      params.add("MachineDn", machine.getItemDn());
      params.add("MachineDnsName", machine.getIpHostNumber());
   }

   /**
    * Adds the session's user, type, pool, machine and protocol to the script environment; nothing
    * for null.
    */
   public static void addSessionInfoToEnvironment(RemoteSession session, PropertyBag params) {
      if (session == null) {
         return;
      }
      params.add("SessionId", session.getSessionId());
      params.add("SessionType", String.valueOf(session.getSessionType()));
      params.add("UserName", session.getUserName());
      params.add("UserDomain", session.getUserDomainName());
      params.add("UserSid", session.getUserSid());
      params.add("PoolDn", session.getServerPoolDn());
      params.add("MachineDn", session.getServerDn());
      params.add("Protocol", session.getServerProtocol());
   }
}
