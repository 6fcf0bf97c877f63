package com.solbevo.vdi.policylib;

/**
 * Policy settings the broker hands to clients, each with its LDAP attribute on a policy entry and
 * the name the XML API gives it.
 */
public enum PolicyAttribute {
    VDM_MMR_ALLOWED("pae-AllowMMR", "allow-mmr"),
    VDM_USB_ACCESS_ALLOWED("pae-AllowUSBAccess", "allow-usb-access"),
    VDM_HOST_CARD_ACCELERATION("pae-HostCardAcceleration", "host-card-acceleration");

    private final String ldapName;
    private final String xmlApiName;

    PolicyAttribute(String ldapName, String xmlApiName) {
        this.ldapName = ldapName;
        this.xmlApiName = xmlApiName;
    }

    public String getLdapName() {
        return ldapName;
    }

    public String getXmlApiName() {
        return xmlApiName;
    }
}
