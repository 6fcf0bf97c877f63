/*
 * Checks a map of request values against parameter definitions and collects every problem instead
 * of stopping at the first one. validate hands each top-level value to validateDefinition. That
 * method recurses into OBJECT properties and LIST elements and builds paths such as
 * "spec.disks[1].size". All errors go, under their paths, into one shared insertion-ordered map,
 * and the returned result holds a copy of that map.
 */
package com.solbevo.vdi.provider.api.config;

import com.solbevo.vdi.provider.api.enums.FieldType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class RequestParamValidationHelper {

    /**
     * Holds only static methods, so no instance is ever created.
     */
    private RequestParamValidationHelper() {
    }

    /**
     *
     * @throws NullPointerException if definitions/values are null
     */
    public static ValidationResult validate(
            List<ApiRequestParameterDefinition> definitions,
            Map<String, Object> values) {
        Objects.requireNonNull(definitions, "definitions must not be null");
        Objects.requireNonNull(values, "values must not be null");

        // One accumulator is shared by the whole recursion, and a path can gather several
        // messages, such as a failed allowed-values check plus a failed rule.
        Map<String, List<String>> errors = new LinkedHashMap<>();

        for (ApiRequestParameterDefinition def : definitions) {
            // A top-level path is the bare key, and a key absent from values yields null and goes
            // through the required check.
            validateDefinition(def, values.get(def.getKey()), errors, def.getKey());
        }

        return ValidationResult.of(errors);
    }

    private static void validateDefinition(
            ApiRequestParameterDefinition def,
            Object value,
            Map<String, List<String>> errors,
            String path) {

        Objects.requireNonNull(def, "definition must not be null");

        // 1) Presence / nullability -------------------------------------------------
        if (value == null) {
            // A null value skips the type, allowed-values, rule and child checks, so an optional
            // missing field reports nothing and a NotNullRule attached to it never runs.
            if (def.isRequired()) {
                addError(errors, path, "Field is required");
            }
            // early exit: children shouldn't be validated if parent is null
            return;
        }

        // 2) Type compatibility guard
        if (!isCompatibleType(def.getType(), value)) {
            // A wrong type returns here because the checks and nested casts below assume the
            // declared type; e.g. an OBJECT given a String reports "Expected OBJECT but got
            // String".
            addError(errors, path,
                    "Invalid type. Expected " + def.getType() + " but got " + value.getClass().getSimpleName());
            return;
        }

        // 3) Allowed values ---------------------------------------------------------
        if (!def.getAllowedValues().isEmpty() && !def.getAllowedValues().contains(value)) {
            // contains uses equals, so the boxed type must match as well: Integer 1 is not found
            // among Long values. Processing goes on, so the rules still report.
            addError(errors, path, "Value is not in allowedValues: " + def.getAllowedValues());
        }

        // 4) Validation rules -------------------------------------------------------
        for (var rule : def.getValidations()) {
            // Each rule is guarded on its own, so a rule that throws is recorded and the remaining
            // rules still run.
            try {
                if (!rule.validate(value)) {
                    String msg = rule.getErrorMessage();
                    addError(errors, path, (msg == null || msg.isBlank())
                            ? ("Validation failed: " + rule.getRuleType())
                            : msg);
                }
            } catch (RuntimeException ex) {
                // record as an error rather than crashing whole validation
                addError(errors, path, "Validation rule threw exception: " + rule.getRuleType());
            }
        }

        // 5) Nested validation ------------------------------------------------------
        switch (def.getType()) {

            case OBJECT -> {
                // An OBJECT without declared properties accepts any map; otherwise each child is
                // looked up by key, and a missing key comes back null.
                if (!def.getProperties().isEmpty()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> obj = (Map<String, Object>) value;

                    for (ApiRequestParameterDefinition child : def.getProperties()) {
                        validateDefinition(
                                child,
                                obj.get(child.getKey()),
                                errors,
                                path + "." + child.getKey());
                    }
                }
            }

            case LIST -> {
                ApiRequestParameterDefinition elementDef = def.getListElement();
                if (elementDef != null) {
                    @SuppressWarnings("unchecked")
                    Collection<Object> list = (Collection<Object>) value;

                    // The index follows the collection's iteration order, so for a Set the
                    // reported positions depend on that set's ordering.
                    int i = 0;
                    for (Object element : list) {
                        // Every element, null ones included, is checked against the same element
                        // definition.
                        validateDefinition(elementDef, element, errors, path + "[" + i + "]");
                        i++;
                    }
                }
            }

            default -> {
                // STRING, NUMBER, BOOLEAN, etc. -> no structural recursion
            }
        }
    }

    /**
     * Only the listed types are checked; any other FieldType, such as INSTANT, accepts a value of
     * any class.
     */
    private static boolean isCompatibleType(FieldType type, Object value) {
        switch (type) {
            case SECRET:
            case STRING:
            case SELECT:
                return value instanceof String;
            case NUMBER:
                return value instanceof Number || value instanceof BigDecimal;
            case BOOLEAN:
                return value instanceof Boolean;
            case OBJECT:
                return value instanceof Map;
            case LIST:
                return value instanceof Collection;
            default:
                return true;
        }
    }

    private static void addError(Map<String, List<String>> errors, String path, String message) {
        // Creates the list for a path on its first error, and later messages are appended in
        // arrival order.
        errors.computeIfAbsent(path, k -> new ArrayList<>()).add(message);
    }

    /**
     * Validation result with immutable output.
     *
     */
    public static final class ValidationResult {
        private final Map<String, List<String>> errors;

        private ValidationResult(Map<String, List<String>> errors) {
            this.errors = errors;
        }

        /**
         * Copies the accumulator, so later puts into the map used during validation do not reach
         * the result.
         */
        static ValidationResult of(Map<String, List<String>> errors) {
            return new ValidationResult(Map.copyOf(errors));
        }

        public boolean isValid() {
            return errors.isEmpty();
        }

        /**
         * @return immutable map: path -> list of errors
         */
        public Map<String, List<String>> getErrors() {
            return errors;
        }

        /**
         * Flattens the errors into "path: message" strings, e.g. "spec.name: Field is required".
         */
        public List<String> getAllErrors() {
            List<String> all = new ArrayList<>();
            errors.forEach((k, v) -> v.forEach(m -> all.add(k + ": " + m)));
            return List.copyOf(all);
        }
    }
}
