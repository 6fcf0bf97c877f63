package com.solbevo.computer.service;

import com.jaldetro.directory.model.AdDomain;

/**
 * Configuration of computer account operations.
 */
public class AdConfig {

    private AdConfig() {
    }

    /**
     * What one operation works on: the domain, and the ID of the request it serves (for logs and
     * profiling).
     */
    public static class AdConnectionSpec {
        public String requestId;
        public AdDomain adDomain;

        @Override
        public String toString() {
            return "AdConnectionSpec [requestId=" + requestId + ", domain="
                    + (adDomain == null ? null : adDomain.getNetbiosName()) + "]";
        }
    }
}
