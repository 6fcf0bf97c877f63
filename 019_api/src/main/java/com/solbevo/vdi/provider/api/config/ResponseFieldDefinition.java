package com.solbevo.vdi.provider.api.config;

import com.solbevo.vdi.provider.api.enums.FieldType;

import java.util.List;

/**
 * Represents the definition of a field returned in an external API response.
 * <p>
 * A {@code ResponseFieldDefinition} describes:
 * <ul>
 *   <li>The name and data type of a response field</li>
 *   <li>Nested structures for object fields</li>
 *   <li>The element definition for list fields</li>
 * </ul>
 * <p>
 * The structure is hierarchical and supports arbitrary nesting.
 */
public final class ResponseFieldDefinition extends AbstractField<ResponseFieldDefinition> {

    /**
     * Creates a new {@code ResponseFieldDefinition}.
     *
     * @param key The field name.
     * @param type The field data type.
     * @param properties Child field definitions for object types.
     *                   May be {@code null} for primitive types.
     * @param listItem    The element definition for list types.May be {@code null} for non-list types.
     */
    public ResponseFieldDefinition(
            String key,
            FieldType type,
            List<ResponseFieldDefinition> properties,
            ResponseFieldDefinition listItem) {
        // The child definitions and the list element are passed to AbstractField unchanged.
        super(key, type, properties, listItem);
    }

    /**
     * Factory method for a string field.
     *
     * @param name The field name.
     * @return A {@code STRING} {@link ResponseFieldDefinition}.
     */
    public static ResponseFieldDefinition ofString(String name) {
        // Scalar factories pass null for both the child properties and the list element.
        return new ResponseFieldDefinition(
                name,
                FieldType.STRING,
                null,
                null);
    }

    /**
     * Factory method for a numeric field.
     *
     * @param name The field name.
     * @return A {@code NUMBER} {@link ResponseFieldDefinition}.
     */
    public static ResponseFieldDefinition ofNumber(String name) {
        return new ResponseFieldDefinition(
                name,
                FieldType.NUMBER,
                null,
                null);
    }

    /**
     * Builds an OBJECT field whose children describe its nested properties. The list element is
     * always null here.
     */
    public static ResponseFieldDefinition ofObject(
            String name,
            List<ResponseFieldDefinition> children) {

        return new ResponseFieldDefinition(
                name,
                FieldType.OBJECT,
                children,
                null);
    }

    /**
     * Factory method for a boolean field.
     *
     * @param name The field name.
     * @return A {@code BOOLEAN} {@link ResponseFieldDefinition}.
     */
    public static ResponseFieldDefinition ofBoolean(String name) {
        return new ResponseFieldDefinition(
                name,
                FieldType.BOOLEAN,
                null,
                null);
    }

    /**
     * Factory method for a timestamp field.
     * <p>
     * Indicates that the field represents an instant in time
     * 
     * @param name The field name.
     * @return An {@code INSTANT} {@link ResponseFieldDefinition}.
     */
    public static ResponseFieldDefinition ofInstant(String name) {
        // INSTANT marks a point in time. This class stores only the type; how the value is parsed
        // is decided elsewhere.
        return new ResponseFieldDefinition(
                name,
                FieldType.INSTANT,
                null,
                null);
    }
}
