package com.solbevo.daas.cloneprep.service;

/**
 * The VM (and snapshot) an image or clone is made from.
 */
public class SourceTemplateSpec {
    public String vmName;
    public String vmMoId;
    public String vmUUID;
    public String vmInstanceUuid;
    public String snapshotName;
    public String snapshotId;
    public String customizationSpecName;
    public String customizationType;

    @Override
    public String toString() {
        return "SourceTemplateSpec{vmName=" + vmName + ", vmMoId=" + vmMoId + ", snapshotId=" + snapshotId + "}";
    }
}
