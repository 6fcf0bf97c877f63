package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class EqualsAdapter extends BaseFilterAdapter
        implements JsonDeserializer<com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter.Equals> {

    public EqualsAdapter(Class<?> queryEntityType) {
        super(queryEntityType);
    }

    /**
     * Same as ContainsAdapter: memberName is read twice, and the value is typed by the member's
     * field.
     */
    @Override
    public com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter.Equals deserialize(JsonElement json, Type type,
            JsonDeserializationContext context) throws JsonParseException {
        com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter.Equals equals = new com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter.Equals();
        equals.setMemberName(getMemberName(json, context));
        
        equals.setValue(getValueObject(json, context));
        return equals;
    }
}
