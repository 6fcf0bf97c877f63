/*
 * Holds a growable big-endian byte sequence whose size is counted in whole bytes but reported as
 * bits. The constructors and concat overloads append from longs, hex strings, byte arrays or other
 * instances, each growing the buffer before writing through addByte. mod trims from the left, add
 * performs unsigned addition at the current width, and toString renders lowercase hex. Every bit
 * count passed in must be a multiple of 8.
 */
package com.solbevo.vdi.sharedcredman;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BitString {
    /**
     * The buffer can be longer than byteCount, so content is read up to byteCount rather than
     * bytes.length.
     */
    byte[] bytes;
    int byteCount;

    public BitString() {
        bytes = new byte[0];
        byteCount = 0;
    }

    /**
     * Rejects counts such as 12 that are not whole bytes.
     */
    private int getByteCount(int bitCount) {
        if (bitCount % 8 != 0) {
            throw new InvalidParameterException("bitsToCopy must be a multiple of 8.");
        }
        return bitCount / 8;
    }

    private int expandByBits(int bitCount) {
        int addByteCount = getByteCount(bitCount);
        expandToBytes(byteCount + addByteCount);
        return addByteCount;
    }

    /**
     * Only grows; copyOf pads with zeros, so existing content stays in place.
     */
    private void expandToBytes(int newByteCount) {
        if (newByteCount > bytes.length) {
            bytes = Arrays.copyOf(bytes, newByteCount);
        }
    }

    /**
     * Does not grow the buffer, so callers expand first; the mask keeps the low 8 bits of the
     * value.
     */
    private void addByte(int byteValue) {
        bytes[byteCount++] = (byte) (byteValue & 0xFF);
    }

    private int getUnsignedByte(int i) {
        return (int) bytes[i] & 0xFF;
    }

    public BitString(BitString bitString) {
        bytes = Arrays.copyOf(bitString.bytes, bitString.bytes.length);
        byteCount = bitString.byteCount;
    }

    public BitString(long newValue, int bitsToCopy) {
        this();
        concat(newValue, bitsToCopy);
    }

    public BitString(byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
        byteCount = bytes.length;
    }

    public BitString(String hexStr, int bitsToCopy) {
        this();
        concat(hexStr, bitsToCopy);
    }

    public BitString(String hexStr) {
        this();
        hexStr = hexStr.trim();
        // Rounds the character count up to whole bytes: 4 characters give 2 bytes, but 3
        // characters also give 2 bytes and then fail the length check in concat, which needs 4.
        int byteCount = (hexStr.length() - 1) / 2 + 1;
        concat(hexStr, byteCount * 8);
    }

    public BitString concat(long value, int bitsToCopy) {
        int addByteCount = expandByBits(bitsToCopy);

        byte byte4 = (byte) (value & 0xFF);
        value >>= 8;
        byte byte3 = (byte) (value & 0xFF);
        value >>= 8;
        byte byte2 = (byte) (value & 0xFF);
        value >>= 8;
        byte byte1 = (byte) (value & 0xFF);

        // Fall-through from the matching case appends the low addByteCount bytes, most significant
        // first: 0x12345678 with 16 bits appends 56 then 78.
        switch (addByteCount) {
            case 4:
                addByte(byte1);
            case 3:
                addByte(byte2);
            case 2:
                addByte(byte3);
            case 1:
                addByte(byte4);
            default:
                break;
        }
        return this;
    }

    public BitString concat(BitString addString) {
        if (addString == null) {
            return this;
        }
        int addByteCount = expandByBits(addString.getSize());
        return concat(addString.bytes, addByteCount);
    }

    public BitString concat(byte[] addBytes) {
        if (addBytes == null) {
            return this;
        }
        return concat(addBytes, addBytes.length);
    }

    private static final Map<Character, Integer> charValues = new HashMap<Character, Integer>() {
        {
            put('0', 0);
            put('1', 1);
            put('2', 2);
            put('3', 3);
            put('4', 4);
            put('5', 5);
            put('6', 6);
            put('7', 7);
            put('8', 8);
            put('9', 9);
            put('a', 10);
            put('b', 11);
            put('c', 12);
            put('d', 13);
            put('e', 14);
            put('f', 15);
        }
    };

    public BitString concat(String hexStr, int bitsToCopy) {
        int addByteCount = expandByBits(bitsToCopy);
        hexStr = hexStr.trim();

        int charCount = addByteCount * 2;
        if (charCount != hexStr.length()) {
            throw new InvalidParameterException("Length of " + hexStr + "(" + hexStr.length() + ") should be " + charCount + " to supply " + bitsToCopy + " bits.");
        }

        int charIndex = 0;
        while (addByteCount-- > 0) {
            char char1 = hexStr.charAt(charIndex++);
            char char2 = hexStr.charAt(charIndex++);

            // Only lowercase digits are in charValues; any other character makes get return null,
            // and unboxing it throws NullPointerException. Each pair forms one byte, high nibble
            // first, so "a5" gives 0xa5.
            int byteValue = charValues.get(char1);
            byteValue <<= 4;
            byteValue += charValues.get(char2);

            addByte(byteValue);
        }
        return this;
    }

    public byte[] getBytes() {
        return Arrays.copyOf(bytes, byteCount);
    }

    public int getSize() {
        return byteCount * 8;
    }

    /**
     * Keeps the rightmost bytes, like taking the value modulo 2 to the bitCount: 01 02 03 with
     * mod(16) becomes 02 03. A count at or above the current size changes nothing.
     */
    public void mod(int bitCount) {
        int newByteCount = getByteCount(bitCount);
        if (newByteCount < byteCount) {
            int end = byteCount;
            int start = end - newByteCount;
            bytes = Arrays.copyOfRange(bytes, start, end);
            byteCount = newByteCount;
        }
    }

    private BitString concat(byte[] addBytes, int addByteCount) {
        if (addBytes == null) {
            return this;
        }
        expandToBytes(byteCount + addByteCount);

        for (int i = 0; i < addByteCount; i++) {
            addByte(addBytes[i]);
        }
        return this;
    }

    /**
     * Obtain the specified number of the leftmost bits of an input string of
     * bits, then concatenate the resulting string to this object. e.g.: if the
     * input and output strings are represented as (hex digits - lowest on the
     * right): Current object: _3 input: 25 The end result of concatenating 8
     * leftmost bits from input to current would be: 325
     *
     * @param input Source of bits to be concatenated.
     * @param noOfBitsToReturn Number of bits, from the left-most end of the
     * input bit string, to be concatenated to the current object.
     * @return The resulting object which now includes input.
     */
    public BitString concatLeftmostBits(BitString input, int noOfBitsToReturn) {
        // Copies from index 0 of input's buffer, its most significant end, so the count must not
        // exceed that buffer's length.
        int addByteCount = getByteCount(noOfBitsToReturn);
        return concat(input.bytes, addByteCount);
    }

    /**
     * Add other to this object, (i.e.: think of mathematical addition).
     *
     * @param other Value to be added to this object.
     * @return this object, with other added to it.
     */
    public BitString add(BitString other) {
        // Adds byte by byte from the right with carry, aligning both values on their least
        // significant byte. When other runs out, a pending carry ripples left until a byte does
        // not wrap to zero. A carry out of the leftmost byte is dropped, so 00ff plus 01 gives
        // 0100 and ff plus 01 gives 00.
        if (other.byteCount <= byteCount) {
            int thisIndex = byteCount;
            int otherIndex = other.byteCount;
            int carry = 0;
            while (--thisIndex >= 0) {
                if (--otherIndex < 0) {
                    if (carry > 0) {
                        do {
                            if (++bytes[thisIndex] != 0) {
                                break;
                            }
                        } while (--thisIndex >= 0);
                    }
                    break;
                }
                int newValue = getUnsignedByte(thisIndex) + other.getUnsignedByte(otherIndex) + carry;
                bytes[thisIndex] = (byte) (newValue & 0xff);
                carry = newValue >> 8;
            }
        } else {
            // When other is longer, the sum is computed on a copy of other so the result takes
            // other's width, and this object adopts that buffer.
            BitString newBitString = new BitString(other).add(this);
            this.bytes = newBitString.bytes;
            this.byteCount = newBitString.byteCount;
        }

        return this;
    }

    private static char[] hexChars = "0123456789abcdef".toCharArray();

    private String getByteString(int i) {
        int low = i & 0x0F;
        int high = (i >> 4) & 0x0f;
        return "" + hexChars[high] + hexChars[low];
    }

    public static String toString(byte[] bytes, int byteCount) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < byteCount; i++) {
            byte b = bytes[i];
            // Masking each nibble with 0xf keeps negative bytes correct, so (byte) 0xa5 prints as
            // a5.
            sb.append(hexChars[(b>>4)&0xf]);
            sb.append(hexChars[b&0xf]);
        }

        return sb.toString();

    }

    public static String toString(byte[] bytes) {
        return toString(bytes, bytes.length);
    }

    public String toString() {
        if (byteCount == 0) {
            return "<empty>";
        }
        return toString(bytes, byteCount);
    }
}
