package com.solbevo.vdi.vlsi.rest.reflect;

import com.solbevo.vdi.vlsi.rest.service.MethodWrapper;

import java.util.List;

/**
 * The interface used to invoke the actual service method
 */
public interface Invocation {

   /**
    * Invoke the service object by calling the wrapper method with the parameters.
    * 
    * @param ServiceObj
    *           The service object
    * @param method
    *           The method wrapper
    * @param parameters
    *           The list of arguments
    * @return
    * @throws Exception
    */
   public Object invoke(Object ServiceObj, MethodWrapper method, List<Object> parameters) throws Exception;

}
