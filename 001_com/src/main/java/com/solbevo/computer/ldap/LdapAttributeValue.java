/*
 * Holds one attribute's values as either text or raw bytes. Each subclass supports only its own
 * accessor pair and throws UnsupportedOperationException from the other, so callers check isBinary
 * first.
 */
package com.solbevo.computer.ldap;

public abstract class LdapAttributeValue {
    public abstract String getValue();

    public abstract String[] getValues();

    public abstract byte[] getBinaryValue();

    public abstract byte[][] getBinaryValues();

    public boolean isBinary() {
        return this instanceof BinaryValue;
    }


    public static class StringValue extends LdapAttributeValue {
        private final String[] values;

        public StringValue(String... values) {
            // The varargs array is kept as passed, so an array supplied by the caller stays shared
            // with this object.
            this.values = values;
        }

        public String getValue() {
            // Returns the first value; an empty array throws ArrayIndexOutOfBoundsException.
            return values[0];
        }

        public String[] getValues() {
            return values;
        }

        @Override
        public byte[] getBinaryValue() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[][] getBinaryValues() {
            throw new UnsupportedOperationException();
        }
    }

    public static class BinaryValue extends LdapAttributeValue {
        private final byte[][] values;

        public BinaryValue(byte[]... values) {
            this.values = values;
        }

        @Override
        public String getValue() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String[] getValues() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getBinaryValue() {
            // Same first-element rule as StringValue.getValue.
            return values[0];
        }

        @Override
        public byte[][] getBinaryValues() {
            return values;
        }
    }
}
