package com.solbevo.vdi.vlsi.rest.reflect.impl;

import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.Activation;

/**
 * Receives the outcome of one REST-invoked service method. The methods complete it before they
 * return, so the invocation reads the result or the fault right after the call.
 */
public class FutureRestImpl<T> implements Future<T> {

   private final Activation activation;
   private T result;
   private Exception exception;

   public FutureRestImpl(Activation activation) {
      this.activation = activation;
   }

   @Override
   public void set(T result) {
      this.result = result;
      activation.setReturnValue(result);
   }

   @Override
   public void setException(Exception fault) {
      this.exception = fault;
      activation.setFault(fault);
   }

   @Override
   public T get() {
      return result;
   }

   public Exception getException() {
      return exception;
   }
}
