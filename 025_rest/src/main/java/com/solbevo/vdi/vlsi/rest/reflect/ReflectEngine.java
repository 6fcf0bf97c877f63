package com.solbevo.vdi.vlsi.rest.reflect;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.rest.exceptions.IllegalUrlException;
import com.solbevo.vdi.vlsi.rest.service.MethodWrapper;
import com.solbevo.vdi.vlsi.rest.service.ServiceRequest;
import com.solbevo.vdi.vlsi.rest.service.ServiceResponse;
import com.solbevo.vdi.vlsi.rest.service.ServiceWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The abstract class of ReflectEngine. Subclass implements the actual reflection.
 */
public abstract class ReflectEngine {

   private static final Logger log = Logger.getLogger(ReflectEngine.class);

   /**
    * Service map
    */
   protected Map<String, ServiceWrapper> servicesMap = new HashMap<>();


   /**
    * The initialization by building the list of services and the methods for each service.
    */
   public void init() {
      // servicesMap stays empty until buildServices runs, so every request fails with
      // IllegalUrlException before init.
      buildServices();
   }


   /**
    * Execute the request by looking for the service object and the method to be executed.
    * 
    * @param request
    * @param resp
    * @param invoker
    * @throws Exception
    */
   public void invokeService(ServiceRequest request, ServiceResponse resp, Invocation invoker) throws Exception {
      if (request == null || resp == null || invoker == null) {
         log.debug("Invalid parameters for invokeService.");
         throw new IllegalArgumentException("Invalid arguments for invokeService");
      }

      // getService throws IllegalUrlException for a null, empty or unregistered name, so service
      // is never null here; only its service object may still be missing.
      ServiceWrapper service = getService(request.getServiceName());
      Object ServiceObj = service.getServiceObject();
      if (ServiceObj == null) {
         throw new IllegalUrlException("Illegal request: could not find service " + request.getServiceName());
      }

      MethodWrapper method = service.getMethod(request.getMethodName());
      if (method == null) {
         throw new IllegalUrlException("Illegal request: could not find method " + request.getMethodName() + " in service "
               + request.getServiceName());
      }

      // The method's declared parameter types decide how the request arguments are converted.
      List<Object> parameters = request.getParameters(method.getParameterTypes());

      // The response is set only when invoke returns; any exception from the invoker propagates
      // and resp is left untouched.
      Object result = invoker.invoke(ServiceObj, method, parameters);

      // the current policy is anything the methods return is acceptable.
      resp.setResponse(result);
   }


   /**
    * The abstract interface used to build the service object list and the methods of each service.
    */
   protected abstract void buildServices();


   /**
    * Get service wrapper using the service name.
    * 
    * @param serviceName
    * @return
    */
   private ServiceWrapper getService(String serviceName) {
      ServiceWrapper service = null;

      if (serviceName != null && !serviceName.isEmpty()) {
         // Keys are registered lower-cased, so names match case-insensitively: "Foo" and "foo"
         // reach the same wrapper.
         service = servicesMap.get(serviceName.toLowerCase());
      }
      if (service == null) {
         throw new IllegalUrlException("Illegal request: Could not find service " + serviceName);
      }
      return service;

   }

}
