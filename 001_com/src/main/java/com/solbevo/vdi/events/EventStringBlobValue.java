package com.solbevo.vdi.events;

/**
 * An event attribute value too long for a text column; the event database keeps it whole in a
 * blob column.
 */
public class EventStringBlobValue {

    private final String value;

    public EventStringBlobValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventStringBlobValue && java.util.Objects.equals(value, ((EventStringBlobValue) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    /**
     * @return the value
     */
    @Override
    public String toString() {
        return value;
    }
}
