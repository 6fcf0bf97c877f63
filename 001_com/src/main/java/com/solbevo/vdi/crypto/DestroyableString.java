package com.solbevo.vdi.crypto;

import com.solbevo.vdi.orchestratorj.keyvault.KeyName;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.security.auth.Destroyable;

/**
 * Destroyable and encryptable UTF-8 byte sequence used for sensitive data (e.g. passwords).
 * <p>
 * Not as fast as (plain text) Strings.
 * <p>
 * If a plaintext version of the string is needed, using char[] instead of Strings is both more secure and more efficient.
 */
public final class DestroyableString implements AutoCloseable, Destroyable {

    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final char[] EMPTY_CHARS = new char[0];

    /**
     * Fetched lazily on first use by securityManager() and reused after that.
     */
    private static SecurityManager mgr;

    private final byte[] data;
    private final boolean empty;
    private final boolean encoded;// UTF-8

    private volatile boolean destroyed = false;
    /**
     * -1 means not yet computed. hashCode() reuses any value of 0 or more, so a negative computed
     * hash is worked out again on each call. destroy() sets this to 0.
     */
    private volatile int cachedHash = -1;

    /**
     * Key material for matches(). It holds an optional key string, decrypted again on each
     * resolveKey() call, and optional extra bytes passed through to compare. A null source
     * resolves to a null key.
     */
    private static final class SuppliedKey {

        final DestroyableString source;
        final byte[] extra;

        SuppliedKey(final DestroyableString key) {
            source = key;
            extra = null;
        }

        SuppliedKey(final DestroyableString key, final byte[] extra) {
            source = key;
            this.extra = extra;
        }

        public byte[] resolveKey() throws SecurityManagerException {
            return null == source ? null : source.getBytes();
        }

        public byte[] extra() {
            return extra;
        }
    }

    /**
     * A null or zero-length value yields an empty instance with null data. Otherwise the value is
     * copied first, and only then is the caller's array zeroed if overwrite is set, so the copy
     * keeps the contents.
     */
    private DestroyableString(final byte[] value, final boolean isEncoded, final boolean overwrite) {
        destroyed = false;
        encoded = isEncoded;
        if (value == null || value.length == 0) {
            empty = true;
            data = null;
        } else {
            empty = false;
            data = value.clone();
            if (overwrite) {
                Arrays.fill(value, (byte) 0);
            }
        }
    }

    private static SecurityManager securityManager() {
        if (mgr == null) {
            mgr = SecurityManager.manager();
        }
        return mgr;
    }

    /**
     * Stores the bytes as given, without encrypting them. getBytes() later passes them to decrypt
     * unchanged.
     */
    static DestroyableString create(final byte[] src, final boolean isEncoded, final boolean overwrite) {
        return new DestroyableString(src, isEncoded, overwrite);
    }

    /**
     * Returns a copy of the stored encrypted form, not the plaintext. Destroyed and empty
     * instances share EMPTY_BYTES, which has no elements to zero.
     */
    synchronized byte[] rawBytes() {
        if (destroyed || empty) {
            return EMPTY_BYTES;
        }
        return data.clone();
    }

    /**
     * Zeroes the stored bytes when the instance is collected without an explicit destroy or close.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }

    /**
     * Allows usage in try-with-resources.
     */
    @Override
    public void close() {
        destroy();
    }

