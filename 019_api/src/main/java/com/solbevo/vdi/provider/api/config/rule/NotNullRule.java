/*
 * Passes every non-null value of any type; inside RequestParamValidationHelper it never fails,
 * since null values return before rules run.
 */
package com.solbevo.vdi.provider.api.config.rule;

import com.solbevo.vdi.provider.api.config.ValidationRule;

/**
 * Validates that the value is not null.
 *
 */
public class NotNullRule implements ValidationRule {

    /**
     * Package-private; created through ValidationRules.notNull().
     */
    NotNullRule() {

    }

    @Override
    public boolean validate(Object value) {
        return value != null;
    }

    @Override
    public String getErrorMessage() {
        return "Value must not be null";
    }

    @Override
    public String getRuleType() {
        return "NOT_NULL";
    }
}
