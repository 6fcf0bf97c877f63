/*
 * Fills in, for one binding package, the metadata record held by the superclass
 * VmodlContextMetadata: a fixed version number, a list of version class names, the namespace
 * "vdi", and four string tables. Two of the tables tie wire names to interface names, and the
 * other two tie interface names to implementation class names. All work happens in the
 * constructor, which assigns the scalar fields and then calls four private loaders, each of which
 * assigns one inherited array and nothing else. The tables line up with each other only by
 * position, so any edit must keep paired arrays the same length and order.
 */
package com.solbevo.vdi.vlsi.binding.vdi;

import com.vmware.vim.vmomi.core.types.impl.VmodlContextMetadata;

/**
 * The fields assigned below are not declared in this class, so they are inherited from
 * VmodlContextMetadata. This subclass only supplies their contents and adds no state or behaviour
 * of its own beyond the constructor.
 */
public class $ContextMetadata extends VmodlContextMetadata {
   /**
    * Builds every table eagerly, so a new instance has all seven inherited fields set by the time
    * the constructor returns. Each instance gets its own newly allocated arrays. The superclass
    * constructor runs implicitly before any of these assignments.
    */
   public $ContextMetadata() {
      // A fixed integer stored as given; nothing in this class derives it from or checks it
      // against the versions list, which holds 68 entries.
      this.version = 2;
      // 68 names, newest first: "dev" and its internal twin, then version33 down to version1. Each
      // public name is directly followed by its counterpart under an "internal." segment, so
      // entries sit in pairs. Index 0 and 1 are dev and index 2 and 3 are version33; in general
      // versionN is at index 2*(34-N), with internal.versionN right after it. For N=1 that gives
      // indexes 66 and 67, the last two, so a new version's pair belongs at its place in this
      // descending run.
      this.versions = new String[]{
              "com.solbevo.vdi.vlsi.binding.vdi.version.dev",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.dev",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version33",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version33",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version32",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version32",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version31",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version31",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version30",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version30",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version29",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version29",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version28",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version28",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version27",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version27",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version26",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version26",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version25",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version25",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version24",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version24",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version23",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version23",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version22",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version22",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version21",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version21",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version20",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version20",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version19",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version19",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version18",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version18",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version17",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version17",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version16",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version16",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version15",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version15",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version14",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version14",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version13",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version13",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version12",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version12",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version11",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version11",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version10",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version10",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version9",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version9",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version8",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version8",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version7",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version7",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version6",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version6",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version5",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version5",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version4",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version4",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version3",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version3",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version2",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version2",
              "com.solbevo.vdi.vlsi.binding.vdi.version.version1",
              "com.solbevo.vdi.vlsi.binding.vdi.version.internal.version1"};
      // The short namespace string; it matches the "vdi" segment in every qualified name below,
      // while the wsdlNames entries carry no prefix of their own.
      this.namespace = "vdi";
      // The four loaders each write one distinct inherited field and read none, so their relative
      // order does not change what this class stores. They are called only here, once per
      // construction.
      this.loadWsdlNames();
      this.loadTypes();
      // dataObjectNames and dataObjectTypes form a second index-paired table with its own
      // ordering, independent of the wsdlNames/types pair filled by the two calls above.
      this.loadDataObjectNames();
      this.loadDataObjectTypes();
   }

