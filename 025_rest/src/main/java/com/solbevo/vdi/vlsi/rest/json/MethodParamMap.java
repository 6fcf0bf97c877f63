package com.solbevo.vdi.vlsi.rest.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.rest.service.ParameterWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of one REST call, read from its JSON body against the method's parameters. The
 * body is an object keyed by parameter name; a method with one parameter also takes the bare
 * value (e.g. "'Farm/...'" for an id). Parameters missing from the body are null.
 */
public class MethodParamMap {

   private static final Logger log = Logger.getLogger(MethodParamMap.class);
   private static final String QUERY_ENTITY_TYPE = "queryEntityType";
   private static final String QUERY_PACKAGE = "com.solbevo.vdi.vlsi.binding.vdi.query.";

   private final List<Object> params;

   private MethodParamMap(List<Object> params) {
      this.params = params;
   }

   /**
    * Null when the method takes no request parameters.
    */
   public static MethodParamMap fromJson(String json, List<ParameterWrapper> types, String serviceName, String methodName) {
      if (types == null || types.isEmpty()) {
         return null;
      }
      JsonElement body = JsonParser.parseString(json == null ? "null" : json);
      GsonBuilder builder = GsonBuilderFactory.getCommonGsonBuilder();
      builder.registerTypeAdapter(MapEntry[].class, new MapEntryAdapter());
      Class<?> queryType = getQueryEntityType(body);
      if (queryType != null) {
         builder.registerTypeAdapter(QueryFilter.Equals.class, new EqualsAdapter(queryType));
         builder.registerTypeAdapter(QueryFilter.Contains.class, new ContainsAdapter(queryType));
         builder.registerTypeAdapter(QueryFilter.Between.class, new BetweenAdapter(queryType));
      }
      Gson gson = builder.create();

      List<Object> values = new ArrayList<>();
      if (types.size() == 1 && !isKeyedBy(body, types.get(0).getName())) {
         values.add(gson.fromJson(body, types.get(0).getType()));
      } else if (body.isJsonNull() || body.isJsonObject()) {
         JsonObject object = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
         for (ParameterWrapper type : types) {
            values.add(gson.fromJson(object.get(type.getName()), type.getType()));
         }
      } else {
         throw new JsonParseException("Expected an object of parameters for " + serviceName + "." + methodName);
      }
      return new MethodParamMap(values);
   }

   private static boolean isKeyedBy(JsonElement body, String name) {
      return name != null && body.isJsonObject() && body.getAsJsonObject().size() == 1 && body.getAsJsonObject().has(name);
   }

   private static Class<?> getQueryEntityType(JsonElement body) {
      if (!body.isJsonObject() || !body.getAsJsonObject().has(QUERY_ENTITY_TYPE)) {
         return null;
      }
      String name = body.getAsJsonObject().get(QUERY_ENTITY_TYPE).getAsString();
      try {
         return Class.forName(QUERY_PACKAGE + name);
      } catch (ClassNotFoundException e) {
         log.debug("Unknown query entity type " + name);
         return null;
      }
   }

   /**
    * The arguments in parameter order, in a list the caller may extend.
    */
   public List<Object> toParamArray() {
      return params;
   }
}
