/*
 * Compresses and expands whole byte arrays in memory with the JDK gzip streams.
 */
package com.solbevo.horizon.sg.common.rte.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip of whole message payloads.
 */
public final class Gzip {
    private Gzip() {
    }

    public static byte[] compress(byte[] data) throws IOException {
        // The starting capacity is half the input, but at least 32: 10 bytes give 32 and 1000 give
        // 500. The buffer grows if needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, data.length / 2));
        // The try closes the gzip stream, which writes its trailer, before out is read.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gzip.readAllBytes();
        }
    }
}
