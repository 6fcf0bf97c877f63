package com.solbevo.vdi.vlsi.rest.service;

import java.util.List;

/**
 * A service request contains information for invoking a managed service method
 */
public interface ServiceRequest {

    public String getServiceName();
    
    public String getMethodName();
    
    /**
     * Builds argument values from the request for the given parameter descriptions.
     */
    public List<Object> getParameters(List<ParameterWrapper> types);
}
