/*
 * Static registry of message converters, holding only the JSON converter; each lookup scans
 * converters in registration order and returns the first that accepts the media type, or null or
 * false when none does.
 */
package com.solbevo.vdi.vlsi.rest.converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.http.MediaType;

public class MessageConverterManager {
	private static List<MessageConverter> converters = new ArrayList<>();

	static {
		converters.add(new JsonMessageConverter());
	}

	public static MessageConverter getConverter(final MediaType contentType) {
		for (MessageConverter converter : converters) {
			if (converter.capable(contentType)) {
				return converter;
			}
		}
		return null;
	}

	public static boolean isContentTypeSupported(final MediaType contentType) {
		for (MessageConverter convert : converters) {
			if (convert.capable(contentType)) {
				return true;
			}
		}
		return false;
	}

	public static MediaType selectPreferContentType(final Collection<MediaType> contentTypes) {
		for (MediaType type : contentTypes) {
			for (MessageConverter convert : converters) {
				if (convert.capable(type)) {
					return convert.getMediaType();
				}
			}
		}
		return null;
	}
}
