/*
 * Builds agent lifecycle and session notifications in two forms: Event objects that carry an
 * attribute map, and JSON strings. Each Event builder starts a fresh HashMap and fills it from
 * shared helpers in a fixed order: source and ack, then machine and pool, then session identity,
 * then session durations for disconnect and logoff. It then wraps the map in an Event of the
 * matching EventType. The JSON path carries only the machine name plus session data. eventStr cuts
 * the name to its first dotted label, picks a private builder by AgentEventType, and each builder
 * ends in eventJsonStr.
 */
package com.solbevo.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class AgentEventFactory
{
    private static Logger log = Logger.getLogger(AgentEventFactory.class);

    /**
     * Selects the JSON builder in eventStr, where each of the eight constants has its own case; a
     * null value makes that switch throw NullPointerException before any case runs.
     */
    public enum AgentEventType
    {
        AGENT_CONNECTED,
        AGENT_DISCONNECTED,
        AGENT_ENDED,
        AGENT_PENDING_EXPIRED,
        AGENT_PENDING,
        AGENT_RECONFIGURED,
        AGENT_SHUTDOWN,
        AGENT_STARTUP;
    }

    /**
     * Used only by the Event builders, so none of the JSON strings carry source or ack.
     */
    private static void addCommonAttributes(Map<String, Object> attrs)
    {
        attrs.put(EventAttribute.PROP_SOURCE.toString(), AgentEventFactory.class.getName());
        attrs.put(EventAttribute.PROP_ACK.toString(), Boolean.TRUE);
    }

    /**
     * Values go into the map as given, and HashMap accepts nulls, so a missing id or pool id is
     * stored as a null entry rather than rejected.
     */
    private static void addDesktopAttributes(String name, String id, String poolId, Map<String, Object> attrs)
    {
        attrs.put(EventAttribute.PROP_MACHINE_ID.toString(), id);
        attrs.put(EventAttribute.PROP_MACHINE_NAME.toString(), name);
        attrs.put(EventAttribute.PROP_POOL_ID.toString(), poolId);
    }

    private static void addSessionAttributes(Session session, Map<String, Object> attrs)
    {
        // The SID is upper-cased when present and stays null when absent, so a missing SID does
        // not fail the event.
        attrs.put(EventAttribute.PROP_USER_SID.toString(), session.getUserSID() != null ? session.getUserSID().toUpperCase() : null);
        // String concatenation turns a null domain or username into the text "null", so domain
        // null and user "bob" give "null\bob"; session itself and its session type must be
        // non-null or the next line throws.
        String user_display = session.getDomainName() + "\\" + session.getUsername();
        attrs.put(EventAttribute.PROP_USER_DISPLAY.toString(),user_display);
        attrs.put(EventAttribute.PROP_AGENT_SESSION_TYPE.toString(), session.getSessionType().toString());
    }

    private static void addSessionTimes(Session session, Map<String, Object> attrs)
    {
        // Both lengths use the session's disconnect time as it stands at the call and are narrowed
        // to int; for start 100, connect 400 and disconnect 1000 the current length is 600 and the
        // total 900, so total exceeds current whenever start precedes connect.
        attrs.put(EventAttribute.PROP_AGENT_CURRENT_SESSION_LENGTH.toString(), (int)(session.getDisconnectTime() - session.getConnectTime()));
        attrs.put(EventAttribute.PROP_AGENT_TOTAL_LOGIN_LENGTH.toString(), (int)((session.getDisconnectTime() - session.getStartTime())));
    }

    //    ** Start/Resume
    //    * ATTRIBUTES: PROP_SOURCE - name of this factory class
    //    *             PROP_ACK - always TRUE
    //    *             PROP_MACHINE_ID - ID of machine
    //    *             PROP_MACHINE_NAME - Name of machine
    //    *             PROP_POOL_ID - ID of pool

    public static Event startupEvent(String name, String id, String poolId)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addCommonAttributes(attrs);
        addDesktopAttributes(name, id, poolId, attrs);
        // The machine name is passed twice, once inside the map and once as the Event's third
        // argument.
        return new Event(EventType.AGENT_STARTUP, attrs, name);
    }

    public static Event resumeEvent(String name, String id, String poolId)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addCommonAttributes(attrs);
        addDesktopAttributes(name, id, poolId, attrs);
        // Same attributes as startup, differing only in type; AGENT_RESUME has no AgentEventType
        // constant, so this event has no JSON form.
        return new Event(EventType.AGENT_RESUME, attrs, name);
    }

    //    ** Session events
    //    * ATTRIBUTES: the Start/Resume attributes, plus
    //    *             PROP_USER_SID - upper-cased SID, or null
    //    *             PROP_USER_DISPLAY - Domain\Username of the session user
    //    *             PROP_AGENT_SESSION_TYPE - type of the session

    public static Event sessionPendingEvent(String name, String id, String poolId, Session session)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addCommonAttributes(attrs);
        addDesktopAttributes(name, id, poolId, attrs);
        // Session data is added after the desktop data; the keys differ, so the order changes no
        // values, but a null session throws here.
        addSessionAttributes(session, attrs);
        return new Event(EventType.AGENT_PENDING, attrs, name);
    }

    public static Event sessionPendingExpiredEvent(String name, String id, String poolId, Session session)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addCommonAttributes(attrs);
        addDesktopAttributes(name, id, poolId, attrs);
        addSessionAttributes(session, attrs);
        return new Event(EventType.AGENT_PENDING_EXPIRED, attrs, name);
    }

    public static Event sessionConnectedEvent(String name, String id, String poolId, Session session)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addCommonAttributes(attrs);
        addDesktopAttributes(name, id, poolId, attrs);
        addSessionAttributes(session, attrs);
        return new Event(EventType.AGENT_CONNECTED, attrs, name);
    }

    public static Event sessionDisconnectedEvent(String name, String id, String poolId, Session session)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addCommonAttributes(attrs);
        addDesktopAttributes(name, id, poolId, attrs);
        addSessionAttributes(session, attrs);
        // Disconnect is one of two session events that also report durations, so the session's
        // disconnect time should already be set for this disconnect.
        addSessionTimes(session, attrs);
        return new Event(EventType.AGENT_DISCONNECTED, attrs, name);
    }

    public static Event reconnectedEvent(String name, String id, String poolId, Session session)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addCommonAttributes(attrs);
        addDesktopAttributes(name, id, poolId, attrs);
        addSessionAttributes(session, attrs);
        // Carries the same attributes as connected; AGENT_RECONNECTED has no AgentEventType
        // constant, so eventStr cannot produce it.
        return new Event(EventType.AGENT_RECONNECTED, attrs, name);
    }

    //    ** Logoff event
    //    * ATTRIBUTES: the session event attributes, plus
    //    *             PROP_AGENT_CURRENT_SESSION_LENGTH - disconnect time minus connect time
    //    *             PROP_AGENT_TOTAL_LOGIN_LENGTH - disconnect time minus start time

    public static Event sessionEndedEvent(String name, String id, String poolId, Session session)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addCommonAttributes(attrs);
        addDesktopAttributes(name, id, poolId, attrs);
        addSessionAttributes(session, attrs);
        // Uses the same duration helper as disconnect, so both events report lengths measured up
        // to the session's stored disconnect time.
        addSessionTimes(session, attrs);
        return new Event(EventType.AGENT_ENDED, attrs, name);
    }

    //    ** Shutdown event
    //    * ATTRIBUTES: PROP_SOURCE - name of this factory class
    //    *             PROP_ACK - always TRUE
    //    *             PROP_MACHINE_ID - ID of machine
    //    *             PROP_MACHINE_NAME - Name of machine
    //    *             PROP_POOL_ID - ID of pool

    public static Event shutdownEvent(String name, String id, String poolId)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addCommonAttributes(attrs);
        addDesktopAttributes(name, id, poolId, attrs);
        return new Event(EventType.AGENT_SHUTDOWN, attrs, name);
    }

    //    ** Reconfigured event
    //    * ATTRIBUTES: PROP_SOURCE - name of this factory class
    //    *             PROP_ACK - always TRUE
    //    *             PROP_MACHINE_ID - ID of machine
    //    *             PROP_MACHINE_NAME - Name of machine
    //    *             PROP_POOL_ID - ID of pool

    public static Event reconfiguredEvent(String name, String id, String poolId)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addCommonAttributes(attrs);
        addDesktopAttributes(name, id, poolId, attrs);
        // Built the same way as startup and shutdown; only the EventType tells these three events
        // apart.
        return new Event(EventType.AGENT_RECONFIGURED, attrs, name);
    }

    public static Event applicationLaunchFailedEvent(String name, String id, String poolId, String application, String sessionId)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addCommonAttributes(attrs);
        addDesktopAttributes(name, id, poolId, attrs);

        // The only attribute beyond the machine attributes; no session attributes are added, since
        // only a session id string is supplied.
        attrs.put(EventAttribute.PROP_APPLICATION_EXECUTABLE.toString(), application);

        Event ev = new Event(EventType.AGENT_APPLICATION_LAUNCH_FAILED, attrs, name);
        // The session id is set on the finished Event through its put method instead of through
        // the map given to the constructor.
        ev.put(EventAttribute.PROP_SESSION_ID.toString(), sessionId);
        return ev;
    }

    /**
     * The JSON builders use this in place of the desktop helper, so their output has the machine
     * name but no machine id or pool id.
     */
    private static void addMachineNameAttributes(String name, Map<String, Object> attrs)
    {
        attrs.put(EventAttribute.PROP_MACHINE_NAME.toString(), name);
    }

    /**
     * The type is written as the decimal text of ev.getId(), not as a JSON number. The attribute map is
     * converted as-is, so null values appear as JSON nulls.
     */
    private static String eventJsonStr(EventType ev, Map<String, Object> attrsMap)
    {
        // A new ObjectMapper is created on every call; nothing is shared between calls.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode eventJsonNode = mapper.createObjectNode();
        ObjectNode eventNode = (ObjectNode) eventJsonNode;
        // valueToTree maps each entry by its Java type, so the Integer durations become JSON
        // numbers and the names become JSON strings; key order inside "attributes" follows HashMap
        // iteration and is not fixed.
        JsonNode attrsJsonNode = mapper.valueToTree(attrsMap);

        eventNode.put("type", Integer.toString(ev.getId()));
        // ObjectNode keeps insertion order, so "type" is always written before "attributes".
        eventNode.put("attributes", attrsJsonNode);
        return eventNode.toString();
    }

    /**
     * The only public JSON builder; a caller that uses it directly skips eventStr's trimming, so a
     * dotted name is kept whole.
     */
    public static String startupEventJsonStr(String name)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addMachineNameAttributes(name, attrs);
        return eventJsonStr(EventType.AGENT_STARTUP, attrs);
    }

    /**
     * The private session builders below all require a non-null session, which the session helper
     * dereferences.
     */
    private static String sessionPendingEventJsonStr(String name, Session session)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addMachineNameAttributes(name, attrs);
        addSessionAttributes(session, attrs);
        return eventJsonStr(EventType.AGENT_PENDING, attrs);
    }

    private static String sessionPendingExpiredEventJsonStr(String name, Session session)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addMachineNameAttributes(name, attrs);
        addSessionAttributes(session, attrs);
        return eventJsonStr(EventType.AGENT_PENDING_EXPIRED, attrs);
    }

    private static String sessionConnectedEventJsonStr(String name, Session session)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addMachineNameAttributes(name, attrs);
        addSessionAttributes(session, attrs);
        return eventJsonStr(EventType.AGENT_CONNECTED, attrs);
    }

    private static String sessionDisconnectedEventJsonStr(String name, Session session)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addMachineNameAttributes(name, attrs);
        addSessionAttributes(session, attrs);
        // Adds durations like its Event counterpart, so disconnect and logoff are the only JSON
        // forms with numeric attributes.
        addSessionTimes(session, attrs);
        return eventJsonStr(EventType.AGENT_DISCONNECTED, attrs);
    }

    private static String sessionEndedEventJsonStr(String name, Session session)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addMachineNameAttributes(name, attrs);
        addSessionAttributes(session, attrs);
        addSessionTimes(session, attrs);
        return eventJsonStr(EventType.AGENT_ENDED, attrs);
    }

    /**
     * Shutdown, startup and reconfigured JSON carry only the machine name, so eventStr passes no
     * session to them.
     */
    private static String shutdownEventJsonStr(String name)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addMachineNameAttributes(name, attrs);
        return eventJsonStr(EventType.AGENT_SHUTDOWN, attrs);
    }

    private static String reconfiguredEventJsonStr(String name)
    {
        Map<String, Object> attrs = new HashMap<String, Object>();
        addMachineNameAttributes(name, attrs);
        return eventJsonStr(EventType.AGENT_RECONFIGURED, attrs);
    }


    public static String eventStr(AgentEventType t, String name, Session session) throws RuntimeException
    {

        // keep only the first label of a dotted machine name
        if (name != null) {
            // split takes a regex, and "\\." matches a literal dot, so "host.a.b" becomes "host",
            // "" stays "", and ".x" becomes ""; a name of only dots splits into an empty array, so
            // names[0] throws ArrayIndexOutOfBoundsException.
            String[] names = name.split("\\.");
            name = names[0];
        }
        String eventJson = null;
        // The session is read only by the five session kinds, so it may be null for shutdown,
        // startup and reconfigured.
        switch (t) {
            case AGENT_CONNECTED:
                eventJson = AgentEventFactory.sessionConnectedEventJsonStr(name,session);
                break;
            case AGENT_DISCONNECTED:
                eventJson = AgentEventFactory.sessionDisconnectedEventJsonStr(name,session);
                break;
            case AGENT_ENDED:
                eventJson = AgentEventFactory.sessionEndedEventJsonStr(name,session);
                break;
            case AGENT_PENDING_EXPIRED:
                eventJson = AgentEventFactory.sessionPendingExpiredEventJsonStr(name,session);
                break;
            case AGENT_PENDING:
                eventJson = AgentEventFactory.sessionPendingEventJsonStr(name,session);
                break;
            case AGENT_SHUTDOWN:
                eventJson = AgentEventFactory.shutdownEventJsonStr(name);
                break;
            case AGENT_STARTUP:
                eventJson = AgentEventFactory.startupEventJsonStr(name);
                break;
            case AGENT_RECONFIGURED:
                eventJson = AgentEventFactory.reconfiguredEventJsonStr(name);
                break;
            // No current constant reaches this branch; a constant added to AgentEventType without
            // its own case lands here and throws with the constant's name.
            default:
                throw new RuntimeException("Unknown Event type:" + t);
        }
        // Every path that reaches here has assigned a builder's result, so the null initial value
        // is always replaced.
        return eventJson;
    }


}
