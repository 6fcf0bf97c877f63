/*
 * Holds the decoded fields of an LDAP ping reply, filled by setters that store each value as given
 * without checks. The two byte arrays are kept by reference, not copied. The site fields carry the
 * server's site, the client's site and the next closest site as reported in the reply. toString
 * prints the flags in hex and leaves out the domain GUID, user name and socket address fields.
 */
package com.jaldetro.directory.parser;

/**
 * The fields of a NETLOGON_SAM_LOGON_RESPONSE_EX, the answer to an LDAP ping. Opcode 23 is a
 * normal logon response, 24 a response from a paused netlogon service.
 */
public class NetlogonResponse {

    /**
     * According to the class comment, this is 23 for a normal reply and 24 when the netlogon
     * service is paused.
     */
    private short opcode;
    /**
     * A 32-bit flag mask; toString prints it in hex, so a value of 1021 shows as "flags=0x3fd".
     */
    private int flags;
    /**
     * Raw GUID bytes, not converted to text.
     */
    private byte[] domainGuid;
    private String dnsForestName;
    private String dnsDomainName;
    private String dnsHostName;
    private String netbiosDomainName;
    private String netbiosComputerName;
    private String userName;
    private String dcSiteName;
    private String clientSiteName;
    /**
     * Held as a signed byte, so a size of 128 or more reads back as a negative number.
     */
    private byte dcSockAddrSize;
    private byte[] dcSockAddr;
    private String nextClosestSiteName;

    public short getOpcode() { return opcode; }
    public void setOpcode(short opcode) { this.opcode = opcode; }
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }
    public byte[] getDomainGuid() { return domainGuid; }
    /**
     * Stores the caller's array itself; later changes to that array show through the getter.
     */
    public void setDomainGuid(byte[] domainGuid) { this.domainGuid = domainGuid; }
    public String getDnsForestName() { return dnsForestName; }
    public void setDnsForestName(String dnsForestName) { this.dnsForestName = dnsForestName; }
    public String getDnsDomainName() { return dnsDomainName; }
    public void setDnsDomainName(String dnsDomainName) { this.dnsDomainName = dnsDomainName; }
    public String getDnsHostName() { return dnsHostName; }
    public void setDnsHostName(String dnsHostName) { this.dnsHostName = dnsHostName; }
    public String getNetbiosDomainName() { return netbiosDomainName; }
    public void setNetbiosDomainName(String netbiosDomainName) { this.netbiosDomainName = netbiosDomainName; }
    public String getNetbiosComputerName() { return netbiosComputerName; }
    public void setNetbiosComputerName(String netbiosComputerName) { this.netbiosComputerName = netbiosComputerName; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getDcSiteName() { return dcSiteName; }
    public void setDcSiteName(String dcSiteName) { this.dcSiteName = dcSiteName; }
    public String getClientSiteName() { return clientSiteName; }
    public void setClientSiteName(String clientSiteName) { this.clientSiteName = clientSiteName; }
    public byte getDcSockAddrSize() { return dcSockAddrSize; }
    public void setDcSockAddrSize(byte dcSockAddrSize) { this.dcSockAddrSize = dcSockAddrSize; }
    public byte[] getDcSockAddr() { return dcSockAddr; }
    public void setDcSockAddr(byte[] dcSockAddr) { this.dcSockAddr = dcSockAddr; }
    public String getNextClosestSiteName() { return nextClosestSiteName; }
    public void setNextClosestSiteName(String nextClosestSiteName) { this.nextClosestSiteName = nextClosestSiteName; }

    @Override
    public String toString() {
        // Integer.toHexString gives lower-case digits with no padding; the byte array fields and
        // userName are not printed.
        return "NetlogonResponse [opcode=" + opcode + ", flags=0x" + Integer.toHexString(flags) + ", dnsForestName="
                + dnsForestName + ", dnsDomainName=" + dnsDomainName + ", dnsHostName=" + dnsHostName
                + ", netbiosDomainName=" + netbiosDomainName + ", netbiosComputerName=" + netbiosComputerName
                + ", dcSiteName=" + dcSiteName + ", clientSiteName=" + clientSiteName + ", nextClosestSiteName="
                + nextClosestSiteName + "]";
    }
}
