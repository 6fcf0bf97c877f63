/*
 * Leaf comparison: a field, an operator, and one or more unquoted values.
 */
package com.solbevo.vdi.parser;

import java.util.List;

public record ComparisonNode(String field, Operator operator, List<String> values) implements AstNode {
}
