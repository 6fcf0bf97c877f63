package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo;

import java.util.List;

/**
 * One clone to create. Networks given here (with MAC addresses) replace those of the pool.
 */
public class SingleCloneCreationSpec extends SingleCloneSpec {
    public List<VmResourceInfo.VmNetworkSpec> networkSpecs;
}
