/*
 * Builds agent message content as strings and maps. The XML fragments for installed applications,
 * icons and the periodic agent status are assembled with StringBuilder, and text values go through
 * esc. The per-session notification property maps all start from the shared sessionMap, and each
 * then sets its own state plus the few properties that state changes. Session counts for both the
 * status XML and the maps come from countSessions. Every method is static and keeps no state, and
 * each map call gets a new random EVENTID.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.AgentResponseCodes;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionType;
import com.solbevo.vdi.commonobjects.AgentLoadBalancePreference;
import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.commonobjects.InstalledApplication;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Message content shared by the JMS (XML) and MQTT (JSON) message factories: the application,
 * icon and asynchronous notification XML bodies, and the session notification properties as a
 * map of property name to value.
 */
public class AgentCommonMessageFactory {

    /**
     * Null becomes an empty element body instead of the text null, and markup characters are
     * escaped for XML 1.0; for example, a&b becomes a&amp;b.
     */
    protected static String esc(String value) {
        return value == null ? "" : StringEscapeUtils.escapeXml10(value);
    }

    /**
     * The installed applications, each with its registered file types and, when the icons map has
     * one for its executable, the hash of its icon.
     */
    public static String listApplicationXml(List<InstalledApplication> applications, Map<String, Icon> icons) {
        StringBuilder xml = new StringBuilder();
        xml.append("<APPLICATIONS>");
        // A null list still yields the empty APPLICATIONS wrapper element.
        if (applications != null) {
            for (InstalledApplication app : applications) {
                xml.append("<APPLICATION>");
                xml.append("<DISPLAYNAME>").append(esc(app.getDisplayName())).append("</DISPLAYNAME>");
                xml.append("<EXECUTABLEPATH>").append(esc(app.getExecutablePath())).append("</EXECUTABLEPATH>");
                xml.append("<STARTDIRECTORY>").append(esc(app.getStartDirectory())).append("</STARTDIRECTORY>");
                xml.append("<PARAMETERS>").append(esc(app.getParameters())).append("</PARAMETERS>");
                xml.append("<PUBLISHER>").append(esc(app.getPublisher())).append("</PUBLISHER>");
                xml.append("<VERSION>").append(esc(app.getVersion())).append("</VERSION>");
                // Icons are looked up by executable path; with no map or no match, ICONHASH is
                // left out rather than written empty.
                Icon icon = icons == null ? null : icons.get(app.getExecutablePath());
                if (icon != null) {
                    xml.append("<ICONHASH>").append(esc(icon.getId())).append("</ICONHASH>");
                }
                // REGISTERED-EXTENSIONS is always written, and is empty when the app has no
                // extensions; each entry's key becomes VALUE and its value becomes FRIENDLYNAME.
                xml.append("<REGISTERED-EXTENSIONS>");
                if (app.getExtensions() != null) {
                    for (Map.Entry<String, String> e : app.getExtensions().entrySet()) {
                        xml.append("<EXTENSION><VALUE>").append(esc(e.getKey())).append("</VALUE><FRIENDLYNAME>")
                                .append(esc(e.getValue())).append("</FRIENDLYNAME></EXTENSION>");
                    }
                }
                xml.append("</REGISTERED-EXTENSIONS>");
                xml.append("</APPLICATION>");
            }
        }
        xml.append("</APPLICATIONS>");
        return xml.toString();
    }

    /**
     * The icons with their images in Base64. iconData, when given, is a ready XML fragment added
     * after them.
     */
    public static String getIconsXml(List<Icon> icons, String iconData) {
        StringBuilder xml = new StringBuilder();
        xml.append("<ICONS>");
        if (icons != null) {
            for (Icon icon : icons) {
                xml.append("<ICON>");
                xml.append("<ICONHASH>").append(esc(icon.getId())).append("</ICONHASH>");
                // ICONDATA is left out for an icon without image bytes, while WIDTH and HEIGHT are
                // always written.
                if (icon.getImageData() != null) {
                    xml.append("<ICONDATA>").append(Base64.getEncoder().encodeToString(icon.getImageData()))
                            .append("</ICONDATA>");
                }
                xml.append("<WIDTH>").append(icon.getWidth()).append("</WIDTH>");
                xml.append("<HEIGHT>").append(icon.getHeight()).append("</HEIGHT>");
                xml.append("</ICON>");
            }
        }
        // iconData is appended without escaping, so it must already be well-formed XML; it lands
        // inside ICONS after every ICON element.
        if (iconData != null) {
            xml.append(iconData);
        }
        xml.append("</ICONS>");
        return xml.toString();
    }

