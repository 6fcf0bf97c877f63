/*
 * Reads values from a Jackson tree. When the node is null, JSON null, or lacks the key, each
 * method returns null, the given default or an empty map instead of throwing.
 */
package com.solbevo.vdi.agent.common;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonUtils {
    public static String getText(JsonNode root, String key) {
        if (root != null && !root.isNull()) {
            // A key whose value is JSON null yields the text "null", because asText is applied to
            // the node as it is.
            return root.has(key) ? root.get(key).asText() : null;
        }
        return null;
    }

    public static boolean getBoolean(JsonNode root, String key, boolean defaultValue) {
        if (root != null && !root.isNull()) {
            // asBoolean converts the value, so the text "true" gives true; values it cannot
            // convert give defaultValue.
            return root.has(key) ? root.get(key).asBoolean(defaultValue) : defaultValue;
        }
        return defaultValue;
    }

    public static Map<String, String> getMap(JsonNode root) {
        Map<String, String> keyValueMap = new HashMap<>();

        if (root != null && !root.isNull()) {
            // Only top-level fields are read, and a non-object root gives an empty map.
            Iterator<String> keys = root.fieldNames();
            while (keys.hasNext()) {
                String key = keys.next();
                keyValueMap.put(key, getText(root, key));
            }
        }

        return keyValueMap;
    }
}
