package com.solbevo.vdi.front;

import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The data collection archives (log bundles) that the "dct" file service hands out. An archive
 * named N lies in the archive folder as N.zip, is downloaded as N.zip, is served to one client at
 * a time, and is deleted once served. The folder is the "dct.folder" system property, else
 * "dct" under java.io.tmpdir; the dct service's docRoot must be the same folder.
 */
public final class DctArchives {

    private static final Logger logger = Logger.getLogger(DctArchives.class);

    private static final String suffix = ".zip";

    private static final Set<String> inProgress = new HashSet<>();

    private static volatile File folder;

    private DctArchives() {
    }

    public static File getFolder() {
        File f = folder;
        if (f == null) {
            f = new File(System.getProperty("dct.folder",
                    new File(System.getProperty("java.io.tmpdir"), "dct").getPath()));
            folder = f;
        }
        return f;
    }

    public static void setFolder(File dir) {
        folder = dir;
    }

    /**
     * @return true when the name may name an archive: letters, digits, '-', '_' and '.', not
     *     starting with a dot
     */
    public static boolean isValidName(String name) {
        return name != null && name.matches("[A-Za-z0-9_\\-][A-Za-z0-9_.\\-]*");
    }

    /**
     * @return the archive's path relative to the folder, e.g. "/bundle-1.zip"; an invalid name
     *     maps to a path no archive has
     */
    public static String toArchivePath(String name) {
        if (!isValidName(name)) {
            logger.warn("Invalid archive name requested: {}", name);
            return "/invalid" + suffix + ".missing";
        }
        return "/" + name + suffix;
    }

    public static String getDownloadName(String name) {
        return name + suffix;
    }

    /**
     * Marks the archive as being downloaded unless it already is.
     *
     * @return true when another download of it is in progress
     */
    public static boolean isBusy(String archivePath) {
        synchronized (inProgress) {
            return !inProgress.add(archivePath);
        }
    }

    public static void markDone(String archivePath, boolean success) {
        synchronized (inProgress) {
            inProgress.remove(archivePath);
        }
        logger.debug("Archive {} download {}", archivePath, success ? "completed" : "failed");
    }

    /**
     * Deletes the archive.
     */
    public static void cleanUp(String name) {
        if (!isValidName(name)) {
            return;
        }
        File archive = new File(getFolder(), name + suffix);
        if (archive.exists() && !archive.delete()) {
            logger.warn("Could not delete archive {}", archive);
        }
    }
}
