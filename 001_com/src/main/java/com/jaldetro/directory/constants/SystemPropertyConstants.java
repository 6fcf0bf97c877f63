/*
 * Names the Java system properties that configure Kerberos, and gives "true" as the default for
 * the MS interop kstring property, which is the only constant here that is not itself a property
 * name.
 */
package com.jaldetro.directory.constants;

/**
 * A collection of the constants that are related to system properties.
 */
public class SystemPropertyConstants {


    /**
     * Java system related properties
     */
    public static final String KERBEROS_CONFIG_FILE = "java.security.krb5.conf";
    public static final String KERBEROS_REALM = "java.security.krb5.realm";
    public static final String KERBEROS_KDC = "java.security.krb5.kdc";
    public static final String JAVA_SYSTEM_PROPERTY_KERBEROS_MSINTEROP_KSTRING = "sun.security.krb5.msinterop.kstring";
    public static final String DEFAULT_KERBEROS_MSINTEROP_KSTRING = "true";

    public static final String JAVA_SYSTEM_PROPERTY_KERBEROS_DISABLE_REFERRALS =
            "sun.security.krb5.disableReferrals";
    
    /**
     * A separate property name from SYSTEM_PROPERTY_KERBEROS_ENCTYPES below; the two differ only
     * in their leading package part.
     */
    public static final String LEGACY_SYSTEM_PROPERTY_KERBEROS_ENCTYPES = "com.vmware.krb5.enctypes";
    public static final String SYSTEM_PROPERTY_KERBEROS_ENCTYPES = "com.solbevo.krb5.enctypes";
}
