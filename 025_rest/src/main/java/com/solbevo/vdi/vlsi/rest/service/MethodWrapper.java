/*
 * Describes one invokable service method: its name, the request-supplied parameters it expects,
 * the reflected method behind it, and invoke, which runs it on a target object.
 */
package com.solbevo.vdi.vlsi.rest.service;

import com.solbevo.vdi.vlsi.binding.vdi.fault.InvalidArgument;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public interface MethodWrapper {
    
    public String getName();

    public List<ParameterWrapper> getParameterTypes();
    
    public Method getMethod();

    public Object invoke(Object obj, List<Object> parameters) throws IllegalAccessException, IllegalArgumentException,
                                                              InvocationTargetException, InvalidArgument;
}
