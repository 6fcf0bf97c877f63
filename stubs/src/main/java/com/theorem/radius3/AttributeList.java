/*
 * Stand-in for the com.theorem.radius3 RADIUS client library (outside library, not on Maven
 * Central): the attributes of a RADIUS packet (RFC 2865 section 5), in order, each a type and
 * its raw value.
 */
package com.theorem.radius3;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttributeList {

    /** Vendor-Specific, whose value starts with the vendor's 4-octet SMI number. */
    static final int VENDOR_SPECIFIC = 26;

    private final List<Integer> types = new ArrayList<>();
    private final List<byte[]> values = new ArrayList<>();

    public AttributeList() {
    }

    /** A copy of the other list; adding to either leaves the other unchanged. */
    public AttributeList(AttributeList other) {
        for (int i = 0; i < other.size(); i++) {
            add(other.types.get(i), other.values.get(i));
        }
    }

    /** An attribute without a value. */
    public void addAttribute(int type) {
        add(type, new byte[0]);
    }

    /** An integer attribute: four octets, most significant first. */
    public void addAttribute(int type, int value) {
        add(type, ByteBuffer.allocate(4).putInt(value).array());
    }

    /** An address attribute: the address's octets. */
    public void addAttribute(int type, InetAddress address) {
        add(type, address.getAddress());
    }

    /** A text attribute, in UTF-8. */
    public void addAttribute(int type, String value) {
        add(type, value.getBytes(StandardCharsets.UTF_8));
    }

    public void addAttribute(int type, byte[] value) {
        add(type, value.clone());
    }

    public int size() {
        return values.size();
    }

    /** @return the value of the first attribute of the type, or null */
    public byte[] getBinaryAttribute(int type) {
        for (int i = 0; i < size(); i++) {
            if (types.get(i) == type) {
                return values.get(i).clone();
            }
        }
        return null;
    }

    /** @return the attributes of the type, in order (an empty list when there are none) */
    public AttributeList getAttributeList(int type) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < size(); i++) {
            if (types.get(i) == type) {
                list.add(type, values.get(i));
            }
        }
        return list;
    }

    public byte[][] getAllBinaryAttributes(int type) {
        AttributeList list = getAttributeList(type);
        return list.values.stream().map(byte[]::clone).toArray(byte[][]::new);
    }

    /** @return the values of the type as UTF-8 text */
    public String[] getAllStringAttributes(int type) {
        AttributeList list = getAttributeList(type);
        return list.values.stream().map(v -> new String(v, StandardCharsets.UTF_8)).toArray(String[]::new);
    }

    /** Adds a Vendor-Specific attribute holding one sub-attribute of the vendor. */
    void addVendorAttribute(int vendor, int vendorType, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(6 + data.length);
        b.putInt(vendor).put((byte) vendorType).put((byte) (2 + data.length)).put(data);
        add(VENDOR_SPECIFIC, b.array());
    }

    /** @return the data of the vendor's first sub-attribute of the type, or null */
    byte[] getVendorAttribute(int vendor, int vendorType) {
        for (byte[] v : getAllBinaryAttributes(VENDOR_SPECIFIC)) {
            if (v.length < 4 || ByteBuffer.wrap(v).getInt() != vendor) {
                continue;
            }
            for (int i = 4; i + 2 <= v.length; ) {
                int len = v[i + 1] & 0xff;
                if (len < 2 || i + len > v.length) {
                    break;
                }
                if ((v[i] & 0xff) == vendorType) {
                    return Arrays.copyOfRange(v, i + 2, i + len);
                }
                i += len;
            }
        }
        return null;
    }

    /** The attributes as they stand in a packet: type, length (value + 2), value. */
    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < size(); i++) {
            byte[] v = values.get(i);
            out.write(types.get(i));
            out.write(v.length + 2);
            out.writeBytes(v);
        }
        return out.toByteArray();
    }

    /**
     * Reads attributes from a packet.
     *
     * @throws RADIUSException when an attribute runs past the end or is shorter than its header
     */
    static AttributeList decode(byte[] data, int offset, int end) throws RADIUSException {
        AttributeList list = new AttributeList();
        int i = offset;
        while (i < end) {
            if (i + 2 > end) {
                throw new RADIUSException("Truncated attribute at offset " + i);
            }
            int len = data[i + 1] & 0xff;
            if (len < 2 || i + len > end) {
                throw new RADIUSException("Bad attribute length " + len + " at offset " + i);
            }
            list.add(data[i] & 0xff, Arrays.copyOfRange(data, i + 2, i + len));
            i += len;
        }
        return list;
    }

    private void add(int type, byte[] value) {
        if (type < 1 || type > 255) {
            throw new IllegalArgumentException("Attribute type out of range: " + type);
        }
        if (value.length > 253) {
            throw new IllegalArgumentException("Attribute " + type + " longer than 253 octets");
        }
        types.add(type);
        values.add(value);
    }

    /** Each attribute as type=value: printable values as text, others in hex. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(types.get(i)).append('=');
            byte[] v = values.get(i);
            boolean printable = v.length > 0;
            for (byte c : v) {
                printable &= c >= 0x20 && c < 0x7f;
            }
            if (printable) {
                sb.append(new String(v, StandardCharsets.US_ASCII));
            } else {
                sb.append("0x");
                for (byte c : v) {
                    sb.append(String.format("%02x", c & 0xff));
                }
            }
        }
        return sb.append(']').toString();
    }
}
