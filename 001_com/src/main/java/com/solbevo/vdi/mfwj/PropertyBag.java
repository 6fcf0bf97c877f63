package com.solbevo.vdi.mfwj;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The message body of the message framework: an ordered list of named elements, each a text
 * value, a binary value or a nested bag. A name may occur more than once ({@code add*});
 * {@code set*} replaces the first element of that name. Names match ignoring case. A bag also
 * carries the error of the operation that filled it.
 */
public class PropertyBag {

    /** Error code of a bag whose operation reported an error text without a code. */
    public static final int ERROR_GENERAL = 1;

    private final List<PropertyItem> items = new ArrayList<>();
    private int error;
    private String errorText;

    public PropertyBag() {
    }

    /**
     * A copy of the bag: its elements (nested bags are shared) and its error.
     */
    public PropertyBag(PropertyBag other) {
        items.addAll(other.items);
        error = other.error;
        errorText = other.errorText;
    }

    // ---- adding elements (names may repeat)

    public void add(String name, String value) {
        items.add(new PropertyItem(name, value));
    }

    public void addInt(String name, int value) {
        add(name, Integer.toString(value));
    }

    public void addInt(String name, Integer value) {
        add(name, value == null ? null : value.toString());
    }

    public void addLong(String name, long value) {
        add(name, Long.toString(value));
    }

    public void addBool(String name, boolean value) {
        add(name, value ? "1" : "0");
    }

    public void addBag(String name, PropertyBag bag) {
        items.add(new PropertyItem(name, bag));
    }

    public void addBinary(String name, byte[] value) {
        items.add(new PropertyItem(name, value == null ? new byte[0] : value.clone()));
    }

    public void addBinary(String name, ByteBuffer value) {
        byte[] bytes = new byte[value == null ? 0 : value.remaining()];
        if (value != null) {
            value.duplicate().get(bytes);
        }
        items.add(new PropertyItem(name, bytes));
    }

    // ---- replacing elements

    public void set(String name, String value) {
        replace(new PropertyItem(name, value));
    }

    public void setInt(String name, int value) {
        set(name, Integer.toString(value));
    }

    public void setLong(String name, long value) {
        set(name, Long.toString(value));
    }

    public void setBag(String name, PropertyBag bag) {
        replace(new PropertyItem(name, bag));
    }

    public void setBinary(String name, byte[] value) {
        replace(new PropertyItem(name, value == null ? new byte[0] : value.clone()));
    }

    private void replace(PropertyItem item) {
        int i = indexOf(item.getName());
        if (i < 0) {
            items.add(item);
        } else {
            items.set(i, item);
        }
    }

    // ---- reading elements

    /**
     * @return the text of the first element of this name, or defaultValue when there is none or
     *         it holds no text
     */
    public String get(String name, String defaultValue) {
        PropertyItem item = find(name);
        return item == null || !item.isText() || item.getText() == null ? defaultValue : item.getText();
    }

