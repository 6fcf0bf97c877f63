/*
 * Holds one shared catalog of launchable applications, built from InstalledAppManager's scan.
 * initialize rebuilds it, keyed by an id that idOf hashes from the executable path, and getApps
 * and getApp read it. All three lock on the single instance, so a lookup never sees a half-built
 * map. Until initialize runs, the catalog is empty.
 */
package com.solbevo.vdi.agent.vadc;

import com.solbevo.vdi.agent.standalone.InstalledAppManager;
import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.commonobjects.InstalledApplication;
import com.solbevo.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

/**
 * The applications the XML API offers: those the app scanner found on this machine. Each gets a
 * stable id made from its executable path, so a client can launch it by the id it was given.
 */
public class XmlApiAppManager {
    private static Logger log = Logger.getLogger(XmlApiAppManager.class);
    private static final XmlApiAppManager instance = new XmlApiAppManager();

    /**
     * Insertion order is kept, so getApps lists applications in scan order.
     */
    private final Map<String, XmlApiApp> apps = new LinkedHashMap<String, XmlApiApp>();

    private XmlApiAppManager() {
    }

    public static XmlApiAppManager GetInstance() {
        return instance;
    }

    /**
     * Reads the scanned application list again.
     */
    public synchronized void initialize() {
        apps.clear();
        List<InstalledApplication> installed = new ArrayList<InstalledApplication>();
        Map<String, Icon> icons = new HashMap<String, Icon>();
        InstalledAppManager.getInstance().GetApplicationList(installed, icons);
        for (InstalledApplication app : installed) {
            // Entries without an executable path are skipped, since the id is derived from that
            // path.
            if (app.getExecutablePath() == null || app.getExecutablePath().isEmpty()) {
                continue;
            }
            XmlApiApp a = new XmlApiApp(idOf(app.getExecutablePath()), app.getDisplayName(), app.getExecutablePath(),
                    app.getParameters());
            a.appStartDir = app.getStartDirectory();
            // Icons are looked up by executable path, and an application without one gets a null
            // icon hash.
            Icon icon = icons.get(app.getExecutablePath());
            a.appIconHash = icon == null ? null : icon.getId();
            // Two entries with the same path get the same id; the later one replaces the earlier
            // value but keeps the first one's position.
            apps.put(a.appDn, a);
        }
        log.info("XML API offers " + apps.size() + " applications");
    }

    public synchronized List<XmlApiApp> getApps() {
        // A copy, so callers can iterate it without holding the lock.
        return new ArrayList<XmlApiApp>(apps.values());
    }

    public synchronized XmlApiApp getApp(String id) {
        return id == null ? null : apps.get(id);
    }

    static String idOf(String executablePath) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The first 16 hex digits (8 bytes of the digest) after app- give a 20-character id
            // that is the same for the same path on every run.
            return "app-" + Hex.encodeHexString(md.digest(executablePath.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
