/*
 * Declares the root health managed object, whose read-only properties each give out a reference to
 * one more specific health object, such as the gateway health binding. Each getter takes a Future
 * and completes it with a ManagedObjectReference typed by its managedObjectType annotation, so a
 * caller reads a property here first and then calls methods on the object it names. Each property
 * carries the same privilege string but enters at a different version, so a given peer may not
 * offer the later ones.
 */
package com.solbevo.vdi.vlsi.binding.vdi.health;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.solbevo.vdi.vlsi.binding.vdi.version.version12;
import com.solbevo.vdi.vlsi.binding.vdi.version.version14;
import com.solbevo.vdi.vlsi.binding.vdi.version.version4;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.privilege;
import com.vmware.vim.binding.vmodl.readonly;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/**
 * The interface itself enters at version1, and each property states its own version, from version1
 * up to version14.
 */
@fullyQualifiedVmodlName("vdi.health.Health")
@managed
@versionClass(version1.class)
@wsdlName("Health")
public interface Health extends ManagedObject {


    /**
     * The name annotation gives the wire property name, and the getter only reads it; the
     * managedObjectType on both the method and the Future gives the type of the object the
     * returned reference names.
     */
    @readonly
    @name("connectionServerHealth")
    @privilege("System.Anonymous")
    @versionClass(version1.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.ConnectionServerHealth")
    void getConnectionServerHealth(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.ConnectionServerHealth") Future<ManagedObjectReference> $return);


    /**
     * Follows the same pattern: the reference returned here has to be resolved to the named health
     * type before that type's methods can be used.
     */
    @readonly
    @name("securityServerHealth")
    @privilege("System.Anonymous")
    @versionClass(version1.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.SecurityServerHealth")
    void getSecurityServerHealth(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.SecurityServerHealth") Future<ManagedObjectReference> $return);

    /**
     * Property to get the View Composer health information
     */
    @readonly
    @name("viewComposerHealth")
    @privilege("System.Anonymous")
    @versionClass(version1.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.ViewComposerHealth")
    @Deprecated
    void getViewComposerHealth(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.ViewComposerHealth") Future<ManagedObjectReference> $return);

    /**
     * Property to get the Virtual Center health information
     */
    @readonly
    @name("virtualCenterHealth")
    @privilege("System.Anonymous")
    @versionClass(version1.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.VirtualCenterHealth")
    void getVirtualCenterHealth(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.VirtualCenterHealth") Future<ManagedObjectReference> $return);

    /**
     * Property to get the AD domain health information
     */
    @readonly
    @name("adDomainHealth")
    @privilege("System.Anonymous")
    @versionClass(version1.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.ADDomainHealth")
    void getAdDomainHealth(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.ADDomainHealth") Future<ManagedObjectReference> $return);

    /**
     * Property to get the event database health information
     */
    @readonly
    @name("eventDatabaseHealth")
    @privilege("System.Anonymous")
    @versionClass(version1.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.EventDatabaseHealth")
    void getEventDatabaseHealth(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.EventDatabaseHealth") Future<ManagedObjectReference> $return);

    /**
     * Like the rest, this is a read-only version1 property whose reference names its own health
     * type. The later entries below are the gateway property at version12, which leads to the
     * GatewayHealth list and get methods, and the monitoring and desktop properties at version14.
     */
    @readonly
    @name("samlAuthenticatorHealth")
    @privilege("System.Anonymous")
    @versionClass(version1.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.SAMLAuthenticatorHealth")
    void getSamlAuthenticatorHealth(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.SAMLAuthenticatorHealth") Future<ManagedObjectReference> $return);

    /**
     * Property to get the FarmHealth information
     */
    @readonly
    @name("farmHealth")
    @privilege("System.Anonymous")
    @versionClass(version1.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.FarmHealth")
    void getFarmHealth(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.FarmHealth") Future<ManagedObjectReference> $return);

    /**
     * Property to get the PodHealth information
     */
    @readonly
    @name("podHealth")
    @privilege("System.Anonymous")
    @versionClass(version1.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.PodHealth")
    void getPodHealth(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.PodHealth") Future<ManagedObjectReference> $return);

    /**
     * Property to get CertificateSSOConnector health information
     */
    @readonly
    @name("certificateSSOConnectorHealth")
    @privilege("System.Anonymous")
    @versionClass(version4.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth")
    void getCertificateSSOConnectorHealth(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth") Future<ManagedObjectReference> $return);

    /**
     * Property to get Gateway health information
     */
    @readonly
    @name("gatewayHealth")
    @privilege("System.Anonymous")
    @versionClass(version12.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.GatewayHealth")
    void getGatewayHealth(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.GatewayHealth") Future<ManagedObjectReference> $return);

    /**
     * Property to get Monitoring information
     */
    @readonly
    @name("monitoring")
    @privilege("System.Anonymous")
    @versionClass(version14.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring")
    void getMonitoring(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring") Future<ManagedObjectReference> $return);

    /**
     * Property to get DesktopHealth information
     */
    @readonly
    @name("desktopHealth")
    @privilege("System.Anonymous")
    @versionClass(version14.class)
    @managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.DesktopHealth")
    void getDesktopHealth(@managedObjectType("com.solbevo.vdi.vlsi.binding.vdi.health.DesktopHealth") Future<ManagedObjectReference> $return);
}
