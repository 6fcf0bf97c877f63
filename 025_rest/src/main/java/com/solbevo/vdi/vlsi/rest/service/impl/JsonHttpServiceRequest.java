/*
 * Builds JSON request bodies from URL values. It then decodes the body into method arguments with
 * the supplied MessageConverter, which also receives the service and method names.
 */
package com.solbevo.vdi.vlsi.rest.service.impl;

import com.solbevo.vdi.vlsi.rest.converter.MessageConverter;
import com.solbevo.vdi.vlsi.rest.service.ParameterWrapper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

/**
 * A HTTP request service request with JSON media type
 */
public class JsonHttpServiceRequest extends HttpServiceRequest {

    MessageConverter converter;

    public JsonHttpServiceRequest(HttpServletRequest request, MessageConverter converter) {
        super(request);
        // Assigned only after the superclass constructor has parsed the request, so the parsing
        // hooks below cannot use it.
        this.converter = converter;
    }

    @Override
    public List<Object> getParameters(List<ParameterWrapper> types) {

        return converter.fromString(body, types, serviceName, methodName);
    }
    
    @Override
    protected void urlParametersToBody() {
        if(urlParameters == null) {
            return;
        }
        // queryEntityType takes precedence. With both values present the body is
        // {'queryEntityType':'X'} and the id is dropped. An id alone, such as 42, becomes the
        // quoted string '42'.
        if(urlParameters.containsKey("queryEntityType")) {
            body = "{'queryEntityType':'"+ escapeJsonString(urlParameters.get("queryEntityType"))+"'}";
        }else if(urlParameters.containsKey("entityId")) {
            String id = urlParameters.get("entityId");
            body = "'"+escapeJsonString(id)+"'";
        }
        
    }

    private static String escapeJsonString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"' || c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    @Override
    protected void postParse(HttpServletRequest request) {
        // A missing or empty body becomes the literal JSON null for the converter.
        if(body == null || body.isEmpty()) {
            body = "null";
        }
    }
}
