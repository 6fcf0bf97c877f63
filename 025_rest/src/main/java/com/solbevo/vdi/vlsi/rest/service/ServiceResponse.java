/*
 * Holds a service call's result and renders it as text.
 */
package com.solbevo.vdi.vlsi.rest.service;

public interface ServiceResponse {

    public void setResponse(Object obj);

    public String getStringResponse();
}