    /**
     * The state of the agent and of all its sessions, sent at intervals and on request.
     * additionalXmlProperties, when given, is added as it stands.
     */
    public static String asyncNotificationMessageXml(long agentStartTime, String dnsName,
            Map<String, Integer> protocols, String domainName, List<Session> sessions, int maxSessions,
            boolean terminalServicesSupported, String versionString, String buildString, String platform,
            String osVersionMajor, String osVersionMinor, int loadIndex, AgentLoadBalancePreference lbPref,
            AgentResponseCodes.AgentErrorCode errorCode, StringBuilder additionalXmlProperties) {
        StringBuilder xml = new StringBuilder();
        // countSessions fills slots 0 to 3 with connected, disconnected, pending and total counts,
        // which is why SESSIONCOUNT reads slot 3. For example, two connected sessions and one in
        // another state give 2, 0, 1 and 3.
        int[] counts = countSessions(sessions);
        xml.append("<PLATFORM>").append(esc(platform)).append("</PLATFORM>");
        xml.append("<OSVERMAJOR>").append(esc(osVersionMajor)).append("</OSVERMAJOR>");
        xml.append("<OSVERMINOR>").append(esc(osVersionMinor)).append("</OSVERMINOR>");
        xml.append("<VERSION>").append(esc(versionString)).append("</VERSION>");
        xml.append("<BUILD>").append(esc(buildString)).append("</BUILD>");
        xml.append("<TERMINALSERVICESENABLED>").append(terminalServicesSupported).append("</TERMINALSERVICESENABLED>");
        xml.append("<STARTTIME>").append(agentStartTime).append("</STARTTIME>");
        // ACCEPTINGCONNECTIONS is always TRUE here, whatever maxSessions or the session count is.
        xml.append("<ACCEPTINGCONNECTIONS>TRUE</ACCEPTINGCONNECTIONS>");
        xml.append("<MAXSESSIONS>").append(maxSessions).append("</MAXSESSIONS>");
        xml.append("<SESSIONCOUNT>").append(counts[3]).append("</SESSIONCOUNT>");
        xml.append("<PENDINGSESSIONCOUNT>").append(counts[2]).append("</PENDINGSESSIONCOUNT>");
        xml.append("<CONNECTEDSESSIONCOUNT>").append(counts[0]).append("</CONNECTEDSESSIONCOUNT>");
        xml.append("<DISCONNECTEDSESSIONCOUNT>").append(counts[1]).append("</DISCONNECTEDSESSIONCOUNT>");
        if (protocols != null) {
            // negotiate: a session's protocol details (its port, host and token) come with the
            // StartSession answer, which the broker reads only for a protocol in this state.
            for (Map.Entry<String, Integer> p : protocols.entrySet()) {
                // Each map value is written as the port; for example, an entry with value 4172
                // becomes a PROTOCOL element with that name, PORT 4172 and STATUS negotiate.
                xml.append("<PROTOCOL><NAME>").append(esc(p.getKey())).append("</NAME><PORT>").append(p.getValue())
                        .append("</PORT><STATUS>negotiate</STATUS></PROTOCOL>");
            }
        }
        xml.append("<DOMAIN><NAME>").append(esc(domainName)).append("</NAME></DOMAIN>");
        xml.append("<SERVERDNSNAME>").append(esc(dnsName)).append("</SERVERDNSNAME>");
        // A null preference is sent as NONE rather than being left out.
        xml.append("<LBPREFERENCE>").append(lbPref == null ? AgentLoadBalancePreference.NONE.name() : lbPref.name())
                .append("</LBPREFERENCE>");
        // LOADINDEX is written only for values 0 through 100, so -1 or 101 leaves the element out.
        if (loadIndex >= 0 && loadIndex <= 100) {
            xml.append("<LOADINDEX>").append(loadIndex).append("</LOADINDEX>");
        }
        if (errorCode != null) {
            xml.append("<ERRORCODE>").append(errorCode.name()).append("</ERRORCODE>");
        }
        if (sessions != null) {
            for (Session s : sessions) {
                xml.append("<SESSION>");
                xml.append("<STARTTIME>").append(s.getStartTime()).append("</STARTTIME>");
                xml.append("<USERDN>").append(esc(s.getUserDN())).append("</USERDN>");
                xml.append("<DOMAINNAME>").append(esc(s.getDomainName())).append("</DOMAINNAME>");
                xml.append("<USERNAME>").append(esc(s.getUsername())).append("</USERNAME>");
                xml.append("<CONNECTIONID>").append(esc(s.getConnectionID())).append("</CONNECTIONID>");
                xml.append("<SESSIONID>").append(esc(s.getSessionID())).append("</SESSIONID>");
                // STATE and SESSIONTYPE are appended as the values stand, not through esc.
                xml.append("<STATE>").append(s.getState()).append("</STATE>");
                xml.append("<CLIENTADDRESS>").append(esc(s.getClientAddress())).append("</CLIENTADDRESS>");
                xml.append("<PROTOCOL>").append(esc(s.getSessionProtocol())).append("</PROTOCOL>");
                xml.append("<SESSIONTYPE>").append(s.getSessionType()).append("</SESSIONTYPE>");
                xml.append("<SESSIONGUID>").append(esc(s.getGuid())).append("</SESSIONGUID>");
                xml.append("</SESSION>");
            }
        }
        // Appended after all SESSION elements, as given and without escaping.
        if (additionalXmlProperties != null) {
            xml.append(additionalXmlProperties);
        }
        return xml.toString();
    }