    /**
     * @return the number in the first element of this name, or defaultValue when there is none
     * @throws NumberFormatException when the element holds no number
     */
    public int getInt(String name, int defaultValue) {
        String value = get(name, null);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * Reads "1"/"true"/"yes" as true and "0"/"false"/"no" as false (ignoring case); anything
     * else gives defaultValue.
     */
    public boolean getBool(String name, boolean defaultValue) {
        String value = get(name, null);
        if (value == null) {
            return defaultValue;
        }
        String v = value.trim();
        if (v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes")) {
            return true;
        }
        if (v.equals("0") || v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no")) {
            return false;
        }
        return defaultValue;
    }

    /**
     * @return a copy of the first binary element of this name, or null
     */
    public byte[] getBinaryByteArray(String name) {
        for (PropertyItem item : items) {
            if (item.isBinary() && item.getName().equalsIgnoreCase(name)) {
                return item.getBinaryByteArray();
            }
        }
        return null;
    }

    /**
     * @return the first binary element of this name, as a buffer over a copy of its bytes, or null
     */
    public ByteBuffer getBinary(String name) {
        byte[] bytes = getBinaryByteArray(name);
        return bytes == null ? null : ByteBuffer.wrap(bytes);
    }

    /**
     * @return the first nested bag of this name, or null
     */
    public PropertyBag getBag(String name) {
        for (PropertyItem item : items) {
            if (item.isBag() && item.getName().equalsIgnoreCase(name)) {
                return item.getBag();
            }
        }
        return null;
    }

    /**
     * @return every nested bag of this name, in order; empty when there is none
     */
    public List<PropertyBag> getBags(String name) {
        List<PropertyBag> bags = new ArrayList<>();
        for (PropertyItem item : items) {
            if (item.isBag() && item.getName().equalsIgnoreCase(name)) {
                bags.add(item.getBag());
            }
        }
        return bags;
    }

    /**
     * @return the values of every element of this name, in order: the text, the bytes or the bag
     */
    public List<Object> getAll(String name) {
        List<Object> values = new ArrayList<>();
        for (PropertyItem item : items) {
            if (item.getName().equalsIgnoreCase(name)) {
                values.add(item.isBag() ? item.getBag() : item.isBinary() ? item.getBinaryByteArray() : item.getText());
            }
        }
        return values;
    }

    /**
     * @return the elements in order (an unmodifiable view)
     */
    public List<PropertyItem> getElements() {
        return Collections.unmodifiableList(items);
    }

    /**
     * @return the number of elements, each repeated name counted
     */
    public int size() {
        return items.size();
    }

    /**
     * @return the element at this position, in the order the elements were added
     */
    public PropertyItem getPropertyItem(int index) {
        return items.get(index);
    }

    public boolean contains(String name) {
        return indexOf(name) >= 0;
    }

    /**
     * @return true when the first element of this name holds text
     */
    public boolean isText(String name) {
        PropertyItem item = find(name);
        return item != null && item.isText();
    }

    /**
     * Removes the first element of this name, or every one when all is true.
     *
     * @return true when an element was removed
     */
    public boolean remove(String name, boolean all) {
        boolean removed = false;
        for (Iterator<PropertyItem> i = items.iterator(); i.hasNext();) {
            if (i.next().getName().equalsIgnoreCase(name)) {
                i.remove();
                removed = true;
                if (!all) {
                    break;
                }
            }
        }
        return removed;
    }

    public void clear() {
        items.clear();
        error = 0;
        errorText = null;
    }

    /**
     * The text elements as a map; a repeated name keeps its first value.
     *
     * @param lowerCaseNames true to lower-case the names used as keys
     */
    public Map<String, String> toStringMap(boolean lowerCaseNames) {
        Map<String, String> map = new LinkedHashMap<>();
        for (PropertyItem item : items) {
            if (item.isText()) {
                String key = lowerCaseNames ? item.getName().toLowerCase() : item.getName();
                map.putIfAbsent(key, item.getText());
            }
        }
        return map;
    }

    // ---- error of the operation

    /**
     * Marks the operation that filled this bag as failed with the given text.
     */
    public void setError(String text) {
        setError(ERROR_GENERAL, text);
    }

    public void setError(int code, String text) {
        this.error = code;
        this.errorText = text;
    }

    /**
     * @return the error code, 0 when the operation succeeded
     */
    public int getError() {
        return error;
    }

    /**
     * @return the error text, null when none was set
     */
    public String getErrorText() {
        return errorText;
    }

    /**
     * Describes a result code of {@link MessageHandler#SendMsg} together with this bag's error.
     */
    public String formatError(int result) {
        StringBuilder sb = new StringBuilder();
        sb.append("error ").append(result);
        String meaning = MessageHandler.describeResult(result);
        if (meaning != null) {
            sb.append(" (").append(meaning).append(')');
        }
        if (errorText != null) {
            sb.append(": ").append(errorText);
        } else if (error != 0) {
            sb.append(": error code ").append(error);
        }
        return sb.toString();
    }

    private int indexOf(String name) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private PropertyItem find(String name) {
        int i = indexOf(name);
        return i < 0 ? null : items.get(i);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < items.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(items.get(i));
        }
        if (errorText != null || error != 0) {
            sb.append(items.isEmpty() ? "" : ", ").append("error=").append(error).append(':').append(errorText);
        }
        return sb.append('}').toString();
    }
}
