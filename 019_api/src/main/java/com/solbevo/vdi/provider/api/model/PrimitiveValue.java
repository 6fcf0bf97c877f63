/*
 * Wraps a single keyed scalar, and the constructor accepts only null or a String, Number or
 * Boolean.
 */
package com.solbevo.vdi.provider.api.model;

import lombok.ToString;

@ToString(callSuper = true)
public final class PrimitiveValue<T> extends FieldValue {
    private final T value;

    public PrimitiveValue(
            final String key,
            final T value
    ) {
        super(key);
        // An Integer 5 or a Boolean passes, while a Character or a List throws; null is stored as
        // is.
        if (value != null
                && !(value instanceof String)
                && !(value instanceof Number)
                && !(value instanceof Boolean)) {
            throw new IllegalArgumentException(
                    "PrimitiveValue only supports String, Number, Boolean. Got: " + value.getClass().getName());
        }
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
