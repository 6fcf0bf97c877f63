package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo;

/**
 * One clone a request works on.
 */
public class SingleCloneSpec {
    public String cloneUUID;
    public String cloneName;
    public String cloneMOID;
    public String guestComputerName;
    /** Snapshot a refresh reverts the clone to. */
    public VmResourceInfo.VmSnapshotSpec snapshotSpec;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{cloneUUID=" + cloneUUID + ", cloneName=" + cloneName
                + ", cloneMOID=" + cloneMOID + "}";
    }
}
