package com.solbevo.vdi.parser;

import java.util.List;

/**
 * AstBuilder gives this two or more children, none itself an OrNode.
 */
public record OrNode(List<AstNode> children) implements AstNode {
}
