/*
 * Immutable holder for one certificate handler's LDAP entry and attribute names.
 */
package com.solbevo.vdi.sharedcredman.certhandler;

public record CertLdapConfig(String targetRdn, String attrData, String attrParams, String serverParamsAttr, String serverCertIdKey, String serverCertIssuerKey) { }
