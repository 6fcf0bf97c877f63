package com.solbevo.vdi.agent.vadc;

import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.agent.vadc.task.DisconnectSessionJmsTask;
import com.solbevo.vdi.logger.Logger;

import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Fixed-size pool of XMLAPI_MAX_SESSIONS entries. A session is identified by its index in
 * SessionContainer, and -1 means "no session". Entries are reused and never removed, so an index
 * stays meaningful for the life of the process.
 */
public class XmlApiSessionMgr {
		private static Logger log = Logger.getLogger(XmlApiSessionMgr.class);
		
		//how many sessions to allocate space for
		private static final int XMLAPI_MAX_SESSIONS=1024;		
		
		//how long to consider an ALLOCATED session valid before it can be reclaimed
		private static final int XMLAPI_ALLOCATED_TIMER_MINS=15;
		
		//global session store
		private static Vector<XmlApiSession> SessionContainer = new Vector<XmlApiSession>(XMLAPI_MAX_SESSIONS);
		
		//session idle timer
		private XmlApiSessionIdleTimer sessionIdleTimer=null;
		
		private boolean running=false;

		//singleton instance
		private static final XmlApiSessionMgr instance = new XmlApiSessionMgr();
		public static XmlApiSessionMgr GetInstance() {return instance;}
		
		/**
		 * Every slot is filled once here, so get(i) for any index below XMLAPI_MAX_SESSIONS always
		 * finds an entry.
		 */
		private XmlApiSessionMgr(){
			//add a new entry for each session
			for (int i=0; i<XMLAPI_MAX_SESSIONS; i++){
				SessionContainer.add(new XmlApiSession());
			}
		}
		
		//start/stop
		public synchronized void start(Timer sharedTimer, XmlApiJmsHandler jmsHandler){
			// A second start does nothing: it neither resets sessions nor schedules another idle
			// timer.
			if(running){
				return;
			}
			log.debug("Start vadc session manager.");
			// All entries are freed on start, so sessions left over from before a stop/start cycle
			// no longer resolve.
			for (int i=0; i<XMLAPI_MAX_SESSIONS; i++){
				SessionContainer.get(i).free();
			}
			//start session idle timer thread
			startSessionIdleTimer(sharedTimer, jmsHandler);
			running = true;
		}
		
		/**
		 * Only the idle timer is cancelled here; entries keep their state until the next start
		 * frees them.
		 */
		public synchronized void stop(){
			if(running){
				log.debug("Stop vadc session manager.");
				//stop session idle timer thread
				stopSessionIdleTimer();
				running = false;
			}
		}		
		
		/**
		 * Returns null for -1 or for an index at or past the pool size. Callers must check for -1
		 * from sessionAlloc or sessionGetID before using the entry.
		 */
		public XmlApiSession getSessionEntry(int sessionId){
			if(sessionId==-1){log.error("Session is not allocated"); return null;}//not allocated session
			if(sessionId>=XMLAPI_MAX_SESSIONS){log.error("sessionId=" + sessionId + " is not valid"); return null;}	
			return SessionContainer.get(sessionId);
		}	
		
		private void initializeSessionEntry(
			int sessionId,
			String sessionidResp,
			Timestamp timeStamp,
			XmlApiConfig config
		){
			XmlApiSession entry = getSessionEntry(sessionId);
			if (entry != null){
				entry.initialize(
					sessionId,
					XmlApiSession.XmlApiSessionState.XMLAPI_SESSION_STATE_ALLOCATED,
					sessionidResp,
					timeStamp,
					config
				);
			}
		}
		
		/**
		 * 32 lowercase hex characters: a random UUID with its four hyphens removed.
		 */
		public static String GetNewSessionId(){
			return UUID.randomUUID().toString().replaceAll("-", "");
		}
		
