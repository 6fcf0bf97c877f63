package com.solbevo.vdi.provider.hyperv.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class HVJsonHelper {
    private HVJsonHelper() {}
    private static final Logger log = Logger.getLogger(HVJsonHelper.class);
    // --- JSON basic checks ---
    public static boolean isJsonObject(JsonElement json) {
        return !isEmptyJson(json) && json.isJsonObject();
    }

    public static boolean isJsonArray(JsonElement json) {
        return !isEmptyJson(json) && json.isJsonArray();
    }

    public static boolean isEmptyJson(JsonElement json) {
        return json == null || json.isJsonNull();
    }
        // --- Response validation and error extraction ---
    // Returns true if 'success' is missing or true
    // Returns false if 'success' exists and is not true, or root is not a JsonObject
    public static boolean isSuccessResponse(JsonObject rootObj) {
        if (!isJsonObject(rootObj)) {
            return false;
        }
        if (!rootObj.has("success")) {
            return true;
        }
        // A missing "success" counts as success. Only the exact text "true", ignoring case, counts
        // when the key is present.
        return strToBool(getJsonValue(rootObj, "success"));
    }

    // Returns true if 'success' is missing or true
    // Returns false if 'success' exists and is not true, or root is not a JsonObject
    public static boolean isSuccessResponse(JsonElement rootObj) {
        if (!isJsonObject(rootObj)) {
            return false;
        }
        JsonObject obj = rootObj.getAsJsonObject();
        if (!obj.has("success")) {
            return true;
        }
        return strToBool(getJsonValue(obj, "success"));
    }
    /**
     * Internal helper to extract error message string from a JsonObject root.
     * Returns "Unknown error" if it cannot be found.
     */
    private static String getErrorMessageInternal(JsonObject rootObj) {
        if (rootObj == null) return "Unknown error";

        if (rootObj.has("error")) {
            String err = getJsonValue(rootObj, "error");
            if (err != null && !err.isEmpty()) return err;
        }

        if (rootObj.has("message")) {
            String msg = getJsonValue(rootObj, "message");
            if (msg != null && !msg.isEmpty()) return msg;
        }

        return "Unknown error";
    }

    /**
     * Public API to extract a human-readable error string from a JsonObject response.
     */
    public static String getErrorMessage(JsonObject rootObj) {
        return getErrorMessageInternal(rootObj);
    }

    /**
     * Convenience overload: accept a JsonElement and only process it if it is a JsonObject.
     */
    public static String getErrorMessage(JsonElement rootObj) {
        if (isJsonObject(rootObj)) {
            return getErrorMessageInternal(rootObj.getAsJsonObject());
        }
        return "Unknown error";
    }
       // --- Generic JSON field extraction ---
    /**
     * simple method to extract a string value from a JSON object for a given key.
     * Checks if the key exists and is not null, then returns the string value.
     * If the key does not exist or is null, returns an empty string.
     * If the value is a Json object or an array it will return the string representation of that value.
     */
    public static String getJsonValue(JsonElement json, String key) {
        try {
            if (!isJsonObject(json)) {
                return "";
            }
            return getJsonValue(json.getAsJsonObject(), key);
        } catch (Exception e) {
            log.error("Failed to extract string for key " + key + ": " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * simple method to extract a boolean value from a JSON object for a given key.
     * Checks if the key exists and is not null, then returns the boolean value.
     * If the key does not exist or is null, returns false.
     */
    public static boolean getJsonValueBool(JsonElement json, String key) {
        try {
            if (!isJsonObject(json)) {
                return false;
            }
            return strToBool(getJsonValue(json.getAsJsonObject(), key));
        } catch (Exception e) {
            log.error("Failed to extract string for key " + key + ": " + e.getMessage(), e);
            return false;
        }
    }


    /**
     * A primitive gives its plain text, so the number 5 gives "5" and true gives "true". Objects
     * and arrays give compact JSON text. A null json throws, which is caught here, logged, and
     * returns "".
     */
    public static String getJsonValue(JsonObject json, String key) {
        try {
            if (!json.has(key) || json.get(key).isJsonNull()) {
                return "";
            }
            JsonElement el = json.get(key);
            if (el.isJsonPrimitive()) {
                return el.getAsString();    // use the primitive string value
            } else {
                return el.toString();       // object/array -> JSON string
            }
        } catch (Exception e) {
            log.error("Failed to extract string for key " + key + ": " + e.getMessage(), e);
            return "";
        }
    }

 // --- JSON parsing and field extraction ---
    public static JsonObject parseJsonObject(String output, String context) {
        try {
            JsonElement element = JsonParser.parseString(output);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
            log.error("Expected JSON object for " + context + ", but got: " + output);
            return null;
        } catch (Exception e) {
            log.error("Failed to parse " + context + " output as JSON: " + output);
            return null;
        }
    }

    /**
     * A top-level primitive such as 42 or "abc" gives null. Only objects and arrays pass.
     */
    public static JsonElement parseJsonElement(String output) {
        try {
            if (HVCommon.isStringEmpty(output)) {
                return null;
            }
            JsonElement element = JsonParser.parseString(output);
            return (element.isJsonObject() || element.isJsonArray()) ? element : null;
        } catch (Exception e) {
            log.error("Failed to parse JSON output: " + output, e);
            return null;
        }
    }

    // --- JSON boolean value parsing ---
    // Convert string to boolean (case-insensitive match for "true")
    private static boolean strToBool(String value) {
        return value != null && value.equalsIgnoreCase("true");
    }

    /**
     * Checks if a session is verified based on JSON response fields.
     * Checks the "verified" field first, then falls back to "sessionVerified".
     * Returns false if neither field exists.
     */
    public static boolean isSessionVerified(JsonObject json) {
        if (json == null) {
            return false;
        }

        try {
            // First check for the "verified" field
            String hvKey = "verified";
            if (json.has(hvKey)) {
                return strToBool(getJsonValue(json, hvKey));
            }
            
            // Check "sessionVerified" field if "verified" doesn't exist
            if (json.has("sessionVerified")) {
                return strToBool(getJsonValue(json, "sessionVerified"));
            }
            
            return false; // All fields missing - default to not verified     
        } catch (Exception e) {
            log.error("Failed to check sessionVerified field: " + e.getMessage(), e);
            return false;
        }
    }

    // --- Field type and default value helpers ---
    /**
     * Gets a boolean field from JSON with a default value, treating any non-true value as false
     */
    public static boolean getBooleanOrDefault(JsonObject json, String key, boolean defaultValue) {
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return defaultValue;
        }
        return strToBool(getJsonValue(json, key));
    }

    /**
     * Gets an integer field from JSON with a default value
     */
    public static int getIntOrDefault(JsonObject json, String key, int defaultValue) {
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return defaultValue;
        }
        return json.get(key).getAsInt();
    }

    /**
     * Gets an integer field from JSON as a string value with error handling and default fallback.
     * Extracts the field value as a string and parses it to an integer.
     * Returns the default value if the parsing fails.
     */
    public static int getJsonInt(JsonObject json, String key, int defaultValue) {
        if (!hasNonNullField(json, key)) {
            return defaultValue;
        }
        
        try {
            String value = getJsonValue(json, key);
            if (HVCommon.isStringEmpty(value)) {
                return defaultValue;
            }
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            log.warn("Failed to parse integer for key '{}': {}. Using default value: {}", key, e.getMessage(), defaultValue);
            return defaultValue;
        }
    }

    /**
     * Gets a long field from JSON with a default value
     */
    public static long getLongOrDefault(JsonObject json, String key, long defaultValue) {
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return defaultValue;
        }
        return json.get(key).getAsLong();
    }

    /**
     * Checks if a field exists and is not null in the JSON
     */
    public static boolean hasNonNullField(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }

    /**
     * Checks if all required fields exist and are not null
     */
    public static boolean hasRequiredFields(JsonObject json, String... requiredFields) {
        for (String field : requiredFields) {
            if (!hasNonNullField(json, field)) {
                return false;
            }
        }
        return true;
    }

    // --- Advanced JSON array extraction ---
    /**
     * Gets any field that is a JsonArray from inside an object-valued field of the given key.
     * E.g., hostInfo: { "card": [...] }, hostInfo: { "network": [...] }
     */
    public static JsonArray getJsonArrayFromKey(JsonObject obj, String key) {
        try {
            if (obj == null || !isJsonObject(obj.get(key))) return null;

            JsonObject innerObj = obj.get(key).getAsJsonObject();

            // Iterate inner keys and return first field that is a JsonArray
            for (String innerKey : innerObj.keySet()) {
                JsonElement innerElem = innerObj.get(innerKey);
                if (innerElem.isJsonArray()) {
                    return innerElem.getAsJsonArray();
                }
            }

        } catch (Exception e) {
            log.error("Error extracting JsonArray from key '" + key + "': " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * This returns null for a non-object result, a failed response, or a key that is missing or
     * not an array. Each case logs at its own level.
     */
    public static JsonArray getValidJsonArrayForKey(JsonElement result, String key) {
        if (!isJsonObject(result)) {
            log.warn("No " + key + " found or invalid response format.");
            return null;
        }

        JsonObject obj = result.getAsJsonObject();
        if (!isSuccessResponse(obj)) {
            log.error("Failed to retrieve " + key + ": " + getErrorMessage(obj));
            return null;
        }

        if (obj.has(key) && isJsonArray(obj.get(key))) {
            return obj.get(key).getAsJsonArray();
        }

        log.warn(key + " array not found in response");
        return null;
    }

    /**
     * Parses a command output string as JSON and optionally checks the success field, or returns the whole object
     * for custom validation. Returns the parsed object if it is valid, or null if parsing failed or success is false.
     * @param output the raw command output string
     * @param keyToCheck the json field need to check. If need not to check, the nullString pass
     * @param context a label for logging/debugging (e.g. "isVersionInfoFetched")
     */
    public static JsonObject parseAndCheckSuccess(String output, String keyToCheck) {
        return parseAndCheckSuccess(output, keyToCheck, keyToCheck);
    }
    public static JsonObject parseAndCheckSuccess(String output, String keyToCheck, String context) {
        try {
            // A non-object root throws here. That exception is caught below and gives null.
            JsonObject json = JsonParser.parseString(output).getAsJsonObject();
            if (!isSuccessResponse(json)) {
                log.error("Operation failed (" + context + "): " + getErrorMessage(json));
                return null;    // Always include context in the error message (keyToCheck defaults to context)
            }
            // If keyToCheck is not blank/null, validate the field exists
            if (keyToCheck != null && !keyToCheck.isEmpty() && (!json.has(keyToCheck) || json.get(keyToCheck).isJsonNull())) {
                log.error("Operation failed (" + context + "): Missing or invalid " + keyToCheck);
                return null;
            }
            return json;
        } catch (Exception e) {
            log.error("Failed to parse " + context + " output as JSON: " + output, e);
            return null;
        }
    }

    /**
     * Validates a JSON object response and extracts a nested JsonObject by key.
     * Returns null if the element is not a valid JSON object, response is unsuccessful,
     * or the key doesn't exist/is not a JSON object.
     *
     * @param element The JsonElement to validate and extract from
     * @param key The key in the response to extract the nested JsonObject from
     * @return The nested JsonObject, or null if validation fails or key doesn't exist
     */
    public static JsonObject getValidJsonObjectForKey(JsonElement element, String key) {
        if (!isJsonObject(element)) {
            return null;
        }

        JsonObject response = element.getAsJsonObject();
        if (!isSuccessResponse(response)) {
            log.error("Failed response: " + getErrorMessage(response));
            return null;
        }

        if (response.has(key) && response.get(key).isJsonObject()) {
            return response.getAsJsonObject(key);
        }

        return null;
    } 
    /**
     * Generic method to extract a list of string values from a JsonArray,
     * given the field key within each JsonObject in the array.
     */
    public static List<String> extractStringListFromArray(JsonArray array, String fieldKey) {
        List<String> result = new ArrayList<>();
        if (array == null) return result;

        for (JsonElement elem : array) {
            if (elem.isJsonObject()) {
                JsonObject obj = elem.getAsJsonObject();
                if (obj.has(fieldKey) && !obj.get(fieldKey).isJsonNull()) {
                    result.add(obj.get(fieldKey).getAsString());
                }
            }
        }
        return result;
    }

}
