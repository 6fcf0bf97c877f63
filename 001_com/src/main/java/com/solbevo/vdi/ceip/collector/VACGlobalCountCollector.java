/*
 * Emits one infrastructure record per sample, keyed by the product instance ID. It counts
 * vCenters, connection servers and security servers from the local LDAP-backed object stores, and
 * counts ESX clusters by walking the vCenter cache. The connection server count is derived:
 * gateway and security-server entries are subtracted from all server-property entries.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.IRecordList;
import com.solbevo.vdi.ceip.RecordFactory;
import com.solbevo.vdi.commonutils.Version;
import com.solbevo.vdi.coreadmin.vccache.CachedComputeResource;
import com.solbevo.vdi.coreadmin.vccache.CachedVC;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStoreFactory;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.logger.Logger;

import java.util.List;
import java.util.Map;

/**
 * A collector that is used to get global data for Common Reporting.
 * It is submitted through VAC
 */
public class VACGlobalCountCollector implements ICollector {

   private static final Logger logger = Logger.getLogger(VACGlobalCountCollector.class);
   /**
    * These attribute definitions read "$type" with a default of 0. The filters below count the
    * server-property entries where the value equals 1.
    */
   private static final AttrDefn<Integer> vdmSecurityServerAttr = new AttrDefn<>("$type", "pae-VDMSecurityServer", LDAPAttrTransform.INT, 0);
   private static final AttrDefn<Integer> vdmGatewayAttr = new AttrDefn<>("$type", "pae-VDMGateway", LDAPAttrTransform.INT, 0);

    @Override
    public Frequency getFrequency() {
        return Frequency.LOW;
    }

    /**
     * Sampling collection method. Gets data from various components.
     *
     * @return recordList
     */
    @Override
    public IRecordList sample() {
        IRecordList records = RecordFactory.getInstance().getRecordList();

        IRecord recordInfrastructureRecord = RecordFactory.getInstance().getVacRecord(
                "hzn_infrastructure", CEIP.getProductInstanceId());
        Map<String, Object> infrastructureBody = recordInfrastructureRecord.getBody();

        // The DAL context covers only the directory counts and is closed before the cluster count,
        // which reads the vCenter cache instead.
        try (DefaultDALContext dalContext = DefaultDALContext.get()) {
            infrastructureBody.put("num_vc", countObjects(dalContext, LocalLDAPObjectStoreFactories.VIRTUAL_CENTER));

            int numServers = countObjects(dalContext, LocalLDAPObjectStoreFactories.SERVER_PROPERTIES);
            int numVdmGateways = countObjectsWithFilter(dalContext, LocalLDAPObjectStoreFactories.SERVER_PROPERTIES,
                    AttrFilter.checkIsEquals(vdmGatewayAttr, 1));
            int numVdmSecurityServers = countObjectsWithFilter(dalContext, LocalLDAPObjectStoreFactories.SERVER_PROPERTIES,
                    AttrFilter.checkIsEquals(vdmSecurityServerAttr, 1));

            // For example, 5 server entries with 1 gateway and 2 security servers give num_cs 2.
            // Gateways are only subtracted; no field reports them.
            infrastructureBody.put("num_cs", (numServers - numVdmGateways - numVdmSecurityServers));
            infrastructureBody.put("num_ss", numVdmSecurityServers);
        }

        infrastructureBody.put("num_esx_clusters", countEsxClusters());
        infrastructureBody.put("prod_ver", Version.getVersion());

        records.add(recordInfrastructureRecord);

        return records;
    }

    /**
     * Counts the compute resources that report isCluster across every cached vCenter. A vCenter
     * whose MOID list is missing, or a single resource missing from the cache, is skipped with
     * only a trace log. When there are no vCenters in the cache, the result is 0.
     */
    private int countEsxClusters() {
        int numEsxClusters = 0;
        try {
            List<String> vcGuids = CachedVC.getGuids();
            for (String vcGuid : vcGuids) {
                try {
                    List<String> moids = CachedComputeResource.getMoids(vcGuid);
                    for (String moid : moids) {
                        try {
                            CachedComputeResource computeResource = CachedComputeResource.get(vcGuid, moid);
                            if (computeResource.isCluster()) {
                                numEsxClusters++;
                            }
                        } catch (NotInCacheException e) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("Unable to read compute resource " + moid);
                            }
                            // SHould never happen
                        }
                    }
                } catch (NotInCacheException e) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Unable to read MOIDs for VC " + vcGuid);
                    }
                }
            }
        } catch (NotInCacheException e) {
            logger.debug("No VCs in cache");
        }

        return numEsxClusters;
    }

    /**
     * An empty attribute collection is passed because only the filtered count is used.
     */
    private int countObjectsWithFilter(DALContext dalContext, DALObjectStoreFactory storeFactory, AttrFilter filter) {
        return storeFactory.createObjectStore(dalContext, AttrDefn.emptyCollection()).countWithFilter(filter);
    }

    /**
     * Same as countObjectsWithFilter, but counts every object in the store.
     */
    private int countObjects(DALContext dalContext, DALObjectStoreFactory storeFactory) {
        return storeFactory.createObjectStore(dalContext, AttrDefn.emptyCollection()).count();
    }
}
