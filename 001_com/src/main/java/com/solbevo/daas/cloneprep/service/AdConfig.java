package com.solbevo.daas.cloneprep.service;

/**
 * Active Directory connection settings.
 */
public class AdConfig {

    /**
     * Identifies the domain and the account used to manage computer accounts in it.
     */
    public static class AdConnectionId {
        public String fqdn;
        public String userName;
        /** AD site whose domain controllers are preferred; null for any. */
        public String site;
        /** Domain controllers to use (host or host:port), in order; null to find them. */
        public String[] domainControllers;

        @Override
        public String toString() {
            return "AdConnectionId{fqdn=" + fqdn + ", userName=" + userName + ", site=" + site + "}";
        }
    }

    public static class AdConnectionSpec {
        public AdConnectionId adConnId;
        public String password;
        /** Container (OU) of the computer accounts, relative to the domain, e.g. "OU=VDI,OU=Computers". */
        public String containerPath;
        /** The broker's AD encryption mode (cs-AdEncryptionMode): null or 0 plain, 1 LDAPS, 2 StartTLS. */
        public Integer encryptionMethod;

        @Override
        public String toString() {
            return "AdConnectionSpec{adConnId=" + adConnId + ", containerPath=" + containerPath + "}";
        }
    }
}