   /**
    * Assigns 64 wire-level names, one per entity identifier type, as bare simple names. The list
    * opens with EntityId and then runs in case-sensitive character order, where uppercase letters
    * sort before lowercase. That is why "ADContainerId" and "ADDomainId" come before
    * "AccessGroupId", and "GSSAPIAuthenticatorId" comes before "GatewayAccessId". Index k here
    * corresponds to index k in the types array.
    */
   private void loadWsdlNames() {
      // Worked pairing: index 0 is "EntityId" and index 31 is "MachineId", and the types array
      // holds the qualified EntityId and entity.MachineId at those same indexes. The last index,
      // 63, is VmTemplateId in both arrays.
      this.wsdlNames = new String[]{"EntityId",
              "ADContainerId",
              "ADDomainId",
              "AccessGroupId",
              "ApplicationIconId",
              "ApplicationId",
              "BaseImageSnapshotId",
              "BaseImageVmId",
              "CertificateSSOConnectorId",
              "CertificateSSOEnrollmentServerId",
              "ConnectionServerId",
              "CustomizationSpecId",
              "DatacenterId",
              "DatastoreId",
              "DatastorePathId",
              "DesktopId",
              "DesktopTaskId",
              "FarmId",
              "GSSAPIAuthenticatorId",
              "GatewayAccessId",
              "GatewayId",
              "GlobalAccessGroupId",
              "GlobalApplicationEntitlementId",
              "GlobalEntitlementId",
              "HostOrClusterId",
              "ImageManagementAssetId",
              "ImageManagementStreamId",
              "ImageManagementTagId",
              "ImageManagementVersionId",
              "InstantCloneEngineDomainAdministratorId",
              "LogCollectorTaskId",
              "MachineId",
              "MessageClientId",
              "NetworkInterfaceCardId",
              "NetworkLabelId",
              "PermissionId",
              "PersistentDiskId",
              "PodAssignmentId",
              "PodEndpointId",
              "PodId",
              "QueryId",
              "RADIUSAuthenticatorId",
              "RCXClientId",
              "RCXServerId",
              "RDSServerId",
              "ResourcePoolId",
              "RoleId",
              "SAMLAuthenticatorId",
              "SampleId",
              "SecondaryCredentialsId",
              "SecurityServerId",
              "ServiceAccountCredentialsId",
              "SessionId",
              "SiteId",
              "TaskId",
              "URLRedirectionId",
              "UserEntitlementId",
              "UserHomeSiteId",
              "UserOrGroupId",
              "ViewComposerDomainAdministratorId",
              "VirtualCenterId",
              "VirtualDiskId",
              "VmFolderId",
              "VmTemplateId"};
   }

   /**
    * Assigns the fully qualified interface name for each wire name, in the same order and count as
    * wsdlNames, so the simple class name of types[k] equals wsdlNames[k] at every index. Only the
    * base type EntityId lives directly in the binding package; the other 63 sit in its "entity"
    * subpackage. Renaming or inserting a type therefore needs the same change at the same index in
    * both arrays.
    */
   private void loadTypes() {
      // Removing one entry here without the matching removal in wsdlNames would shift every later
      // position. For example, index 31 would then hold entity.MessageClientId while wsdlNames
      // still has "MachineId" there.
      this.types = new String[]{
              "com.solbevo.vdi.vlsi.binding.vdi.EntityId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ADContainerId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ADDomainId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.AccessGroupId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationIconId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageVmId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ConnectionServerId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.CustomizationSpecId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.DatacenterId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.DatastoreId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.DatastorePathId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopTaskId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayAccessId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementAssetId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.MachineId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.MessageClientId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.NetworkInterfaceCardId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.NetworkLabelId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.PermissionId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.PersistentDiskId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.PodAssignmentId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.PodEndpointId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.PodId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.QueryId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.RCXClientId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.RCXServerId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.RDSServerId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ResourcePoolId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.RoleId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.SampleId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.SecondaryCredentialsId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.SecurityServerId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ServiceAccountCredentialsId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.SiteId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.TaskId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.URLRedirectionId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.UserEntitlementId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.UserHomeSiteId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualDiskId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.VmFolderId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.VmTemplateId"
      };
   }

