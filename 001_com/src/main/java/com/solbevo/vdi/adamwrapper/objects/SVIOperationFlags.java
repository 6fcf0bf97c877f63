/*
 * Holds the optional settings of one scheduled machine or pool operation and converts them to and
 * from a single name-value-pair string, using the parsing and escaping helpers inherited from
 * NameValuePairAttribute. A flags object is either parsed from that string or built empty and
 * filled through setters, and getADAMStringRepresentation writes back only what is set.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.HashMap;

/**
 * Options of a scheduled composer (SVI) or instant clone operation on a pool or machine, stored
 * as name-value pairs in one attribute value.
 */
public class SVIOperationFlags extends NameValuePairAttribute {

    /**
     * These keys are the names in the stored string; changing one would make values already stored
     * under the old name read as unset.
     */
    private static final String MAINTENANCE_MODE = "maintenanceMode";
    private static final String STOP_ON_ERROR = "stopOnError";
    private static final String ADD_VTPM = "addVTPM";
    private static final String TAGGING_OPERATION_TYPE = "taggingOperationType";
    private static final String DATA_DISK_ID = "dataDiskId";
    private static final String ARCHIVE_DATA_DISKS = "archiveDataDisks";
    private static final String ARCHIVE_DATASTORE_PATH = "archiveDatastorePath";

    /**
     * Maintenance mode value that puts machines into maintenance at once instead of at logoff.
     */
    public static final String MAINTENANCE_IMMEDIATE = "immediate";

    /**
     * A null string field or a false boolean means unset, and unset fields are left out when
     * writing.
     */
    private String maintenanceMode;
    private boolean stopOnError;
    private boolean addVTPM;
    private String taggingOperationType;
    private String dataDiskId;
    private boolean archiveDataDisks;
    private String archiveDatastorePath;

    /**
     * Leaves every string null and every boolean false, so the stored form is empty until a setter
     * is called.
     */
    public SVIOperationFlags() {
    }

    /**
     * Parses the stored form; null or empty text gives no flags set.
     */
    public SVIOperationFlags(String adamString) {
        HashMap<String, String> pairs = parseAttributeValue(adamString);
        maintenanceMode = unescapeSpecial(pairs.get(MAINTENANCE_MODE));
        // Only the exact value "1" turns a boolean on; a missing pair or any other text, such as
        // "true", reads as false.
        stopOnError = "1".equals(pairs.get(STOP_ON_ERROR));
        addVTPM = "1".equals(pairs.get(ADD_VTPM));
        taggingOperationType = unescapeSpecial(pairs.get(TAGGING_OPERATION_TYPE));
        dataDiskId = unescapeSpecial(pairs.get(DATA_DISK_ID));
        archiveDataDisks = "1".equals(pairs.get(ARCHIVE_DATA_DISKS));
        archiveDatastorePath = unescapeSpecial(pairs.get(ARCHIVE_DATASTORE_PATH));
    }

    /**
     * @return the stored form; flags that are unset are left out, so no flags give ""
     */
    public String getADAMStringRepresentation() {
        // Pairs are appended in a fixed order, maintenance mode first and archive path last.
        // Example: stopOnError true and dataDiskId "d1" with all else unset give the stopOnError
        // pair followed by the dataDiskId pair.
        StringBuilder sb = new StringBuilder();
        if (maintenanceMode != null) {
            appendNVP(sb, MAINTENANCE_MODE, escapeSpecial(maintenanceMode));
        }
        if (stopOnError) {
            appendNVP(sb, STOP_ON_ERROR, true);
        }
        if (addVTPM) {
            appendNVP(sb, ADD_VTPM, true);
        }
        if (taggingOperationType != null) {
            appendNVP(sb, TAGGING_OPERATION_TYPE, escapeSpecial(taggingOperationType));
        }
        if (dataDiskId != null) {
            appendNVP(sb, DATA_DISK_ID, escapeSpecial(dataDiskId));
        }
        if (archiveDataDisks) {
            appendNVP(sb, ARCHIVE_DATA_DISKS, true);
        }
        if (archiveDatastorePath != null) {
            appendNVP(sb, ARCHIVE_DATASTORE_PATH, escapeSpecial(archiveDatastorePath));
        }
        return sb.toString();
    }

    public void setMaintenanceMode(String maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
    }

    /**
     * The comparison ignores case, so "IMMEDIATE" also counts; a null mode gives false because
     * equalsIgnoreCase returns false for null.
     */
    public boolean isImmediateMaintenance() {
        return MAINTENANCE_IMMEDIATE.equalsIgnoreCase(maintenanceMode);
    }

    public boolean isStopOnError() {
        return stopOnError;
    }

    public void setStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    /**
     * addVTPM has no setter, so it can only be true when parsed from a stored string.
     */
    public boolean isAddVTPM() {
        return addVTPM;
    }

    public String getTaggingOperationType() {
        return taggingOperationType;
    }

    public void setTaggingOperationType(String taggingOperationType) {
        this.taggingOperationType = taggingOperationType;
    }

    public String getDataDiskId() {
        return dataDiskId;
    }

    public void setDataDiskId(String dataDiskId) {
        this.dataDiskId = dataDiskId;
    }

    public void setArchiveDataDisks(boolean archiveDataDisks) {
        this.archiveDataDisks = archiveDataDisks;
    }

    public String getArchiveDatastorePath() {
        return archiveDatastorePath;
    }

    public void setArchiveDatastorePath(String archiveDatastorePath) {
        this.archiveDatastorePath = archiveDatastorePath;
    }

    @Override
    public String toString() {
        return getADAMStringRepresentation();
    }
}
