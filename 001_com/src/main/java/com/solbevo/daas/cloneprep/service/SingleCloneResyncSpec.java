/*
 * One clone of a resync, adding networks, advanced settings, archive and disk handling to the
 * shared clone identity fields.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo;

import java.util.List;

/**
 * One clone to resync to a new image.
 */
public class SingleCloneResyncSpec extends SingleCloneSpec {
    public List<VmResourceInfo.VmNetworkSpec> networkSpecs;
    public AdvancedConfigurationSpec advConfig;
    public CloneArchiveSpec cloneArchiveSpec;
    public PersistentDiskActionSpec diskActionSpec;
}
