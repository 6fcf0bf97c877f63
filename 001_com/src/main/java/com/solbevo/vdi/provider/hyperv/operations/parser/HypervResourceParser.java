/*
 * Turns single JSON objects from Hyper-V PowerShell output into the provider API's response DTOs.
 * Each public parse method copies an id and a name through the DTO's setters. It then gathers a
 * fixed set of optional keys into a map of FieldValue entries and wraps them in one ObjectValue
 * named "additional_data". All helpers skip keys that are absent or JSON null, so a DTO holds only
 * what the script emitted. A value of the wrong shape makes Gson's getAs* calls, or Instant.parse,
 * throw, which aborts that object's parse.
 */
package com.solbevo.vdi.provider.hyperv.operations.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.api.model.ObjectValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.response.ComputeContainerInfo;
import com.solbevo.vdi.provider.api.model.response.ComputeProfileInfo;
import com.solbevo.vdi.provider.api.model.response.GoldenImageInfo;
import com.solbevo.vdi.provider.api.model.response.NetworkInfo;
import com.solbevo.vdi.provider.api.model.response.StorageContainerInfo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Centralized parser for Hyper-V resources.
 * Converts PowerShell JSON output to strongly-typed DTOs.
 */
public class HypervResourceParser {

    /**
     * Has only static methods and no state, so the constructor is private to block instances.
     */
    private HypervResourceParser() {
        // Utility class
    }


    public static ComputeProfileInfo parseComputeProfile(JsonObject jsonObject) {
        ComputeProfileInfo profile = new ComputeProfileInfo();

        setStringField(jsonObject, "id", profile::setId);
        setStringField(jsonObject, "name", profile::setName);
        setStringField(jsonObject, "description", profile::setDescription);

        Map<String, FieldValue> additionalData = new HashMap<>();
        // Numeric keys keep Gson's Number value instead of being turned into text, unlike the
        // storage capacities below.
        addNumericField(jsonObject, additionalData, "processorCount");
        addNumericField(jsonObject, additionalData, "minMemoryMB");
        addNumericField(jsonObject, additionalData, "maxMemoryMB");
        addNumericField(jsonObject, additionalData, "memoryMB");
        // getAsBoolean on a JSON string gives true only for "true" in any letter case, so any
        // other string is stored as false rather than raising an error.
        addBooleanField(jsonObject, additionalData, "isDynamicMemory");
        addStringField(jsonObject, additionalData, "diskConfig");

        profile.setAdditionalData(createAdditionalData(additionalData));
        return profile;
    }

    /**
     * Parses JsonObject to GoldenImageInfo.
     */
    public static GoldenImageInfo parseGoldenImageInfo(JsonObject jsonObject) {
        GoldenImageInfo image = new GoldenImageInfo();

        // Golden image identity comes from "templateId" and "templateName", not the "id"/"name"
        // keys the other parsers read.
        setStringField(jsonObject, "templateId", image::setId);
        setStringField(jsonObject, "templateName", image::setName);

        Map<String, FieldValue> additionalData = new HashMap<>();
        addStringField(jsonObject, additionalData, "osType");
        addBooleanField(jsonObject, additionalData, "isHighlyAvailable");
        addStringField(jsonObject, additionalData, "generation");
        addStringField(jsonObject, additionalData, "tag");
        addInstantField(jsonObject, additionalData, "createdTime");

        image.setAdditionalData(createAdditionalData(additionalData));
        return image;
    }

    /**
     * Parses JsonObject to StorageContainerInfo.
     */
    public static StorageContainerInfo parseStorageContainerInfo(JsonObject jsonObject) {
        StorageContainerInfo container = new StorageContainerInfo();

        setStringField(jsonObject, "id", container::setId);
        setStringField(jsonObject, "name", container::setName);

        Map<String, FieldValue> additionalData = new HashMap<>();
        // Capacities are stored as strings, so a JSON number such as 512.5 becomes the text
        // "512.5" rather than a number.
        addStringField(jsonObject, additionalData, "capacityGB");
        addStringField(jsonObject, additionalData, "availableCapacityGB");
        addStringField(jsonObject, additionalData, "fileSystemType");
        addStringField(jsonObject, additionalData, "storagePath");
        // Each cluster list is flattened to one comma-joined string (see addArrayField).
        addArrayField(jsonObject, additionalData, "clusterIds");
        addArrayField(jsonObject, additionalData, "clusterNames");

        container.setAdditionalData(createAdditionalData(additionalData));
        return container;
    }

