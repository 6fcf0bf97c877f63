/*
 * Holds the three LDAP attribute definitions read for certificate SSO: two enrollment servers as
 * strings and the certificate server as a list, all defaulting to null.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;

import java.util.List;

/**
 * Attribute definitions for the Cert SSO DAL collector.
 *
 */
public class CertSSOEntityDefinition {
    public static final AttrDefn<String> PRIMARY_ENROLLMENT_SERVER = new AttrDefn<>("primaryEnrollmentServer", "pae-CertSsoEnrollmentServer1", LDAPAttrTransform.STRING, null);
    public static final AttrDefn<String> SECONDARY_ENROLLMENT_SERVER = new AttrDefn<>("secondaryEnrollmentServer", "pae-CertSsoEnrollmentServer2", LDAPAttrTransform.STRING, null);
    /**
     * Uses the LIST transform, so its value is a List<String> rather than a single string.
     */
    public static final AttrDefn<List<String>> CERTIFICATE_SERVER = new AttrDefn<>("certificateServer", "pae-CertSsoCertificateServer", LDAPAttrTransform.LIST, null);

    private CertSSOEntityDefinition() { }
}
