package com.solbevo.vdi.provider.api.config.rule;

import com.solbevo.vdi.provider.api.config.ValidationRule;

import java.util.regex.Pattern;

/**
 * Strict but flexible username/account validator.
 *
 * <ul>
 * <li>Total length enforced (1..256)</li>
 * <li>Character whitelist is explicitly defined</li>
 * <li>Formats:
 * <ul>
 * <li>simple</li>
 * <li>domain\\user (NETBIOS)</li>
 * <li>user@domain (UPN); MUST contain exactly one '@' and a valid domain</li>
 * </ul>
 * </li>
 * </ul>
 *
 * <p>
 * Blank/null values are treated as invalid.
 * </p>
 */
public class UsernameValidationRule implements ValidationRule {

    // Unicode letters + digits + . _ -
    // NOTE: If you have legitimate usernames with other whitelisted characters,
    // add them here. Anything outside the whitelist is rejected.
    private static final String NAME_CHARS = "[\\p{L}\\p{N}._-]+";

    // Optional trailing "$" to support machine account style names
    private static final String ACCOUNT_NAME = NAME_CHARS + "\\$?";

    /**
     * A domain uses the same character set as a name, so dotted names such as "example.com" match.
     */
    private static final String DOMAIN = NAME_CHARS;

    /**
     * The lookahead counts the whole input, 1 to 256 characters. Since '@' and '\' are not in
     * NAME_CHARS, a UPN has exactly one '@' and the NETBIOS form has exactly one '\'. A trailing
     * '$' is allowed only on the account part.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile(
            "^(?=.{1,256}$)" + // total length check
                    "(?:" +
                    ACCOUNT_NAME + // simple username
                    "|" +
                    DOMAIN + "\\\\" + ACCOUNT_NAME + // NETBIOS\\user
                    "|" +
                    ACCOUNT_NAME + "@" + DOMAIN + // user@domain (UPN)
                    ")$",
            Pattern.UNICODE_CHARACTER_CLASS);

    @Override
    public boolean validate(Object value) {
        if (!(value instanceof String)) {
            return false;
        }

        String username = (String) value;
        return isValidUsername(username);
    }

    @Override
    public String getErrorMessage() {
        return "Value is not a valid username.";
    }

    @Override
    public String getRuleType() {
        return "username";
    }

    static boolean isValidUsername(String username) {
        // Blank input is rejected before matching, so "   " never reaches the pattern.
        if (username == null || username.isBlank()) {
            return false;
        }

        return USERNAME_PATTERN.matcher(username).matches();
    }
}
