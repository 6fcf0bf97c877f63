/*
 * Deserializes a Contains query filter, taking memberName from the JSON and converting its value
 * to the type of that member on the query entity.
 */
package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ContainsAdapter extends BaseFilterAdapter
        implements JsonDeserializer<com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter.Contains> {
    
    public ContainsAdapter(Class<?> queryEntityType) {
        super(queryEntityType);
    }
    
    @Override
    public com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter.Contains deserialize(JsonElement json, Type type,
            JsonDeserializationContext context)
            throws JsonParseException {
        com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter.Contains contains = new com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter.Contains();
        contains.setMemberName(getMemberName(json, context));
        
        // getValueObject reads memberName again itself, resolves the field type and deserializes
        // value, failing with JsonParseException if either is missing.
        contains.setValue(getValueObject(json, context));
        return contains;
    }
}
