/*
 * Represents one logged-in user's HTTP session in the shared list and id-to-session map that its
 * creator passes in; ManagementFilter passes its static collections. Binding the tracker to a
 * session registers it, records the logon time, writes an audit line and sends a login event with
 * the current user count. Unbinding undoes the registration and sends the matching logout event.
 * sessionId and logonTime are set only in valueBound, so their getters return null before binding.
 */
package net.calvero.modules.properOps;

import com.solbevo.vdi.broker.events.loggers.SessionEventLogger;
import com.solbevo.vdi.broker.filters.FilterUtils;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.calvero.pae.profile.model.PAEContext;

import org.apache.commons.lang3.StringUtils;

public class UserSessionTracker implements HttpSessionBindingListener, Serializable {

  private static final Logger LOG = Logger.getLogger(UserSessionTracker.class);
  private final SessionEventLogger events = new SessionEventLogger();

  private static final Logger auditLogger = Logger.getLogger("broker.Audit");

  /**
   * Shared with every other tracker. Each access below synchronizes on the collection itself,
   * matching the locking used by ManagementFilter.
   */
  private List userSessionList = null;
  private Map userSessionMap = null;
  private Date logonTime = null;
  private String userId = null;
  private String userString = null;
  private String sessionId = null;
  private String dspecId = null;
  private String cloudSessionId = null;

  public UserSessionTracker(PAEContext context, List userSessionList, Map userSessionMap) {
    this.userId = context.getUserSID();
    this.userString = context.getUserString();
    this.userSessionList = userSessionList;
    this.userSessionMap = userSessionMap;
    this.dspecId = context.getDspecId();
    this.cloudSessionId = context.getCloudSessionId();

    // The session context is logged when the tracker is built, before it is bound to any session.
    this.events.logSessionContext(context);
  }

  public void valueBound(HttpSessionBindingEvent event) {
    HttpSession session = event.getSession();
    // This public id is the key ManagementFilter uses to find the session in sessionsById when it
    // replies with current sessions.
    this.sessionId = FilterUtils.getOrCreatePublicId(session);


    int usersNow = 0;
    synchronized (this.userSessionList) {
      this.userSessionList.add(this);
      // The size is read inside the lock, so the count includes this tracker. For example, two
      // existing trackers give TotalUsers 3.
      usersNow = this.userSessionList.size();
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Successfully bound UserSessionTracker (userId=" + this.userId + ", sessionId=" + Redact.renderID(this.sessionId) + ")");
    }
    // With a blank id the tracker is still counted in the list, but its session is not mapped, so
    // current-session replies for it carry no capID.
    if (StringUtils.isNotBlank(this.sessionId)) {
      synchronized (this.userSessionMap) {
        this.userSessionMap.put(this.sessionId, session);
      }
    } else {
      LOG.error("Missing id for session in bind event");
    }
    this.logonTime = new Date();

    auditLogger.info("BROKER_LOGON:" + this.userString);

    Event loginEvent = this.events.create(EventType.BROKER_USERLOGGEDIN);
    loginEvent.put("BrokerSessionId", this.sessionId);
    loginEvent.put("TotalUsers", Integer.valueOf(usersNow));
    if (this.dspecId != null) {
      loginEvent.put("DSPECID", this.dspecId);
    }
    if (this.cloudSessionId != null) {
      loginEvent.put("CLOUDSESSIONID", this.cloudSessionId);
    }
    this.events.send(loginEvent);
  }

  public void valueUnbound(HttpSessionBindingEvent event) {
    int usersNow = 0;
    synchronized (this.userSessionList) {
      this.userSessionList.remove(this);
      usersNow = this.userSessionList.size();
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Successfully unbound UserSessionTracker (userId=" + this.userId + ", sessionId=" + Redact.renderID(this.sessionId) + ")");
    }
    if (StringUtils.isNotBlank(this.sessionId)) {
      Object removedSession;
      synchronized (this.userSessionMap) {
        removedSession = this.userSessionMap.remove(this.sessionId);
      }
      // Identity comparison checks that the entry removed belongs to the session being unbound. A
      // mismatch or a missing entry is only logged, and the removal has already happened.
      if (removedSession == event.getSession()) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("Successfully removed session " + Redact.renderID(this.sessionId));
        }
      } else {
        LOG.error("Session tracking error. Session in map: " + removedSession + " doesn't match session event: " + event);
      }
    } else {
      LOG.error("Missing id for session in unbind event");
    }

    auditLogger.info("BROKER_LOGOFF:" + this.userString);

    Event logoutEvent = this.events.create(EventType.BROKER_USERLOGGEDOUT);
    logoutEvent.put("BrokerSessionId", this.sessionId);
    // The count is taken after this tracker's removal. For example, three trackers before
    // unbinding give TotalUsers 2.
    logoutEvent.put("TotalUsers", Integer.valueOf(usersNow));
    if (this.dspecId != null) {
      logoutEvent.put("DSPECID", this.dspecId);
    }
    if (this.cloudSessionId != null) {
      logoutEvent.put("CLOUDSESSIONID", this.cloudSessionId);
    }
    this.events.send(logoutEvent);

    LOG.info("User " + this.userString + " has logged out of VDM");
  }

  public final String getUserId() {
    return this.userId;
  }

  public final Date getLogonTime() {
    return this.logonTime;
  }

  public final String getSessionId() {
    return this.sessionId;
  }
}
