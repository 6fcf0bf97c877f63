package com.solbevo.horizon.sg.common.rte.util;

import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Marshall/Unmarshall messages, and log at debug level.
 */
@Slf4j
public class MessageSerializer {
    /**
     * Serialize an object and compress.
     * 
     * @param message Object to serialize and compress
     * @return Byte array
     */
    @SneakyThrows
    public static byte[] serialize(Object message) {
        String text = JsonUtil.toJson(message);
        // The whole uncompressed JSON payload is logged at debug level.
        log.debug("SEND: {}", text);
        // deserialize reverses these steps with UTF-8 and gzip, so changing the encoding or
        // compression here requires the same change there.
        byte[] buffer = text.getBytes(StandardCharsets.UTF_8);
        return Gzip.compress(buffer);
    }

    /**
     * Decompress and then de-serialize message.
     * 
     * @param <T> Type of message
     * @param data Compressed data to de-serialize
     * @param type Type of message
     * @return Object
     */
    @SneakyThrows
    public static <T> T deserialize(byte[] data, Class<T> type) {
        // Checked exceptions from decompression are rethrown unchecked via SneakyThrows.
        byte[] buffer = Gzip.decompress(data);
        String text = new String(buffer, StandardCharsets.UTF_8);
        log.debug("RECV: {}", text);
        return JsonUtil.fromJson(text, type);
    }
}
