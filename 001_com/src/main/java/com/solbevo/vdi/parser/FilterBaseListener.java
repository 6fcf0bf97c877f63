package com.solbevo.vdi.parser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link FilterListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class FilterBaseListener implements FilterListener {
    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void enterParse(FilterParser.ParseContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void exitParse(FilterParser.ParseContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void enterExpr(FilterParser.ExprContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void exitExpr(FilterParser.ExprContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void enterOrExpr(FilterParser.OrExprContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void exitOrExpr(FilterParser.OrExprContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void enterAndExpr(FilterParser.AndExprContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void exitAndExpr(FilterParser.AndExprContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void enterPrimary(FilterParser.PrimaryContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void exitPrimary(FilterParser.PrimaryContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void enterComparison(FilterParser.ComparisonContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void exitComparison(FilterParser.ComparisonContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void enterOp(FilterParser.OpContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void exitOp(FilterParser.OpContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void enterValue(FilterParser.ValueContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void exitValue(FilterParser.ValueContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void enterListValue(FilterParser.ListValueContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void exitListValue(FilterParser.ListValueContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void enterEveryRule(ParserRuleContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void exitEveryRule(ParserRuleContext ctx) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void visitTerminal(TerminalNode node) {

    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     */
    @Override
    public void visitErrorNode(ErrorNode node) {

    }
}
