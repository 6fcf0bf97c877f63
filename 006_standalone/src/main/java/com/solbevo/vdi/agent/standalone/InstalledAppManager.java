package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.commonobjects.InstalledApplication;
import com.solbevo.vdi.logger.Logger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * The applications installed on this machine, as last found by the app scanner. The scanner
 * writes the application list XML (root "Applications", one "Application" per program with
 * DisplayName, ExecutablePath, StartDirectory, Parameters, Publisher, Version, IconHash and
 * Extensions/Extension name= friendlyName=) and one PNG per icon, named by its hash, in the
 * icon folder. Both paths come from the agent config.
 */
public class InstalledAppManager {
    private static Logger log = Logger.getLogger(InstalledAppManager.class);
    private static final InstalledAppManager instance = new InstalledAppManager();

    private InstalledAppManager() {
    }

    public static InstalledAppManager getInstance() {
        return instance;
    }

    private static StandaloneAgentConfig config() {
        // The agent's accessors need a running agent; without one there is no list to read.
        return StandaloneAgent.GetInstance() == null ? null : StandaloneAgent.getConfig();
    }

    /**
     * Fills apps with the scanned applications and icons with the icon of each, keyed by
     * executable path.
     */
    public synchronized void GetApplicationList(List<InstalledApplication> apps, Map<String, Icon> icons) {
        Map<String, String> iconHashes = new LinkedHashMap<String, String>();
        apps.addAll(readApplications(iconHashes));
        for (Map.Entry<String, String> e : iconHashes.entrySet()) {
            Icon icon = readIcon(e.getValue());
            if (icon != null) {
                icons.put(e.getKey(), icon);
            }
        }
    }

    /**
     * One entry per executable asked for, in order: the scanned application when it is installed
     * and its file exists, else an application with executable path "" (not installed).
     */
    public synchronized List<InstalledApplication> verifyApplications(List<String> executables) {
        List<InstalledApplication> scanned = readApplications(new LinkedHashMap<String, String>());
        List<InstalledApplication> result = new ArrayList<InstalledApplication>();
        for (String exe : executables) {
            InstalledApplication found = null;
            for (InstalledApplication app : scanned) {
                if (StringUtils.equals(app.getExecutablePath(), exe) && new File(exe).isFile()) {
                    found = app;
                    break;
                }
            }
            if (found == null) {
                found = new InstalledApplication();
                found.setExecutablePath("");
            }
            result.add(found);
        }
        return result;
    }

    public List<Icon> getIcons(List<String> hashes) {
        List<Icon> icons = new ArrayList<Icon>();
        for (String hash : hashes) {
            Icon icon = readIcon(hash);
            if (icon != null) {
                icons.add(icon);
            }
        }
        return icons;
    }

    /**
     * The icon of the application that opens files like path, by extension; empty when none.
     */
    public synchronized List<Icon> getIconsForFile(String path) {
        List<Icon> icons = new ArrayList<Icon>();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot < 0) {
            return icons;
        }
        String ext = path.substring(dot).toLowerCase(Locale.ROOT);
        Map<String, String> iconHashes = new LinkedHashMap<String, String>();
        for (InstalledApplication app : readApplications(iconHashes)) {
            for (String e : app.getExtensions().keySet()) {
                if (e.toLowerCase(Locale.ROOT).equals(ext) && iconHashes.containsKey(app.getExecutablePath())) {
                    Icon icon = readIcon(iconHashes.get(app.getExecutablePath()));
                    if (icon != null) {
                        icons.add(icon);
                        return icons;
                    }
                }
            }
        }
        return icons;
    }

    private List<InstalledApplication> readApplications(Map<String, String> iconHashes) {
        List<InstalledApplication> apps = new ArrayList<InstalledApplication>();
        StandaloneAgentConfig config = config();
        String xmlFile = config == null ? null : config.getAppXmlFile();
        if (StringUtils.isEmpty(xmlFile) || !new File(xmlFile).isFile()) {
            log.warn("No application list " + xmlFile);
            return apps;
        }
        try {
            Element root = XmlUtils.getRootElementFromXmlFile(xmlFile);
            for (Element e : root.elements("Application")) {
                InstalledApplication app = new InstalledApplication();
                app.setDisplayName(XmlUtils.getTextValueOrNull(e, "DisplayName"));
                app.setExecutablePath(XmlUtils.getTextValueOrNull(e, "ExecutablePath"));
                app.setStartDirectory(XmlUtils.getTextValueOrNull(e, "StartDirectory"));
                app.setParameters(XmlUtils.getTextValueOrNull(e, "Parameters"));
                app.setPublisher(XmlUtils.getTextValueOrNull(e, "Publisher"));
                app.setVersion(XmlUtils.getTextValueOrNull(e, "Version"));
                Element exts = e.element("Extensions");
                if (exts != null) {
                    for (Element ext : exts.elements("Extension")) {
                        app.getExtensions().put(ext.attributeValue("name"), ext.attributeValue("friendlyName"));
                    }
                }
                String hash = XmlUtils.getTextValueOrNull(e, "IconHash");
                if (StringUtils.isNotEmpty(hash) && app.getExecutablePath() != null) {
                    iconHashes.put(app.getExecutablePath(), hash);
                }
                apps.add(app);
            }
        } catch (XmlUtils.XmlUtilsException e) {
            log.error("Failed to read application list " + xmlFile + ": " + e.getMessage());
        }
        return apps;
    }

    private Icon readIcon(String hash) {
        StandaloneAgentConfig config = config();
        String dir = config == null ? null : config.getAppIconDir();
        // The hash names a file in the icon folder, so it must not lead out of it.
        if (StringUtils.isEmpty(dir) || hash == null || !hash.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File file = new File(dir, hash + ".png");
        if (!file.isFile()) {
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            Icon icon = new Icon(hash, data);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image != null) {
                icon.setWidth(image.getWidth());
                icon.setHeight(image.getHeight());
            }
            return icon;
        } catch (IOException e) {
            log.error("Failed to read icon " + file + ": " + e.getMessage());
            return null;
        }
    }
}
