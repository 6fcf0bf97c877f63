/*
 * Gives a service's backing object and finds methods by name.
 */
package com.solbevo.vdi.vlsi.rest.service;

public interface ServiceWrapper {

    public Object getServiceObject();

    public MethodWrapper getMethod (String name);
}
