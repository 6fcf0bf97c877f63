/*
 * Groups string constants into nested holder classes, none of them instantiable, for wire status
 * values, JSON fragments and the reflected method names that proxy handlers dispatch on.
 */
package com.solbevo.vdi.dbwrapper.iwa;

/**
 * Compile-time-safe string constants that describe the JDBC-IWA wire/JSON
 * contract and reflection method names.
 */
public final class IwaConstants {

    private IwaConstants() {}

    /** Wire status literals. */
    public static final class Wire {

        private Wire() {}

        public static final String TRUE = "true";
        public static final String FALSE = "false";
        public static final String OK = "OK";
    }

    /** JSON literal fragments. */
    public static final class Json {

        private Json() {}

        /**
         * Serialized form of an empty list, the same text NativeDb falls back to when the worker
         * omits columns or rows.
         */
        public static final String EMPTY_ARRAY = "[]";
    }

    /** java.sql.* reflection method names we intercept in dynamic proxies. */
    public static final class ProxyMethods {

        /**
         * Being static final String literals, these are compile-time constants, which lets
         * NativePs use them as switch case labels; each must equal the Java method name exactly,
         * because handlers compare against Method.getName().
         */
        private ProxyMethods() {}

        // Object methods
        public static final String TO_STRING = "toString";
        public static final String HASH_CODE = "hashCode";
        public static final String EQUALS_METHOD = "equals";

        // Common JDBC methods
        public static final String CLOSE = "close";
        public static final String IS_CLOSED = "isClosed";

        // Statement/PreparedStatement
        public static final String EXECUTE = "execute";
        public static final String EXECUTE_QUERY = "executeQuery";
        public static final String GET_CONNECTION = "getConnection";

        public static final String GET_QUERY_TIMEOUT = "getQueryTimeout";
        public static final String SET_QUERY_TIMEOUT = "setQueryTimeout";

        // PreparedStatement-specific
        public static final String CLEAR_PARAMETERS = "clearParameters";
        public static final String EXECUTE_UPDATE = "executeUpdate";
        public static final String SET_NULL = "setNull";

        // ResultSet
        public static final String NEXT = "next";
        public static final String GET_META_DATA = "getMetaData";
        public static final String FIND_COLUMN = "findColumn";
        public static final String WAS_NULL = "wasNull";

        // Typed getters
        public static final String GET_OBJECT = "getObject";
        public static final String GET_STRING = "getString";
        public static final String GET_INT = "getInt";
        public static final String GET_LONG = "getLong";
        public static final String GET_BOOLEAN = "getBoolean";
        public static final String GET_TIMESTAMP = "getTimestamp";

        // Internal hook interface method names
        public static final String H_SQL = "sql";
        /**
         * These four must track NativePs.Hook's method names sql, args, timeoutSec and
         * setTimeoutSec; renaming one side without the other sends the hook call to the handler's
         * default branch.
         */
        public static final String H_ARGS = "args";
        public static final String H_TIMEOUT_SEC = "timeoutSec";
        public static final String H_SET_TIMEOUT_SEC = "setTimeoutSec";
    }
}
