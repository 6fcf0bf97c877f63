package com.solbevo.vdi.adamwrapper.ad;

import com.solbevo.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.winauth.ad.WinAuthADUtils;
import com.solbevo.vdi.crypto.DestroyableString;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to the users and groups of Active Directory domains. Domains trusted by this server's
 * domain are reached through the WinAuth service (WinAuthAdAdapter); domains without a trust
 * through the AD service client (NoTrustAdAdapter). The static methods pick the adapter of a
 * domain.
 */
public interface AdAdapter {

    /**
     * @return the adapter serving the domain; the trusted-domain adapter when the domain is
     *         unknown
     */
    static AdAdapter getAdAdapter(DomainInfo domainInfo) {
        if (domainInfo != null && domainInfo.getDomainType() == DomainInfo.DomainType.NoTrust) {
            return NoTrustAdAdapter.getInstance();
        }
        return WinAuthAdAdapter.getInstance();
    }

    static AdAdapter getAdAdapterByNetbiosOrDnsName(String domainName) {
        return getAdAdapter(DomainInfoCache.getInstance().getDomainInfoByNetbiosOrDnsName(domainName));
    }

    /**
     * @return the adapter of the domain the SID belongs to (the domain SID is the SID without
     *         its last part)
     */
    static AdAdapter getAdAdapterBySid(String sid) {
        if (sid != null) {
            int last = sid.lastIndexOf('-');
            String domainSid = last > 0 ? sid.substring(0, last) : sid;
            for (DomainInfo domainInfo : DomainInfoCache.getInstance().getAllDomains()) {
                if (domainSid.equalsIgnoreCase(domainInfo.getDomainSID())) {
                    return getAdAdapter(domainInfo);
                }
            }
        }
        return getAdAdapter(null);
    }

    /**
     * @return the adapter of the domain named after the '@' of the UPN
     */
    static AdAdapter getAdAdapterByUpn(String upn) {
        int at = upn == null ? -1 : upn.lastIndexOf('@');
        return getAdAdapterByNetbiosOrDnsName(at < 0 ? null : upn.substring(at + 1));
    }

    /**
     * @return the adapter of the UPN's domain when the user name is a UPN, else of the domain
     */
    static AdAdapter getAdAdapterByUpnOrDomain(String userName, String domain) {
        if (userName != null && userName.indexOf('@') > 0) {
            return getAdAdapterByUpn(userName);
        }
        return getAdAdapterByNetbiosOrDnsName(domain);
    }

    /**
     * Searches a domain.
     *
     * @param maxPlus most entries to return, 0 for all
     * @return one map of attribute values per entry
     */
    List<Map<String, List<String>>> queryDirectory(VDIContext ctx, String filter, String baseDn,
            String[] attributes, int maxPlus, WinAuthADUtils.SearchScope searchScope, DomainInfo domainInfo)
            throws DirectoryQueryException;

    /**
     * Searches a domain below searchBase (a DN relative to the domain).
     */
    List<Map<String, List<String>>> queryDirectory(VDIContext ctx, String searchBase, String filter, String baseDn,
            String[] attributes, int maxPlus, WinAuthADUtils.SearchScope searchScope, DomainInfo domainInfo)
            throws DirectoryQueryException;

    String escapeLdapFilter(String filter);

    /**
     * @return true when a group of this type and domain may be entitled
     */
    boolean keepGroup(String groupName, int groupType, String domain, String brokerPrimaryDomain);

    String convertSearchResultGuidToHexFormat(String objectGuidAttrVal);

    String convertSearchResultGuidToRFC4122Format(String objectGuidAttrVal);

    String[] getGroupGuids(SecurityPrincipal securityPrincipal, VDIContext vdiCtx, DomainInfo domainInfo)
            throws DirectoryQueryException;

    List<String> getGroupSids(SecurityPrincipal securityPrincipal, boolean includeThisNode, VDIContext context,
            DomainInfo domainInfo) throws DirectoryQueryException;

    void updateFsp(VDIContext ctx, String sid, boolean forceUpdate) throws AdminException;

    List<DomainInfo> getDomains();

    AdUserAuthInfo authenticate(String domain, String userName, DestroyableString password) throws Exception;

    void changeExpiredPassword(String domain, String userName, DestroyableString oldPassword,
            DestroyableString newPassword) throws Exception;

    String getDomainNetBiosName(String domainDnsName);

    AdUserAuthInfo getUserByCertOrSamlParams(Set<String> upns, Set<String> subjectDns, Set<String> issuerDns,
            boolean includeSid, String userNameHint) throws Exception;

    AdUserAuthInfo getUserByMatchingAltSecIds(Set<String> altSecIds, boolean includeSid, String userNameHint)
            throws Exception;

    AdUserAuthInfo getUserInformationFromSid(String sid) throws Exception;

    AdUserAccountInfo getUserInformationFromSid(String sid, String userCtxToken) throws Exception;
}
