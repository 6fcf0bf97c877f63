package com.solbevo.daas.cloneprep.service;

/**
 * Where to archive a clone before it is rebuilt.
 */
public class CloneArchiveSpec {
    public String userName;
    /** Moid of the archive datastore. */
    public String archiveDS;
    public String archiveFolderPath;
}
