/*
 * Runs one service call in callback style. It builds an activation and a future, appends the
 * future as the last argument and publishes the activation through ViewAPIContext while the method
 * runs. It then turns a fault recorded in the future into an exception, or returns the future's
 * value. It also counts calls per service and method, and logs the URL and elapsed time when debug
 * logging is on.
 */
package com.solbevo.vdi.vlsi.rest.reflect.impl;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.rest.exceptions.ViewServiceFaultException;
import com.solbevo.vdi.vlsi.rest.reflect.Invocation;
import com.solbevo.vdi.vlsi.rest.service.MethodWrapper;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ManagedObjectBase;
import com.vmware.vim.vmomi.server.session.Session;

import java.util.ArrayList;
import java.util.List;

import net.shibboleth.utilities.java.support.collection.Pair;

/**
 * The Invocation implementation for VLSI
 */
public class VlsiInvocation implements Invocation {

   private static final Logger log = Logger.getLogger(VlsiInvocation.class);
   private Session session;


   public VlsiInvocation(Session session) {
      this.session = session;
   }


   /*
    * (non-Javadoc)
    * @see com.solbevo.vdi.vlsi.rest.reflect.Invocation#invoke(java.lang.Object, com.solbevo.vdi.vlsi.rest.service.MethodWrapper, java.util.List)
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   @Override
   public Object invoke(Object obj, final MethodWrapper method, List<Object> params) throws Exception {

      ManagedMethod managedMethod = new ManagedMethodRestImpl(method.getName());
      Activation activation = new ActivationRestImpl(session, (ManagedObject) obj, managedMethod);
      FutureRestImpl future = new FutureRestImpl(activation);
      if (params == null) {
         params = new ArrayList<>();
      }

      // The future goes last, so the wrapped method must take the request arguments followed by
      // the future; a list supplied by the caller is modified in place.
      params.add(future);
      ViewAPIContext.set(activation);

      String url = null;
      long startTime = 0;

      if (obj instanceof ManagedObjectBase) {
         String serviceName = ((ManagedObjectBase) obj)._getRef().getValue();
         if (log.isDebugEnabled()) {
            url = ("/view-vlsi/rest/v1/" + serviceName + "/" + method.getName()).toLowerCase();
            log.debug("Call view API for " + url);
            startTime = System.currentTimeMillis();
         }
         // Only ManagedObjectBase targets are counted, keyed by reference value and method name.
         RestAPICounter.getInstance().incrementCounter(new Pair(serviceName, method.getName()));
      }

      try {
         method.invoke(obj, params);
      } finally {
         // Cleared in finally, so a call that throws still removes the activation.
         ViewAPIContext.clear();
      }
      if (log.isDebugEnabled() && url != null) {
         long elapsedTime = System.currentTimeMillis() - startTime;
         log.debug("Finish to call view API for " + url + " elapsed time:" + elapsedTime + " msecs");
      }
      // A recorded exception is wrapped in ViewServiceFaultException; otherwise future.get()
      // supplies the return value.
      Exception e = future.getException();
      if (e != null) {
         throw new ViewServiceFaultException(e);
      }
      return future.get();
   }
}
