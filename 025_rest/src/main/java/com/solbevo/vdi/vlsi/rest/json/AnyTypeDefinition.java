/*
 * Guesses which registered data class a JSON object represents by comparing its top-level keys
 * against each class's public field names. The static block registers the known classes once;
 * getAnyTypeClass then parses the JSON and returns the first class whose field names cover every
 * key, or null if none does.
 */
package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AnyTypeDefinition {
    
    private static Map<Set<String>, Class<?>> anyTypeDefinitionMap = new HashMap<Set<String>, Class<?>>();
    static {
        initDataType(SAMLAuthenticator.ServerData.class);
        initDataType(Certificate.ServerSpec.class);
    }
    
    @SuppressWarnings("unchecked")
    private static void initDataType(@SuppressWarnings("rawtypes") Class typeClass) {
        // getFields returns public fields only, including inherited public ones, so non-public
        // fields never count as known keys.
        Field[] fields = typeClass.getFields();
        Set<String> params = new HashSet<String>();
        for (int i = 0; i < fields.length; i++) {
            params.add(fields[i].getName());
        }
        registerType(params, typeClass);
    }
    
    private static void registerType(Set<String> params, Class<?> type) {
        anyTypeDefinitionMap.put(params, type);
    }
    
    public static Class<?> getAnyTypeClass(String json) {
        JsonParser parser = new JsonParser();
        Set<String> keys = new HashSet<String>();
        Set<Entry<String, JsonElement>> entries = parser.parse(json).getAsJsonObject().entrySet();
        for (Entry<String, JsonElement> entry : entries) {
            keys.add(entry.getKey());
        }
        Iterator<Set<String>> iterator = anyTypeDefinitionMap.keySet().iterator();
        while (iterator.hasNext()) {
            Set<String> params = iterator.next();
            // A class matches when the JSON uses a subset of its fields; an empty object matches
            // any entry, and when several sets match, HashMap iteration order decides which one is
            // returned.
            if (params.containsAll(keys)) {
                return anyTypeDefinitionMap.get(params);
            }
        }
        return null;
    }
}
