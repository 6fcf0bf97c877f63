// Stand-in for com.vmware.vim.sso.client.SamlToken (SSO client API; no registry serves it).
package com.vmware.vim.sso.client;

/**
 * A SAML token presented by a caller.
 */
public interface SamlToken {
}
