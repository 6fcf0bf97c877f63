package com.solbevo.vdi.lmv.natter.natter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Netty codecs for NATTER messages. On the wire a message is a UTF-8 JSON object with a
 * "headers" object and a "body" object, followed by a NUL byte that ends the frame.
 */
public class NatterMessageCodecs {

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {
	};

	private NatterMessageCodecs() {
	}

	/**
	 * Turns a message into its frame bytes, NUL included.
	 */
	public static byte[] encode(NatterMessage message) throws java.io.IOException {
		Map<String, Object> frame = new HashMap<String, Object>();
		frame.put("headers", message.getHeaders());
		frame.put("body", message.getBody());
		byte[] json = mapper.writeValueAsBytes(frame);
		byte[] out = new byte[json.length + 1];
		System.arraycopy(json, 0, out, 0, json.length);
		return out;
	}

	/**
	 * Turns one frame's text (without the NUL) back into a message. Header values that are not
	 * strings are kept as their text.
	 */
	@SuppressWarnings("unchecked")
	public static NatterMessage decode(String text) throws java.io.IOException {
		Map<String, Object> frame = mapper.readValue(text, MAP_TYPE);
		Map<String, String> headers = new HashMap<String, String>();
		Object rawHeaders = frame.get("headers");
		if (rawHeaders instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) rawHeaders).entrySet()) {
				headers.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
			}
		}
		Object rawBody = frame.get("body");
		Map<String, Object> body = rawBody instanceof Map ? (Map<String, Object>) rawBody : new HashMap<String, Object>();
		return new NatterMessage(headers, body);
	}

	/**
	 * Decodes frames (already split on NUL by a DelimiterBasedFrameDecoder) into messages.
	 */
	public static class Decoder extends MessageToMessageDecoder<ByteBuf> {
		@Override
		protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) throws Exception {
			// An empty frame (two NULs in a row) carries no message.
			if (!frame.isReadable()) {
				return;
			}
			out.add(NatterMessageCodecs.decode(frame.toString(StandardCharsets.UTF_8)));
		}
	}

	/**
	 * Encodes messages into NUL-terminated frames.
	 */
	public static class Encoder extends MessageToByteEncoder<NatterMessage> {
		@Override
		protected void encode(ChannelHandlerContext ctx, NatterMessage message, ByteBuf out) throws Exception {
			out.writeBytes(NatterMessageCodecs.encode(message));
		}
	}
}
