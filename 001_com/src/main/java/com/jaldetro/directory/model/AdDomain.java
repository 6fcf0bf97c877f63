package com.jaldetro.directory.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A configured Active Directory domain: NetBIOS name, naming context (search base) and the
 * accounts used to work with it, on top of how to reach it.
 */
public class AdDomain extends AdDomainConnectionInfo {

    private String netbiosName;
    /** Distinguished name of the domain, for example DC=example,DC=com. */
    private String context;
    private List<AdDomainAccount> serviceAccounts = new ArrayList<>();
    private List<AdDomainAccount> joinAccounts = new ArrayList<>();
    private List<AdDomainAccount> enrollAccounts = new ArrayList<>();

    public String getNetbiosName() {
        return netbiosName;
    }

    public void setNetbiosName(String netbiosName) {
        this.netbiosName = netbiosName;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public List<AdDomainAccount> getServiceAccounts() {
        return serviceAccounts;
    }

    public void setServiceAccounts(List<AdDomainAccount> serviceAccounts) {
        this.serviceAccounts = serviceAccounts;
    }

    public List<AdDomainAccount> getJoinAccounts() {
        return joinAccounts;
    }

    public void setJoinAccounts(List<AdDomainAccount> joinAccounts) {
        this.joinAccounts = joinAccounts;
    }

    public List<AdDomainAccount> getEnrollAccounts() {
        return enrollAccounts;
    }

    public void setEnrollAccounts(List<AdDomainAccount> enrollAccounts) {
        this.enrollAccounts = enrollAccounts;
    }

    @Override
    public String toString() {
        return "AdDomain [netbiosName=" + netbiosName + ", suffix=" + getSuffix() + ", context=" + context
                + ", protocol=" + getProtocol() + "]";
    }
}
