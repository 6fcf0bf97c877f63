package com.solbevo.vdi.provider.api.model;

import java.util.Objects;

import lombok.Getter;

@Getter
public final class SecretValue extends FieldValue {
    private final Secret secret;

    public SecretValue(
            final String key,
            final Secret secret
    ) {
        super(key);
        // The secret is rejected here when null, so reveal() never calls through a null secret.
        this.secret = Objects.requireNonNull(secret, "secret must not be null");
    }

    /**
     * Returns the raw value of the wrapped secret.
     *
     * @return the raw value
     */
    public String reveal() {
        return secret.reveal();
    }
}