    /**
     * Clear underlying memory with zeros.
     */
    @Override
    public synchronized void destroy() {
        // The hash is pinned to 0 so that every destroyed instance hashes alike. This agrees with
        // equals(), which treats destroyed instances of the same encoding as equal. Destroying
        // again only refills zeros.
        destroyed = true;
        cachedHash = 0;
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Has destroy been called?
     *
     * @return true if destroy has been called
     */
    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public static DestroyableString empty() {
        return empty(false);
    }

    public static DestroyableString empty(final boolean encoded) {
        return new DestroyableString(null, encoded, false);
    }

    /**
     * A destroyed instance reports empty, and the accessors then return empty values instead of
     * throwing.
     */
    public boolean isEmpty() {
        return empty || destroyed;
    }

    public boolean isEncoded() {
        return encoded;
    }

    /**
     * Wraps byte sequence of another DestroyableString.
     * <p>
     * A new DestroyableString instance is created with a copy of the memory contents, so both can be destroyed
     * when necessary.
     *
     * @param destroyable
     *            the source string
     * @return a new DestroyableString instance with the same contents
     * @throws NullPointerException
     *             source string is null
     */
    public static DestroyableString from(final DestroyableString destroyable) throws NullPointerException {
        // Copies the stored encrypted bytes without decrypting them. An empty source has null data
        // and yields an empty copy.
        final DestroyableString ret = new DestroyableString(destroyable.data, destroyable.encoded, false);
        // A destroyed source's data is already zeroed, so the copy would hold zeros as content.
        // Destroying the copy keeps the destroyed state.
        if (destroyable.destroyed) {
            ret.destroy();
        }
        return ret;
    }

    /**
     * Creates new DesroyableString, encrypting it via the SecurityManager instance.
     * <p>
     * The underlying byte buffer is *not* overwritten.
     *
     * @param value
     *            byte sequence to wrap
     * @return a new DestroyableString instance with the given content
     * @throws NullPointerException
     *             byte sequence is null
     * @throws SecurityManagerException
     *             if encryption error occurs
     * @see #from(byte[], boolean)
     */
    public static DestroyableString from(final byte[] value) throws NullPointerException, SecurityManagerException {
        return from(value, false);
    }

    /**
     * Creates new DestroyableString, encrypting it via the SecurityManager instance.
     * <p>
     * The underlying byte buffer is *not* overwritten.
     *
     * @param value
     *            byte sequence to wrap
     * @param encoded
     *            true if the byte sequence contains UTF-8 encoded text, false otherwise
     * @return a new DestroyableString instance with the given content
     * @throws NullPointerException
     *             byte sequence is null
     * @throws SecurityManagerException
     *             if encryption error occurs
     */
    public static DestroyableString from(final byte[] value, final boolean encoded) throws NullPointerException, SecurityManagerException {
        return from(value, encoded, SecurityManagerUtil.SESS);
    }

    /**
     * Creates new DestroyableString, encrypting it via the SecurityManager instance with the specified key.
     * <p>
     * The underlying byte buffer is *not* overwritten.
     *
     * @param value
     *            byte sequence to wrap
     * @param encoded
     *            true if the byte sequence contains UTF-8 encoded text, false otherwise
     * @param key
     *            key to use for encryption
     * @return a new DestroyableString instance with the given content
     * @throws NullPointerException
     *             byte sequence is null
     * @throws SecurityManagerException
     *             if encryption error occurs
     * @see #from(byte[], boolean)
     */
    public static DestroyableString from(final byte[] value, final boolean encoded, final KeyName key) throws NullPointerException, SecurityManagerException {
        // A null value fails here with NullPointerException. A zero-length value skips encryption.
        if (value.length == 0) {
            return empty(encoded);
        } else {
            // encrypt receives a copy, so the caller's array is never handed to it. The
            // constructor copies the result again.
            return new DestroyableString(securityManager().encrypt(value.clone(), key), encoded, false);
        }
    }

    /**
     * Creates new DestroyableString, encrypting it via the SecurityManager instance with the default session key.
     * <p>
     * The underlying buffer position is restored to 0 after use.
     *
     * @param buf
     *            byte buffer to wrap
     * @return a new DestroyableString instance with the given content
     * @throws NullPointerException
     *             buffer is null
     * @throws SecurityManagerException
     *             if encryption error occurs
     * @see #from(byte[], boolean)
     */
    public static DestroyableString from(final ByteBuffer buf) throws NullPointerException, SecurityManagerException {
        return from(buf, false);
    }

    /**
     * Creates new DestroyableString, encrypting it via the SecurityManager instance.
     * <p>
     * The underlying buffer position is restored to 0 after use.
     *
     * @param buf
     *            byte buffer to wrap
     * @param encoded
     *            true if the buffer contains UTF-8 encoded text, false otherwise
     * @return a new DestroyableString instance with the given content
     * @throws NullPointerException
     *             buffer is null
     * @throws SecurityManagerException
     *             if encryption error occurs
     * @see #from(byte[], boolean)
     */
    public static DestroyableString from(final ByteBuffer buf, final boolean encoded) throws NullPointerException, SecurityManagerException {
        return from(buf, encoded, SecurityManagerUtil.SESS);
    }

    /**
     * Creates new DestroyableString, encrypting it via the SecurityManager instance w/ the specified key.
     * <p>
     * The underlying buffer position is restored to 0 after use.
     *
     * @param buf
     *            byte buffer to wrap
     * @param encoded
     *            true if the buffer contains UTF-8 encoded text, false otherwise
     * @param key
     *            key to use for encryption
     * @return a new DestroyableString instance with the given content
     * @throws NullPointerException
     *             buffer is null
     * @throws SecurityManagerException
     *             if encryption error occurs
     * @see #from(byte[], boolean)
     */
    public static DestroyableString from(final ByteBuffer buf, final boolean encoded, final KeyName key) throws NullPointerException, SecurityManagerException {
        // Only the bytes between position and limit are taken.
        final int l = buf.remaining();
        if (l == 0) {
            return empty(encoded);
        }
        // When the buffer is backed by an array and sits at position 0, copy its l bytes from
        // that array and leave the buffer's position untouched.
        if (buf.hasArray() && buf.position() == 0) {
            final byte[] value = Arrays.copyOfRange(buf.array(), buf.arrayOffset(), buf.arrayOffset() + l);
            return from(value, encoded, key);
        }
        // force rewind
        final byte[] arrayBuf = new byte[l];
        try {
            buf.get(arrayBuf);
            buf.flip();
            return from(arrayBuf, encoded, key);
        } finally {
            // from() has made its own copy by now, so this plaintext scratch array can be zeroed.
            Arrays.fill(arrayBuf, (byte) 0);
        }

    }

    /**
     * Creates new DestroyableString, encrypting it via the SecurityManager instance.
     *
     * @param str
     *            byte sequence to wrap
     * @return a new DestroyableString instance with the given content
     * @throws NullPointerException
     *             byte sequence is null
     * @throws SecurityManagerException
     *             if encryption error occurs
     * @see #from(byte[], boolean)
     */
    public static DestroyableString from(final char[] str) throws NullPointerException, SecurityManagerException {
        return from(str, SecurityManagerUtil.SESS);
    }

    /**
     * Creates new DestroyableString, encrypting it via the SecurityManager instance.
     *
     * @param str
     *            byte sequence to wrap
     * @param key
     *            key to use for encryption
     * @return a new DestroyableString instance with the given content
     * @throws NullPointerException
     *             byte sequence is null
     * @throws SecurityManagerException
     *             if encryption error occurs
     * @see #from(byte[], boolean)
     */
    public static DestroyableString from(final char[] str, final KeyName key) throws NullPointerException, SecurityManagerException {
        // The char array is neither kept by the result nor zeroed.
        return from(CharBuffer.wrap(str), key);
    }

    /**
     * Creates new DestroyableString, encrypting it via the SecurityManager instance.
     *
     * @param str
     *            text to wrap
     * @return a new DestroyableString instance with the given content
     * @throws NullPointerException
     *             byte sequence is null
     * @throws SecurityManagerException
     *             if encryption error occurs
     * @see #from(byte[], boolean)
     */
    public static DestroyableString from(final CharBuffer str) throws NullPointerException, SecurityManagerException {
        return from(str, SecurityManagerUtil.SESS);
    }

    /**
     * Creates new DestroyableString, encrypting it via the SecurityManager instance.
     *
     * @param str
     *            text to wrap
     * @param key
     *            key to use for encryption
     * @return a new DestroyableString instance with the given content
     * @throws NullPointerException
     *             byte sequence is null
     * @throws SecurityManagerException
     *             if encryption error occurs
     * @see #from(byte[], boolean)
     */
    public static DestroyableString from(final CharBuffer str, final KeyName key) throws NullPointerException, SecurityManagerException {
        // Text input always produces an encoded (UTF-8) instance, even when empty.
        if (str.remaining() == 0) {
            return empty(true);
        }
        // The encoder's buffer holds the plaintext bytes. Its whole backing array is zeroed once
        // from() has copied them.
        final ByteBuffer bbuf = StandardCharsets.UTF_8.encode(str);
        try {
            return from(bbuf, true, key);
        } finally {
            if (bbuf.hasArray()) {
                Arrays.fill(bbuf.array(), (byte) 0);
            }
        }
    }

    /**
     * Creates new DestroyableString, from an already encrypted string.
     * <p>
     * If the cipher contains the security header, a new instance is created.
     *
     * @param str
     *            encrypted string
     * @param encoded
     *            true if the cipher text payload is UTF-8 encoded, false otherwise
     * @return a new DestroyableString instance with the given content
     * @throws IllegalArgumentException
     *             the string is not encrypted
     * @see #from(byte[], boolean)
     */
    public static DestroyableString fromCipherString(final String str, final boolean encoded) throws IllegalArgumentException {
        // The UTF-8 bytes of an already tagged string are stored as the encrypted form, and
        // nothing is encrypted here. getCipherString() decodes them back into a string.
        if (!SecurityManagerUtil.isTagged(str)) {
            throw new IllegalArgumentException("not encrypted");
        }
        final ByteBuffer bbuf = StandardCharsets.UTF_8.encode(str);
        try {
            // Only the remaining bytes are kept, because the encoder's array can be longer than
            // its content.
            final byte[] a = Arrays.copyOf(bbuf.array(), bbuf.remaining());
            return new DestroyableString(a, encoded, false);
        } finally {
            // erase the copy
            Arrays.fill(bbuf.array(), (byte) 0);
        }
    }

    /**
     * Get a ByteBuffer representation of the contents of this string.
     *
     * @return ByteBuffer
     * @throws SecurityManagerException
     *             if decrpytion error occurs
     */
    public synchronized ByteBuffer getByteBuffer() throws SecurityManagerException {
        return ByteBuffer.wrap(getBytes());
    }

    /**
     * Get a byte array copy of the contents of this string.
     * <p>
     * <b>Note<b>: use {@link #getByteBuffer()} when possible.
     * <p>
     * It is the responsibility of the caller to correctly dispose of the returned array when no longer needed.
     *
     * @return byte array copy of the contents of this string
     * @throws SecurityManagerException
     *             if decrpytion error occurs
     * @see #getByteBuffer()
     */
    public synchronized byte[] getBytes() throws SecurityManagerException {
        // decrypt works on a copy, so the stored ciphertext survives. The caller owns the result
        // and should zero it.
        if (destroyed || empty) {
            return EMPTY_BYTES;
        }
        return securityManager().decrypt(data.clone(), null);
    }

    /**
     * Get a char buffer representation of the contents of this string.
     *
     * @return CharBuffer
     * @throws SecurityManagerException
     *             if decrpytion error occurs
     */
    public synchronized CharBuffer getCharBuffer() throws SecurityManagerException {
        // Raw (non-encoded) contents are never decoded as text and give an empty buffer.
        if (destroyed || empty || !encoded) {
            return CharBuffer.wrap(EMPTY_CHARS);
        }
        // the decrypted bytes are erased after decoding
        final ByteBuffer bbuf = getByteBuffer();
        try {
            return StandardCharsets.UTF_8.decode(bbuf);
        } finally {
            if (bbuf.hasArray()) {
                Arrays.fill(bbuf.array(), (byte) 0);
            }
        }
    }

    /**
     * Get a char array copy of the contents of this string.
     * <p>
     * <b>Note<b>: use {@link #getCharBuffer()} when possible.
     * <p>
     * It is the responsibility of the caller to correctly dispose of the returned array when no longer needed.
     *
     * @return char array copy of the contents of this string
     * @throws SecurityManagerException
     *             if decrpytion error occurs
     * @see #getByteBuffer()
     */
    public synchronized char[] getChars() throws SecurityManagerException {
        // Raw (non-encoded) contents give an empty array, as in getCharBuffer().
        if (destroyed || empty || !encoded) {
            return EMPTY_CHARS;
        }
        final CharBuffer cBuf = getCharBuffer();
        // The decoder's backing array may be longer than its content, so only the remaining chars
        // are copied.
        if (cBuf.hasArray()) {
            return Arrays.copyOf(cBuf.array(), cBuf.remaining());
        }
        final char[] a = new char[cBuf.remaining()];
        cBuf.get(a);
        return a;
    }

    /**
     * Returns the stored encrypted form decoded as UTF-8, or null when destroyed or empty. The
     * decoded char array is zeroed, but the returned String keeps its own copy.
     */
    public synchronized String getCipherString() {
        if (destroyed || empty) {
            return null;
        }
        final ByteBuffer bbuf = ByteBuffer.wrap(data);
        CharBuffer c = null;
        try {
            c = StandardCharsets.UTF_8.decode(bbuf);
            return c.toString();
        } finally {
            if (c != null) {
                Arrays.fill(c.array(), (char) 0);
            }
        }
    }

    @Override
    public synchronized String toString() {
        // Never includes the contents, only the destroyed state, the encoding and the tag.
        final StringBuilder sb = new StringBuilder("DestroyableString:");
        if (destroyed) {
            sb.append("DESTROYED");
        } else {
            sb.append(encoded ? "UTF-8" : "RAW");
            if (empty) {
                sb.append(" (empty)");
            } else {
                // A failure to read the tag is ignored so that toString() never throws.
                try {
                    final String tag = SecurityManagerUtil.getTag(this);
                    sb.append(" (").append(tag).append(")");
                } catch (final Exception ignored) {
                }
            }
        }
        return sb.toString();
    }

    @Override
    public synchronized int hashCode() {
        if (cachedHash >= 0) {
            return cachedHash;
        }
        // Different seeds keep raw and UTF-8 instances with the same bytes apart. An empty
        // instance hashes to 3571 when UTF-8 and 7919 when raw.
        int res = encoded ? 3571 : 7919;
        if (data != null) {
            byte[] b = null;
            try {
                // Hashing the plaintext lets two encryptions of the same value hash alike. If
                // decryption fails, the ciphertext is hashed instead. The decrypted copy is zeroed
                // afterwards.
                b = getBytes();
                res += Arrays.hashCode(b);
            } catch (final SecurityManagerException ignored) {
                res += Arrays.hashCode(data);
            } finally {
                if (null != b) {
                    Arrays.fill(b, (byte) 0);
                }
            }
        }
        cachedHash = res;
        return cachedHash;
    }

    @Override
    public boolean equals(final Object other) {
        try {
            // A decryption failure counts as not equal.
            return matches(other, null);
        } catch (final SecurityManagerException e) {
            return false;
        }
    }

    public boolean suppliedKeyEquals(final Object other, final DestroyableString key) throws SecurityManagerException {
        // A non-null SuppliedKey, even one wrapping a null key, makes matches() go on to compare
        // bytes rather than check hash codes first.
        return matches(other, new SuppliedKey(key));
    }

    public boolean suppliedKeyEquals(final Object other, final DestroyableString key, final byte[] extra) throws SecurityManagerException {
        return matches(other, new SuppliedKey(key, extra));
    }

    /**
     * Determines whether the given candidate string matches this one <b>exactly</b>. No normalization is done.
     * <p>
     * It is not recommended to use this method with a null key.
     *
     * @param other
     *            candidate
     * @param k
     *            key
     * @return true if other is a DestroyableString that is byte-for-byte equivalent to this one
     * @throws SecurityManagerException
     *             if decrpytion error occurs
     * @see #equals(Object)
     */
    private boolean matches(final Object other, final SuppliedKey k) throws SecurityManagerException {
        if (!(other instanceof final DestroyableString that)) {
            return false;
        }
        // The destroyed, empty and encoding states must all agree before any bytes are looked at.
        if (isDestroyed() != that.isDestroyed() || isEmpty() != that.isEmpty() || isEncoded() != that.isEncoded()) {
            return false;
        }
        // Once the states agree, two destroyed or two empty instances are equal.
        if (destroyed || empty) {
            return true;
        }
        if (k == null && hashCode() != that.hashCode()) {
            return false;
        }
        // The stored encrypted forms are compared first. Both copies are zeroed on exit.
        byte[] d1 = rawBytes();
        byte[] d2 = that.rawBytes();
        try {
            if (Arrays.equals(d1, d2)) { // identical ciphertexts need no further comparison
                return true;
            }
            // The key is decrypted only when the ciphertexts differ, and it is zeroed right after
            // compare.
            final byte[] key = k == null ? null : k.resolveKey();
            final byte[] extra = k == null ? null : k.extra();
            try {
                return securityManager().compare(d1, d2, key, extra);
            } finally {
                if (null != key) {
                    Arrays.fill(key, (byte) 0);
                }
            }
        } finally {
            Arrays.fill(d2, (byte) 0);
            Arrays.fill(d1, (byte) 0);
        }
    }

}
