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
        public String encryptionMethod;

        @Override
        public String toString() {
            return "AdConnectionSpec{adConnId=" + adConnId + ", containerPath=" + containerPath + "}";
        }
    }
}
