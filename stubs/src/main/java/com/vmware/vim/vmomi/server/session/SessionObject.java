// Stand-in for com.vmware.vim.vmomi.server.session.SessionObject (VMOMI server API; no registry serves it).
package com.vmware.vim.vmomi.server.session;

/**
 * An object kept in a session; told when the session closes.
 */
public interface SessionObject {

   void sessionClosed();
}
