/*
 * Passes only a Collection with at least one element; any other type fails, including arrays and
 * maps.
 */
package com.solbevo.vdi.provider.api.config.rule;

import com.solbevo.vdi.provider.api.config.ValidationRule;

import java.util.Collection;

/**
 * Validates that the value is a non-empty collection.
 */
public class NotEmptyListRule implements ValidationRule {

    /**
     * Package-private; created through ValidationRules.notEmpty().
     */
    NotEmptyListRule() {
    }

    @Override
    public boolean validate(Object value) {
        if (!(value instanceof Collection)) {
            return false;
        }
        // Any Collection counts, so a non-empty Set also passes.
        return !((Collection<?>) value).isEmpty();
    }

    @Override
    public String getErrorMessage() {
        return "List must not be empty";
    }

    @Override
    public String getRuleType() {
        return "NOT_EMPTY_LIST";
    }
}
