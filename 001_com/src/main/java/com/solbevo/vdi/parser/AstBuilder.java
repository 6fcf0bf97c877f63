/*
 * Turns a filter parse tree into an AstNode tree. A visit starts at parse and goes down through
 * expr, orExpr and andExpr. Operands of OR and AND are gathered into OrNode and AndNode lists,
 * with nested nodes of the same kind flattened in and single operands returned bare. Each primary
 * is either a comparison, which becomes a ComparisonNode with a mapped operator and unquoted
 * values, or a nested expr that is visited in turn.
 */
package com.solbevo.vdi.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AstBuilder extends FilterBaseVisitor<AstNode> {

    @Override
    public AstNode visitParse(FilterParser.ParseContext ctx) {
        return visit(ctx.expr());
    }

    @Override
    public AstNode visitExpr(FilterParser.ExprContext ctx) {
        return visit(ctx.orExpr());
    }

    @Override
    public AstNode visitOrExpr(FilterParser.OrExprContext ctx) {
        List<AstNode> children = new ArrayList<>();
        for (FilterParser.AndExprContext c : ctx.andExpr()) {
            AstNode child = visit(c);
            // A nested OR operand is merged rather than nested, so a OR (b OR c) yields one OrNode
            // of three children.
            if (child instanceof OrNode orNode) {
                children.addAll(orNode.children());
            } else {
                children.add(child);
            }
        }
        // With one operand the node itself is returned, so x = 1 gives a ComparisonNode rather
        // than a one-child OrNode.
        return (children.size() == 1) ? children.get(0) : new OrNode(children);
    }

    @Override
    public AstNode visitAndExpr(FilterParser.AndExprContext ctx) {
        List<AstNode> children = new ArrayList<>();
        for (FilterParser.PrimaryContext c : ctx.primary()) {
            AstNode child = visit(c);
            if (child instanceof AndNode andNode) {
                children.addAll(andNode.children());
            } else {
                children.add(child);
            }
        }
        return (children.size() == 1) ? children.get(0) : new AndNode(children);
    }

    @Override
    public AstNode visitPrimary(FilterParser.PrimaryContext ctx) {
        // comparison() is null when this primary wraps a nested expr instead.
        if (ctx.comparison() != null) {
            return visit(ctx.comparison());
        } else {
            return visit(ctx.expr());
        }
    }

    @Override
    public AstNode visitComparison(FilterParser.ComparisonContext ctx) {
        String field = ctx.IDENTIFIER().getText();

        Operator operator = toOperator(ctx.op().getText());

        List<String> values = new ArrayList<>();

        FilterParser.ValueContext valueCtx = ctx.value();
        // Each list element is unquoted separately, so IN ("a", "b") gives values [a, b].
        if (valueCtx.listValue() != null) {
            for (FilterParser.ValueContext v : valueCtx.listValue().value()) {
                values.add(unquote(v.getText()));
            }
        } else {
            values.add(unquote(valueCtx.getText()));
        }

        return new ComparisonNode(field, operator, values);
    }

    private Operator toOperator(String opText) {
        // Lower-casing lets LIKE or In match; symbol operators are unaffected.
        String op = opText.toLowerCase(Locale.ROOT);
        return switch (op) {
            case "=" -> Operator.EQ;
            case "!=" -> Operator.NE;
            case ">" -> Operator.GT;
            case ">=" -> Operator.GTE;
            case "<" -> Operator.LT;
            case "<=" -> Operator.LTE;
            case "like" -> Operator.LIKE;
            case "in" -> Operator.IN;
            default -> throw new IllegalArgumentException("Unsupported operator: " + opText);
        };
    }

    private String unquote(String s) {
        if (s == null) {
            return null;
        }
        // The length check stops a lone quote character being stripped; escaped quotes inside
        // become plain quotes, e.g. "a\"b" gives a"b.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1).replace("\\\"", "\"");
        }
        return s;
    }
}
