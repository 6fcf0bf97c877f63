/*
 * Carries the target object, method descriptor and session for one REST call, so that code inside
 * a service method can reach them through the Activation interface. VlsiInvocation builds one per
 * call, hands it to FutureRestImpl and publishes it with ViewAPIContext.set for the call's
 * duration. Only getMethod, getSession, getTarget and getVersion return values; every other getter
 * returns null and every setter ignores its argument. VlsiInvocation therefore reads the fault and
 * the return value from the future rather than from this object.
 */
package com.solbevo.vdi.vlsi.rest.reflect.impl;

import com.solbevo.vdi.vlsi.server.VersionFactory;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.common.Response;
import com.vmware.vim.vmomi.server.exception.InvalidSignatureException;
import com.vmware.vim.vmomi.server.exception.SignatureValidationException;
import com.vmware.vim.vmomi.server.session.Session;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * An Activation object for service calls.
 */
// TODO: the method needs to be completed before they are used.
public class ActivationRestImpl implements Activation {

   /**
    * Service bean the call targets, cast by VlsiInvocation from the object found in the services
    * map.
    */
   private ManagedObject _target;         // the service object reference
   /**
    * Descriptor built from the wrapper's method name; only its name is populated.
    */
   private ManagedMethod _method;         // the method wrapper
   /**
    * Session given to VlsiInvocation's constructor, shared by every activation that invocation
    * builds.
    */
   private Session _session;              // session

   /**
    * @param session
    * @param obj
    * @param method
    */
   public ActivationRestImpl(Session session, ManagedObject obj, ManagedMethod method) {
      // Stored as given with no null checks; getMethod, getTarget and getSession return these
      // unchanged.
      _method = method;
      _target = obj;
      _session = session;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#findSamlToken()
    */
   @Override
   public SamlToken findSamlToken() throws InvalidSignatureException, SignatureValidationException {
      // No SAML token is extracted, so callers get null for every request.
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#findSamlToken(java.util.List)
    */
   @Override
   public SamlToken findSamlToken(List<X509Certificate> arg0) throws InvalidSignatureException, SignatureValidationException {
      // The certificate list is ignored and the result is null, as in the no-argument overload.
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#getActivationObject(java.lang.String)
    */
   @Override
   public Object getActivationObject(String arg0) {
      // putActivationObject stores nothing, so every key looks up to null.
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#getArgs()
    */
   @Override
   public Object[] getArgs() {
      // Arguments are not exposed here; VlsiInvocation passes them straight to the method wrapper.
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#getFault()
    */
   @Override
   public Exception getFault() {
      // Faults are not kept here; VlsiInvocation checks the future's getException after the call.
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#getFutureArg()
    */
   @Override
   public Future<?> getFutureArg() {
      // The future is not held here; VlsiInvocation appends it to the argument list instead.
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#getMethod()
    */
   @Override
   public ManagedMethod getMethod() {
      return _method;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#getRequest()
    */
   @Override
   public Request getRequest() {
      // No Request object is kept, so this is null for every call.
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#getResponse()
    */
   @Override
   public Response getResponse() {
      // No Response object is kept, so this is null for every call.
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#getReturnValue()
    */
   @Override
   public Object getReturnValue() {
      // VlsiInvocation takes the return value from future.get(), not from here.
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#getSTSCertificates()
    */
   @Override
   public List<X509Certificate> getSTSCertificates() {
      return null;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#getSession()
    */
   @Override
   public Session getSession() {
      return _session;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#getTarget()
    */
   @Override
   public ManagedObject getTarget() {
      return _target;
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#getVersion()
    */
   @Override
   public VmodlVersion getVersion() {
      // The version comes from the shared VersionFactory, not from the request.
      return VersionFactory.get();
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#putActivationObject(java.lang.String, java.lang.Object)
    */
   @Override
   public void putActivationObject(String arg0, Object arg1) {
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#setFault(java.lang.Exception)
    */
   @Override
   public void setFault(Exception arg0) {
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#setFutureArg(com.vmware.vim.vmomi.core.Future)
    */
   @Override
   public void setFutureArg(Future<?> arg0) {
   }


   /*
    * (non-Javadoc)
    * @see com.vmware.vim.vmomi.server.Activation#setReturnValue(java.lang.Object)
    */
   @Override
   public void setReturnValue(Object arg0) {
   }

}
