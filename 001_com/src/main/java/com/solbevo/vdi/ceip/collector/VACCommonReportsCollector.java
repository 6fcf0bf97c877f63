/*
 * Builds the common-reporting records at low frequency. sample reads the license once through
 * WinAuth. When that works, it emits one product-instance row for this server, one
 * product-instance row per cached vCenter whose first run is complete, one license row keyed by
 * the license key, and one asset row keyed by the license key joined with the product instance ID.
 * The license and asset rows share capacity fields, and the session counters supply the units used
 * according to the license's capacity type. If readLicense yields null, sample returns an empty
 * list and produces no rows at all.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.IRecordList;
import com.solbevo.vdi.ceip.RecordFactory;
import com.solbevo.vdi.ceip.util.CollectorUtil;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult.CapacityType;
import com.solbevo.vdi.common.winauth.license.WinAuthLicenseUtils;
import com.solbevo.vdi.commonutils.Version;
import com.solbevo.vdi.coreadmin.vccache.CachedVC;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SessionCounters;

import java.util.List;
import java.util.Map;

/**
 * A collector that is used to get data for Common Reporting.
 * It is submitted through VAC
 */
public class VACCommonReportsCollector implements ICollector {

   private static final Logger logger = Logger.getLogger(VACCommonReportsCollector.class);

    /**
     * These table names are passed to getVacRecord. The product-instance table holds both this
     * server's row and each vCenter's row, told apart by their keys.
     */
    public static final String CRD_PRODUCT_INSTANCE_TABLE = "crd_product_instance";
    public static final String LICENSE_TABLE = "license";
    public static final String ASSET_TABLE = "asset";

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

        String licenseKey = CollectorUtil.getLicenseKey();
        // readLicense returns null when WinAuth throws, so the null check below also covers a
        // failed license read.
        LicenseCheckResult licenseCheckResult = readLicense(licenseKey);
        if (licenseCheckResult == null) {
            logger.error("Unable to obtain license information, cannot generate common reports data");
            // The list is returned still empty, so no partial batch without license data is ever
            // sent.
            return records;
        }

        // Create a row for the CS itself, part of CRD product_instance table
        IRecord productRecord = createProductRecord(licenseCheckResult);
        records.add(productRecord);

        // One row per VC, part of CRD product_instance table
        IRecordList vcRecords = createVcRecords();
        records.addAll(vcRecords);

        // One row for the license, used for CRD
        IRecord licenseRecord = createLicenseRecord(licenseKey, licenseCheckResult);
        records.add(licenseRecord);

        // One record for product/capacity, referencing the license above, used for CRD
        IRecord assetRecord = createAssetRecord(licenseKey, licenseCheckResult);
        records.add(assetRecord);

