package com.solbevo.daas.cloneprep.service.adobject;

/**
 * An Active Directory site.
 */
public class AdSite {
    public String cn;
    public String dn;
}
