package com.solbevo.vdi.provider.api.config.rule;

import com.solbevo.vdi.provider.api.config.ValidationRule;

import java.util.regex.Pattern;

/**
 * Accepts a string that matches the given pattern as a whole. Null and non-String values fail.
 */
public class RegexRule implements ValidationRule {
    private final Pattern pattern;

    public RegexRule(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    @Override
    public boolean validate(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        return pattern.matcher((String) value).matches();
    }

    @Override
    public String getErrorMessage() {
        return "Value does not match pattern: " + pattern.pattern();
    }

    @Override
    public String getRuleType() {
        return "REGEX";
    }
}
