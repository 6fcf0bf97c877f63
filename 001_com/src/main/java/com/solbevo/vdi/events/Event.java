package com.solbevo.vdi.events;

import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One event: its type and named attributes (keyed by {@link EventAttribute#name} or any other
 * name). A new event carries its type, module, severity, time, source and node.
 */
public class Event {

    /** Resource bundle of the message templates, keyed by event type name. */
    public static final String MESSAGES_BUNDLE = "com.solbevo.vdi.events.EventMessages";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");
    private static final Logger systemEventLog = Logger.getLogger("SystemEvents");
    private static final String NODE = nodeName();

    /** The attributes, by name. */
    public final Map<String, Object> attributes = new LinkedHashMap<>();

    /**
     * @param type       the kind of event; null for an event read back whose type is in its
     *                   attributes
     * @param attributes attributes to start with, may be null
     * @param source     who raised the event
     */
    public Event(EventType type, Map<String, ?> attributes, String source) {
        if (type != null) {
            put(EventAttribute.PROP_TYPE, type.name());
            put(EventAttribute.PROP_MODULE, type.getModule());
            put(EventAttribute.PROP_SEVERITY, type.getSeverity().name());
        }
        put(EventAttribute.PROP_TIME, new Date());
        put(EventAttribute.PROP_NODE, NODE);
        if (source != null) {
            put(EventAttribute.PROP_SOURCE, source);
        }
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    /**
     * @return the type named by the TYPE attribute, or null
     */
    public EventType getType() {
        Object t = get(EventAttribute.PROP_TYPE);
        if (t == null) {
            return null;
        }
        try {
            return EventType.valueOf(t.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Object put(EventAttribute attribute, Object value) {
        return put(attribute.name, value);
    }

    public Object put(String name, Object value) {
        return attributes.put(name, value);
    }

    public Object get(EventAttribute attribute) {
        return get(attribute.name);
    }

    public Object get(String name) {
        return attributes.get(name);
    }

    public boolean containsKey(EventAttribute attribute) {
        return attributes.containsKey(attribute.name);
    }

    /**
     * @return true when the attribute is set to a value other than null
     */
    public boolean hasAttribute(EventAttribute attribute) {
        return hasAttribute(attribute.name);
    }

    public boolean hasAttribute(String name) {
        return attributes.get(name) != null;
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(attributes.keySet());
    }

    /**
     * @return true when the event has a known type, module, severity and time
     */
    public boolean validate() {
        return getType() != null && hasAttribute(EventAttribute.PROP_MODULE) && hasAttribute(EventAttribute.PROP_SEVERITY)
                && get(EventAttribute.PROP_TIME) instanceof Date;
    }

    /**
     * @return true when the event must reach the event database even if nobody listens now
     */
    public boolean isReliable() {
        EventType type = getType();
        return type != null && type.isReliable();
    }

    /**
     * Renders the message of the event: the template of its type from {@value #MESSAGES_BUNDLE}
     * with each ${Name} replaced by that attribute; without a template, the type followed by
     * the attributes that are not standard columns.
     */
    public String renderDefaultMessage() {
        EventType type = getType();
        String template = null;
        if (type != null) {
            try {
                template = ResourceBundle.getBundle(MESSAGES_BUNDLE).getString(type.name());
            } catch (MissingResourceException e) {
                template = null;
            }
        }
        if (template != null) {
            Matcher m = PLACEHOLDER.matcher(template);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                Object v = get(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v.toString()));
            }
            m.appendTail(sb);
            return sb.toString();
        }
        StringBuilder sb = new StringBuilder(type == null ? "Event" : type.name());
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            EventAttribute a = EventAttribute.fromName(e.getKey());
            if ((a == null || !a.mandatory || isId(a)) && e.getValue() != null) {
                sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Writes the event to the system event log, at the level of its severity.
     */
    public void outputSystemEvent() {
        log(systemEventLog);
    }

    /**
     * Writes the event to the given log: errors as errors, warnings and failed audits as
     * warnings, the rest as information.
     */
    public void log(Logger logger) {
        Object severity = get(EventAttribute.PROP_SEVERITY);
        String s = severity == null ? "" : severity.toString().toUpperCase(Locale.ROOT);
        if (s.equals("ERROR")) {
            logger.error(this);
        } else if (s.equals("WARNING") || s.equals("AUDIT_FAIL")) {
            logger.warn(this);
        } else {
            logger.info(this);
        }
    }

    @Override
    public String toString() {
        return "Event" + attributes;
    }

    private static boolean isId(EventAttribute a) {
        return a.name.endsWith("Id") || a.name.endsWith("SID");
    }

    private static String nodeName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
