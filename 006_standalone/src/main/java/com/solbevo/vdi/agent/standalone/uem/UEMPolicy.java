/*
 * Collects the settings for one client from policy files under a mount point and exposes them
 * through string getters. getDEMSettings lists the folder's .policy files and sorts them, then
 * loads each as properties. It copies the non-condition keys of every file whose conditions match
 * into one map, so a later file overwrites a key set by an earlier one. The getters return null
 * for any key that no matching file set.
 */
package com.solbevo.vdi.agent.standalone.uem;

import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * The DEM smart policies that apply to one client connection. Each policy is a ".policy" file in
 * the "HorizonSmartPolicies" folder of the mounted DEM share, in properties form: optional
 * conditions (Condition.ClientIP as "a.b.c.d/len" or an exact address, Condition.ClientLocation,
 * Condition.ClientPlatform, compared ignoring case) and settings (USB, CDR, Clipboard, Watermark,
 * Watermark.*, BlockScreenCapture). The settings of every matching file apply, in file name
 * order, a later file overriding an earlier one.
 */
public class UEMPolicy {
    private static Logger log = Logger.getLogger(UEMPolicy.class);
    public static final String POLICY_FOLDER = "HorizonSmartPolicies";
    public static final String POLICY_SUFFIX = ".policy";

    private final String mountPoint;
    private final String clientIP;
    private final String clientLocation;
    private final String clientPlatform;
    private final Map<String, String> settings = new HashMap<String, String>();

    public UEMPolicy(String mountPoint, String clientIP, String clientLocation, String clientPlatform) {
        this.mountPoint = mountPoint;
        this.clientIP = clientIP;
        this.clientLocation = clientLocation;
        this.clientPlatform = clientPlatform;
    }

    /**
     * Reads the policies. False when the policy folder cannot be read, e.g. the share is not
     * mounted; a folder without matching policy gives true with no settings.
     */
    public synchronized boolean getDEMSettings() {
        // Each call starts from an empty map, so keys from files that no longer match or no longer
        // exist do not survive a reload.
        settings.clear();
        File dir = new File(mountPoint, POLICY_FOLDER);
        // listFiles gives null when the folder is missing or unreadable, and an empty array for an
        // empty folder.
        File[] files = dir.listFiles((d, name) -> name.endsWith(POLICY_SUFFIX));
        if (files == null) {
            log.error("DEM policy folder " + dir + " is not readable");
            return false;
        }
        // File order decides precedence and compares path text, e.g. 10-a.policy sorts before
        // 2-b.policy, so the values of 2-b win.
        Arrays.sort(files);
        for (File f : files) {
            Properties p = new Properties();
            try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                log.error("Failed to read DEM policy " + f + ": " + e.getMessage());
                return false;
            }
            if (!matches(p)) {
                continue;
            }
            for (String key : p.stringPropertyNames()) {
                if (!key.startsWith("Condition.")) {
                    // Properties.load keeps trailing spaces of a value, hence the trim. The
                    // Condition. prefix is matched case-sensitively.
                    settings.put(key, p.getProperty(key).trim());
                }
            }
        }
        log.debug("DEM settings for client " + clientIP + ": " + settings.keySet());
        return true;
    }

    private boolean matches(Properties p) {
        String ip = p.getProperty("Condition.ClientIP");
        // A missing or blank condition places no restriction, and every condition that is present
        // must hold.
        if (StringUtils.isNotBlank(ip) && !ipMatches(ip.trim())) {
            return false;
        }
        String location = p.getProperty("Condition.ClientLocation");
        // equalsIgnoreCase returns false for a null client value, so a file with a location
        // condition never matches a client without a location.
        if (StringUtils.isNotBlank(location) && !location.trim().equalsIgnoreCase(clientLocation)) {
            return false;
        }
        String platform = p.getProperty("Condition.ClientPlatform");
        return StringUtils.isBlank(platform) || platform.trim().equalsIgnoreCase(clientPlatform);
    }

    private boolean ipMatches(String range) {
        if (StringUtils.isEmpty(clientIP)) {
            return false;
        }
        try {
            String[] parts = range.split("/");
            // getByName resolves a host name through DNS, so a name in place of an address costs a
            // lookup.
            byte[] net = InetAddress.getByName(parts[0]).getAddress();
            byte[] addr = InetAddress.getByName(clientIP).getAddress();
            // An IPv4 condition never matches an IPv6 client, or the reverse, because the byte
            // lengths differ.
            if (net.length != addr.length) {
                return false;
            }
            // Without /len the whole address must match: 32 bits for IPv4, 128 for IPv6.
            int prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : net.length * 8;
            for (int bit = 0; bit < prefix; bit++) {
                int mask = 0x80 >> (bit % 8);
                if ((net[bit / 8] & mask) != (addr[bit / 8] & mask)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            log.error("Invalid DEM client IP condition " + range.toLowerCase(Locale.ROOT));
            return false;
        }
    }

    /**
     * Locked, so a getter waits for a reload in progress instead of reading a half-filled map.
     */
    private synchronized String get(String key) {
        return settings.get(key);
    }

    public String getUSBPolicy() {
        return get("USB");
    }

    public String getCDRPolicy() {
        return get("CDR");
    }

    public String getClipboardPolicy() {
        return get("Clipboard");
    }

    public String getWatermarkPolicy() {
        return get("Watermark");
    }

    public String getWatermarkImageLayout() {
        return get("Watermark.ImageLayout");
    }

    public String getWatermarkTextRotation() {
        return get("Watermark.TextRotation");
    }

    public String getWatermarkOpacity() {
        return get("Watermark.Opacity");
    }

    public String getWatermarkMargin() {
        return get("Watermark.Margin");
    }

    public String getWatermarkText() {
        return get("Watermark.Text");
    }

    public String getWatermarkFontName() {
        return get("Watermark.FontName");
    }

    public String getWatermarkFontSize() {
        return get("Watermark.FontSize");
    }

    public String getBlockScreenCapturePolicy() {
        return get("BlockScreenCapture");
    }
}
