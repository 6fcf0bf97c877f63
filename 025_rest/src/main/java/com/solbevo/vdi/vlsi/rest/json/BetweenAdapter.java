/*
 * Deserializes a Between query filter from JSON holding memberName, fromValue and toValue,
 * converting both bounds to the member's field type through the helpers in BaseFilterAdapter.
 */
package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BetweenAdapter extends BaseFilterAdapter
        implements JsonDeserializer<com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter.Between> {
    
    private static String FROM_VALUE_NAME = "fromValue";
    private static String TO_VALUE_NAME = "toValue";
    
    public BetweenAdapter(Class<?> queryEntityType) {
        super(queryEntityType);
    }
    
    @Override
    public com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter.Between deserialize(JsonElement json,
            Type type, JsonDeserializationContext context)
            throws JsonParseException {
        com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter.Between between = new com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter.Between();
        String memberName = getMemberName(json, context);
        between.setMemberName(memberName);
        
        // The member type is resolved once and applied to both bounds, so fromValue and toValue
        // are converted the same way.
        Class<?> valueType = getValueType(memberName);
        
        JsonObject jsonObject = json.getAsJsonObject();
        // A missing fromValue or toValue reaches deserializeElement as null and fails the whole
        // filter with JsonParseException.
        between.setFromValue(deserializeElement(jsonObject.get(FROM_VALUE_NAME), valueType, context));
        
        between.setToValue(deserializeElement(jsonObject.get(TO_VALUE_NAME), valueType, context));
        return between;
    }
}