		/**
		 * Search order is a FREE slot, then an AUTHENTICATED slot with negative time remaining,
		 * then an ALLOCATED slot older than 15 minutes. The lowest index wins within each pass,
		 * and -1 means all three passes failed. The timestamp and ID are made once, so every pass
		 * uses the same "now".
		 */
		public synchronized int sessionAlloc(
			XmlApiConfig config
		){
			int i = -1;
			XmlApiSession sessionEntry = null;

			log.debug("Allocation https session");
			
			//get the current time
			Timestamp now = new Timestamp(System.currentTimeMillis());
			
			//get new SessionID
			String sessionidResp = GetNewSessionId();
			
			//try to locate a free session
			for (i=0; i<XMLAPI_MAX_SESSIONS; i++){
				sessionEntry = SessionContainer.get(i);
				//is session free?
				if(sessionEntry.getSessionState()==XmlApiSession.XmlApiSessionState.XMLAPI_SESSION_STATE_FREE){
					//initialize allocated session
					initializeSessionEntry(i, sessionidResp, now, config);
					log.debug("Allocated free sessionId=" + i);
					return i;
				}
			}
			
			//Is there an expired AUTHENTICATED session we can reclaim
			for (i=0; i<XMLAPI_MAX_SESSIONS; i++){
				sessionEntry = SessionContainer.get(i);
				if(sessionEntry.getSessionState()==
					XmlApiSession.XmlApiSessionState.XMLAPI_SESSION_STATE_AUTHENTICATED
				){
					if(sessionEntry.getTimeRemaining()<0){
						//the authenticated session has expired
						initializeSessionEntry(i, sessionidResp, now, config);
						log.debug("Allocated previously authenticated but expired sessionId=" + i);
						return i;
					}
				}
			}
			
			//As a last ditch effort we will reclaim old allocated sessions
			for (i=0; i<XMLAPI_MAX_SESSIONS; i++){
				sessionEntry = SessionContainer.get(i);
				if(sessionEntry.getSessionState()==
					XmlApiSession.XmlApiSessionState.XMLAPI_SESSION_STATE_ALLOCATED
				){
					// 15*60*1000 = 900000 ms. A slot allocated at time t becomes reclaimable only
					// when now > t + 900000, strictly greater.
					if(now.getTime() > 
						sessionEntry.getSessionAllocatedTime().getTime()+(XMLAPI_ALLOCATED_TIMER_MINS*60*1000)
					){
						//we are old enough for this alloc only session,
						//reclaim it
						initializeSessionEntry(i, sessionidResp, now, config);
						log.debug("Allocated previously allocated but expired sessionId=" + i);
						return i;
					}
				}
			}

			//we are no good to allocate anything if we got here
			log.info("No free sessions available");
			return -1;
		}		
		
		/**
		 * Synchronized with sessionAlloc, so a slot cannot be freed while it is being handed out.
		 */
		public synchronized void sessionFree(int sessionId) {
			log.debug("Session with sessionId=" + sessionId + " freed");
			SessionContainer.get(sessionId).free();
		}
		
		/**
		 * Skips matches that are FREE, ALLOCATED for more than 15 minutes, or AUTHENTICATED with
		 * negative time remaining. Skipped entries are not freed; sessionAlloc reclaims them
		 * later. The scan continues after an expired match, so a later valid entry with the same
		 * ID can still be returned.
		 */
		public synchronized int sessionGetID(String sessionidReq) {
			XmlApiSession sessionEntry = null;
			
			// StringUtils.compare treats two nulls as equal, so without this check a null request
			// would match entries whose JSessionID is null.
			if(StringUtils.isEmpty(sessionidReq)){
				log.error("SessionGetID -1");
				return -1;
			}
			log.debug("SessionGetID - "+sessionidReq);

			//attempt to locate the ID for this session
			for (int i=0; i<XMLAPI_MAX_SESSIONS; i++){
				//fetch the sessionEntry from the global array
				sessionEntry = SessionContainer.get(i);
				
				//does JSessionID match?
				if(StringUtils.compare(sessionidReq, sessionEntry.getJSessionID())==0){
					log.debug("Found session match - sessionId=" + i);
					//it is an exact match... but, is it "valid"?
					
					//if this session is free then it is expired!
					if(sessionEntry.getSessionState()==XmlApiSession.XmlApiSessionState.XMLAPI_SESSION_STATE_FREE){
						continue;//this one expired go to the next sessionId					
					}
					
					//if the session is allocated and has aged out skip it
					if(sessionEntry.getSessionState()==XmlApiSession.XmlApiSessionState.XMLAPI_SESSION_STATE_ALLOCATED){
						log.debug("Session with sessionId=" + i + " is allocated");
						//this is ALLOCATED session, has it expired?
						int XMLAPI_ALLOCATED_SESSION_MINS=XMLAPI_ALLOCATED_TIMER_MINS;
						//the session is OLD if it has changed to ALLOCATED 
						//15 minutes ago and the user never authenticated
						long now = System.currentTimeMillis();
						// This is the same 900000 ms window as sessionAlloc's last pass, so an
						// ALLOCATED entry stops resolving at the moment it becomes reclaimable.
						if(now > sessionEntry.getSessionAllocatedTime().getTime()+(XMLAPI_ALLOCATED_SESSION_MINS*60*1000)){
							//it's been 15 minutes since this session has been touched and no user has been authenticated
							log.debug("Session with sessionId=" + i + " timed out");
							continue;//this one expired go to the next sessionId
						}
					}
					
					//if the session is authenticated and has timed out skip it
					if(sessionEntry.getSessionState()==XmlApiSession.XmlApiSessionState.XMLAPI_SESSION_STATE_AUTHENTICATED){
						// A time remaining of exactly 0 still counts as valid, matching the < 0
						// test used when reclaiming in sessionAlloc.
						if(sessionEntry.getTimeRemaining() < 0){
							//this is an AUTHENTICATED session that has expired
							log.debug("Authenticated session with sessionId=" + i + " time out");
							continue;//this one has expired go to the next sessionId
						}					
					}
					
					//no reasons why we can't return the existing session.
					log.debug("Session with sessionId=" + i + " found");
					return i;
				}
			}
			
			//no session found
			log.debug("Session not found");
			return -1;
		}
		
