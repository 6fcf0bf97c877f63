/*
 * Static factory that returns a new rule instance on every call; rule classes with package-private
 * constructors can be created from outside their package only through these methods.
 */
package com.solbevo.vdi.provider.api.config.rule;

/**
 * Factory for instantiating common validation rules.
 */
public class ValidationRules {

    private ValidationRules() {
        // Utility class
    }

    public static NotNullRule notNull() {
        return new NotNullRule();
    }

    public static NotBlankStringRule notBlank() {
        return new NotBlankStringRule();
    }

    public static NotEmptyListRule notEmpty() {
        return new NotEmptyListRule();
    }

    /**
     * Either bound may be null for an open-ended range.
     */
    public static NumberRangeRule numberRange(Number min, Number max) {
        return new NumberRangeRule(min, max);
    }

    public static RegexRule regex(String pattern) {
        return new RegexRule(pattern);
    }

    public static HostnameValidationRule hostname() {
        return new HostnameValidationRule();
    }
}
