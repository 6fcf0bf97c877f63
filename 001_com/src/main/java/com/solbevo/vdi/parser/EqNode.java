package com.solbevo.vdi.parser;

/**
 * Node for a field compared for equality with a single value.
 */
public record EqNode(String field, String value) implements AstNode {
}
