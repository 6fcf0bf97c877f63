package com.solbevo.vdi.dal.ldap;

import com.solbevo.vdi.ldapcontextpool.Util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

/**
 * Converts between the values of an LDAP attribute and the Java value an attribute definition
 * presents.
 *
 * @param <T> the Java type
 */
public abstract class LDAPAttrTransform<T> {

    /**
     * The first value, as text.
     */
    public static final LDAPAttrTransform<String> STRING = new LDAPAttrTransform<String>() {
        @Override
        protected String fromValues(List<Object> values) {
            return text(values.get(0));
        }

        @Override
        protected List<Object> toValues(String value) {
            return single(value);
        }
    };

    /**
     * The first value, as a decimal integer.
     */
    public static final LDAPAttrTransform<Integer> INT = new LDAPAttrTransform<Integer>() {
        @Override
        protected Integer fromValues(List<Object> values) {
            return Integer.valueOf(text(values.get(0)).trim());
        }

        @Override
        protected List<Object> toValues(Integer value) {
            return single(value == null ? null : value.toString());
        }
    };

    /**
     * The first value: "1", "TRUE" or "YES" (any case) is true, anything else false. Written as
     * "1" or "0".
     */
    public static final LDAPAttrTransform<Boolean> BOOLEAN = new LDAPAttrTransform<Boolean>() {
        @Override
        protected Boolean fromValues(List<Object> values) {
            String v = text(values.get(0)).trim();
            return "1".equals(v) || "TRUE".equalsIgnoreCase(v) || "YES".equalsIgnoreCase(v);
        }

        @Override
        protected List<Object> toValues(Boolean value) {
            return single(value == null ? null : (value ? "1" : "0"));
        }
    };

    /**
     * Every value, as text, in the order the directory gives them.
     */
    public static final LDAPAttrTransform<List<String>> LIST = new LDAPAttrTransform<List<String>>() {
        @Override
        protected List<String> fromValues(List<Object> values) {
            List<String> result = new ArrayList<String>();
            for (Object v : values) {
                result.add(text(v));
            }
            return result;
        }

        @Override
        protected List<Object> toValues(List<String> value) {
            return new ArrayList<Object>(value == null ? new ArrayList<String>() : value);
        }
    };

    /**
     * The first value, a DN, normalised.
     */
    public static final LDAPAttrTransform<String> DN = new LDAPAttrTransform<String>() {
        @Override
        protected String fromValues(List<Object> values) {
            return Util.normaliseDN(text(values.get(0)));
        }

        @Override
        protected List<Object> toValues(String value) {
            return single(value);
        }
    };

    /**
     * The first value, as bytes (a text value as its UTF-8 bytes).
     */
    public static final LDAPAttrTransform<byte[]> BYTE_ARRAY = new LDAPAttrTransform<byte[]>() {
        @Override
        protected byte[] fromValues(List<Object> values) {
            Object v = values.get(0);
            return v instanceof byte[] ? (byte[]) v : text(v).getBytes(StandardCharsets.UTF_8);
        }

        @Override
        protected List<Object> toValues(byte[] value) {
            return single(value);
        }
    };

    /**
     * @param values the attribute's values; never empty
     * @return the Java value
     */
    protected abstract T fromValues(List<Object> values);

    /**
     * @param value a Java value, not null
     * @return the attribute values to store; empty to store none
     */
    protected abstract List<Object> toValues(T value);

    /**
     * @param attr the attribute as read, or null when the entry lacks it
     * @return the Java value, or null when the attribute is missing or has no values
     * @throws NamingException when the values cannot be read
     */
    public T fromLdap(Attribute attr) throws NamingException {
        if (attr == null || attr.size() == 0) {
            return null;
        }
        List<Object> values = new ArrayList<Object>();
        NamingEnumeration<?> e = attr.getAll();
        try {
            while (e.hasMore()) {
                values.add(e.next());
            }
        } finally {
            e.close();
        }
        return fromValues(values);
    }

    /**
     * @param ldapName the attribute's LDAP name
     * @param value the Java value; null gives an attribute without values
     * @return the attribute to write; one without values removes the attribute
     */
    public Attribute toLdap(String ldapName, T value) {
        BasicAttribute attr = new BasicAttribute(ldapName, true);
        if (value != null) {
            for (Object v : toValues(value)) {
                if (v != null) {
                    attr.add(v);
                }
            }
        }
        return attr;
    }

    private static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
    }

    private static List<Object> single(Object value) {
        List<Object> values = new ArrayList<Object>();
        if (value != null) {
            values.add(value);
        }
        return values;
    }
}
