/*
 * Groups named FieldValue properties under one key. The constructor rejects a null list or two
 * properties that share a key, then keeps an unmodifiable copy that getValue returns.
 */
package com.solbevo.vdi.provider.api.model;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.ToString;

@ToString(callSuper = true)
public final class ObjectValue extends FieldValue {
    private final List<FieldValue> value;

    public ObjectValue(
            final String key,
            final List<FieldValue> value
    ) {
        super(key);
        Objects.requireNonNull(value, "value must not be null");

        final Set<String> keys = new HashSet<>();
        for (final FieldValue fv : value) {
            // Set.add returns false on a repeat, so properties keyed a, b, a fail on the second a;
            // null properties are skipped here but make List.copyOf throw.
            if (fv != null && !keys.add(fv.getKey())) {
                throw new IllegalArgumentException(
                        "Duplicate key found in ObjectValue properties: " + fv.getKey()
                );
            }
        }

        this.value = List.copyOf(value);
    }

    public List<FieldValue> getValue() {
        return value;
    }
}
