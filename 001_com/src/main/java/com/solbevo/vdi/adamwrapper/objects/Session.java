/*
 * Holds an immutable snapshot of one desktop session, including user, pool, VM, state, protocol,
 * timing and identity SIDs, all fixed by the constructor. getDuration and getLastSessionDuration
 * turn the timing fields into human-readable text. getDuration reads the current clock, so
 * toString, which calls it, gives different output over time. SESSION_COMPARATOR orders sessions
 * by username and then by desktopPoolDN.
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * The Session class indicates information of a CS session.
 * 
 */
public class Session {

	public enum CONNECTION_STATE {
		CONNECTED, DISCONNECTED
	};

	private final String id; // session ID
	private final String username; // username of the user in session
	private final String desktopPoolDN; // entitled desktop pool
	private final String vmDNS; // VM name
	private final Date startTime; // session start time
	/**
	 * getLastSessionDuration treats this value as milliseconds, and a negative value there means
	 * it has no duration to show.
	 */
	private final long lastSessionTicks; // session previous duration
	private final String protocol;
	private final CONNECTION_STATE state;
	private final String guestCN;
	private final static String CLOCK_SKEW = "Clock Skewed";
	private static final long msecInMin = 1000 * 60;
	private final static String ZERO_MINUTES = "0 minutes";
	private final List<String> groupSids;
	private final String connectionId;
	private final String locationId;
	private final String securityServerName;
	private final String brokerUserSid;
	private final String userSid;
	private String poolDN;
	private final String sessionType;

	public Session(String username, String desktopPoolDN, String vmDNS, String sessionID, CONNECTION_STATE state,
			Date startTime, long lastSessionTicks, String protocol, String vmCN, List<String> groupSids,
			String connectionId, String locationId, String securityServerName, String brokerUserSid, String userSid,
			String poolDN, String sessionType) {
		this.username = username;
		this.vmDNS = vmDNS;
		this.desktopPoolDN = desktopPoolDN;
		this.startTime = startTime;
		this.lastSessionTicks = lastSessionTicks;
		this.id = sessionID;
		this.state = state;
		this.protocol = protocol;
		this.guestCN = vmCN;
		this.groupSids = groupSids;
		this.connectionId = connectionId;
		this.locationId = locationId;
		this.securityServerName = securityServerName;
		this.brokerUserSid = brokerUserSid;
		this.userSid = userSid;
		this.poolDN = poolDN;
		this.sessionType = sessionType;
	}

	public String getId() {
		return id;
	}

	public String getDesktopPoolDN() {
		return desktopPoolDN;
	}

	public void setDesktopPoolDN(String desktopPoolDN) {
		// Intentionally a no-op; the pool DN is fixed at construction.
	}

	public Date getStartTime() {
		return startTime;
	}

	public long getLastSessionTicks() {
		return lastSessionTicks;
	}

	public String getUsername() {
		return username;
	}

	public String getVmDNS() {
		return vmDNS;
	}

	public CONNECTION_STATE getConnectionState() {
		return state;
	}

	public String getProtocol() {
		return protocol;
	}

	/**
	 * A null startTime leaves the duration at 0, so the result is "0 minutes". A start time later
	 * than the local clock gives a negative difference and "Clock Skewed".
	 */
	public String getDuration() {
		long duration = 0;
		if (startTime != null) {
			duration = System.currentTimeMillis() - startTime.getTime();
		}
		if (duration < 0) {
			return CLOCK_SKEW;
		}
		// truncate to whole minutes
		duration = Math.round(duration / msecInMin) * msecInMin;
		if (duration == 0) {
			return ZERO_MINUTES;
		}
		// The two true flags suppress leading and trailing zero units, so an hour and five minutes
		// prints as "1 hour 5 minutes" with no days or seconds.
		return DurationFormatUtils.formatDurationWords(duration, true, true);
	}

	/**
	 * No truncation to minutes is done here, so 90000 prints as "1 minute 30 seconds".
	 */
	public String getLastSessionDuration() {
		if (lastSessionTicks < 0) {
			return "";
		}
		if (lastSessionTicks == 0) {
			return ZERO_MINUTES;
		}
		return DurationFormatUtils.formatDurationWords(lastSessionTicks, true, true);
	}

	public String getGuestCN() {
		return guestCN;
	}

	public List<String> getGroupSidsList() {
		return groupSids;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" SESSION ID:" + getId() + " User:" + getUsername() + " DesktopPoolDN:" + getDesktopPoolDN()
				+ " VM_DNS:" + getVmDNS() + " START_TIME:" + getStartTime() + " STATE:"
				+ getConnectionState() + " PROTOCOL:" + getProtocol() + " Duration:" + getDuration() + " LastSessionTicks:"
                + getLastSessionTicks() + " LastSessionDuration:" + getLastSessionDuration() + " GroupSids:" + getGroupSidsList()
				+ " ConnectionId:" + getConnectionId() + " SecurityServerName:" + getSecurityServerName() + " UserSID:" + getUserSid());
		return sb.toString();
	}

	private static class SessionComparator implements Comparator<Session> {

		/**
		 * Compare two Session objects for use of sorting The sort order is
		 * username (ascending), pool (ascending)
		 */
		@Override
		public int compare(Session session1, Session session2) {
			// A non-zero username comparison decides the order, and only equal usernames fall
			// through to the pool DN.
			int comp = Utility.compare(session1.getUsername(), session2.getUsername(), true);
			if (comp != 0) {
				return comp;
			}
			comp = Utility.compare(session1.getDesktopPoolDN(), session2.getDesktopPoolDN(), true);
			return comp;
		}
	}

	public static SessionComparator SESSION_COMPARATOR = new SessionComparator();

	public String getConnectionId() {
		return this.connectionId;
	}

	public String getSecurityServerName() {
		return securityServerName;
	}

	public String getBrokerUserSid() {
		return brokerUserSid;
	}

	public String getUserSid() {
		return userSid;
	}

	public String getPoolDN() {
		return poolDN;
	}

	public String getLocationId() {
		return locationId;
	}

	/**
	 * @return the sessionType
	 */
	public String getSessionType() {
		return sessionType;
	}

}
