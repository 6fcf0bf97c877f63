package com.solbevo.vdi.coreadmin.monitor;

/**
 * Values of a domain's health as the DomainHealth tracker keeps them.
 */
public class DomainInfo {

    /**
     * Overall state: OK when fully accessible, WARN when reachable but a bind failed on a domain
     * without a two-way or manual trust, ERROR otherwise, UNKNOWN for NT4 domains.
     */
    public enum DomainState {
        OK,
        WARN,
        ERROR,
        UNKNOWN
    }

    /**
     * Kinds of trust under which a broker fully relies on a domain.
     */
    public enum DomainTrust {
        PRIMARYDOMAIN,
        TWOWAY,
        TWOWAYFOREST,
        MANUAL
    }

    /**
     * How far a domain's controllers could be reached.
     */
    public enum Contactable {
        FULLYACCESSIBLE,
        CANNOTBIND
    }

    private DomainInfo() {
    }
}
