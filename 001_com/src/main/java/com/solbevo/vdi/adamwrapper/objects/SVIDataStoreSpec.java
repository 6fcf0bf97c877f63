package com.solbevo.vdi.adamwrapper.objects;

import java.util.HashMap;

/**
 * One datastore a composer (SVI) pool places its disks on, stored as name-value pairs in one
 * value of pae-SVIVmDatastore: the datastore path, and whether it holds the replica disks.
 */
public class SVIDataStoreSpec extends NameValuePairAttribute {

    private static final String PATH = "path";
    private static final String REPLICA = "replica";

    private String datastorePath = "";
    private boolean replicaDisk;

    /**
     * Parses the stored form; a missing path reads as "".
     */
    public SVIDataStoreSpec(String adamString) {
        HashMap<String, String> pairs = parseAttributeValue(adamString);
        String path = pairs.get(PATH);
        this.datastorePath = path == null ? "" : unescapeSpecial(path);
        this.replicaDisk = "1".equals(pairs.get(REPLICA));
    }

    public String getADAMStringRepresentation() {
        StringBuilder sb = new StringBuilder();
        appendNVP(sb, PATH, escapeSpecial(datastorePath));
        appendNVP(sb, REPLICA, replicaDisk);
        return sb.toString();
    }

    public String getDatastorePath() {
        return datastorePath;
    }

    public boolean isReplicaDisk() {
        return replicaDisk;
    }

    @Override
    public String toString() {
        return getADAMStringRepresentation();
    }
}
