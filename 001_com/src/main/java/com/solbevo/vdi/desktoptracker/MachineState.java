package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.sessionclientapi.SDMessageManager.ResponseSequence;
import com.solbevo.vdi.sessionclientapi.SessionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Snapshot of one machine's reported state. Fields are final, but the statistics and sessions maps
 * are held by reference and shared with derived instances, not copied.
 */
public class MachineState
{
   public final static String PROTOCOLS="PROTOCOLS";

   private final boolean dirty;
   private final Map statistics;
   private final Map< String, SessionInformation> sessions;
   private final ResponseSequence responseSequence;
   private final boolean blockedNew;

   public MachineState(
            Map statistics,
            Map<String, SessionInformation> sessions,
            ResponseSequence responseSequence,
            final boolean dirtyForNewSessions,
            final boolean blockNewSessions)
   {
      this.statistics = statistics;
      this.sessions = sessions;
      this.responseSequence = responseSequence;
      this.dirty = dirtyForNewSessions;
      this.blockedNew = blockNewSessions;
   }

   public MachineState(MachineState state, Map<String, SessionInformation> sessions)
   {
      this.statistics = state.statistics;
      this.sessions = sessions;
      this.responseSequence = state.responseSequence;
      this.dirty = state.dirty;
      this.blockedNew = state.blockedNew;
   }

   /**
    * The response sequence is replaced only when ResponseSequence.acceptUpdate allows it,
    * otherwise the old one is kept. The block flag always comes from the argument; the dirty flag
    * and both maps carry over.
    */
   public MachineState(MachineState state, ResponseSequence responseSequence, boolean blockNewSessions)
   {
      boolean updateResponse = ResponseSequence.acceptUpdate(state.getResponseSequence(), responseSequence);
      this.statistics = state.statistics;
      this.sessions = state.sessions;
      this.responseSequence = updateResponse ? responseSequence : state.responseSequence;
      this.dirty = state.dirty;
      this.blockedNew = blockNewSessions;
   }

   public MachineState(MachineState state, boolean blockNewSessions)
   {
      this.statistics = state.statistics;
      this.sessions = state.sessions;
      this.responseSequence = state.responseSequence;
      this.dirty = state.dirty;
      this.blockedNew = blockNewSessions;
   }

   public Map getStatistics()
   {
      return this.statistics;
   }

   /**
    * A null sessions map yields an empty list. Otherwise this is a live view of the map's values.
    */
   public Collection<SessionInformation> getSessions()
   {
      if (this.sessions != null)
      {
         return this.sessions.values();
      }
      return Collections.emptyList();
   }

   /**
    * Unlike getSessions, this may return null.
    */
   public Map<String, SessionInformation> getSessionsMap()
   {
      return this.sessions;
   }

   public ResponseSequence getResponseSequence()
   {
      return this.responseSequence;
   }

   public boolean isDirtyForNewSessions()
   {
      return this.dirty;
   }

   public boolean isBlockedForNewSessions()
   {
      return this.blockedNew;
   }

   /**
    * With no previous state, any update is accepted.
    */
   public static boolean acceptUpdate(MachineState previous, ResponseSequence responseSequence)
   {
      if(previous == null)
         return true;
      return ResponseSequence.acceptUpdate(previous.getResponseSequence(), responseSequence);
   }

   /**
    * Populate listSessionIDsBySID with a listing of session IDs by SID based upon the input
    * set of SIDs.  We do this by traversing the sessions and, for every input SID that
    * matches the session's user SID, broker user SID (for unauthenticated access) or one
    * of its group SIDs, we add the session ID to the list kept for that SID.
    * 
    * @param sidsToFind Set of SIDs.
    * @param listSessionIDsBySID List of session IDs hashed by SID.
    * @param sessionType Type of the session we're looking for.  When checking to see if we
    *                    should connect the session id to the SID, the session type must match
    *                    this value.
    * @param formatScaSessionIDAsUUID Whether session IDs are added as name based UUID strings.
    */
   public void populateSessionIDInfoBySID(final Collection<String> sidsToFind, Map<String, List<String>> listSessionIDsBySID, final SessionType sessionType, boolean formatScaSessionIDAsUUID)
   {
      List<String> ids = null;
      // Requires a non-null sessions map; unlike getSessions, there is no null guard here.
      for (SessionInformation session : this.sessions.values())
      {
         if (!session.isConnectedOrDisconnected() || !session.getSessionType().equals(sessionType))
         {
            // We skip any sessions that are not in the connected or disconnected state or that
            // are of the wrong session type for this chunk of code.
            continue;
         }
         String userSID = session.getUserSID();
         final List<String> groupSIDs = session.getGroupSIDs();
         for (String sidToFind : sidsToFind)
         {
            // A session matching several input SIDs is added to each of their lists. A SID
            // repeated in sidsToFind adds the same id twice to one list.
            if (sidToFind.equals(userSID) ||
                (session.isUnauthenticatedAccess() && sidToFind.equals(session.getBrokerUserSID())) ||
                (groupSIDs != null && groupSIDs.contains(sidToFind)))
            {
               // The list is created as soon as a SID matches, so a matched SID with no SCA
               // session id still ends up with an empty list.
               ids = listSessionIDsBySID.get(sidToFind);
               if (ids == null)
               {
                  ids = new ArrayList<String>();
                  listSessionIDsBySID.put(sidToFind,ids);
               }
               String sessionId = session.getScaSessionId();
               if (sessionId != null)
               {
                  if (formatScaSessionIDAsUUID)
                  {
                     ids.add(generateUUIDString(sessionId));
                  }
                  else
                  {
                     ids.add(sessionId);
                  }
               }
            }
         }
      }
   }
   
   public static String generateUUIDString(String...s)
   {
      // Joins the parts with "|" and builds a name-based (MD5) UUID, so the same input always
      // gives the same UUID. For example, ("a", "b") hashes "a|b". Bytes use the platform default
      // charset.
      return UUID.nameUUIDFromBytes(String.join("|", s).getBytes()).toString();
   }
}
