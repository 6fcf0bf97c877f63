package com.solbevo.vdi.provider.api.config;

/**
 * Strategy interface for declarative validation of configuration values.
 * <p>
 * Implementations define validation logic that is applied to configuration
 * parameter values during configuration validation
 * </p>
 * 
 * <p>
 * Each rule:
 * 
 * <ul>
 * <li>Performs validation logic via {@link #validate(Object)}</li>
 * <li>Exposes an error message via {@link #getErrorMessage()}</li>
 * <li>Identifies its rule type via {@link #getRuleType()}</li>
 * </ul>
 * </p>
 *
 */
public interface ValidationRule {
    /**
     * Executes the validation logic.
     *
     * @param value the configuration value to validate. May be {@code null}.
     * @return {@code true} if the value satisfies the rule, {@code false} otherwise.
     */
    boolean validate(Object value);

    /**
     * Returns the error message to report when validation fails.
     *
     * @return a human-readable validation error message.
     */
    String getErrorMessage();

    /**
     * Returns the unique identifier of this validation rule type.
     *
     * @return the rule type identifier.
     */
    String getRuleType();
}
