package com.solbevo.vdi.provider.api.query;

/**
 * The operator to apply between a filter field and a filter value.
 *
 */
public enum Operator {
    EQ,     // Equal to
    NE,     // Not equal to
    GT,     // Greater than
    GTE,    // Greater than or equal to
    LT,     // Less than
    LTE,    // Less than or equal to
    IN,     // Is one of
    /**
     * FilterCondition.toFiql puts '*' before and after a LIKE value.
     */
    LIKE    // String matches (supports wildcards)
}
