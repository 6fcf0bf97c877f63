// Stand-in for com.vmware.vim.vmomi.server.session.SessionAuthData (VMOMI server API; no registry serves it).
package com.vmware.vim.vmomi.server.session;

/**
 * What a session knows about its authenticated user.
 */
public interface SessionAuthData {

   String getUser();
}
