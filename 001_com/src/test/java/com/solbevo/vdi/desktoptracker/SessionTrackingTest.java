/*
 * Drives one machine's tracker object through agent session reports and session events against an
 * in-memory directory, and builds session information straight from an agent report. The first
 * test gives the machine a baseline statistics report, then sends connect, disconnect and end
 * events that share one session GUID, so each event acts on the same session and the machine's
 * session map is checked after each. The second test checks that a disconnected session reported
 * with no disconnect time still gets a disconnect stamp.
 */
package com.solbevo.vdi.desktoptracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A session's state changes, as the agent reports them, tracked on its machine.
 */
class SessionTrackingTest {

   private static final String POOL = "cn=pool1,ou=server groups," + InMemoryLdap.LOCAL;
   private static final String VM = "cn=vm1,ou=servers," + InMemoryLdap.LOCAL;

   @Test
   @org.junit.jupiter.api.Timeout(120)
   void sessionConnectedDisconnectedAndEndedOnItsMachine() throws Exception {
      try (InMemoryLdap ldap = new InMemoryLdap()) {
         // The pending-operation controllers are started while the in-memory directory is open,
         // before any tracker object is made.
         new PoolManager("node1").startupPendingOpControllers();
         DesktopTracker tracker = DesktopTracker.getInstance();
         PoolInformation pool = new PoolInformation(tracker, POOL);
         VmInformation vm = new VmInformation(tracker, VM);
         vm.setPoolInformation(pool);
         // Baseline agent report: zero connected, disconnected and total sessions, room for one
         // session, connections accepted, stamped with the current time.
         Map<String, Object> stats = new HashMap<>();
         stats.put("MESSAGETIMESTAMPLONG", System.currentTimeMillis());
         for (String count : new String[] {"CONNECTEDSESSIONCOUNT", "DISCONNECTEDSESSIONCOUNT", "SESSIONCOUNT"}) {
            stats.put(count, "0");
         }
         stats.put("MAXSESSIONS", "1");
         stats.put("ACCEPTINGCONNECTIONS", "TRUE");
         // An empty session list, so the machine starts with no sessions and the first event
         // creates the only one.
         vm.onSessionInformation(new ArrayList<>(), stats);

         vm.onEvent(event("CONNECTED", "connected"));
         // The map holds exactly one session after the connect event, so its first value is that
         // session.
         SessionInformation session = vm.getCurrentState().getSessionsMap().values().iterator().next();
         assertEquals(SessionEventData.SessionState.TYPE_CONNECT, session.getState());
         assertEquals("alice", session.getUserName());
         // One active session, matching the connected count of 1 that event() sets for a CONNECTED
         // event.
         assertEquals(1, vm.getActiveSessions());

         vm.onEvent(event("DISCONNECTED", "disconnected"));
         session = vm.getCurrentState().getSessionsMap().values().iterator().next();
         assertEquals(SessionEventData.SessionState.TYPE_DISCONNECT, session.getState());
         assertTrue(session.getLastDisconnectTimeInMs() != null);

         // The end event removes the session from the map rather than leaving it in an ended
         // state.
         vm.onEvent(event("ENDED", "ended"));
         assertTrue(vm.getCurrentState().getSessionsMap().isEmpty());
      }
   }

   @Test
   void disconnectedSessionInAgentReportWithoutDisconnectTimeKeepsItsStamp() {
      Map<String, Object> session = new HashMap<>();
      session.put("STATE", "disconnected");
      session.put("SESSIONGUID", "guid-1");
      session.put("USERNAME", "alice");
      session.put("SERVERPOOLDN", POOL);
      session.put("SERVERDN", VM);
      // The map is keyed by SESSIONGUID; the report has no disconnect time at all, yet the built
      // session must carry a non-null stamp.
      SessionInformation info = SessionInformation.buildSessionInformationMap(List.of(session), new HashMap<>()).get("guid-1");
      assertNotNull(info.getLastDisconnectTimeInMs());
   }

   private static SessionEventData event(String type, String state) {
      // Of the positional arguments, the ones this test depends on are the user name, the state
      // text, the session GUID and the pool and machine DNs; the rest are null.
      SessionEventData e = new SessionEventData(null, "client1", "conn-1", "CORP", "alice", null, null, "BLAST", "2",
            "cn=alice,cn=users," + InMemoryLdap.LOCAL, state, "guid-1", null, "S-1-5-21-1", "S-1-5-21-1", "DESKTOP", null,
            POOL, VM, null, null, null, null, null, null, null, null, null, null, null, null);
      e.eventType = type;
      // Counts follow the type: CONNECTED gives 1 connected and 0 disconnected, DISCONNECTED gives
      // 0 and 1, and ENDED gives 0 for both.
      e.connectedSessionCount = "CONNECTED".equals(type) ? 1 : 0;
      e.disconnectedSessionCount = "DISCONNECTED".equals(type) ? 1 : 0;
      return e;
   }
}
