package com.solbevo.horizon.sg.common.rte.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Custom deserializer for numeric values to support int, long and double.
 */
public class IntegerDeserializer implements JsonDeserializer<Number> {
    /**
     * Deserialize numeric values from JSON.
     *
     * @param json The JSON element to deserialize
     * @param typeOfT The Type to deserialize to
     * @param context The deserialization context
     * @return An Integer if the value fits in int range, Long if it is outside
     *         the int range,
     *         or Double if it has decimal places
     * @throws JsonParseException if the value cannot be parsed as a number
     */
    @Override
    public Number deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Order matters: 1.5 returns Double 1.5, 3000000000 returns Long, 42 returns Integer 42,
        // and a whole-valued 2.0 also becomes Integer 2. Infinity equals its own floor, hence the
        // explicit isInfinite test; NaN fails the floor comparison and returns as Double.
        try {
            // Check if the value is a float
            if (json.getAsDouble() != Math.floor(json.getAsDouble())
                    || Double.isInfinite(json.getAsDouble())) {
                // Return as Double for float values
                return json.getAsDouble();
            }

            // Check if it fits in an int range
            long value;
            try {
                value = json.getAsBigDecimal().longValueExact();
            } catch (ArithmeticException e) {
                // Whole values beyond the long range are returned as Double
                return json.getAsDouble();
            }
            // Integer.MAX_VALUE is 2147483647, so 2147483648 is returned as Long.
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                // Return as long if outside int range
                return json.getAsLong();
            }

            // Return as int
            return json.getAsInt();
        } catch (NumberFormatException e) {
            // Only NumberFormatException is wrapped; other failures from the getAs calls propagate
            // unchanged.
            throw new JsonParseException("Failed to parse JSON number as Integer or Double", e);
        }
    }
}
