/*
 * Reads and writes entity id implementations: an id is written as its bare id string, and read
 * back from a string, an object of fields, or null. The concrete class comes from the requested
 * type's name, so for the string form that type must be a loadable class with an accessible
 * no-argument constructor.
 */
package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;

import java.lang.reflect.Type;

public class EntityIdImplAdapter implements JsonDeserializer<EntityIdImpl>, JsonSerializer<EntityIdImpl> {
    
    @Override
    public EntityIdImpl deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        
        try {
            if (json.isJsonPrimitive()) {
                String id = json.getAsString();
                EntityIdImpl entityId = (EntityIdImpl) Class.forName(type.getTypeName())
                        .newInstance();
                entityId.setId(id);
                return entityId;
            } else if (json.isJsonObject()) {
                JsonObject jsonObject = json.getAsJsonObject();
                // An empty object stands for no id and yields null rather than an instance with
                // unset fields.
                if (jsonObject.entrySet().size() == 0) {
                    return null;
                }
                // A plain Gson without this adapter maps the object's fields directly, so the call
                // does not recurse back into this method.
                Gson gson = new Gson();
                EntityIdImpl entityId = (EntityIdImpl) gson.fromJson(jsonObject,
                        Class.forName(type.getTypeName()));
                return entityId;
            } else if (json.isJsonNull()) {
                return null;
            } else {
                throw new JsonSyntaxException("Invalid json format");
            }
        } catch (JsonSyntaxException e) {
            throw e;
        } catch (Exception e) {
            String name = type.getTypeName();
            throw new JsonParseException("Error for parsing json =" + json.toString() + "for " + name);
        }
    }
    
    @Override
    public JsonElement serialize(EntityIdImpl id, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(id.getId());
    }
}
