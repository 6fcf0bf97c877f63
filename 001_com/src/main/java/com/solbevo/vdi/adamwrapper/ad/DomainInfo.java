/*
 * Holds the identity of one directory domain: its base DN, DNS and NetBIOS names, SID, whether it
 * is in the local forest, and its type. A UUID is derived from the SID once, at construction.
 * Equality and hashing look only at the DNS name, so two instances with the same DNS name are
 * equal whatever their other fields hold. getFullBaseDn picks a GC or LDAP prefix from the forest
 * flag.
 */
package com.solbevo.vdi.adamwrapper.ad;

import java.util.UUID;

public class DomainInfo {

  public enum DomainType {
    ConnectionServer,
    NoTrust
  }
  
  private String baseDn;
  private String dnsName;
  private String netBiosName;
  private String domainSID;
  private boolean inMyForest;
  private DomainType domainType;
  private String domainUUID;
  
  public DomainInfo(String baseDn, String dnsName, String netBiosName, String domainSID, boolean inMyForest) {
    // Defaults the type to ConnectionServer.
    this(baseDn, dnsName, netBiosName, domainSID, inMyForest, DomainType.ConnectionServer);
  }
  
  public DomainInfo(String baseDn, String dnsName, String netBiosName, String domainSID, boolean inMyForest, DomainType domainType) {
    this.baseDn = baseDn;
    this.dnsName = dnsName;
    this.netBiosName = netBiosName;
    this.domainSID = domainSID;
    this.inMyForest = inMyForest;
    this.domainType = domainType;
    // domainSID must be non-null here, because getUUIDFromSID dereferences it.
    domainUUID = getUUIDFromSID(domainSID);
  }
  
  public static String getUUIDFromSID(String domainSID) {
    // Builds a name-based (type 3, MD5) UUID from the SID bytes in the platform default charset,
    // so the same SID always yields the same UUID.
    return UUID.nameUUIDFromBytes(domainSID.getBytes()).toString();
  }
  
  public String getBaseDn() {
    return baseDn;
  }

  public String getDnsName() {
    return dnsName;
  }
  
  public boolean isInMyForest() {
    return inMyForest;
  }
  
  public String getDomainSID() {
    return domainSID;
  }

  public String getNetBiosName() {
    return netBiosName;
  }
  
  public DomainType getDomainType() {
    return domainType;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only dnsName is hashed, which keeps this consistent with equals. A null name gives 31 * 1 +
    // 0 = 31.
    result = prime * result + ((dnsName == null) ? 0 : dnsName.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DomainInfo other = (DomainInfo) obj;
    // Compares only dnsName, and two null names count as equal. The class check above means a
    // subclass instance never equals a DomainInfo.
    if (dnsName == null) {
      if (other.dnsName != null)
        return false;
    } else if (!dnsName.equals(other.dnsName))
      return false;
    return true;
  }
  
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{Domain: dnsName = ").append(dnsName)
      .append(", netBiosName = ").append(netBiosName)
      .append(", domainSID = ").append(domainSID)
      .append(", baseDn = ").append(baseDn)
      .append(", domainType = ").append(domainType)
      .append(inMyForest ? ", local forest" : ", remote forest")
      .append(", domainUUID = ").append(domainUUID).append("}");
    return sb.toString();
  }

  public String getFullBaseDn() {
    // Use GC port for domains in the same forest and for the others LDAP.
    return (inMyForest ? "GC://" : "LDAP://") + baseDn;
  }

  public String getDomainUUID() {
    return domainUUID;
  }

}
