// Stand-in for com.vmware.vim.vmomi.server.session.Session (VMOMI server API; no registry serves it).
package com.vmware.vim.vmomi.server.session;

import com.vmware.vim.vmomi.server.common.BindingInfo;

/**
 * A client session: its id, expiry, authentication data, binding and the objects kept in it.
 */
public interface Session {

   boolean changeExpirationDateMs(long expirationDateMs);

   void closeSession();

   SessionAuthData getAuthData();

   Object getBindingInfo();

   long getExpirationDateMs();

   String getId();

   SessionObject getSessionObject(String key);

   boolean isClosed();

   void putSessionObject(String key, SessionObject object);

   void returnSession();

   void setAuthData(SessionAuthData authData);

   void setBindingInfo(BindingInfo bindingInfo);
}
