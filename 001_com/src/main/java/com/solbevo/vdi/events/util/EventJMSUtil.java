package com.solbevo.vdi.events.util;

import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.EventStringBlobValue;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Carries events in JMS map messages: one map entry per attribute, with numbers, booleans and
 * bytes kept as such. Dates travel as milliseconds and long texts as plain text; the names of
 * those attributes are listed in the message properties {@value #DATE_ATTRIBUTES} and
 * {@value #BLOB_ATTRIBUTES} so they are read back as they were sent.
 */
public final class EventJMSUtil {

    public static final String DATE_ATTRIBUTES = "EventDateAttributes";
    public static final String BLOB_ATTRIBUTES = "EventBlobAttributes";

    private EventJMSUtil() {
    }

    /**
     * @return "_" and the text with every character other than a letter or digit made '_',
     *         lower-cased; "" for null or empty text
     */
    public static String formatTopicSuffix(String suffix) {
        if (suffix == null || suffix.trim().isEmpty()) {
            return "";
        }
        return "_" + suffix.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_");
    }

    /**
     * Writes the event into the message.
     *
     * @return the message
     */
    public static MapMessage writeToJMSMessage(Event event, MapMessage message) throws JMSException {
        List<String> dates = new ArrayList<>();
        List<String> blobs = new ArrayList<>();
        for (Map.Entry<String, Object> e : event.attributes.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (v == null) {
                continue;
            }
            if (v instanceof String) {
                message.setString(name, (String) v);
            } else if (v instanceof Integer) {
                message.setInt(name, (Integer) v);
            } else if (v instanceof Long) {
                message.setLong(name, (Long) v);
            } else if (v instanceof Boolean) {
                message.setBoolean(name, (Boolean) v);
            } else if (v instanceof byte[]) {
                message.setBytes(name, (byte[]) v);
            } else if (v instanceof Date) {
                message.setLong(name, ((Date) v).getTime());
                dates.add(name);
            } else if (v instanceof EventStringBlobValue) {
                message.setString(name, v.toString());
                blobs.add(name);
            } else {
                message.setString(name, v.toString());
            }
        }
        message.setStringProperty(DATE_ATTRIBUTES, String.join(",", dates));
        message.setStringProperty(BLOB_ATTRIBUTES, String.join(",", blobs));
        return message;
    }

    /**
     * Reads an event written by {@link #writeToJMSMessage}.
     *
     * @throws IllegalStateException if the message cannot be read
     */
    public static Event eventFromMapMessage(MapMessage message) {
        try {
            return readEvent(message);
        } catch (JMSException e) {
            throw new IllegalStateException("Cannot read event message: " + e.getMessage(), e);
        }
    }

    private static Event readEvent(MapMessage message) throws JMSException {
        Set<String> dates = names(message.getStringProperty(DATE_ATTRIBUTES));
        Set<String> blobs = names(message.getStringProperty(BLOB_ATTRIBUTES));
        Event event = new Event(null, null, null);
        event.attributes.clear();
        Enumeration<?> names = message.getMapNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Object v = message.getObject(name);
            if (dates.contains(name) && v instanceof Number) {
                v = new Date(((Number) v).longValue());
            } else if (blobs.contains(name) && v != null) {
                v = new EventStringBlobValue(v.toString());
            }
            event.put(name, v);
        }
        return event;
    }

    private static Set<String> names(String list) {
        Set<String> set = new HashSet<>();
        if (list != null && !list.isEmpty()) {
            set.addAll(Arrays.asList(list.split(",")));
        }
        return set;
    }
}