        return records;
    }

    /**
     * The row is keyed by the product instance ID, the same value the asset row stores as
     * entity_id. Its edition is the license description, so it matches the license row's edition
     * field.
     */
    private IRecord createProductRecord(LicenseCheckResult licenseCheckResult) {
        IRecord productRecord = RecordFactory.getInstance().getVacRecord(CRD_PRODUCT_INSTANCE_TABLE,
                CEIP.getProductInstanceId());
        Map<String, Object> productRecordBody = productRecord.getBody();

        productRecordBody.put("name", "Horizon 8");
        productRecordBody.put("version", Version.getVersion());
        productRecordBody.put("edition", licenseCheckResult.getDescription());

        // Every record built by these collectors carries prod_ver. Here it equals the version
        // field above.
        productRecordBody.put("prod_ver", Version.getVersion());

        return productRecord;
    }

    /**
     * Iterates the GUIDs held in the vCenter cache and skips any vCenter missing from the cache or
     * whose first run is not complete. If getGuids itself throws NotInCacheException, an empty
     * list is returned. Each row is keyed by the vCenter's instance UUID, the same value the
     * desktop pool collector writes into vc__fk.
     */
    private IRecordList createVcRecords() {
        IRecordList records = RecordFactory.getInstance().getRecordList();

        try {
            List<String> vcGuids = CachedVC.getGuids();

            // One row per VC
            for (String guid : vcGuids) {
                CachedVC cachedVC = null;

                try {
                    cachedVC = CachedVC.get(guid);
                    // A vCenter counts as ready only when this yields Boolean.TRUE. Any other
                    // result skips it, so no half-loaded vCenter data is reported.
                    if (Boolean.TRUE != cachedVC.isFirstRunComplete()) {
                        // First run for this VC not complete, so it is skipped.
                        if (logger.isDebugEnabled()) {
                            logger.debug("First run not yet complete for VC with ID " + guid);
                        }
                        continue;
                    }
                } catch (NotInCacheException e) {
                    // Should not happen, since we already got its GUID from the cache
                    if (logger.isDebugEnabled()) {
                        logger.debug("Unable to find cached VC with ID " + guid);
                    }
                    continue;
                }

                // The key is the instance UUID rather than the cache GUID used for the lookup
                // above.
                IRecord vcRecord = RecordFactory.getInstance().getVacRecord(CRD_PRODUCT_INSTANCE_TABLE,
                        cachedVC.getInstanceUuid());
                Map<String, Object> vcRecordBody = vcRecord.getBody();

                vcRecordBody.put("name", "vCenter Server");
                vcRecordBody.put("version", cachedVC.getVersion());

                // prod_ver is this product's version, while the version field above holds the
                // vCenter's own version.
                vcRecordBody.put("prod_ver", Version.getVersion());
                records.add(vcRecord);
            }
        } catch (NotInCacheException e) {
            logger.debug("No VCs in cache");
        }

        return records;
    }

    /**
     * The license row is keyed by the raw license key, and the asset row points back to it through
     * license__fk.
     */
    private IRecord createLicenseRecord(String licenseKey, LicenseCheckResult licenseCheckResult) {
        IRecord licenseRecord = RecordFactory.getInstance().getVacRecord(LICENSE_TABLE, licenseKey);
        Map<String, Object> licenseRecordBody = licenseRecord.getBody();

        licenseRecordBody.put("edition_key", licenseCheckResult.getLicenseEdition());
        licenseRecordBody.put("edition", licenseCheckResult.getDescription());

        licenseRecordBody.put("prod_ver", Version.getVersion());

        addCapacityFields(licenseCheckResult, licenseRecordBody);

        return licenseRecord;
    }

    /**
     * The compound key pairs the license with this product instance: key "K" and instance "P" give
     * "K||P", so there is one asset row per license and instance pair.
     */
    private IRecord createAssetRecord(String licenseKey, LicenseCheckResult licenseCheckResult) {
        String productInstanceId = CEIP.getProductInstanceId();
        String compoundKey = licenseKey + "||" + productInstanceId;
        IRecord assetRecord = RecordFactory.getInstance().getVacRecord(ASSET_TABLE, compoundKey);
        Map<String, Object> assetRecordBody = assetRecord.getBody();

        assetRecordBody.put("entity_id", productInstanceId);
        assetRecordBody.put("has_scope", false);
        addCapacityFields(licenseCheckResult, assetRecordBody);
        assetRecordBody.put("prod_name", "Horizon 8");
        assetRecordBody.put("prod_ver", Version.getVersion());
        assetRecordBody.put("file_ver", licenseCheckResult.getFileVersion());
        // This foreign key matches the key of the row built by createLicenseRecord.
        assetRecordBody.put("license__fk", licenseKey);

        return assetRecord;
    }

    /**
     * Writes cost_unit as the capacity type's string in every case. units_used is written only for
     * NAMED_USER, from getNumNUCount, and for CONCURRENT_USER, from getNumCCUCountHigh. Any other
     * capacity type leaves units_used absent from the body.
     */
    private void addCapacityFields(LicenseCheckResult licenseCheckResult, Map<String, Object> recordBody) {
        CapacityType capacityType = licenseCheckResult.getCapacityType();

        DesktopTracker desktopTracker = DesktopTracker.getInstance();
        SessionCounters sessionCounters = desktopTracker.getSessionCounters();

        recordBody.put("cost_unit", capacityType.toString());

        if (capacityType == CapacityType.NAMED_USER) {
            recordBody.put("units_used", sessionCounters.getNumNUCount());
        } else if (capacityType == CapacityType.CONCURRENT_USER) {
            recordBody.put("units_used", sessionCounters.getNumCCUCountHigh());
        }
    }

    /**
     * Returns the WinAuth check result for the key. On a WinAuthException it logs the message at
     * error level and the stack trace only at debug level, then returns null, which sample treats
     * as a reason to send nothing.
     */
    private LicenseCheckResult readLicense(String licenseKey) {
        try {
            return WinAuthLicenseUtils.checkLicense(licenseKey);
        } catch (WinAuthException e) {
            logger.error("Winauth error reading license configuration: " + e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Winauth error reading license configuration: " + e.getMessage(), e);
            }
        }

        return null;
    }
}
