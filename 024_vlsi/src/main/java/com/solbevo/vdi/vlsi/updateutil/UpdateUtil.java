/*
 * Turns a map of dotted update paths into a MapEntry array. It skips empty keys and keys that
 * start or end with a dot, throws if the map holds both a path and one of its ancestors, and gives
 * null for a null map.
 */
package com.solbevo.vdi.vlsi.updateutil;

import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpdateUtil {
    
    public static MapEntry[] getUpdates(Map<String, Object> m) {
        if (m == null) return null;
        List<MapEntry> updates = new ArrayList<MapEntry>();
        for (String key : m.keySet()) {
            // Check to make sure key is not null or empty and
            // does not start or end with a dot.
            if ((key == null) || (key.length() == 0)) continue;
            if (key.startsWith(".") || key.endsWith(".")) continue;
            int dotIndex = key.indexOf(".");
            while (dotIndex > 0) {
                // For "a.b.c" this checks "a" and then "a.b".
                if (m.containsKey(key.substring(0, dotIndex))) {
                    throw new IllegalArgumentException("Cannot have both parent and children in update map.");
                }
                dotIndex = key.indexOf(".", dotIndex + 1);
            }
            updates.add(new MapEntry(key, m.get(key)));
        }
        // A map whose keys are all skipped gives an empty array.
        return updates.toArray(new MapEntry[updates.size()]);
    }
}
