/*
 * Describes one method parameter: its declared type, name, and optionality.
 */
package com.solbevo.vdi.vlsi.rest.service;

public interface ParameterWrapper {
    
    public boolean isOptional();
    
    public Class<?> getType();
    
    public String getName();

}
