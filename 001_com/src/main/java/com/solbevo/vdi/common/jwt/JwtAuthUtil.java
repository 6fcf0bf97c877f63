package com.solbevo.vdi.common.jwt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.InflaterOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for screening JWT requests and inflating deflated payloads.
 */
public class JwtAuthUtil {

    /**
     * Check that jwtToken is a valid JWT whose format is
     * {base64url encoded header}.{base64url encoded payload}.{signature}
     */
    public static boolean isValidJwt(String jwtToken) {

        // Null, empty or whitespace-only tokens fail before counting. Only the dot count is
        // checked and segments may be empty, so ".." passes.
        if (StringUtils.isBlank(jwtToken)) return false;

        // check that jwt token has two dots.
        return jwtToken.chars().filter(p -> p == '.').count() == 2;
    }

    /**
     * Check that jwtToken is a valid JWT whose format is
     * {base64url encoded header}.{base64url encoded payload}.{signature}
     *
     * A valid JWT doesn't guarantee that a jwtToken is from an identity provider. We use the body length
     * to further filter the jwtToken. A valid JWT from an identity provider should be significantly long.
     */
    private static boolean isCandidateJwtRequest(String jwtToken, byte[] requestBody) {

        // for security, we don't accept empty body
        // body > 44 bytes does not mean much, but we will use it anyways as a signal
        return requestBody != null
                && requestBody.length > 44
                && isValidJwt(jwtToken);
    }

    /**
     * Decide whether the request should be delegated to JwtAuthFilter: JWT authentication must be
     * usable and the request must be a candidate for JWT authentication (has a JWT token, contains
     * a body, etc.).
     */
    public static boolean shouldJwtAuthFilterHandleRequest(String jwtToken, byte[] requestBody) {

        // The configuration check runs first, so token and body are not examined when JWT auth is
        // unusable.
        return JwtLdapConfig.getInstance().isJwtAuthUsable() && isCandidateJwtRequest(jwtToken, requestBody);
    }

    /**
     * Decompress deflated data. We first try to read it through an inflater input stream;
     * if that doesn't work, we try writing it through an inflater output stream.
     */
    public static byte[] doDecompress(byte[] bytes) throws IOException {
        try {
            // First attempt. A malformed stream throws here and falls through to the output-stream
            // path.
            return readStreamFully(new InflaterInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            // Try again with an inflater output stream.
            try {
                // If this also fails, e2 is dropped and the first exception is thrown instead.
                return inflateBytes(bytes);
            } catch (IOException e2) {
                // Rethrow the previous (i.e. first) exception to pass on the most useful stacktrace.
                throw e;
            }
        }
    }

    /**
     * Reads to end of stream in 512-byte chunks. The input stream is closed even when a read
     * throws.
     */
    private static byte[] readStreamFully(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[512];
        ByteArrayOutputStream output = new ByteArrayOutputStream(buffer.length);
        try {
            int bytesRead = inputStream.read(buffer);
            while (bytesRead != -1) {
                output.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer);
            }
        } finally {
            closeQuietly(inputStream);
        }
        return output.toByteArray();
    }

    /**
     * The bytes returned are those produced by write and flush. Closing the streams happens only
     * after toByteArray.
     */
    private static byte[] inflateBytes(byte[] bytes) throws IOException {
        InflaterOutputStream inflaterOutputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            inflaterOutputStream = new InflaterOutputStream(outputStream);
            inflaterOutputStream.write(bytes);
            inflaterOutputStream.flush();
            return outputStream.toByteArray();
        } finally {
            closeQuietly(outputStream, inflaterOutputStream);
        }
    }

    /**
     * A null array and null elements are skipped. An IOException from one close does not stop
     * closing the others.
     */
    private static void closeQuietly(Closeable ... closeables) {
        if (closeables == null) return;

        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                // Ignored
            }
        }
    }
}
