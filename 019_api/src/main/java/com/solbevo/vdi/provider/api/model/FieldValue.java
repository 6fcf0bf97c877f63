package com.solbevo.vdi.provider.api.model;

import lombok.Getter;
import lombok.ToString;

/**
 * Base of the typed values a provider setting or additional resource data carries. Each value is
 * identified by its key; the subclasses hold a primitive, a secret, a list or an object.
 */
@Getter
@ToString
public abstract class FieldValue {
    private final String key;

    protected FieldValue(final String key) {
        this.key = key;
    }
}
