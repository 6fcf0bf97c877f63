/*
 * Deserializes entity ids by turning the requested interface type into its implementation class
 * and parsing the JSON into that. For the generic EntityId type it first asks EntityIdTypeMap for
 * a more specific id type based on the id string; the chosen class is then read with a fresh Gson
 * that uses EntityIdImplAdapter.
 */
package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.rest.reflect.impl.EntityIdTypeMap;

import java.lang.reflect.Type;

public class EntityIdAdapter implements JsonDeserializer<EntityId> {
    private static final String EntityIdPackageName = "com.solbevo.vdi.vlsi.binding.vdi.entity";
    private static final String EntityIdImplPackageName = "com.solbevo.vdi.vlsi.binding.impl.vdi.entity";
    private static final String EntityIdClassName = EntityId.class.getName();
    private static final String EntityIdImplSuffix = "Impl";
    
    @Override
    public EntityId deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        
        try {
            String name = type.getTypeName();
            
            // Only the generic EntityId needs the id string inspected, since specific id types
            // already name their class; the id may arrive as a bare string or as an object with an
            // id member.
            if (name.equals(EntityIdClassName)) {
                String idStr = null;
                if (json.isJsonPrimitive()) {
                    idStr = json.getAsString();
                } else if (json.isJsonObject()) {
                    idStr = json.getAsJsonObject().get("id").getAsString();
                }
                if (idStr != null) {
                    String tempStr = EntityIdTypeMap.getSubEntityIdName(idStr);
                    if (tempStr != null) {
                        name = tempStr;
                    }
                }
            }
            // For example com.solbevo.vdi.vlsi.binding.vdi.entity.ADDomainId becomes
            // com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ADDomainIdImpl; types outside the
            // entity package, including a generic EntityId the map left unresolved, yield null.
            if (name.indexOf(EntityIdPackageName) >= 0) {
                name = name.replace(EntityIdPackageName, EntityIdImplPackageName);
                name = name + EntityIdImplSuffix;
            } else {
                return null;
            }
            
            EntityId ret = null;
            Class<?> clazz = Class.forName(name);
            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeHierarchyAdapter(EntityIdImpl.class, new EntityIdImplAdapter());
            ret = (EntityId) gson.create().fromJson(json, clazz);
            return ret;
        } catch (Exception e) {
            String name = type.getTypeName();
            throw new JsonParseException("Error for parsing json =" + json.toString() + "for " + name);
        }
    }
}
