package com.solbevo.vdi.mfwj;

import java.util.Arrays;

/**
 * One named element of a {@link PropertyBag}: a text value, a binary value or a nested bag.
 */
public class PropertyItem {

    private final String name;
    private final String text;
    private final byte[] binary;
    private final PropertyBag bag;

    PropertyItem(String name, String text) {
        this(name, text, null, null);
    }

    PropertyItem(String name, byte[] binary) {
        this(name, null, binary, null);
    }

    PropertyItem(String name, PropertyBag bag) {
        this(name, null, null, bag);
    }

    private PropertyItem(String name, String text, byte[] binary, PropertyBag bag) {
        this.name = name;
        this.text = text;
        this.binary = binary;
        this.bag = bag;
    }

    public String getName() {
        return name;
    }

    public boolean isText() {
        return binary == null && bag == null;
    }

    public boolean isBinary() {
        return binary != null;
    }

    public boolean isBag() {
        return bag != null;
    }

    /**
     * @return the text value, or null when this item holds binary data or a bag
     */
    public String getText() {
        return text;
    }

    /**
     * @return a copy of the binary value, or null when this item holds no binary data
     */
    public byte[] getBinaryByteArray() {
        return binary == null ? null : Arrays.copyOf(binary, binary.length);
    }

    /**
     * @return the nested bag, or null when this item holds no bag
     */
    public PropertyBag getBag() {
        return bag;
    }

    @Override
    public String toString() {
        if (bag != null) {
            return name + "=" + bag;
        }
        if (binary != null) {
            return name + "=<" + binary.length + " bytes>";
        }
        return name + "=" + text;
    }
}
