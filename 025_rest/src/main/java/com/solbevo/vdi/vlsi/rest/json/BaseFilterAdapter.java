/*
 * Shared helpers for query-filter deserializers: read a filter's memberName, resolve that member's
 * Java type by reflection on the query entity class, then deserialize the JSON value into that
 * type. Every bad input is reported as JsonParseException.
 */
package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class BaseFilterAdapter {
    private Class<?> queryEntityType;
    
    public BaseFilterAdapter(Class<?> queryEntityType) {
        this.queryEntityType = queryEntityType;
    }
    
    /**
     * Walks a dotted path one field at a time: for "a.b" it takes the type of field a on the
     * entity, then the type of field b on that type. getDeclaredField sees only fields declared on
     * each class itself, so inherited members are reported as undefined.
     */
    protected Class<?> getValueType(String memberName) {
        try {
            String[] memberArray = memberName.split("[.]");
            Class<?> memberType = queryEntityType;
            for (String member : memberArray) {
                memberType = memberType.getDeclaredField(member).getType();
            }
            return memberType;
        } catch (NoSuchFieldException | SecurityException e) {
            throw new JsonParseException("Undefined filter member");
        }
    }
    
    protected Object deserializeElement(JsonElement json, Class<?> valueType, JsonDeserializationContext context) {
        if (json == null) {
            // The needed value is not found, we cannot deserialize the element
            throw new JsonParseException("Invalid filter value");
        }
        
        try {
            // The target type is shaped to match the JSON: for a String member and ["x","y"] it
            // becomes String[], while a single value for a String[] member is read as String. A
            // primitive member type has no class named like "[Lint;", so forName fails and a
            // JsonParseException results.
            if (json.isJsonArray()) {
                if (!valueType.isArray()) {
                    // The needed valueType is not array, while the json is array, so we need to generate the array
                    // type,
                    // If you want to get the String array class, try String[].class or Class.forName("[Ljava.lang.String;")
                    valueType = Class.forName("[L" + valueType.getName() + ";");
                }
            } else {
                if (valueType.isArray()) {
                    valueType = valueType.getComponentType();
                }
            }
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e.getMessage());
        }
        
        return context.deserialize(json, valueType);
    }
    
    protected Object getValueObject(JsonElement json, JsonDeserializationContext context) {
        String memberName = getMemberName(json, context);
        // and then get the value
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement valueElement = jsonObject.get("value");
        
        Class<?> valueType = getValueType(memberName);
        return deserializeElement(valueElement, valueType, context);
    }
    
    protected String getMemberName(JsonElement json, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement memberName = jsonObject.get("memberName");
        // Without memberName no field type can be resolved, so the filter is rejected outright.
        if (memberName == null) {
            throw new JsonParseException("Invalid memberName");
        }
        return memberName.getAsString();
    }
}
