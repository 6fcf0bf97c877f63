package net.calvero.pae.security.crypto;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Conversions between key material forms, and error text for logs.
 */
public final class EncryptionUtility {

    private EncryptionUtility() {
    }

    /**
     * Decodes UTF-8 bytes to characters; null gives null.
     */
    public static char[] bytesToChars(final byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        final CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
        final char[] result = Arrays.copyOfRange(chars.array(), chars.position(), chars.limit());
        Arrays.fill(chars.array(), '\0');
        return result;
    }

    /**
     * Encodes characters as UTF-8; null gives null.
     */
    public static byte[] charsToBytes(final char[] chars) {
        if (chars == null) {
            return null;
        }
        final ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        final byte[] result = Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit());
        Arrays.fill(bytes.array(), (byte) 0);
        return result;
    }

    /**
     * @return the throwable with its stack trace as text
     */
    public static String printExceptionStack(final Throwable t) {
        final StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
