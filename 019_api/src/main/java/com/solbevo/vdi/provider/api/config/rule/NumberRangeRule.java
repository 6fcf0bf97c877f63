/*
 * Checks a number against inclusive bounds, where either bound may be null to leave that side
 * open.
 */
package com.solbevo.vdi.provider.api.config.rule;

import com.solbevo.vdi.provider.api.config.ValidationRule;

/**
 * Validates that a numeric value falls within a range.
 */
public class NumberRangeRule implements ValidationRule {
    private final Number min;
    private final Number max;

    NumberRangeRule(Number min, Number max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean validate(Object value) {
        if (!(value instanceof Number)) {
            return false;
        }
        // The value and the bounds are compared as doubles, so mixed number types compare by
        // magnitude: min 1 and max 10 accept 10.0 and reject 10.5.
        double numValue = ((Number) value).doubleValue();

        if (min != null && numValue < min.doubleValue()) {
            return false;
        }

        if (max != null && numValue > max.doubleValue()) {
            return false;
        }

        return true;
    }

    @Override
    public String getErrorMessage() {
        // The message names only the bounds that are set; e.g. min 5 with a null max gives "Value
        // must be at least 5".
        if (min != null && max != null) {
            return String.format("Value must be between %s and %s (inclusive)", min, max);
        } else if (min != null) {
            return String.format("Value must be at least %s", min);
        } else {
            return String.format("Value must be at most %s", max);
        }
    }

    @Override
    public String getRuleType() {
        return "NUMBER_RANGE";
    }
}
