/*
 * Root of the request hierarchy: it holds only a request id, and subclasses extend its toString by
 * overriding appendToStringFields.
 */
package com.solbevo.vdi.provider.api.model.request;

import static com.solbevo.vdi.provider.api.util.StringHelper.appendField;

import lombok.Getter;
import lombok.Setter;

/**
 * A base ProviderRequest for use by all classes deriving from it.
 */
@Getter
@Setter
public class ProviderRequest {
    String requestId;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ProviderRequest{");
        // This dispatches to the most-derived override, so subclass fields are printed even
        // through this method.
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    protected void appendToStringFields(StringBuilder sb) {
        appendField(sb, "requestId", requestId);
    }
}
