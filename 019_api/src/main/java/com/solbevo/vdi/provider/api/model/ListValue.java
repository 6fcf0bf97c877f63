/*
 * Holds a keyed, immutable list of FieldValue elements whose non-null elements must have distinct
 * keys. The constructor rejects a null list or a repeated key, then stores an unmodifiable copy
 * that getValue returns.
 */
package com.solbevo.vdi.provider.api.model;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.ToString;

@ToString(callSuper = true)
public final class ListValue<T extends FieldValue> extends FieldValue {
    private final List<T> value;

    public ListValue(
            final String key,
            final List<T> value) {
        super(key);
        Objects.requireNonNull(value, "value must not be null");

        final Set<String> keys = new HashSet<>();
        for (final T fv : value) {
            // Null elements skip the key check, but List.copyOf below then throws
            // NullPointerException for them.
            if (fv != null && !keys.add(fv.getKey())) {
                throw new IllegalArgumentException(
                        "Duplicate key found in ListValue elements: " + fv.getKey());
            }
        }

        this.value = List.copyOf(value);
    }

    public List<T> getValue() {
        return value;
    }
}
