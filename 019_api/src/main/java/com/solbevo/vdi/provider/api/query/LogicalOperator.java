package com.solbevo.vdi.provider.api.query;

/**
 * The logical operator to combine filter conditions with each other
 *
 */
public enum LogicalOperator {
    /**
     * Filter.toFiql renders AND as ';' and OR as ','. Filter defaults to AND.
     */
    AND, OR
}
