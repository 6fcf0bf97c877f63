package com.solbevo.daas.cloneprep.service;

/**
 * One clone to finalize.
 */
public class SingleCloneFinalizeSpec extends SingleCloneSpec {
    public PersistentDiskActionSpec diskActionSpec;
}
