/*
 * Serializes the stored result with the given MessageConverter. If setResponse was never called,
 * the converter receives null.
 */
package com.solbevo.vdi.vlsi.rest.service.impl;

import com.solbevo.vdi.vlsi.rest.converter.MessageConverter;

public class JsonHttpServiceResponse extends HttpServiceResponse {

    MessageConverter converter;

    public JsonHttpServiceResponse(MessageConverter converter) {
        this.converter = converter;
    }

    @Override
    public String getStringResponse() {

        return converter.toString(result);
    }

}
