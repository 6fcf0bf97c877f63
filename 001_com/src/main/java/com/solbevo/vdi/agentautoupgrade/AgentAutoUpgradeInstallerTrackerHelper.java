/*
 * Builds and checks a map, per agent type, of the highest installer version published in the
 * directory. fetchAgentInstallerAttributesFromLdap runs a one-level search for installer entries
 * and passes each entry's metadata XML to updateHigherVersion. updateHigherVersion splits the
 * VERSION text into version and build and stores it in the caller's map only when it beats the
 * stored entry. isNewerVersionAvailable then reads a machine's installed version and build for one
 * agent type and asks isSecondVersionGreater whether the map's entry is newer. The caller owns the
 * map and must fill it before the check, because an empty map always gives false.
 */
package com.solbevo.vdi.agentautoupgrade;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AgentAutoUpgradeInstallerTrackerHelper {

    private static final Logger log = Logger.getLogger(AgentAutoUpgradeInstallerTrackerHelper.class);
    private static final String AGENT_UPGRADE_INSTALLER_RDN = "OU=AgentInstallers,OU=Servers";

    public static final String INSTALLER_METADATA_ATTR = "pae-Metadata";
    public static final String INSTALLER_ATTR = "pae-AgentInstaller";

    /**
     * Passed to the search so that each result carries only the metadata XML.
     */
    public static final String [] INSTALLER_DATA = {INSTALLER_METADATA_ATTR};

    private final LdapContextManager ldapContextManager = LdapContextManager.getInstance();

    /**
     * Shared instance returned by getInstance; the helper keeps no per-call state beyond the
     * context manager, so one instance serves every caller.
     */
    private static final AgentAutoUpgradeInstallerTrackerHelper thisInstance = new AgentAutoUpgradeInstallerTrackerHelper();
    public static AgentAutoUpgradeInstallerTrackerHelper getInstance() {
        return thisInstance;
    }


    /**
     * Fills agentInfo in place with the highest version per agent type found among installer
     * entries; an entry already in the map is replaced only by a strictly newer one. Any exception
     * is logged and rethrown wrapped in a RuntimeException, after the enumeration and the context
     * have been closed.
     */
    public void fetchAgentInstallerAttributesFromLdap(Map<String, AgentAutoUpgradeInstallerTrackerEntity> agentInfo ) {
        LdapContext context = null;
        try {
            context = this.ldapContextManager.getLdapContext();
            Utility.validateNotNull(context, "Could not fetch LDAP connection for agent upgrade task");

            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            searchControls.setReturningAttributes(INSTALLER_DATA);
            // One-level scope lists only the direct children of the installers container, and the
            // filter keeps only entries of the installer object class.
            NamingEnumeration<SearchResult> installerContent = context.search(AGENT_UPGRADE_INSTALLER_RDN, "(&(objectClass=" + INSTALLER_ATTR + "))", searchControls);

            log.trace("Cleaning agent installer info cache");
            try {
                while(installerContent.hasMore()) {
                    SearchResult searchResult = installerContent.next();
                    Attributes attrs = searchResult.getAttributes();
                    // A missing metadata attribute gives null here; parsing null then fails inside
                    // updateHigherVersion, whose catch skips the entry.
                    String metadata = Util.parseStringAttr(attrs, INSTALLER_METADATA_ATTR, null);
                    updateHigherVersion(agentInfo, metadata);
                }
            } finally {
                // Closing in this inner finally releases the enumeration even when iteration
                // throws, before the outer finally returns the context.
                installerContent.close();
            }

        } catch (NamingException e) {
            log.debug("Failed to get values for AgentInstallers {}", e.getMessage(), e);
            throw new RuntimeException("Failed to fetch agent installer attributes from LDAP", e);
        }catch(Exception e) {
            log.debug("Failed to get values for AgentInstallers {}", e.getMessage(), e);
            throw new RuntimeException("Failed to fetch agent installer attributes from LDAP", e);
        } finally {
            Util.closeContext(context, true);
        }
    }

    /**
     * Splits "8.12.0-23142606" at its dashes into ["8.12.0", "23142606"]. Null, empty or dash-free
     * text gives an empty list, and parts after the second are dropped, so "1.2-3-4" gives ["1.2",
     * "3"].
     */
    private List<String> getVersionAndBuild(String versionString) {
        if(versionString==null || versionString.isEmpty()) {
            return new ArrayList<>();
        }

        String[] currentParts = versionString.split("-");
        if(currentParts.length<2) {
            return new ArrayList<>();
        }
        List<String> versionInfo = new ArrayList<>();
        versionInfo.add(currentParts[0]);
        versionInfo.add(currentParts[1]);
        return versionInfo;
    }

    /**
     * Compares dotted numeric versions part by part, returning 1 when newer is higher, -1 when
     * current is higher and 0 when they are equal. Missing trailing parts count as 0, so "8.12"
     * equals "8.12.0". Parts are compared as numbers, so "8.9" against "8.12" gives 1. A
     * non-numeric part throws NumberFormatException to the caller.
     */
    private int compareVersions(String current, String newer) {
        String[] currV = current.split("\\.");
        String[] newerV = newer.split("\\.");
        int maxLength = Math.max(currV.length, newerV.length);

        for (int i = 0; i < maxLength; i++) {
            int v1c = i < currV.length ? Integer.parseInt(currV[i]) : 0;
            int v2n = i < newerV.length ? Integer.parseInt(newerV[i]) : 0;
            if (v1c < v2n) {
                return 1;
            } else if (v1c > v2n) {
                return -1;
            }
        }
        // versions are equal
        return 0;
    }

    /**
     * Returns true only when the map holds an entry for agentType that is newer than what the
     * machine reports. An empty map, an unknown type or a type with no map entry all give false.
     */
    public boolean isNewerVersionAvailable(Map<String, AgentAutoUpgradeInstallerTrackerEntity> agentInfo, MachineInformation mInfo, String agentType) {
        if(agentInfo.isEmpty())
            return false;
        String versionKey = null;
        String buildKey = null;

        // Each supported agent type reads its installed version and build from MachineInformation
        // under its own pair of keys.
        switch(agentType) {
            case "Horizon-Enterprise-Agent":
                versionKey = "AGENTVERSION";
                buildKey = "AGENTBUILDNUM";
                break;

            case "Solbevo-Telemetry-Agent":
                versionKey = "DEEMAGENTVERSION";
                buildKey = "DEEMAGENTBUILD";
                break;

            case "App-Volumes-Agent":
                versionKey = "APPVOLUMEMAGENTVERSION";
                buildKey = "APPVOLUMEAGENTBUILD";
                break;

            case "DEM-Agent":
                versionKey = "DEMAGENTVERSION";
                buildKey = "DEMAGENTBUILD";
                break;

            default:
                log.debug("Received update for unknown Agent {}", agentType);
                return false;

        }
        AgentAutoUpgradeInstallerTrackerEntity current = new AgentAutoUpgradeInstallerTrackerEntity(
                mInfo.getAgentVersion(versionKey), mInfo.getAgentBuild(buildKey));
        AgentAutoUpgradeInstallerTrackerEntity registered = agentInfo.get(agentType);
        if(registered==null)
            return false;
        return isSecondVersionGreater(current, registered);
    }

    /**
     * A null newer version never wins and a null current version always loses; otherwise versions
     * are compared first and builds only break a tie. For current 8.12.0 build 100 and newer
     * 8.12.0 build 101, the versions tie and 101 > 100 gives true; an equal version and build
     * gives false.
     */
    private boolean isSecondVersionGreater(AgentAutoUpgradeInstallerTrackerEntity current, AgentAutoUpgradeInstallerTrackerEntity newer) {
        try {
            if (newer == null || newer.getVersion() == null) {
                log.trace("newer version is null, do not update newer version");
                return false;
            }
            if (current == null || current.getVersion() == null) {
                log.trace("current version is null, update newer version");
                return true;
            }

            int versionComparison = compareVersions(current.getVersion(), newer.getVersion());
            if(versionComparison == 1) {
                return true;
            } else if(versionComparison != 0) {
                return false;
            }
            // Builds are parsed as longs, so a null or non-numeric build throws and the catch
            // below turns it into false.
            return Long.compare(Long.parseLong(newer.getBuild()), Long.parseLong(current.getBuild()))>0;

        }catch(Exception e) {
            log.debug("Failed to compare versions {} {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Parses one installer's metadata XML and reads the TYPE and VERSION children of its root. It
     * stores the version under the type name when none is stored yet or when it is strictly newer,
     * so for an equal version the entry seen first stays. Any exception, including XML that does
     * not parse, is logged at debug level and the entry is skipped.
     */
    private void updateHigherVersion(Map<String, AgentAutoUpgradeInstallerTrackerEntity> agentInfo, String metadataXml) {
        try {
            Document document = DocumentHelper.parseText(metadataXml);
            Element rootElement = document.getRootElement();
            Element typeElement = rootElement.element("TYPE");
            Element versionElement = rootElement.element("VERSION");

            if( typeElement == null|| versionElement==null || versionElement.getStringValue().isEmpty()){
                log.trace("Agent type or version is empty, cannot add new item to the cache");
                return;
            }

            String agentType = typeElement.getText();
            String versionString = versionElement.getStringValue();

            //split the incoming version string into version and build
            List<String> verAndBuild = getVersionAndBuild(versionString);
            // VERSION text without a dash carries no build, so it is ignored.
            if(verAndBuild.isEmpty() || verAndBuild.size()<2)
               return;

            AgentAutoUpgradeInstallerTrackerEntity newVersionBuildEntity = new AgentAutoUpgradeInstallerTrackerEntity(
                    verAndBuild.get(0),
                    verAndBuild.get(1));

            AgentAutoUpgradeInstallerTrackerEntity existingEntity = agentInfo.get(agentType);

            if( existingEntity == null || isSecondVersionGreater(existingEntity, newVersionBuildEntity)) {
                agentInfo.put(agentType, newVersionBuildEntity);
                log.trace("Updated version to {} for agent {}", versionString, agentType);
            }
        } catch(Exception e) {
            log.debug("Failed to set new installer version {} {}", e.getMessage(), e);
        }
    }
}