   /**
    * Lists the interface names that have implementation classes: the same 64 names as types, but
    * in an unsorted order of their own. That order is what matters for the next array, since
    * dataObjectNames[k] and dataObjectTypes[k] belong together and must be edited at the same
    * index. EntityId is not first here; it sits at index 54, between ImageManagementAssetId and
    * NetworkInterfaceCardId.
    */
   private void loadDataObjectNames() {
      // Because the order differs from types, a position in this array says nothing about the same
      // position in types or wsdlNames. For instance, index 0 is GSSAPIAuthenticatorId here but
      // EntityId in types.
      this.dataObjectNames = new String[]{
              "com.solbevo.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.CustomizationSpecId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.RCXClientId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.RoleId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.DatastoreId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.AccessGroupId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.VmFolderId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.UserHomeSiteId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayAccessId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ResourcePoolId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.SampleId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ConnectionServerId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.MachineId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.DatastorePathId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationIconId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.RDSServerId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.NetworkLabelId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.RCXServerId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.PodId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualDiskId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.PersistentDiskId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.SecondaryCredentialsId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.URLRedirectionId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.PodAssignmentId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ADContainerId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.MessageClientId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.QueryId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.DatacenterId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.TaskId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ServiceAccountCredentialsId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.UserEntitlementId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ADDomainId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopTaskId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageVmId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementAssetId",
              "com.solbevo.vdi.vlsi.binding.vdi.EntityId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.NetworkInterfaceCardId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.PodEndpointId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.VmTemplateId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.SecurityServerId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.PermissionId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId",
              "com.solbevo.vdi.vlsi.binding.vdi.entity.SiteId"
      };
   }

   /**
    * Assigns, index for index with dataObjectNames, the implementation class for each interface.
    * Each class is the interface's simple name with "Impl" appended, under an "impl" package
    * segment inserted right after "binding". Worked case: dataObjectNames[0] ends in
    * "entity.GSSAPIAuthenticatorId" and dataObjectTypes[0] ends in
    * "binding.impl.vdi.entity.GSSAPIAuthenticatorIdImpl". At index 54, "binding.vdi.EntityId" maps
    * to "binding.impl.vdi.EntityIdImpl", which keeps the base type outside the entity subpackage
    * on both sides.
    */
   private void loadDataObjectTypes() {
      // The 64 entries are class names held only as strings. Nothing in this class loads or
      // resolves them, so a misspelled name is not detected when the constructor runs.
      this.dataObjectTypes = new String[]{
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.GSSAPIAuthenticatorIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ViewComposerDomainAdministratorIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.FarmIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.SAMLAuthenticatorIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.CustomizationSpecIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ImageManagementVersionIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.RCXClientIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.RoleIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.DatastoreIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.VirtualCenterIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.BaseImageSnapshotIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.HostOrClusterIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.AccessGroupIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.VmFolderIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.GlobalEntitlementIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.UserHomeSiteIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.RADIUSAuthenticatorIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.LogCollectorTaskIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.GatewayAccessIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ResourcePoolIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.SampleIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ConnectionServerIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.MachineIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.DatastorePathIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.InstantCloneEngineDomainAdministratorIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ApplicationIconIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.RDSServerIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.NetworkLabelIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.RCXServerIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.CertificateSSOEnrollmentServerIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.GatewayIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.PodIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ImageManagementTagIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.VirtualDiskIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.PersistentDiskIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.SecondaryCredentialsIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.URLRedirectionIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.PodAssignmentIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ADContainerIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.MessageClientIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.QueryIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.DatacenterIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.TaskIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ServiceAccountCredentialsIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.UserEntitlementIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ADDomainIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.DesktopTaskIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.GlobalAccessGroupIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ApplicationIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.BaseImageVmIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.GlobalApplicationEntitlementIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ImageManagementStreamIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.UserOrGroupIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ImageManagementAssetIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.NetworkInterfaceCardIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.PodEndpointIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.VmTemplateIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.SecurityServerIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.PermissionIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.SessionIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.CertificateSSOConnectorIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.DesktopIdImpl",
              "com.solbevo.vdi.vlsi.binding.impl.vdi.entity.SiteIdImpl"
      };
   }
}