    /**
     * Connected, disconnected, pending (every other state) and total session counts.
     */
    protected static int[] countSessions(List<Session> sessions) {
        // Slot 0 holds connected sessions, slot 1 disconnected, slot 2 every other state and slot
        // 3 the list size; a null list leaves all four slots at zero.
        int[] counts = new int[4];
        if (sessions != null) {
            for (Session s : sessions) {
                // Connected is tested first, so a session reporting both connected and
                // disconnected counts only as connected; slots 0 to 2 therefore add up to slot 3.
                if (s.isSessionConnected()) {
                    counts[0]++;
                } else if (s.isSessionDisconnected()) {
                    counts[1]++;
                } else {
                    counts[2]++;
                }
            }
            counts[3] = sessions.size();
        }
        return counts;
    }

    /**
     * The notification properties every session message carries: where it comes from, the
     * session counts and the session itself.
     */
    private static HashMap<String, String> sessionMap(String ipAddress, String ip6Address, String poolDn,
            Session session, List<Session> sessions, String managed, String state) {
        // Values are stored as the caller and session give them, and a HashMap accepts null
        // values.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("DYNAMICIP", ipAddress);
        map.put("DYNAMICIP6", ip6Address);
        map.put("POOLMESSAGETYPE", "AGENTNOTIFICATION");
        map.put("VCMANAGED", managed);
        map.put("POOLDN", poolDn);
        // A new random UUID is made for each map, so two notifications for the same session and
        // state still get different EVENTIDs.
        map.put("EVENTID", UUID.randomUUID().toString());
        int[] counts = countSessions(sessions);
        map.put("CONNECTEDSESSIONCOUNT", String.valueOf(counts[0]));
        map.put("DISCONNECTEDSESSIONCOUNT", String.valueOf(counts[1]));
        map.put("PENDINGSESSIONCOUNT", String.valueOf(counts[2]));
        map.put("SESSIONCOUNT", String.valueOf(counts[3]));
        map.put("APPIDHISTORY", session.getAppIdHistoryAsString());
        map.put("BROKERUSERSID", session.getUserSID());
        map.put("CLIENTADDRESS", session.getClientAddress());
        map.put("CLIENTNAME", session.getClientName());
        map.put("CONNECTIONID", session.getConnectionID());
        map.put("DOMAINNAME", session.getDomainName());
        map.put("LOGGEDINASDOMAIN", session.getLoggedinAsDomain());
        // The TICK properties are the session's times multiplied by 1000; for example, a
        // first-connect time of 1700 becomes 1700000. STARTTIME alone is sent unscaled, next to
        // STARTTICK.
        map.put("FIRSTCONNECTTICK", Long.toString(session.getFirstConnectTime() * 1000L));
        map.put("LASTCONNECTTICK", Long.toString(session.getConnectTime() * 1000L));
        map.put("LASTDISCONNECTTICK", Long.toString(session.getDisconnectTime() * 1000L));
        map.put("LOCATIONID", session.getLocationID());
        // LOGOFFTICK starts as 0, and of the methods here only sessionEndedMessageMap overwrites
        // it.
        map.put("LOGOFFTICK", "0");
        map.put("PROTOCOL", session.getSessionProtocol());
        map.put("SESSIONGUID", session.getGuid());
        map.put("SESSIONID", session.getSessionID());
        // REMOTABLECONTENT is true exactly when the session is not empty.
        map.put("REMOTABLECONTENT", String.valueOf(!session.isSessionEmpty()));
        map.put("PRELAUNCH", String.valueOf(session.isPreLaunchSession()));
        SessionType sessionType = session.getSessionType();
        // With no session type the SESSIONTYPE key is left out entirely instead of holding null.
        if (sessionType != null) {
            map.put("SESSIONTYPE", sessionType.toString());
        }
        map.put("STARTTICK", Long.toString(session.getStartTime() * 1000L));
        map.put("STARTTIME", Long.toString(session.getStartTime()));
        // state is the one value each public wrapper chooses, and the spellings differ: Connected,
        // disconnected, Ended, PENDING, PENDING_EXPIRED and LOCKED are sent exactly as written.
        map.put("STATE", state);
        map.put("USERDN", session.getUserDN());
        map.put("USERNAME", session.getUsername());
        map.put("LOGGEDINASUSER", session.getLoggedinAsUser());
        map.put("USERSID", session.getUserSID());
        return map;
    }

