/*
 * Contract for a body format: parse a request into ordered method arguments, serialize a result,
 * and report supported media types.
 */
package com.solbevo.vdi.vlsi.rest.converter;

import com.solbevo.vdi.vlsi.rest.service.ParameterWrapper;

import java.util.List;

import org.springframework.http.MediaType;

public interface MessageConverter {
	List<Object> fromString(String message, List<ParameterWrapper> types, String serviceName, String methodName);
	String toString(Object object);
	boolean capable(MediaType contentType);
	MediaType getMediaType();
}
