package com.solbevo.daas.cloneprep.config;

/**
 * Settings a client may pass to the clone prep services at initialization (the init map, keyed
 * by these names).
 */
public enum PublicConfigKey {
    /** "false" keeps the engine from writing the Kerberos configuration file. */
    AD_AUTO_GENERATE_KRB5_CONF,
    /** "true" writes "canonicalize = false" into the Kerberos configuration, disabling referrals. */
    KRB5_DISABLE_REFERRALS,
    /**
     * Domain controllers to use instead of those found in DNS: a comma separated list of
     * host[:port].
     */
    AD_DOMAIN_CONTROLLERS
}
