package com.solbevo.vdi.generic.cdf.util;

import com.solbevo.vdi.parser.AndNode;
import com.solbevo.vdi.parser.AstBuilder;
import com.solbevo.vdi.parser.AstNode;
import com.solbevo.vdi.parser.ComparisonNode;
import com.solbevo.vdi.parser.FilterLexer;
import com.solbevo.vdi.parser.FilterParser;
import com.solbevo.vdi.parser.OrNode;
import com.solbevo.vdi.provider.api.query.Filter;
import com.solbevo.vdi.provider.api.query.FilterCondition;
import com.solbevo.vdi.provider.api.query.LogicalOperator;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.query.ResourceQuery;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Helper class to convert an AST (Abstract Syntax Tree) representation of a
 * filter query into a ResourceQuery object.
 */
public class ResourceQueryAstNodeUtil {

    /**
     * Only static methods are offered, so the class cannot be instantiated.
     */
    private ResourceQueryAstNodeUtil() {
    }

    /**
     * Builds a ResourceQuery from a filter string. A null or blank string
     * yields a query without filter.
     *
     * @param queryParams the filter string
     * @return the ResourceQuery
     */
    public static ResourceQuery buildResourceQuery(String queryParams) {
        // isBlank also catches whitespace-only input such as "  ", which then skips parsing
        // entirely.
        if (queryParams == null || queryParams.isBlank()) {
            return ResourceQuery.of().build();
        }
        var rootAstNode = builRootAstNode(queryParams);
        return buildResourceQuery(rootAstNode);
    }

    /**
     * Parses the filter string and builds its AST.
     */
    private static AstNode builRootAstNode(String input) {
        // The steps must run in this order: lexer, token stream, parser, parse rule, then the
        // AstBuilder visitor turns the parse tree into AstNodes.
        FilterLexer lexer = new FilterLexer(CharStreams.fromString(input));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        FilterParser parser = new FilterParser(tokens);
        FilterParser.ParseContext tree = parser.parse();
        AstBuilder builder = new AstBuilder();
        return tree.accept(builder);
    }

    /**
     * Builds a ResourceQuery object from an AST node. This method interprets
     * the AST node structure and converts it into a Filter object, which is
     * then set in the ResourceQuery.
     *
     * @param root the AST node representing the filter query
     * @return a ResourceQuery object constructed from the AST node
     */
    private static ResourceQuery buildResourceQuery(AstNode root) {
        // A null root from the builder gives the same unfiltered query as blank input.
        if (root == null) {
            return ResourceQuery.of().build();
        }
        return ResourceQuery.of()
                .filter(toFilter(root))
                .build();
    }

    /**
     * Converts an AST node to a Filter object. This method handles different
     * types of AST nodes (comparison, AND, OR) and constructs the corresponding
     * Filter with conditions.
     *
     * @param node the AST node to convert
     * @return a Filter object representing the AST node
     * @throws IllegalArgumentException if the AST node type is unsupported
     */
    private static Filter toFilter(AstNode node) {
        // Comparisons are leaves and need no combining operator, so they return before a builder
        // is created.
        if (node instanceof ComparisonNode c) {
            return comparisonToFilter(c);
        }

        Filter.Builder b = Filter.builder();

        if (node instanceof AndNode a) {
            b.combineWith(LogicalOperator.AND);
            for (AstNode child : a.children()) {
                // Only the child's conditions are copied, so a nested OR group cannot be kept in
                // a single AND filter and is rejected; nested AND groups are flattened.
                if (child instanceof OrNode) {
                    throw new IllegalArgumentException("Nested OR inside AND is not supported");
                }
                merge(b, toFilter(child));
            }
            return b.build();
        }

        if (node instanceof OrNode o) {
            b.combineWith(LogicalOperator.OR);
            for (AstNode child : o.children()) {
                if (child instanceof AndNode) {
                    throw new IllegalArgumentException("Nested AND inside OR is not supported");
                }
                merge(b, toFilter(child));
            }
            return b.build();
        }

        // Any AstNode other than a comparison, AND or OR is rejected.
        throw new IllegalArgumentException(
                "Unsupported AstNode type: " + node.getClass().getName());
    }

    /**
     * Merges the conditions from a source Filter into a target Filter builder.
     * This ensures that all conditions are combined into a single Filter object.
     *
     * @param target the target Filter builder to merge into
     * @param source the source Filter to merge from
     */
    private static void merge(Filter.Builder target, Filter source) {
        // Conditions are added in the source's order.
        for (FilterCondition c : source.getConditions()) {
            target.add(c);
        }
    }

    /**
     * Converts a ComparisonNode to a Filter object. This method maps the
     * operator from the AST to a ResourceQuery Operator and constructs a Filter
     * with the appropriate conditions.
     *
     * @param c the ComparisonNode to convert
     * @return a Filter representing the comparison
     */
    private static Filter comparisonToFilter(ComparisonNode c) {
        // The operator is mapped first, so an unsupported operator throws before anything is
        // built.
        Operator qOp = mapOp(c.operator());

        Filter.Builder b = Filter.builder();

        // IN keeps the whole value list; for example, "x IN (a, b)" passes [a, b]. Every other
        // operator uses only the first value, and an empty value list gives null.
        if (c.operator() == com.solbevo.vdi.parser.Operator.IN) {
            b.add(c.field(), qOp, c.values());
        } else {
            String value = c.values().isEmpty() ? null : c.values().get(0);
            b.add(c.field(), qOp, value);
        }

        return b.build();
    }

    /**
     * Maps the operator from the AST to a ResourceQuery Operator. This method
     * ensures that the operators used in the AST are compatible with the
     * ResourceQuery API.
     *
     * @param op the operator from the AST
     * @return the corresponding Operator from ResourceQuery
     * @throws IllegalArgumentException if the operator is not supported
     */
    private static Operator mapOp(com.solbevo.vdi.parser.Operator op) {
        return switch (op) {
            case EQ -> Operator.EQ;
            case NE -> Operator.NE;
            case GT -> Operator.GT;
            case GTE -> Operator.GTE;
            case LT -> Operator.LT;
            case LTE -> Operator.LTE;
            case IN -> Operator.IN;
            case LIKE -> Operator.LIKE;
            // This branch is reached by any parser operator that has no ResourceQuery counterpart.
            default -> throw new IllegalArgumentException("Unsupported operator: " + op);
        };
    }
}
