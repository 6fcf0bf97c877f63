/*
 * Maps JMS message router settings to the LDAP attribute names that hold them, kept in ldapField.
 */
package com.solbevo.vdi.servercommon.commonobjects;

public enum JMSConfiguration {
    
    MESSAGE_ROUTER_FOLDER("pae-MessageRouterFolder"),
    MESSAGE_ROUTER_MAX_MESSAGE_COUNT("pae-MessageRouterMaxMessageCount");
    
    public final String ldapField;
    
    JMSConfiguration(String ldapField) {
        this.ldapField = ldapField;
    }
}
