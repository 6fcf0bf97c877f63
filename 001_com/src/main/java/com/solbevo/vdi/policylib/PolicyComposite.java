package com.solbevo.vdi.policylib;

import java.util.List;

/**
 * The effective policy of a link, with the entries (DNs) it was composed from, most general
 * first.
 */
public class PolicyComposite {

    private final Policy policy;
    private final List<String> sources;

    public PolicyComposite(Policy policy, List<String> sources) {
        this.policy = policy;
        this.sources = sources;
    }

    public Policy getPolicy() {
        return policy;
    }

    public List<String> getSources() {
        return sources;
    }
}