    /**
     * Parses JsonObject to NetworkInfo.
     */
    public static NetworkInfo parseNetworkInfo(JsonObject jsonObject) {
        NetworkInfo network = new NetworkInfo();

        // The network id is read from "uuid", not "id".
        setStringField(jsonObject, "uuid", network::setId);
        setStringField(jsonObject, "name", network::setName);

        Map<String, FieldValue> additionalData = new HashMap<>();
        addStringField(jsonObject, additionalData, "logicalNetwork");

        network.setAdditionalData(createAdditionalData(additionalData));
        return network;
    }

    /**
     * Parses JsonObject to ComputeContainerInfo.
     */
    public static ComputeContainerInfo parseComputeContainerInfo(JsonObject jsonObject) {
        ComputeContainerInfo container = new ComputeContainerInfo();

        setStringField(jsonObject, "id", container::setId);
        setStringField(jsonObject, "name", container::setName);

        Map<String, FieldValue> additionalData = new HashMap<>();
        addStringField(jsonObject, additionalData, "type");

        container.setAdditionalData(createAdditionalData(additionalData));
        return container;
    }

    private static ObjectValue createAdditionalData(Map<String, FieldValue> fields) {
        // The values are copied from a HashMap, so the order of fields in additional_data does not
        // follow the order they were added. Keying by field name keeps each name once.
        return new ObjectValue("additional_data", new ArrayList<>(fields.values()));
    }

    private static void setStringField(JsonObject jsonObject, String fieldName, Consumer<String> setter) {
        // When the key is absent or null the setter is never called, so the DTO field keeps
        // whatever value the DTO started with.
        if (jsonObject.has(fieldName) && !jsonObject.get(fieldName).isJsonNull()) {
            setter.accept(jsonObject.get(fieldName).getAsString());
        }
    }

    private static void addStringField(JsonObject jsonObject, Map<String, FieldValue> additionalData, String fieldName) {
        if (jsonObject.has(fieldName) && !jsonObject.get(fieldName).isJsonNull()) {
            additionalData.put(fieldName, new PrimitiveValue<>(fieldName, jsonObject.get(fieldName).getAsString()));
        }
    }

    private static void addNumericField(JsonObject jsonObject, Map<String, FieldValue> additionalData, String fieldName) {
        if (jsonObject.has(fieldName) && !jsonObject.get(fieldName).isJsonNull()) {
            additionalData.put(fieldName, new PrimitiveValue<>(fieldName, jsonObject.get(fieldName).getAsNumber()));
        }
    }

    private static void addBooleanField(JsonObject jsonObject, Map<String, FieldValue> additionalData, String fieldName) {
        if (jsonObject.has(fieldName) && !jsonObject.get(fieldName).isJsonNull()) {
            additionalData.put(fieldName, new PrimitiveValue<>(fieldName, jsonObject.get(fieldName).getAsBoolean()));
        }
    }

    /**
     * Values that are not arrays are skipped without error. Null elements are dropped, so ["c1",
     * null, "c2"] is stored as "c1,c2". An empty array still adds an entry, holding an empty
     * string. An object element makes getAsString throw.
     */
    private static void addArrayField(JsonObject jsonObject, Map<String, FieldValue> additionalData, String fieldName) {
        if (jsonObject.has(fieldName) && !jsonObject.get(fieldName).isJsonNull()) {
            JsonElement element = jsonObject.get(fieldName);
            if (element.isJsonArray()) {
                JsonArray jsonArray = element.getAsJsonArray();
                List<String> values = new ArrayList<>();
                for (JsonElement item : jsonArray) {
                    if (!item.isJsonNull()) {
                        values.add(item.getAsString());
                    }
                }
                additionalData.put(fieldName, new PrimitiveValue<>(fieldName, String.join(",", values)));
            }
        }
    }

    private static void addInstantField(JsonObject jsonObject, Map<String, FieldValue> additionalData, String fieldName) {
        if (jsonObject.has(fieldName) && !jsonObject.get(fieldName).isJsonNull()) {
            String timestamp = jsonObject.get(fieldName).getAsString();
            // Blank strings are skipped, not parsed. Any other text must be in ISO-8601 instant
            // form, or Instant.parse throws DateTimeParseException.
            if (timestamp != null && !timestamp.isBlank()) {
                Instant instant = Instant.parse(timestamp);
                // The value is re-rendered with Instant.toString, so every stored timestamp has
                // the same UTC ISO-8601 layout, whatever spacing or precision the script used.
                additionalData.put(fieldName, new PrimitiveValue<>(fieldName, instant.toString()));
            }
        }
    }
}
