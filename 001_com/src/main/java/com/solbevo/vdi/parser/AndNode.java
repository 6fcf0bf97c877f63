/*
 * Conjunction node holding the flattened operands of an AND expression.
 */
package com.solbevo.vdi.parser;

import java.util.List;

public record AndNode(List<AstNode> children) implements AstNode {
}