    public static HashMap<String, String> sessionConnectedResponseMap(String ipAddress, String ip6Address,
            String poolDn, Session session, List<Session> sessions, String managed) {
        HashMap<String, String> map = sessionMap(ipAddress, ip6Address, poolDn, session, sessions, managed, "Connected");
        // Only a reconnecting session carries PREVIOUSSESSIONGUID, taken from its previous guid.
        if (session.isReconnectingSession()) {
            map.put("PREVIOUSSESSIONGUID", session.getPreviousGuid());
        }
        return map;
    }

    public static HashMap<String, String> sessionDisconnectedMessageMap(String ipAddress, String ip6Address,
            String poolDn, Session session, List<Session> sessions, String managed) {
        return sessionMap(ipAddress, ip6Address, poolDn, session, sessions, managed, "disconnected");
    }

    public static HashMap<String, String> sessionEndedMessageMap(String ipAddress, String ip6Address,
            String poolDn, Session session, List<Session> sessions, String managed) {
        HashMap<String, String> map = sessionMap(ipAddress, ip6Address, poolDn, session, sessions, managed, "Ended");
        // This overwrites the 0 that sessionMap set; for example, a logoff time of 90 gives 90000.
        map.put("LOGOFFTICK", Long.toString(session.getLogoffTime() * 1000L));
        return map;
    }

    public static HashMap<String, String> sessionPendingMessageMap(String ipAddress, String ip6Address,
            String poolDn, Session session, List<Session> sessions, String managed) {
        return sessionMap(ipAddress, ip6Address, poolDn, session, sessions, managed, "PENDING");
    }

    public static HashMap<String, String> sessionExpiredMessageMap(String ipAddress, String ip6Address,
            String poolDn, Session session, List<Session> sessions, String managed) {
        // sessionMap has already filled the connect ticks from the session, and they are
        // overwritten below, while STARTTICK stays and LOGOFFTICK stays 0.
        HashMap<String, String> map = sessionMap(ipAddress, ip6Address, poolDn, session, sessions, managed,
                "PENDING_EXPIRED");
        // An expired pending session never connected.
        map.put("FIRSTCONNECTTICK", "0");
        map.put("LASTCONNECTTICK", "0");
        map.put("LASTDISCONNECTTICK", "0");
        return map;
    }

    public static HashMap<String, String> sessionLockedMessageMap(String ipAddress, String ip6Address,
            String poolDn, Session session, List<Session> sessions, String managed, String lockId) {
        HashMap<String, String> map = sessionMap(ipAddress, ip6Address, poolDn, session, sessions, managed, "LOCKED");
        // LOCKID is stored as given, even when null, and is the only key this state adds.
        map.put("LOCKID", lockId);
        return map;
    }
}
