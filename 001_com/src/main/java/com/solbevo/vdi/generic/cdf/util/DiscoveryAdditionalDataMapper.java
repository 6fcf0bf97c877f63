package com.solbevo.vdi.generic.cdf.util;

import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.api.model.ListValue;
import com.solbevo.vdi.provider.api.model.ObjectValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Catalog Rest API returns flattened data for the user consumption.
 * So Flatten the nested structure into flat key-value pairs.
 * Provider API will provide nested structure with different datatypes
 */
public class DiscoveryAdditionalDataMapper {
    private DiscoveryAdditionalDataMapper() { }

    public static Map<String, Object> flattenAdditionalData(FieldValue additionalData) {
        if (additionalData == null) {
            return Collections.emptyMap();
        }

        // An object's fields become the map itself. A top-level primitive or list becomes a
        // one-entry map under its own key, and any other type gives an empty map.
        if (additionalData instanceof ObjectValue objectValue) {
            return flattenObjectFields(objectValue);
        } else if (additionalData instanceof PrimitiveValue<?> primitiveValue) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(primitiveValue.getKey(), primitiveValue.getValue());
            return result;
        } else if (additionalData instanceof ListValue<?> listValue) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(listValue.getKey(), flattenListValue(listValue));
            return result;
        }
        return Collections.emptyMap();
    }


    /**
     * Flattens a FieldValue to its key-value representation based on its type.
     * Nested values are flattened recursively.
     *
     * @param fieldValue the FieldValue to flatten
     * @return the flattened representation of the FieldValue
     *
     * @see PrimitiveValue
     * @see ObjectValue
     * @see ListValue
     */
    private static Object flattenFieldValue(FieldValue fieldValue) {
        // Primitives are unwrapped to their raw value. An unrecognised FieldValue type flattens to
        // null.
        if (fieldValue instanceof PrimitiveValue<?> primitiveValue) {
            return primitiveValue.getValue();
        } else if (fieldValue instanceof ObjectValue objectValue) {
            return flattenObjectFields(objectValue);
        } else if (fieldValue instanceof ListValue<?> listValue) {
            return flattenListValue(listValue);
        }
        return null;
    }

    private static Map<String, Object> flattenObjectFields(ObjectValue objectValue) {
        // LinkedHashMap keeps the provider's field order, and a repeated key keeps its first
        // position but the last value. For example {name:"vm1", disks:[{size:10}]} becomes
        // {"name":"vm1", "disks":[{"size":10}]}.
        Map<String, Object> objectFieldsMap = new LinkedHashMap<>();
        for (FieldValue fieldValue : objectValue.getValue()) {
            objectFieldsMap.put(
                    fieldValue.getKey(),
                    flattenFieldValue(fieldValue)
            );
        }
        return objectFieldsMap;
    }

    private static List<Object> flattenListValue(ListValue<?> listValue) {
        List<Object> flattenedList = new ArrayList<>();
        for (Object nestedValue : listValue.getValue()) {
            // Elements that are not FieldValue are added unchanged.
            if (nestedValue instanceof FieldValue fv) {
                flattenedList.add(flattenFieldValue(fv));
            } else {
                flattenedList.add(nestedValue);
            }
        }
        return flattenedList;
    }
}
