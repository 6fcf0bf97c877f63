/*
 * Adds to the installed-application record the state of an application published from a server
 * farm: its DN, id, server pool, icon DNs, disabled flag, auto-update flags, affinity settings and
 * shortcut id, all set and read as plain properties. Four static helpers convert between the text
 * of multi-valued LDAP attributes and the in-memory forms of the parent class. getExtensionsMap
 * reads registered extensions and getExtensionsList writes them back, while getOtherFileTypesList
 * and getOtherFileTypeStringList do the same for other file types through OtherFileType's own text
 * form. Neither pair keeps blank entries or surrounding whitespace.
 */
package com.solbevo.vdi.commonobjects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An application published from a farm of remote desktop servers, as stored in LDAP. Registered
 * extensions are stored as "extension|friendly name", other file types as
 * {@link OtherFileType} text.
 */
public class RemoteApplication extends InstalledApplication {

    /** LDAP attributes of a published application. */
    public static final String[] APPLICATION_ATTRIBUTES = {
            "pae-DisplayName", "pae-Servers", "pae-IconDN", "pae-Disabled", "pae-ApplicationExecutablePath",
            "pae-ApplicationLaunchFolder", "pae-Params", "pae-Publisher", "pae-Version", "pae-RegisteredExtensions",
            "pae-RegisteredExtensionsAutoUpdate", "pae-OtherFileType", "pae-OtherFileTypeAutoUpdate",
            "pae-AppAffinityCount", "pae-AppAffinityPattern", "pae-AppShortcutId"};

    /**
     * Splits an extension from its friendly name at the first occurrence, so a friendly name may
     * itself contain '|'; values already stored with this character would no longer split if it
     * changed.
     */
    static final char SEPARATOR = '|';

    private String appDN;
    private String appId;
    private String serverPoolDn;
    private List<String> iconDNs;
    private boolean disabled;
    /**
     * Both auto-update flags start true, so a new instance takes over extensions and file types
     * from the servers unless set false.
     */
    private boolean registeredExtensionsAutoUpdate = true;
    private boolean otherFileTypesAutoUpdate = true;
    private String appAffinityPattern;
    private String appAffinityCount;
    /**
     * Null until set, so callers can tell an unset limit from an explicit false.
     */
    private Boolean appLaunchLimitEnabled;
    private String appShortcutId;

    public String getAppDN() {
        return appDN;
    }

    public void setAppDN(String appDN) {
        this.appDN = appDN;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServerPoolDn() {
        return serverPoolDn;
    }

    public void setServerPoolDn(String serverPoolDn) {
        this.serverPoolDn = serverPoolDn;
    }

    public List<String> getIconDNs() {
        return iconDNs;
    }

    public void setIconDNs(List<String> iconDNs) {
        this.iconDNs = iconDNs;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * @return true when the extensions are taken over from the servers as they change
     */
    public boolean isRegisteredExtensionsAutoUpdate() {
        return registeredExtensionsAutoUpdate;
    }

    public void setRegisteredExtensionsAutoUpdate(boolean autoUpdate) {
        this.registeredExtensionsAutoUpdate = autoUpdate;
    }

    /**
     * @return true when the other file types are taken over from the servers as they change
     */
    public boolean isOtherFileTypesAutoUpdate() {
        return otherFileTypesAutoUpdate;
    }

    public void setOtherFileTypesAutoUpdate(boolean autoUpdate) {
        this.otherFileTypesAutoUpdate = autoUpdate;
    }

    public String getAppAffinityPattern() {
        return appAffinityPattern;
    }

    public void setAppAffinityPattern(String appAffinityPattern) {
        this.appAffinityPattern = appAffinityPattern;
    }

    public String getAppAffinityCount() {
        return appAffinityCount;
    }

    public void setAppAffinityCount(String appAffinityCount) {
        this.appAffinityCount = appAffinityCount;
    }

    public Boolean getAppLaunchLimitEnabled() {
        return appLaunchLimitEnabled;
    }

    public void setAppLaunchLimitEnabled(Boolean appLaunchLimitEnabled) {
        this.appLaunchLimitEnabled = appLaunchLimitEnabled;
    }

    public String getAppShortcutId() {
        return appShortcutId;
    }

    public void setAppShortcutId(String appShortcutId) {
        this.appShortcutId = appShortcutId;
    }

    /**
     * @param stored values "extension|friendly name" (the friendly name may be missing)
     * @return extension to friendly name, in the order given
     */
    public static Map<String, String> getExtensionsMap(List<String> stored) {
        // Keeps the order of the stored values; a repeated extension keeps its first position but
        // takes the last friendly name, so ["pdf|A", "pdf|B"] gives {pdf=B}.
        Map<String, String> map = new LinkedHashMap<>();
        if (stored != null) {
            for (String s : stored) {
                // Null and blank values are dropped rather than becoming an empty key.
                if (s == null || s.trim().isEmpty()) {
                    continue;
                }
                int i = s.indexOf(SEPARATOR);
                // Each part is trimmed on its own, so " .txt | Text file " gives ".txt" mapped to
                // "Text file".
                String ext = (i < 0 ? s : s.substring(0, i)).trim();
                // A value without the separator maps to "" rather than null.
                String friendly = i < 0 ? "" : s.substring(i + 1).trim();
                map.put(ext, friendly);
            }
        }
        return map;
    }

    /**
     * @return the stored form of the extensions, "extension|friendly name"
     */
    public static List<String> getExtensionsList(Map<String, String> extensions) {
        List<String> list = new ArrayList<>();
        if (extensions != null) {
            for (Map.Entry<String, String> e : extensions.entrySet()) {
                String friendly = e.getValue();
                // An empty or null friendly name writes the bare extension, so "ext|" read and
                // written again comes back as "ext".
                list.add(friendly == null || friendly.isEmpty() ? e.getKey() : e.getKey() + SEPARATOR + friendly);
            }
        }
        return list;
    }

    public static List<OtherFileType> getOtherFileTypesList(List<String> stored) {
        List<OtherFileType> list = new ArrayList<>();
        if (stored != null) {
            for (String s : stored) {
                // Skipping null and blank values keeps fromString from failing on null or building
                // a type with an empty name.
                if (s != null && !s.trim().isEmpty()) {
                    list.add(OtherFileType.fromString(s));
                }
            }
        }
        return list;
    }

    public static List<String> getOtherFileTypeStringList(List<OtherFileType> fileTypes) {
        List<String> list = new ArrayList<>();
        if (fileTypes != null) {
            for (OtherFileType ft : fileTypes) {
                // Elements must not be null; each is written as "name" or "name|friendly name" by
                // OtherFileType.toString.
                list.add(ft.toString());
            }
        }
        return list;
    }
}
