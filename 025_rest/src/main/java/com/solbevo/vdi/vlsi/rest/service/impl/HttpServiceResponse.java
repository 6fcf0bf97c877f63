/*
 * Stores the value passed to setResponse for subclasses to render as text.
 */
package com.solbevo.vdi.vlsi.rest.service.impl;

import com.solbevo.vdi.vlsi.rest.service.ServiceResponse;

public abstract class HttpServiceResponse implements ServiceResponse {

    protected Object result;

    @Override
    public void setResponse(Object obj) {
        result = obj;
    }

}
