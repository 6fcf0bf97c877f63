/*
 * Rejects non-strings and strings that are empty after trim, so "   " fails while " a " passes.
 */
package com.solbevo.vdi.provider.api.config.rule;

import com.solbevo.vdi.provider.api.config.ValidationRule;

/**
 * Validates that the value is a non-blank string.
 */
public class NotBlankStringRule implements ValidationRule {

    /**
     * Package-private; obtained through ValidationRules.notBlank().
     */
    NotBlankStringRule() {
    }

    @Override
    public boolean validate(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        return !((String) value).trim().isEmpty();
    }

    @Override
    public String getErrorMessage() {
        return "String must not be blank";
    }

    @Override
    public String getRuleType() {
        return "NOT_BLANK_STRING";
    }
}
