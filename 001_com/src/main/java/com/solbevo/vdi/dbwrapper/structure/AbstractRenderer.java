/*
 * Holds the SQL keyword and punctuation strings that query builders join into statement text. It
 * also declares the per-database hooks a concrete renderer must supply: whether statements end
 * with a semicolon, how column types and primary keys are written, and whether queries need
 * uppercase. The prepared-parameter marker and the table alias keyword have shared defaults that
 * subclasses may override. renderType is the entry point for column definitions and chooses
 * between the two abstract type renderers by the column's primary-key flag.
 */
package com.solbevo.vdi.dbwrapper.structure;

public abstract class AbstractRenderer {
    public static final String SPACE = " ";
    public static final String COMMA = ",";
    public static final String SET = "SET";
    public static final String INDEX = "INDEX";
    public static final String CREATE = "CREATE";
    public static final String DROP = "DROP";
    public static final String ALTER = "ALTER";
    public static final String ADD = "ADD";
    public static final String COLUMN = "COLUMN";
    public static final String IN = "IN";
    public static final String ON = "ON";
    public static final String UPDATE = "UPDATE";
    public static final String INTO = "INTO";
    public static final String VALUES = "VALUES";
    public static final String TABLE = "TABLE";
    public static final String FROM = "FROM";
    public static final String SELECT = "SELECT";
    public static final String DELETE = "DELETE";
    /**
     * Composed constant that evaluates to "DELETE FROM"; GROUP_BY and ORDER_BY below are also
     * built from two words joined by a single SPACE.
     */
    public static final String DELETE_FROM = DELETE + SPACE + FROM;
    public static final String INSERT_INTO = "INSERT INTO";
    public static final String VIEW = "VIEW";
    public static final String AS = "AS";
    public static final String AND = "AND";
    public static final String LIKE = "LIKE";
    public static final String UPPER = "UPPER";
    public static final String EXISTS = "EXISTS";
    public static final String BETWEEN = "BETWEEN";
    public static final String LIMIT = "LIMIT";
    public static final String TOP = "TOP";
    public static final Object ROWNUM = "ROWNUM";
    public static final String FETCH_NEXT = "FETCH NEXT";
    public static final String ONLY = "ONLY";
    public static final String OFFSET = "OFFSET";
    public static final String ROWS = "ROWS";
    public static final String COUNT = "COUNT";
    public static final String MAX = "MAX";
    public static final String GROUP_BY = "GROUP" + SPACE + "BY";
    public static final String ORDER_BY = "ORDER" + SPACE + "BY";
    public static final String DESC = "DESC";
    public static final String ASC = "ASC";
    public static final String OP_SQ_BRACK = "[";
    public static final String CL_SQ_BRACK = "]";
    public static final String OP_BRACK = "(";
    public static final String CL_BRACK = ")";


    public static final String WHERE = "WHERE";
    public static final String DOT = ".";
    public static final String EQUAL = "=";
    public static final String SEMICOLON = ";";
    public static final String QUESTION_MARK = "?";
    public static final String COLON = ":";
    public static final String APOSTROPHE = "'";
    public static final String STAR = "*";
    public static final String PERCENT = "%";
    public static final String GREATER_THAN = ">";
    public static final String LESS_THAN = "<";


    public abstract boolean useSemicolon();

    /**
     * The name is ignored here: every parameter renders as the positional ? marker, so callers
     * bind values by index in the order the markers appear.
     */
    public String renderPreparedParam(String name) {
        // standard behavior
        return QUESTION_MARK;
    }

    public String tableAliasKeyword() {
        return AS;
    }

    /**
     * A column flagged as primary key is rendered by renderPrimaryKey and any other by render;
     * each receives only the column's data type, never its name or index flags.
     */
    public String renderType(Column col) {
        if (col.isPrimaryKey())
            return renderPrimaryKey(col.getType());
        else
            return render(col.getType());
    }

    public abstract String renderPrimaryKey(Column.DataType type);

    public abstract String render(Column.DataType type);

    public abstract boolean isUpperCaseRequiredForQuery();
}
