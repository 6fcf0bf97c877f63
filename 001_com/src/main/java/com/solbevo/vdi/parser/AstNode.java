/*
 * Closed set of filter-tree node kinds, so switches over it can be exhaustive.
 */
package com.solbevo.vdi.parser;

public sealed interface AstNode permits AndNode, ComparisonNode, EqNode, OrNode {
}
