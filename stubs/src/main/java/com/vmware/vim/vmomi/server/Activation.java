// Stand-in for com.vmware.vim.vmomi.server.Activation (VMOMI server API; no registry serves it).
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.common.Response;
import com.vmware.vim.vmomi.server.exception.InvalidSignatureException;
import com.vmware.vim.vmomi.server.exception.SignatureValidationException;
import com.vmware.vim.vmomi.server.session.Session;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * One call of a managed method: its target, method, arguments, session, result or fault.
 */
public interface Activation {

   SamlToken findSamlToken() throws InvalidSignatureException, SignatureValidationException;

   SamlToken findSamlToken(List<X509Certificate> stsCertificates) throws InvalidSignatureException, SignatureValidationException;

   Object getActivationObject(String key);

   Object[] getArgs();

   Exception getFault();

   Future<?> getFutureArg();

   ManagedMethod getMethod();

   Request getRequest();

   Response getResponse();

   Object getReturnValue();

   List<X509Certificate> getSTSCertificates();

   Session getSession();

   ManagedObject getTarget();

   VmodlVersion getVersion();

   void putActivationObject(String key, Object value);

   void setFault(Exception fault);

   void setFutureArg(Future<?> future);

   void setReturnValue(Object value);
}
