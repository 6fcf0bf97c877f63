/*
 * Holds one static lookup table from lower-case update object type names to the binding class that
 * describes each type's data. A factory method builds the table when the class initializes, and
 * callers then read it through the public field. Every key is lower-case letters only, so a caller
 * must lower-case a type name before the lookup, or the lookup gives null.
 */
package com.solbevo.vdi.vlsi.updateutil;

import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.CEIP;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.NetworkProxyConfiguration;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.RADIUSAuthenticator;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.RCX;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SecurityServer;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.Syslog;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.URLRedirection;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter;
import com.solbevo.vdi.vlsi.binding.vdi.utils.ADDomain;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps lower-case update object type names to their info classes.
 */
public class UpdateObjectInfo {
    /**
     * All callers share this one HashMap instance, which holds 36 entries once the class
     * initializes. A key that is not listed, such as "GlobalSettings" in mixed case, gives null
     * rather than an exception.
     */
    public static Map<String, Class<?>> updateObjectClassMap = initUpdateObjectClassMap();
    
    /**
     * Each call builds and returns a new map, so calling it again does not touch the map already
     * held in the static field.
     */
    public static Map<String, Class<?>> initUpdateObjectClassMap() {
        // HashMap keeps no insertion order, so iterating the result does not follow the order of
        // the puts below. Each key appears only once, so no later put overwrites an earlier one.
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        // Most entries point at a nested Info class, but this one maps to a Detail class, and the
        // policies and rcx entries map to Settings and ClientSpec classes. The value type
        // therefore cannot be derived from the key by a naming rule.
        map.put("networkproxyconfiguration", NetworkProxyConfiguration.NetworkProxyConfigurationDetail.class);
        map.put("role", com.solbevo.vdi.vlsi.binding.vdi.users.Role.RoleInfo.class);
        map.put("pod", com.solbevo.vdi.vlsi.binding.vdi.federation.Pod.PodInfo.class);
        map.put("urlredirection", URLRedirection.URLRedirectionInfo.class);
        map.put("policies", com.solbevo.vdi.vlsi.binding.vdi.users.Policies.PoliciesSettings.class);
        map.put("syslog", Syslog.SyslogInfo.class);
        map.put("globalsettings", GlobalSettings.GlobalSettingsInfo.class);
        map.put("radiusauthenticator", RADIUSAuthenticator.RADIUSAuthenticatorInfo.class);
        map.put("imagemanagementtag", com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagInfo.class);
        map.put("desktop", com.solbevo.vdi.vlsi.binding.vdi.resources.Desktop.DesktopInfo.class);
        map.put("addomain", ADDomain.ADDomainInfo.class);
        map.put("viewcomposerdomainadministrator", com.solbevo.vdi.vlsi.binding.vdi.utils.viewcomposer.ViewComposerDomainAdministrator.ViewComposerDomainAdministratorInfo.class);
        map.put("farm", com.solbevo.vdi.vlsi.binding.vdi.resources.Farm.FarmInfo.class);
        map.put("rdsserver", com.solbevo.vdi.vlsi.binding.vdi.resources.RDSServer.RDSServerInfo.class);
        map.put("samlauthenticator", SAMLAuthenticator.SAMLAuthenticatorInfo.class);
        map.put("podfederation", com.solbevo.vdi.vlsi.binding.vdi.federation.PodFederation.PodFederationInfo.class);
        map.put("imagemanagementasset", com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset.ImageManagementAssetInfo.class);
        map.put("eventdatabase", EventDatabase.EventDatabaseInfo.class);
        map.put("certificatessoconnector", com.solbevo.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOConnector.CertificateSSOConnectorInfo.class);
        map.put("globalentitlement", com.solbevo.vdi.vlsi.binding.vdi.federation.GlobalEntitlement.GlobalEntitlementInfo.class);
        map.put("imagemanagementstream", com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream.ImageManagementStreamInfo.class);
        map.put("imagemanagementversion", com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion.ImageManagementVersionInfo.class);
        map.put("rcx", RCX.RCXClientSpec.class);
        map.put("persistentdisk", com.solbevo.vdi.vlsi.binding.vdi.resources.PersistentDisk.PersistentDiskInfo.class);
        map.put("ceip", CEIP.CEIPInfo.class);
        map.put("globalapplicationentitlement", com.solbevo.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo.class);
        map.put("sample", com.solbevo.vdi.vlsi.binding.vdi.sample.Sample.SampleInfo.class);
        map.put("securityserver", SecurityServer.SecurityServerInfo.class);
        map.put("virtualcenter", VirtualCenter.VirtualCenterInfo.class);
        map.put("gssapiauthenticator", GSSAPIAuthenticator.GSSAPIAuthenticatorInfo.class);
        map.put("site", com.solbevo.vdi.vlsi.binding.vdi.federation.Site.SiteInfo.class);
        map.put("application", com.solbevo.vdi.vlsi.binding.vdi.resources.Application.ApplicationInfo.class);
        map.put("machine", com.solbevo.vdi.vlsi.binding.vdi.resources.Machine.MachineInfo.class);
        map.put("connectionserver", ConnectionServer.ConnectionServerInfo.class);
        map.put("secondarycredentials", com.solbevo.vdi.vlsi.binding.vdi.users.SecondaryCredentials.SecondaryCredentialsInfo.class);
        map.put("instantcloneenginedomainadministrator", com.solbevo.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator.InstantCloneEngineDomainAdministratorInfo.class);
        // The map is returned as a plain mutable HashMap, so code holding the static field can add
        // or replace entries, and every later lookup will see them.
        return map;
    }
}
