/*
 * Converts Binary values to and from JSON, writing them as a plain array of bytes and reading
 * either that array form or an object whose _data member holds the array.
 */
package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.vmware.vim.binding.impl.vmodl.BinaryImpl;
import com.vmware.vim.binding.vmodl.Binary;

import java.lang.reflect.Type;

public class BinaryAdapter implements JsonDeserializer<Binary>, JsonSerializer<Binary> {
    
    @Override
    @SuppressWarnings("unchecked")
    public Binary deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        
        JsonElement bytes = null;
        // Any other shape, such as a string or an object without _data, leaves bytes null and is
        // rejected below.
        if (json.isJsonArray()) {
            bytes = json;
        } else if (json.isJsonObject()) {
            bytes = json.getAsJsonObject().get("_data");
        }
        if (bytes == null) {
            throw new JsonSyntaxException("Invalid Json format for Binary");
        }
        
        return new BinaryImpl(
                (byte[]) context.deserialize(bytes, byte[].class));
    }
    
    @Override
    public JsonElement serialize(Binary binary, Type type, JsonSerializationContext context) {
        // Serializing to the bare array form keeps the output readable by the first branch of
        // deserialize.
        return context.serialize(binary.asArray());
    }
}