		/**
		 * Counts AUTHENTICATED entries without checking time remaining, so expired but not yet
		 * reclaimed entries are included. A null sid matches entries whose user SID is null.
		 */
		public synchronized int sessionGetTotalUserSessionCount(String sid)
		{
			XmlApiSession sessionEntry = null;
			String sessionSID;
			int nSessions=0;

			for (int i=0; i<XMLAPI_MAX_SESSIONS; i++){
				sessionEntry = SessionContainer.get(i);
				
				if(sessionEntry.getSessionState()
					== XmlApiSession.XmlApiSessionState.XMLAPI_SESSION_STATE_AUTHENTICATED
				){
					sessionSID = sessionEntry.getUserSID();
					if(StringUtils.compare(sessionSID, sid)==0){
						nSessions++;
					}
				}
			}

			log.debug("Session count for SID "+sid+" = "+ nSessions);
			return nSessions;
		}
		
		/**
		 * Adds at most one info per pool entry. Unlike sessionLookupShadowSessionUser, the
		 * per-entry lookup here gets a null shadow session ID.
		 */
		public synchronized List<XmlApiSession.ShadowSessionInfo> sessionGetShadowSessionsSharedWithUser(String userSid) {
			List<XmlApiSession.ShadowSessionInfo> shadowSessionInfos = new LinkedList<>();
			for (int i=0; i<XmlApiSessionMgr.XMLAPI_MAX_SESSIONS; i++){
				XmlApiSession session = XmlApiSessionMgr.SessionContainer.get(i);
				XmlApiSession.ShadowSessionInfo info = session.getShadowSessionsSharedWithUser(null, userSid);
				if (info != null)
					shadowSessionInfos.add(info);
			}
			return shadowSessionInfos;
		}

		/**
		 * Returns the first match in index order, or null when either argument is empty or nothing
		 * matches.
		 */
		public synchronized XmlApiSession.ShadowSessionInfo sessionLookupShadowSessionUser(String shadowSessionId, String userSid) {
			// Check incoming parameters
			if( StringUtils.isEmpty( shadowSessionId )) {
				log.error( "Invalid shadow session ID." );
				return null;
			}
			if( StringUtils.isEmpty( userSid )) {
				log.error( "Invalid shadow user sid." );
				return null;
			}

			for (int i=0; i<XmlApiSessionMgr.XMLAPI_MAX_SESSIONS; i++){
				XmlApiSession session = XmlApiSessionMgr.SessionContainer.get(i);
				XmlApiSession.ShadowSessionInfo info = session.getShadowSessionsSharedWithUser(shadowSessionId, userSid);
				if (info != null)
					return info;
			}
			log.error(String.format("User SID %s doesn't have access to shadow session ID %s", userSid, shadowSessionId));
			return null;
		}

