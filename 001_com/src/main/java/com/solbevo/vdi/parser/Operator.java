package com.solbevo.vdi.parser;

/**
 * Comparison operators of a filter expression, as AstBuilder reads them from the operator text.
 */
public enum Operator {
    EQ, NE, GT, GTE, LT, LTE, LIKE, IN
}
