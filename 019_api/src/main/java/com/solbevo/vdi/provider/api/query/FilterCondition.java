/*
 * Holds one field, operator and value and renders them as a FIQL comparison. toFiql maps the
 * operator to its FIQL token and formats the value. Each value passes through quoteIfNeeded, which
 * wraps in double quotes any text containing characters FIQL treats as syntax.
 */
package com.solbevo.vdi.provider.api.query;

import java.util.List;
import java.util.stream.Collectors;

public class FilterCondition {
    private final String field;
    private final Operator op;
    private final Object value;

    public FilterCondition(String field, Operator op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Operator getOp() {
        return op;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "FilterCondition{field='" + field + "', op=" + op + ", value=" + value + "}";
    }

    /**
     * Convert a single FilterCondition into a FIQL fragment. Handles simple
     * operators and expands IN clauses to parentheses. LIKE is expanded to
     * wildcard matching using '*'.
     */
    public String toFiql() {
        String fiqlOperator;
        // op must be non-null, because a switch on a null enum throws NullPointerException.
        switch (op) {
            case EQ:
                fiqlOperator = "==";
                break;
            case NE:
                fiqlOperator = "!=";
                break;
            case GT:
                fiqlOperator = "=gt=";
                break;
            case GTE:
                fiqlOperator = "=ge=";
                break;
            case LT:
                fiqlOperator = "=lt=";
                break;
            case LTE:
                fiqlOperator = "=le=";
                break;
            case IN:
                fiqlOperator = "=in=";
                break;
            case LIKE:
                fiqlOperator = "==";
                break;
            default:
                throw new IllegalArgumentException("Unsupported operator: " + op);
        }

        final String fiqlValue;
        if (op == Operator.LIKE) {
            // LIKE reuses "==" and wraps the value in stars, so LIKE vm on name gives
            // "name==*vm*"; a star alone does not force quoting.
            fiqlValue = quoteIfNeeded("*" + value + "*");
        } else if (op == Operator.IN && value instanceof List) {
            // Example: IN with the list [a, b c] gives field=in=(a,"b c"). An IN value that is not
            // a List falls through to the plain branch below.
            final String inContent = ((List<?>) value).stream().map(Object::toString).map(FilterCondition::quoteIfNeeded).collect(Collectors.joining(","));
            return field + "=in=" + (('(') + inContent + (')'));
        } else {
            // Here value must be non-null, and its toString is used whatever its type.
            fiqlValue = quoteIfNeeded(value.toString());
        }

        return field + fiqlOperator + fiqlValue;
    }

    private static String quoteIfNeeded(String s) {
        // Quotes the text when it contains whitespace, a quote, a parenthesis, a semicolon, a
        // comma, or any of = ! ~ < >.
        if (!s.matches("(?s).*[\\s\"'();,=!~<>].*")) {
            return s;
        }
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled; for example, a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