		private void startSessionIdleTimer(Timer sharedTimer, XmlApiJmsHandler jmsHandler) {
			// Cancelling first ensures a restart never leaves two idle tasks scheduled on the
			// shared Timer.
			stopSessionIdleTimer();
			sessionIdleTimer = new XmlApiSessionIdleTimer(sharedTimer, jmsHandler);
		}
		
		private void stopSessionIdleTimer() {
			if(sessionIdleTimer!=null){
				sessionIdleTimer.cancelTimer();
				sessionIdleTimer=null;
			}
		}
		
		//if we find a timed out session, we must close all application
		//sessions
		public synchronized void sessionIdleHandler(
			XmlApiJmsHandler jmsHandler
		){
			// Runs on the shared Timer thread while holding the manager lock, so allocations and
			// lookups wait until the full scan finishes.
			XmlApiSession sessionEntry = null;
			
			log.debug("SessionIdleHandler() thread poll running");
			//go through all the sessions
			for (int i=0; i<XMLAPI_MAX_SESSIONS; i++){
				//fetch the sessionEntry from the global array
				sessionEntry = getSessionEntry(i);
				
				// An idle user's sessions are disconnected and its stored password cleared, but
				// the entry itself is not freed here.
				if(sessionEntry.userIsIdle()){
					log.debug("sessionId=" + i + " detected as inactive, disconnecting all application sessions");
					//in order for the user to get back in there must be no existing sessions
					jmsHandler.disconnectUserSession(
						i, true, true, true, DisconnectSessionJmsTask.DISCONNECT_ADMIN_MANUAL
					);
					
					//clear sensitive data for security
					sessionEntry.setUserPwdEncrypted("");
					sessionEntry.setSSOLocked(true);
				}
				
				//check client for idle timeout
				if(sessionEntry.clientIsIdle()){
					//disconnect all session
					log.debug("Session Client is idle, user session count currently "+sessionGetTotalUserSessionCount(sessionEntry.getUserSID()));
					log.debug("sessionId=" + i + " detected as idle");
					//completely disconnect shadow sessions by logging off, and only disconnect application sessions by disconnecting
					jmsHandler.disconnectUserSession(
						i, true, false, true, DisconnectSessionJmsTask.DISCONNECT_ADMIN_MANUAL
					);
					jmsHandler.disconnectUserSession(
						i, true, true, true, DisconnectSessionJmsTask.DISCONNECT_ADMIN_MANUAL
					);
					// GetInstance returns this same object, and the lock is reentrant, so calling
					// the synchronized sessionFree here does not block.
					XmlApiSessionMgr.GetInstance().sessionFree(i);
				}
			}
		}
		
		//XmlApiSessionIdleTimer
		public static class XmlApiSessionIdleTimer extends TimerTask {
			private static Logger log = Logger.getLogger(XmlApiSessionIdleTimer.class);
			/**
			 * Value is in seconds. The first run comes after 60 s, then every 60000 ms with fixed
			 * delay, so a slow scan pushes the next run back.
			 */
			private static final long SESSION_IDLE_TIMER_INTERNAL=60;//check every minute
			private XmlApiJmsHandler jmsHandler;
			public XmlApiSessionIdleTimer(Timer sharedTimer, XmlApiJmsHandler jmsHandler) {
				if (log.isDebugEnabled()) {
					log.debug("Starting vadc session idle timer.");
				}
				this.jmsHandler = jmsHandler;
				sharedTimer.schedule(this, SESSION_IDLE_TIMER_INTERNAL*1000, SESSION_IDLE_TIMER_INTERNAL*1000);
			}

			/**
			 * TimerTask.cancel removes only this task; the shared Timer keeps running its other
			 * tasks.
			 */
			public void cancelTimer() {
				// Cancel the timer.
				cancel();
				if (log.isDebugEnabled()) {
					log.debug("Request vadc session idle timer cancelled.");
				}
			}

			@Override
			public void run() {
				// Catching here matters: an exception escaping run() ends the Timer thread, and
				// that thread is shared.
				try {
					XmlApiSessionMgr manager= XmlApiSessionMgr.GetInstance();
					manager.sessionIdleHandler(jmsHandler);					
				}catch(Exception ex){
					log.error("Error during session idle timer, error: "+Utils.printExceptionStack(ex));
				}
			}
		}
}
