package com.solbevo.horizon.sg.common.rte.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;

/**
 * The JSON form of RTE messages (Gson). Numbers in untyped places (Object fields, maps) come back
 * as Integer, Long or Double rather than always Double.
 */
public final class JsonUtil {
    private static final IntegerDeserializer NUMBERS = new IntegerDeserializer();

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Number.class, new IntegerDeserializer())
            .setObjectToNumberStrategy(in -> NUMBERS.deserialize(new JsonPrimitive(in.nextString()), Number.class, null))
            .serializeNulls()
            .create();

    private JsonUtil() {
    }

    public static Gson gson() {
        return GSON;
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T fromJson(String text, Class<T> type) {
        return GSON.fromJson(text, type);
    }
}
