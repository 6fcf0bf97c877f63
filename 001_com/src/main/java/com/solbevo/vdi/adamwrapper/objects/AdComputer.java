/*
 * Models a directory computer account as a security principal, adding a DNS host name, an
 * operating system and its version, which only the setters fill in after construction.
 */
package com.solbevo.vdi.adamwrapper.objects;

public class  AdComputer extends SecurityPrincipal
{

    private String dnsHostName;
    private String operatingSystem;
    private String operatingSystemVersion;

    public AdComputer(String cn, String objectSid, String domain, String loginName, String distinguishedName, String objectGuid, String domainNetbios, String inFolder)
    {
        // Only the eight given values reach the superclass; every other position gets null or
        // false, and objectGuid is supplied at two positions.
        super(cn, null, null, inFolder, objectSid, null, null, false, null, domain, false, 
                loginName, distinguishedName, null, null, null, objectGuid, 
                false, objectGuid, domainNetbios);
    }

    public String getDnsHostName() {
        return dnsHostName;
    }

    public void setDnsHostName(String dnsHostName) {
        this.dnsHostName = dnsHostName;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public String getOperatingSystemVersion() {
        return operatingSystemVersion;
    }

    public void setOperatingSystemVersion(String operatingSystemVersion) {
        this.operatingSystemVersion = operatingSystemVersion;
    }
    
    /**
     * Delegates straight to the superclass, so the three host fields declared here play no part in
     * this override.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
    
}
