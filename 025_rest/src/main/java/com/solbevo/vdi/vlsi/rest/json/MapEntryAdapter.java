/*
 * Converts between a MapEntry array and a flat JSON object once registered for MapEntry[], as
 * MethodParamMap does for request bodies. Writing hands each value back to Gson's context, so the
 * shared adapters still apply. Reading builds one entry per field, and toValue picks each value's
 * Java type.
 */
package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes a MapEntry array as one JSON object ({"key": value, ...}) and reads it back. Read
 * values are strings, booleans, numbers (as Long when whole, else Double), or the nested JSON
 * turned into maps and lists.
 */
public class MapEntryAdapter implements JsonSerializer<MapEntry[]>, JsonDeserializer<MapEntry[]> {

   @Override
   public JsonElement serialize(MapEntry[] entries, Type type, JsonSerializationContext context) {
      JsonObject object = new JsonObject();
      // Null entries are skipped; for a repeated key, JsonObject.add replaces the earlier value,
      // so the last entry wins.
      for (MapEntry entry : entries) {
         if (entry != null) {
            object.add(entry.getKey(), context.serialize(entry.getValue()));
         }
      }
      return object;
   }

   @Override
   public MapEntry[] deserialize(JsonElement json, Type type, JsonDeserializationContext context)
         throws JsonParseException {
      // A JSON null yields a null array, not an empty one.
      if (json == null || json.isJsonNull()) {
         return null;
      }
      if (!json.isJsonObject()) {
         throw new JsonParseException("Expected a JSON object for a map: " + json);
      }
      List<MapEntry> entries = new ArrayList<>();
      // Entries follow the JSON object's field order.
      for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
         entries.add(new MapEntry(e.getKey(), toValue(e.getValue(), context)));
      }
      return entries.toArray(new MapEntry[0]);
   }

   private static Object toValue(JsonElement element, JsonDeserializationContext context) {
      if (element == null || element.isJsonNull()) {
         return null;
      }
      if (element.isJsonPrimitive()) {
         JsonPrimitive p = element.getAsJsonPrimitive();
         if (p.isBoolean()) {
            return p.getAsBoolean();
         }
         if (p.isNumber()) {
            double d = p.getAsDouble();
            // Whole numbers become Long, e.g. 3.0 gives 3L while 2.5 stays a Double; infinities
            // equal their own rint, so they are excluded explicitly.
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) p.getAsLong() : (Object) d;
         }
         return p.getAsString();
      }
      // Objects and arrays fall to Gson's default Object handling, giving maps and lists.
      return context.deserialize(element, Object.class);
   }
}
