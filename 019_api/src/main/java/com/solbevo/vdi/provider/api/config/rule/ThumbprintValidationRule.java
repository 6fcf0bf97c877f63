/*
 * Accepts a certificate thumbprint string whose hex digits number exactly 40 once separators are
 * removed. Blank strings pass, and non-strings fail. normalizeThumbprint does the actual check and
 * can also be called on its own to get the canonical upper-case form.
 */
package com.solbevo.vdi.provider.api.config.rule;

import com.solbevo.vdi.provider.api.config.ValidationRule;

import java.util.Locale;
import java.util.regex.Pattern;

public class ThumbprintValidationRule implements ValidationRule {

    // Only accept SHA-1 thumbprints (40 hex chars).
    private static final Pattern THUMBPRINT_PATTERN = Pattern.compile("^[A-Fa-f0-9]{40}$");

    @Override
    public boolean validate(Object value) {
        if (!(value instanceof String)) {
            return false;
        }

        String thumbprint = (String) value;
        if (thumbprint == null || thumbprint.isBlank()) {
            // A blank value is accepted without any pattern check.
            return true;
        }

        try {
            normalizeThumbprint(thumbprint);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    public String getErrorMessage() {
        return "Value is not a valid certificate thumbprint. Expected a 40-character SHA-1 hex string (separators like ':', '-', or spaces are allowed).";
    }

    @Override
    public String getRuleType() {
        return "thumbprint";
    }

    public static String normalizeThumbprint(String thumbprint) {
        if (thumbprint == null || thumbprint.isBlank()) {
            return "";
        }

        // Strips colons, hyphens and whitespace, then upper-cases with Locale.ROOT to avoid
        // locale-specific case mapping; e.g. 20 hex pairs joined by ':' give 59 characters, which
        // shrink to 40.
        String normalized = thumbprint.replaceAll("[:\\s-]", "").toUpperCase(Locale.ROOT);
        if (!THUMBPRINT_PATTERN.matcher(normalized).matches()) {
            throw new IllegalArgumentException(
                    "Thumbprint must be exactly 40 hex characters (SHA-1) after removing separators: " + thumbprint);
        }
        return normalized;
    }
}
