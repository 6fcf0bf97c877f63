package com.solbevo.vdi.coreadmin.monitor;

/**
 * The attributes of the DomainHealth tracker, one object per broker and domain, keyed
 * "broker|domain name".
 */
public class DomainMonitor {

    public static final String DOMAIN_HEALTH_TRACKER_NAME = "DomainHealth";

    /**
     * Tracker keys are the constant names.
     */
    public enum TrackerAttributes {
        ATTR_DOMAIN_NAME, // NetBIOS name
        ATTR_DOMAIN_DNS,
        ATTR_DOMAIN_STATE, // DomainInfo.DomainState
        ATTR_DOMAIN_TRUSTTYPE, // DomainInfo.DomainTrust, as the broker's domain query reports it
        ATTR_DOMAIN_CONTACTABLE, // DomainInfo.Contactable
        ATTR_DOMAIN_ISNT4, // true/false
        ATTR_DOMAIN_CSGUID // object GUID of the reporting connection server
    }

    private DomainMonitor() {
    }
}
