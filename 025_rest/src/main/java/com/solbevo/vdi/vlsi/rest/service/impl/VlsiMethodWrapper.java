/*
 * Wraps a reflected service method together with its parameter descriptions so callers can check
 * and invoke it. invoke first runs validate, which rejects a null value in any non-optional
 * position with InvalidArgument. It then calls the method reflectively, so exceptions thrown by
 * the method arrive wrapped in InvocationTargetException.
 */
package com.solbevo.vdi.vlsi.rest.service.impl;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.fault.InvalidArgument;
import com.solbevo.vdi.vlsi.rest.service.MethodWrapper;
import com.solbevo.vdi.vlsi.rest.service.ParameterWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VlsiMethodWrapper implements MethodWrapper {

    private static final Logger log = Logger.getLogger(VlsiMethodWrapper.class);

    private String name;
    /**
     * Null when the service wrapper finds at most one parameter. Otherwise it describes every
     * parameter except the method's last one.
     */
    private List<ParameterWrapper> parameterTypes;

    Method method;

    public VlsiMethodWrapper(Method method, List<ParameterWrapper> parameterTypes) {
        this.parameterTypes = new ArrayList<>();
        this.method = method;
        this.name = method.getName();
        this.parameterTypes = parameterTypes;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<ParameterWrapper> getParameterTypes() {
        return parameterTypes;
    }

    @Override
    public Object invoke(Object obj, List<Object> parameters)
                                                              throws IllegalAccessException, IllegalArgumentException,
                                                              InvocationTargetException, InvalidArgument {
        // reject missing mandatory parameters before invoking
        validate(parameters);

        // The list is spread into an array, so its size and order must match the method's declared
        // parameters.
        return method.invoke(obj, parameters.toArray());
    }

    @Override
    public Method getMethod() {
        return method;
    }

    public void validate(List<Object> params) throws InvalidArgument {
        if (params == null || params.size() <= 1 || parameterTypes == null || parameterTypes.size() < 1) {
            return;
        }
        // Values line up with parameterTypes by position. With types (name, optional desc), the
        // values (null, "x") fail on name, while ("n", null) pass.
        for(int i=0;i < parameterTypes.size(); i++) {
            if(!parameterTypes.get(i).isOptional() &&  params.get(i) == null) {
                log.debug("Mandatory parameter "+ parameterTypes.get(i).getName() +"missing");
                throw new InvalidArgument("Mandatory parameter missing", parameterTypes.get(i).getName());
            }
        }
    }

}
