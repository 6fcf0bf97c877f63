package com.solbevo.vdi.provider.api.config.rule;

import com.solbevo.vdi.provider.api.config.ValidationRule;

/**
 * Validation rule that verifies the length of a string is within a specified range.
 */
public class StringLengthRule implements ValidationRule {
    private final int minLength;
    private final int maxLength;
    /**
     * Holds the reason from the most recent validate call on this instance, which is what
     * getErrorMessage then reports.
     */
    private String lastErrorMessage;

    /**
     * Constructs a validation rule for string length.
     *
     * @param minLength minimum allowed length
     * @param maxLength maximum allowed length (must be >= minLength)
     * @throws IllegalArgumentException if minLength < 0 or maxLength < minLength
     */
    public StringLengthRule(int minLength, int maxLength) {
        // The checks enforce 0 <= minLength <= maxLength. A range such as (0, 0) is allowed and
        // accepts only "".
        if (minLength < 0) {
            throw new IllegalArgumentException("minLength must be non-negative, but was: " + minLength);
        }
        if (maxLength < minLength) {
            throw new IllegalArgumentException("maxLength must be greater than or equal to minLength. "
                    + "minLength=" + minLength + ", maxLength=" + maxLength);
        }
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public boolean validate(Object value) {
        if (value == null) {
            this.lastErrorMessage = "Value cannot be null.";
            return false;
        }

        if (value instanceof String str) {
            // Length counts UTF-16 chars. With min 3 and max 5, "abcd" passes, while "ab" and
            // "abcdef" fail.
            int length = str.length();
            if (length >= minLength && length <= maxLength) {
                this.lastErrorMessage = null;
                return true;
            } else {
                this.lastErrorMessage = String.format(
                        "String length must be between %d and %d characters.",
                        minLength, maxLength);
                return false;
            }
        }

        this.lastErrorMessage = "Value must be a string.";
        return false;
    }

    @Override
    public String getErrorMessage() {
        // If validate has not run yet, or the last call passed, the general range message is
        // returned.
        return (lastErrorMessage != null)
                ? lastErrorMessage
                : String.format("String length must be between %d and %d characters.", minLength, maxLength);
    }

    @Override
    public String getRuleType() {
        return "StringLength";
    }
}
