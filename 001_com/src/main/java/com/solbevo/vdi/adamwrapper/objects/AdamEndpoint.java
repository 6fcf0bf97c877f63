/*
 * Holds one endpoint record as read-only data. The constructor assigns every field once and the
 * class offers only getters, so changing an endpoint means building a new instance. The lists, the
 * statistics map and the Date are kept and returned as the same references, so a caller that
 * mutates one of them also changes this object. Nested enums give the fixed values for activation,
 * manageability and trust, and for three switches that choose between a scheduled frequency and an
 * immediate run.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AdamEndpoint {

    private String cn;
    private String dn;
    private String description;
    private String endpointName;
    private String endpointTag;
    private String endpointManagementId;
    private AMTActivationState endpointActivated;
    private AMTManageabilityState endpointManageable;
    private TrustState endpointTrust;
    private String endpointOwner;
    /**
     * These three lists are stored as given and may be null; only getNumberOfVms guards against
     * null, while the list getters return whatever was passed in.
     */
    private List<String> endpointVersions;
    private List<String> endpointVMs;
    private List<String> endpointMeasurements;
    private String endpointMeasured;
    private String endpointKeystore;
    private String endpointAssetTable;
    private String endpointAssetTableCollected;
    private String endpointStatistics;
    private String endpointStatisticsCollected;
    private String endpointPreferences;
    private AssetTableCollect endpointAssetTableCollect;
    private StatisticsCollect endpointStatisticsCollect;
    private MeasurementNow endpointMeasurementNow;
    /**
     * The three frequency values and the power-up setting are kept as raw Strings; this class
     * neither parses nor range-checks them.
     */
    private String endpointHeartbeatFrequency;
    private String endpointStatisticsFrequency;
    private Map<String, String> endpointStatisticsSelection;
    private String endpointMeasurementFrequency;
    private String endpointPowerUpToManage;
    private String adminFolderDN;
    private String endpointAMTVersion;
    private String version;
    private String localAddress;
    private Date lastSeen;

    /**
     * Takes 33 positional arguments whose order differs from the field order: endpointTrust
     * follows endpointActivated, endpointManageable comes after adminFolderDN, and version,
     * localAddress, lastSeen and endpointAMTVersion come last. Most parameters are Strings, so
     * swapping two of them still compiles and quietly stores values in the wrong fields. Match
     * call sites to this parameter list, not to the field list. No argument is checked, so any of
     * them may be null.
     */
    public AdamEndpoint(String cn, String dn, String description, String endpointName, String endpointTag, String endpointManagementId, AMTActivationState endpointActivated, TrustState endpointTrust, String endpointOwner, List<String> endpointVersions, List<String> endpointVMs, List<String> endpointMeasurements, String endpointMeasured, String endpointKeystore, String endpointAssetTable, String endpointAssetTableCollected, String endpointStatistics, String endpointStatisticsCollected, String endpointPreferences, AssetTableCollect endpointAssetTableCollect, StatisticsCollect endpointStatisticsCollect, MeasurementNow endpointMeasurementNow, String endpointHeartbeatFrequency, String endpointStatisticsFrequency, Map<String, String> endpointStatisticsSelection, String endpointMeasurementFrequency, String endpointPowerUpToManage, String adminFolderDN, AMTManageabilityState endpointManageable, String version, String localAddress, Date lastSeen, String endpointAMTVersion) {
        this.cn = cn;
        this.dn = dn;
        this.description = description;
        this.endpointName = endpointName;
        this.endpointTag = endpointTag;
        this.endpointManagementId = endpointManagementId;
        this.endpointActivated = endpointActivated;
        this.endpointTrust = endpointTrust;
        this.endpointOwner = endpointOwner;
        this.endpointVersions = endpointVersions;
        this.endpointVMs = endpointVMs;
        this.endpointMeasurements = endpointMeasurements;
        this.endpointMeasured = endpointMeasured;
        this.endpointKeystore = endpointKeystore;
        this.endpointAssetTable = endpointAssetTable;
        this.endpointAssetTableCollected = endpointAssetTableCollected;
        this.endpointStatistics = endpointStatistics;
        this.endpointStatisticsCollected = endpointStatisticsCollected;
        this.endpointPreferences = endpointPreferences;
        this.endpointAssetTableCollect = endpointAssetTableCollect;
        this.endpointStatisticsCollect = endpointStatisticsCollect;
        this.endpointMeasurementNow = endpointMeasurementNow;
        this.endpointHeartbeatFrequency = endpointHeartbeatFrequency;
        this.endpointStatisticsFrequency = endpointStatisticsFrequency;
        this.endpointStatisticsSelection = endpointStatisticsSelection;
        this.endpointMeasurementFrequency = endpointMeasurementFrequency;
        this.endpointPowerUpToManage = endpointPowerUpToManage;
        this.adminFolderDN = adminFolderDN;
        this.endpointManageable = endpointManageable;
        this.version = version;
        this.localAddress = localAddress;
        this.lastSeen = lastSeen;
        this.endpointAMTVersion = endpointAMTVersion;
    }

    /**
     * Four trust levels; this class only stores the chosen value and enforces no rule about moving
     * from one level to another.
     */
    public enum TrustState {
        REGISTERED, VERIFIED, PAIRED, TRUSTED
    }

    public enum AMTActivationState {
        NOT_ACTIVATED, ACTIVATED
    }
    
    /**
     * Three values rather than a boolean, so a consumer can tell a state not yet determined
     * (UNKNOWN) apart from a known UNMANAGEABLE one.
     */
    public enum AMTManageabilityState {
        UNKNOWN, UNMANAGEABLE, MANAGEABLE 
    }

    /**
     * AssetTableCollect and StatisticsCollect have identical constants but are separate types, so
     * the compiler rejects passing a value of one where the other is expected.
     */
    public enum AssetTableCollect {
        USE_FREQUENCY, COLLECT_NOW
    }

    public enum StatisticsCollect {
        USE_FREQUENCY, COLLECT_NOW
    }

    /**
     * Same pattern as the two collect enums, with MEASURE_NOW as the immediate choice.
     */
    public enum MeasurementNow {
        USE_FREQUENCY, MEASURE_NOW
    }

    public String getCn() {
        return cn;
    }

    public String getDn() {
        return dn;
    }

    public String getDescription() {
        return description;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getEndpointTag() {
        return endpointTag;
    }

    public String getEndpointManagementId() {
        return endpointManagementId;
    }

    public AMTActivationState getEndpointActivated() {
        return endpointActivated;
    }

    public AMTManageabilityState getEndpointManageable() {
        return endpointManageable;
    }
    
    public TrustState getEndpointTrust() {
        return endpointTrust;
    }

    public String getEndpointOwner() {
        return endpointOwner;
    }

    public List<String> getEndpointVersions() {
        return endpointVersions;
    }

    public List<String> getEndpointVMs() {
        return endpointVMs;
    }

    /**
     * Null-safe count of VM entries. For example, null gives 0 and a list of two entries gives 2.
     * An empty list also gives 0, so the result cannot tell null from empty.
     */
    public int getNumberOfVms() {
        return endpointVMs != null ? endpointVMs.size() : 0;
    }

    public List<String> getEndpointMeasurements() {
        return endpointMeasurements;
    }

    public String getEndpointMeasured() {
        return endpointMeasured;
    }

    public String getEndpointKeystore() {
        return endpointKeystore;
    }

    public String getEndpointAssetTable() {
        return endpointAssetTable;
    }

    public String getEndpointAssetTableCollected() {
        return endpointAssetTableCollected;
    }

    public String getEndpointStatistics() {
        return endpointStatistics;
    }

    public String getEndpointStatisticsCollected() {
        return endpointStatisticsCollected;
    }

    public String getEndpointPreferences() {
        return endpointPreferences;
    }

    public AssetTableCollect getEndpointAssetTableCollect() {
        return endpointAssetTableCollect;
    }

    public StatisticsCollect getEndpointStatisticsCollect() {
        return endpointStatisticsCollect;
    }

    public MeasurementNow getEndpointMeasurementNow() {
        return endpointMeasurementNow;
    }

    public String getEndpointHeartbeatFrequency() {
        return endpointHeartbeatFrequency;
    }

    public String getEndpointStatisticsFrequency() {
        return endpointStatisticsFrequency;
    }

    public Map<String, String> getEndpointStatisticsSelection() {
        return endpointStatisticsSelection;
    }

    public String getEndpointMeasurementFrequency() {
        return endpointMeasurementFrequency;
    }

    public String getEndpointPowerUpToManage() {
        return endpointPowerUpToManage;
    }

    public String getAdminFolderDN() {
        return adminFolderDN;
    }

    public String getVersion() {
        return version;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public Date getLastSeen() {
        return lastSeen;
    }
    
    public String getEndpointAMTVersion() {
        return endpointAMTVersion;
    }

}
