/*
 * Represents a Calendar in JSON as a single number of milliseconds since the epoch, and rebuilds a
 * GregorianCalendar from that number.
 */
package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarAdapter implements JsonDeserializer<Calendar>, JsonSerializer<Calendar> {

    @Override
    public JsonElement serialize(Calendar cal, Type type, JsonSerializationContext context) {
        // return a long --> UTC msec from GMT
        return context.serialize(cal.getTimeInMillis());
    }

    @Override
    public Calendar deserialize(JsonElement element, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        long millis = (Long) context.deserialize(element, long.class);
        // Negative values are treated as no date: -1 yields null, while 0 yields a calendar at the
        // epoch itself.
        if (millis >= 0) {
            GregorianCalendar cal = new GregorianCalendar();
            // The calendar starts in the default time zone, but setTimeInMillis fixes the same
            // instant regardless of zone.
            cal.setTimeInMillis(millis);
            return cal;
        }
        return null;
    }
}
