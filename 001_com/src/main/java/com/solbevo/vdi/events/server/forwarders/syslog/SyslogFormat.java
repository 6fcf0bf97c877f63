/*
 * Builds the single text line that SyslogFileLogger appends for each event, taking severity, time,
 * type and every non-null attribute from the Event.
 */
package com.solbevo.vdi.events.server.forwarders.syslog;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event as one RFC 5424 syslog line: facility local0, the severity from the event, its time,
 * this host, the application name and then the event's attributes.
 */
final class SyslogFormat {

    static final String APP_NAME = "vdi-events";
    /**
     * The priority is facility times 8 plus severity: an error gives 16*8+3 = 131, a warning 132,
     * anything else 134.
     */
    private static final int FACILITY_LOCAL0 = 16;

    private SyslogFormat() {
    }

    /**
     * @return the syslog severity: 3 error, 4 warning (and failed audit), 6 information
     */
    static int severity(Event event) {
        Object s = event.get(EventAttribute.PROP_SEVERITY);
        String severity = s == null ? "" : s.toString().toUpperCase(Locale.ROOT);
        if (severity.equals("ERROR")) {
            return 3;
        }
        if (severity.equals("WARNING") || severity.equals("AUDIT_FAIL")) {
            return 4;
        }
        return 6;
    }

    static String format(Event event) {
        Object t = event.get(EventAttribute.PROP_TIME);
        Date time = t instanceof Date ? (Date) t : new Date();
        // A fresh formatter per call, since SimpleDateFormat is not thread-safe; the literal 'Z'
        // is right only because the zone is set to UTC next.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String type = event.getType() == null ? "-" : event.getType().name();
        StringBuilder sb = new StringBuilder();
        // After version 1 come timestamp, host, app name, a nil process id, the type as message id
        // and nil structured data, so the attributes form the message text.
        sb.append('<').append(FACILITY_LOCAL0 * 8 + severity(event)).append(">1 ")
          .append(iso.format(time)).append(' ').append(host()).append(' ').append(APP_NAME)
          .append(' ').append("- ").append(type).append(" - ");
        // Attributes come in insertion order, as Event keeps them in a LinkedHashMap.
        for (String name : event.keySet()) {
            Object value = event.get(name);
            if (value != null) {
                // Backslashes are escaped before quotes so the added ones are not doubled: a"b is
                // written as [Name="a\"b"]. Newlines become spaces to keep one line per event.
                sb.append('[').append(name).append("=\"")
                  .append(value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " "))
                  .append("\"]");
            }
        }
        return sb.toString();
    }

    /**
     * Looked up on every call; "-" is the syslog nil value when the host name cannot be resolved.
     */
    private static String host() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "-";
        }
    }
}
