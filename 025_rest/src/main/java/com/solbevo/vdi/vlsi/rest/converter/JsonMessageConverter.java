/*
 * Implements the JSON converter: request bodies are parsed into per-method parameter lists through
 * MethodParamMap, responses are serialized with Gson, and content negotiation accepts any media
 * type compatible with application/json.
 */
package com.solbevo.vdi.vlsi.rest.converter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.rest.json.GsonBuilderFactory;
import com.solbevo.vdi.vlsi.rest.json.MapEntryAdapter;
import com.solbevo.vdi.vlsi.rest.json.MethodParamMap;
import com.solbevo.vdi.vlsi.rest.service.ParameterWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.http.MediaType;

/**
 * Converts between JSON strings and Java objects
 */
public class JsonMessageConverter implements MessageConverter {
	public JsonMessageConverter() {
		mediaTypes.add(new MediaType("application", "json"));
	}

	private static final Logger log = Logger.getLogger(JsonMessageConverter.class);
	private final Set<MediaType> mediaTypes = new HashSet<>();

	@Override
	public List<Object> fromString(String message, List<ParameterWrapper> types, String serviceName, String methodName) {
		MethodParamMap paramMap;
		paramMap = MethodParamMap.fromJson(message, types, serviceName, methodName);
		// A null map is logged at debug level and passed on as null rather than an empty list.
		if (paramMap == null) {
			log.debug("Null parameter for method " + methodName + " of service " + serviceName);
			return null;
		}
		return paramMap.toParamArray();
	}

	@Override
	public String toString(Object object) {
		// A Gson instance is built on each call, adding the MapEntry array adapter to the common
		// builder settings.
		GsonBuilder builder = GsonBuilderFactory.getCommonGsonBuilder();
		builder.registerTypeAdapter(MapEntry[].class, new MapEntryAdapter());
		Gson gson = builder.create();
		return gson.toJson(object);
	}

	@Override
	public boolean capable(MediaType contentType) {
		for (MediaType type : mediaTypes) {
			if (type.isCompatibleWith(contentType)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public MediaType getMediaType() {
		return new MediaType("application", "json");
	}
}
