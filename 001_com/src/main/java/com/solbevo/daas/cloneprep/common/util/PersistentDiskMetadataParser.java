/*
 * Rewrites a comma-separated list of persistent disk entries, leaving out the entry whose location
 * has a given unit number. Each entry is split on semicolons, its third field is cut after the
 * first "=", and the part after the first ":" is parsed as the unit number.
 */
package com.solbevo.daas.cloneprep.common.util;

import com.solbevo.daas.cloneprep.common.CPLogger;

import org.apache.commons.lang3.StringUtils;

public class PersistentDiskMetadataParser {

    private static final CPLogger log = new CPLogger(PersistentDiskMetadataParser.class);
    private static final String COMMA_SEPARATOR = ",";
    private static final String SEMI_COLON_SEPARATOR = ";";

    public static String removeDiskForUnitNumber(String metadata, int unitNumber) {
        // Empty or null metadata returns null rather than an empty string.
        if (StringUtils.isEmpty(metadata)) {
            log.debug("Metadata for disk with unit number {} is empty", unitNumber);
            return null;
        }

        StringBuilder newPDMetadata = new StringBuilder();
        String[] disks = getDisksFromMetadata(metadata);

        for (String disk : disks) {
            // Entries without "loc=" are also left out of the output. Example: "a;b;loc=0:3"
            // yields unit 3 and is kept unless unitNumber is 3. Fewer than three fields or a
            // non-numeric unit throws.
            if (disk.contains("loc=")) {
                String[] diskDetails = disk.split(SEMI_COLON_SEPARATOR);
                String diskLocation =
                        diskDetails[2].substring(diskDetails[2].indexOf("=") + 1);
                String[] diskLocationParts = diskLocation.split(":");
                int diskUnitNumber = Integer.parseInt(diskLocationParts[1]);

                if (diskUnitNumber != unitNumber) {
                    newPDMetadata.append(disk).append(COMMA_SEPARATOR);
                }
            }
        }

        // Drops the trailing comma; if no entry is kept, the result is an empty string.
        if (newPDMetadata.length() > 0) {
            newPDMetadata.deleteCharAt(newPDMetadata.length() - 1);
        }

        return newPDMetadata.toString();
    }

    private static String[] getDisksFromMetadata(String metadata) {
        if (StringUtils.isEmpty(metadata)) {
            log.debug("PD Metadata for disks is empty");
            return null;
        }

        String[] disksEntries = metadata.split(COMMA_SEPARATOR);
        return disksEntries;
    }
}
