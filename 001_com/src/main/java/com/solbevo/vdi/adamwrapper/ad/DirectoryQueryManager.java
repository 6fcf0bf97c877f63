/*
 * Declares the directory operations callers use: principal search, lookups by ID, group membership
 * lists, container trees and checks, known-domain data and computer queries. Callers obtain an
 * implementation through the nested Factory, which chooses one each time it is called.
 */
package com.solbevo.vdi.adamwrapper.ad;

import com.solbevo.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.AdComputer;
import com.solbevo.vdi.adamwrapper.objects.DirectoryQueryParams;
import com.solbevo.vdi.adamwrapper.objects.QueryResult;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;

import java.util.List;
import java.util.Map;

public interface DirectoryQueryManager {

    boolean QueryDirectory(DirectoryQueryParams query, List<SecurityPrincipal> principals, VDIContext vdiContext)
            throws DirectoryQueryException;

    ADContainer getContainerTree(VDIContext vdiContext, String domainName) throws DirectoryQueryException;

    boolean validateContainer(VDIContext vdiContext, String domainDNS, String containerRDN) throws DirectoryQueryException;

    ADContainer getContainerInfo(VDIContext vdiContext, String domainDNS, String containerRDN) throws DirectoryQueryException;

    ADContainer getDefaultADContainerInfo(VDIContext vdiContext, String domainName) throws DirectoryQueryException;

    ADContainer getContainerTree(VDIContext vdiContext, String domainName, String containerName) throws DirectoryQueryException;
    public SecurityPrincipal getPrincipalById(String id, VDIContext vdiContext) throws DirectoryQueryException;
    public List<SecurityPrincipal> getMemberList(String id, boolean deep, VDIContext vdiContext) throws DirectoryQueryException;
    public List<String> getBelongsToList(String id, boolean deep, VDIContext vdiContext) throws DirectoryQueryException;
    public String[] getGuidsOfBelongsToList(String id, VDIContext vdiContext) throws DirectoryQueryException;
    public List<DomainInfo> getKnownDomains();
    DomainInfo getDomainInfoByNetbiosOrDnsName(String domainName);

    /**
     * subTreeSearch chooses between all containers under the RDN and only the container with
     * exactly that DN.
     */
    ADContainer getContainerTreeForRDN(VDIContext vdiContext, String domainName, String containerRDN, boolean subTreeSearch) throws DirectoryQueryException;
    Map<String, String> getTrustedNetBIOSDomainDnsMap();

    QueryResult<AdComputer> queryComputers(DirectoryQueryParams queryParams, VDIContext vdiContext) throws DirectoryQueryException;
    AdComputer getComputerBySid(String sid, VDIContext vdiContext) throws DirectoryQueryException;

    public static class Factory {
        /**
         * Checks the service client's feature flag on every call: when it is enabled this returns
         * the NextGenDqmAdImpl singleton, otherwise a new DirectoryQueryManagerADImpl, so callers
         * cannot assume they share one instance.
         */
        public static DirectoryQueryManager getInstance() {
            if (HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
                return NextGenDqmAdImpl.getInstance();
            } else {
                return new DirectoryQueryManagerADImpl();
            }
        }
    }
}
