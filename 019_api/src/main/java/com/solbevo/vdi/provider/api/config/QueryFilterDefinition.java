package com.solbevo.vdi.provider.api.config;

import com.solbevo.vdi.provider.api.enums.FieldType;
import com.solbevo.vdi.provider.api.query.Operator;

import java.util.List;
import java.util.Objects;

/**
 * Defines a field that can be used when filtering or querying external system
 * resources.
 * This class describes the filter field identity, its data type,
 * and the set of operators that can be applied to it.
 * 
 * <p>
 * Each {@link QueryFilterDefinition} represents a single filterable attribute.
 * </p>
 * 
 * <p>
 * Supported data types are defined by {@link FieldType}, and supported
 * comparison
 * operators are defined by {@link com.solbevo.vdi.provider.api.query.Operator}.
 * </p>
 */
public final class QueryFilterDefinition {

    /**
     * Describes one filterable attribute: its key, its data type and the operators allowed on it.
     */
    private final String key;
    private final FieldType type;
    private final List<Operator> supportedOperators;

    /**
     * Creates a new {@link QueryFilterDefinition} instance.
     *
     * @param key                The unique field key used in filter expressions.
     *                           This value identifies the attribute in the external
     *                           system (e.g. {@code "status"}, {@code "createdAt"}).
     * @param type               The data type of the field. Determines how filter
     *                           values must be interpreted and validated.
     * @param supportedOperators The set of comparison operators allowed for this field.
     *                           Must not be {@code null}.
     *
     * @throws NullPointerException If any parameter is {@code null}, or if
     *                              {@code supportedOperators} contains
     *                              {@code null}.
     */
    public QueryFilterDefinition(
            String key,
            FieldType type,
            List<Operator> supportedOperators) {

        // All three arguments are required; a null argument fails here with a
        // NullPointerException.
        this.key = Objects.requireNonNull(key, "key must not be null");
        this.type = Objects.requireNonNull(type, "type must not be null");
        // The operators are copied into an unmodifiable list. Later changes to the caller's list
        // do not show through getSupportedOperators. List.copyOf also throws NullPointerException
        // if the list contains a null operator.
        this.supportedOperators = List.copyOf(
                Objects.requireNonNull(supportedOperators, "supportedOperators must not be null"));
    }

    /**
     * Returns the unique field key associated with this filter definition.
     *
     * @return The field key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the data type associated with this field.
     *
     * @return The {@link FieldType} of the field.
     */
    public FieldType getType() {
        return type;
    }

    /**
     * Returns the immutable list of operators supported for this field.
     *
     * @return An immutable list of {@link Operator} instances.
     */
    public List<Operator> getSupportedOperators() {
        // The list is unmodifiable, so it is returned directly without a defensive copy.
        return supportedOperators;
    }

    /**
     * Factory method to create a {@link FieldType#STRING} filter definition.
     *
     * @param key                The field key used to identify the filter field.
     * @param supportedOperators The set of operators allowed for this field.
     *                           Must not be {@code null}.
     *
     * @return A new {@link QueryFilterDefinition} configured as a {@code STRING} field.
     */
    public static QueryFilterDefinition ofString(
            String key,
            List<Operator> supportedOperators) {

        // The typed factories only fix the FieldType. All null checks and the operator copy happen
        // in the constructor, so an empty operator list is accepted.
        return new QueryFilterDefinition(key, FieldType.STRING, supportedOperators);
    }

    /**
     * Factory method to create a {@link FieldType#NUMBER} filter definition.
     *
     * @param key                The field key used to identify the filter field.
     * @param supportedOperators The set of operators allowed for this field.
     *                           Must not be {@code null}.
     *
     * @return A new {@link QueryFilterDefinition} configured as a {@code NUMBER} field.
     */
    public static QueryFilterDefinition ofNumber(
            String key,
            List<Operator> supportedOperators) {

        return new QueryFilterDefinition(key, FieldType.NUMBER, supportedOperators);
    }

    /**
     * Factory method to create a {@link FieldType#BOOLEAN} filter definition.
     *
     * @param key                The field key used to identify the filter field.
     * @param supportedOperators The set of operators allowed for this field.
     *                           Must not be {@code null}.
     *
     * @return A new {@link QueryFilterDefinition} configured as a {@code BOOLEAN} field.
     */
    public static QueryFilterDefinition ofBoolean(
            String key,
            List<Operator> supportedOperators) {

        return new QueryFilterDefinition(key, FieldType.BOOLEAN, supportedOperators);
    }

    /**
     * Factory method to create a {@link FieldType#SELECT} filter definition.
     *
     * @param key                The field key used to identify the filter field.
     * @param supportedOperators The set of operators allowed for this field.
     *                           Must not be {@code null}.
     *
     * @return A new {@link QueryFilterDefinition} configured as a {@code SELECT} field.
     */
    public static QueryFilterDefinition ofSelect(
            String key,
            List<Operator> supportedOperators) {

        // A SELECT field uses the same operator rules as the other types; no choice list is stored
        // here.
        return new QueryFilterDefinition(key, FieldType.SELECT, supportedOperators);
    }
}
