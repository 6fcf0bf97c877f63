/*
 * Chooses the request and response objects for a media type. Both factory methods ask
 * MessageConverterManager for a converter. They accept the type only if a converter exists and the
 * type is compatible with application/json. The JSON request or response they return then carries
 * that converter.
 */
package com.solbevo.vdi.vlsi.rest.service.impl;

import com.solbevo.vdi.vlsi.rest.converter.MessageConverter;
import com.solbevo.vdi.vlsi.rest.converter.MessageConverterManager;
import com.solbevo.vdi.vlsi.rest.exceptions.UnsupportedMediaTypeException;
import com.solbevo.vdi.vlsi.rest.service.ServiceRequest;
import com.solbevo.vdi.vlsi.rest.service.ServiceResponse;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;

public class HttpServiceMessageBuilder {

    public static final MediaType jsonMediaType = new MediaType("application", "json");

    public static ServiceRequest buildRequest(HttpServletRequest servletRequest, MediaType mediaType) {
        MessageConverter convert = MessageConverterManager.getConverter(mediaType);
        // Compatibility follows Spring's MediaType rules, which ignore parameters such as a
        // charset. A type like text/plain fails here even when a converter is registered, and
        // raises UnsupportedMediaTypeException.
        if (convert != null && jsonMediaType.isCompatibleWith(mediaType)) {
            return new JsonHttpServiceRequest(servletRequest, convert);
        } else {
            throw new UnsupportedMediaTypeException("Don't support media type: " + mediaType.toString());
        }
    }

    public static ServiceResponse buildResponse(MediaType mediaType) {
        MessageConverter convert = MessageConverterManager.getConverter(mediaType);
        if (convert != null && jsonMediaType.isCompatibleWith(mediaType)) {
            return new JsonHttpServiceResponse(convert);
        } else {
            throw new UnsupportedMediaTypeException("Don't support media type: " + mediaType.toString());
        }
    }
}
