/*
 * Static helpers for monitors that read the tracker. Two of them split an aggregated id of the
 * form broker|entity at its first separator. The rest fetch an attribute from a named object in a
 * given tracker, with a fallback when the object is absent, optionally converting long values to a
 * timestamp or a decimal string.
 */
package com.solbevo.vdi.coreadmin.monitor;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MonitorUtil {

    public static final char SEPARATOR = '|';

    private static final Logger log = Logger.getLogger(MonitorUtil.class);

    /**
     * Returns the text before the first separator, so "b1|e1|x" gives "b1" and "|e1" gives an
     * empty string. Null input or no separator gives null.
     */
    public static String aggregatedTrackerId2Broker(String aggregatedId) {
        if (aggregatedId == null) {
            return null;
        }
        int index = aggregatedId.indexOf(SEPARATOR);
        if (index < 0) {
            return null;
        }
        return aggregatedId.substring(0, index);
    }


    /**
     * Returns everything after the first separator, so "b1|e1|x" gives "e1|x" and "b1|" gives an
     * empty string. Null input or no separator gives null.
     */
    public static String aggregatedTrackerId2Entity(String aggregatedId) {
        if (aggregatedId == null) {
            return null;
        }
        int index = aggregatedId.indexOf(SEPARATOR);
        if (index < 0) {
            return null;
        }
        return aggregatedId.substring(index + 1);
    }

    public static List<String> getStringListFromTracker(TrackerInstance trackerInstance, String trackerId, String attr) {
        TrackerObject tObject = trackerInstance.getTrackerObject(trackerId);
        if (tObject == null) {
            if(log.isDebugEnabled()) {
                log.debug("Could not get String attribute " + attr + " from tracker object " + trackerId + " in the tracker " + trackerInstance.getName());
            }
            return null;
        }
        return tObject.getStringList(attr.toString());

    }

    /**
     * Unlike the list and long readers, an absent object yields the UNKNOWN text rather than null.
     * The UNKNOWN fallback covers only a missing object, not a missing attribute on a present one.
     */
    public static String getStringFromTracker(TrackerInstance trackerInstance, String trackerId, String attr) {
        TrackerObject tObject = trackerInstance.getTrackerObject(trackerId);
        if (tObject == null) {
            if(log.isDebugEnabled()) {
                log.debug("Could not get String attribute " + attr + " from tracker object " + trackerId  + " in the tracker " + trackerInstance.getName());
            }
            return Monitor.UNKNOWN_VALUE;
        }
        return tObject.getString(attr.toString());

    }

    public static Long getLongFromTracker(TrackerInstance trackerInstance, String trackerId, String attr) {
        TrackerObject tObject = trackerInstance.getTrackerObject(trackerId);
        if (tObject == null) {
            if(log.isDebugEnabled()) {
                log.debug("Could not get Long attribute " + attr + " from tracker object " + trackerId + " in the tracker " + trackerInstance.getName());
            }
            return null;
        }
        return tObject.getLong(attr.toString());
    }

    /**
     * Treats the value as milliseconds since the epoch and formats it in the JVM's default time
     * zone with an ISO 8601 offset such as "+02:00" or "Z". A new SimpleDateFormat is built per
     * call, so no formatter is shared between threads. A missing object or attribute yields
     * UNKNOWN.
     */
    public static String getAndConvertLongToDateFromTracker(TrackerInstance trackerInstance, String trackerId,
                                                 String attr) {
        Long longVal= getLongFromTracker(trackerInstance, trackerId, attr);
        if (longVal != null) {
            Date date = new Date(longVal);
            SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            return dateFormate.format(date);
        }
        return Monitor.UNKNOWN_VALUE;
    }

    /**
     * Same lookup, but the value is returned as plain decimal digits, so 1500 becomes "1500".
     */
    public static String getAndConvertLongToStringFromTracker(TrackerInstance trackerInstance, String trackerId,
                                                 String attr) {
        Long longVal= getLongFromTracker(trackerInstance, trackerId, attr);
        if (longVal == null) {
            return Monitor.UNKNOWN_VALUE;
        }
        return longVal.toString();
    }
}
