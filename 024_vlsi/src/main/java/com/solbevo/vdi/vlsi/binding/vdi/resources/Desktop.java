/*
 * Declares the vdi.resources.Desktop managed-object interface, which adds no operations to
 * ManagedObject, and nests a large family of data types for desktop records, specs, settings and
 * values. None of the nested types declares fields: each is a DynamicDataImpl subclass whose only
 * member is serialVersionUID, so any content comes from the inherited dynamic state. Every type is
 * bound to version1 and given an explicit WSDL name equal to its Java simple name. Renaming a Java
 * class without editing its @wsdlName leaves that declared name unchanged. Because each class is
 * nested in an interface, it is implicitly public and static, so it is created without any Desktop
 * instance.
 */
package com.solbevo.vdi.vlsi.binding.vdi.resources;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The Desktop managed object of the vdi.resources API.
 */
@fullyQualifiedVmodlName("vdi.resources.Desktop")
@managed
@versionClass(version1.class)
@wsdlName("Desktop")
public interface Desktop extends ManagedObject {

   /**
   * The full record of one Desktop.
   */
   @versionClass(version1.class)
   @wsdlName("DesktopInfo")
   @data
   class DesktopInfo extends DynamicDataImpl {
      /**
       * Stream version of DesktopInfo. Changing it stops DesktopInfo objects serialized earlier
       * from deserializing.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The AWSCoreDesktopNames data.
   */
   @versionClass(version1.class)
   @wsdlName("AWSCoreDesktopNamesData")
   @data
   class AWSCoreDesktopNamesData extends DynamicDataImpl {
      /**
       * Declared again here, because a serialVersionUID in a superclass does not apply to its
       * subclasses.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The AWSCoreDesktop settings.
   */
   @versionClass(version1.class)
   @wsdlName("AWSCoreDesktopSettings")
   @data
   class AWSCoreDesktopSettings extends DynamicDataImpl {
      /**
       * An explicit value keeps the stream version fixed while the members of this class change.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The AWSCoreWorkspacePowerPolicy settings.
   */
   @versionClass(version1.class)
   @wsdlName("AWSCoreWorkspacePowerPolicySettings")
   @data
   class AWSCoreWorkspacePowerPolicySettings extends DynamicDataImpl {
      /**
       * Must remain static, final and long, or serialization falls back to a computed value.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * A AWSCoreWorkspaceSchedule value.
   */
   @versionClass(version1.class)
   @wsdlName("AWSCoreWorkspaceSchedule")
   @data
   class AWSCoreWorkspaceSchedule extends DynamicDataImpl {
      /**
       * Private access suffices, because serialization reads the field reflectively.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The AdobeFlash settings.
   */
   @versionClass(version1.class)
   @wsdlName("AdobeFlashSettings")
   @data
   class AdobeFlashSettings extends DynamicDataImpl {
      /**
       * The same 1L in sibling classes never clashes, because the version is checked per class.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The AutomatedDesktop data.
   */
   @versionClass(version1.class)
   @wsdlName("AutomatedDesktopData")
   @data
   class AutomatedDesktopData extends DynamicDataImpl {
      /**
       * Stream version for AutomatedDesktopData. Raise it only to reject older serialized forms on
       * purpose.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The spec used to create a AutomatedDesktop.
   */
   @versionClass(version1.class)
   @wsdlName("AutomatedDesktopSpec")
   @data
   class AutomatedDesktopSpec extends DynamicDataImpl {
      /**
       * Stream version for AutomatedDesktopSpec, kept separate from that of AutomatedDesktopData
       * even though both are 1L.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * A BlackoutTime value.
   */
   @versionClass(version1.class)
   @wsdlName("BlackoutTime")
   @data
   class BlackoutTime extends DynamicDataImpl {
      /**
       * BlackoutTime declares no fields, so its serialized form is the inherited DynamicDataImpl
       * state alone.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The CloneprepCustomization settings.
   */
   @versionClass(version1.class)
   @wsdlName("CloneprepCustomizationSettings")
   @data
   class CloneprepCustomizationSettings extends DynamicDataImpl {
      /**
       * Fixed version for CloneprepCustomizationSettings, independent of the other customization
       * settings types.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The spec used to create a ComputeProfile.
   */
   @versionClass(version1.class)
   @wsdlName("ComputeProfileSpec")
   @data
   class ComputeProfileSpec extends DynamicDataImpl {
      /**
       * ComputeProfileSpec adds no fields, so only inherited state is covered by this version.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The CustomizationScript settings.
   */
   @versionClass(version1.class)
   @wsdlName("CustomizationScriptSettings")
   @data
   class CustomizationScriptSettings extends DynamicDataImpl {
      /**
       * Stream version for CustomizationScriptSettings; keep it at 1L unless compatibility is
       * meant to break.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The Customization settings.
   */
   @versionClass(version1.class)
   @wsdlName("CustomizationSettings")
   @data
   class CustomizationSettings extends DynamicDataImpl {
      /**
       * CustomizationSettings is a separate class from the specific customization types, each with
       * its own version.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The DesktopAssignment data.
   */
   @versionClass(version1.class)
   @wsdlName("DesktopAssignmentData")
   @data
   class DesktopAssignmentData extends DynamicDataImpl {
      /**
       * Fixed version for DesktopAssignmentData, which declares no assignment fields of its own.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The basic settings of one Desktop.
   */
   @versionClass(version1.class)
   @wsdlName("DesktopBase")
   @data
   class DesktopBase extends DynamicDataImpl {
      /**
       * DesktopBase adds no members, so this constant is its entire declared body.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The DesktopDetail data.
   */
   @versionClass(version1.class)
   @wsdlName("DesktopDetailData")
   @data
   class DesktopDetailData extends DynamicDataImpl {
      /**
       * Stream version for DesktopDetailData, checked independently of DesktopSummaryData.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The Desktop settings.
   */
   @versionClass(version1.class)
   @wsdlName("DesktopSettings")
   @data
   class DesktopSettings extends DynamicDataImpl {
      /**
       * Fixed version for DesktopSettings; a computed default would shift if members were added.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The DesktopSummary data.
   */
   @versionClass(version1.class)
   @wsdlName("DesktopSummaryData")
   @data
   class DesktopSummaryData extends DynamicDataImpl {
      /**
       * DesktopSummaryData has its own version, separate from DesktopDetailData.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The DisplayProtocol settings.
   */
   @versionClass(version1.class)
   @wsdlName("DisplayProtocolSettings")
   @data
   class DisplayProtocolSettings extends DynamicDataImpl {
      /**
       * Stream version for DisplayProtocolSettings, a sibling of PCoIPDisplaySettings with its own
       * check.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The GlobalEntitlement data.
   */
   @versionClass(version1.class)
   @wsdlName("GlobalEntitlementData")
   @data
   class GlobalEntitlementData extends DynamicDataImpl {
      /**
       * Fixed version for GlobalEntitlementData, which holds no declared fields.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The Logoff settings.
   */
   @versionClass(version1.class)
   @wsdlName("LogoffSettings")
   @data
   class LogoffSettings extends DynamicDataImpl {
      /**
       * LogoffSettings declares nothing else, so the version guards only inherited state.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The ManualDesktop data.
   */
   @versionClass(version1.class)
   @wsdlName("ManualDesktopData")
   @data
   class ManualDesktopData extends DynamicDataImpl {
      /**
       * Stream version for ManualDesktopData, kept apart from ManualDesktopSpec.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The spec used to create a ManualDesktop.
   */
   @versionClass(version1.class)
   @wsdlName("ManualDesktopSpec")
   @data
   class ManualDesktopSpec extends DynamicDataImpl {
      /**
       * Fixed version for ManualDesktopSpec; the Data and Spec types are not interchangeable when
       * deserializing.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The spec used to create a ManualVirtualMachines.
   */
   @versionClass(version1.class)
   @wsdlName("ManualVirtualMachinesSpec")
   @data
   class ManualVirtualMachinesSpec extends DynamicDataImpl {
      /**
       * ManualVirtualMachinesSpec keeps its own version, separate from ManualDesktopSpec.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * A MirageConfigurationOverrides value.
   */
   @versionClass(version1.class)
   @wsdlName("MirageConfigurationOverrides")
   @data
   class MirageConfigurationOverrides extends DynamicDataImpl {
      /**
       * Stream version for MirageConfigurationOverrides, which adds no fields.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The NetworkInterfaceCard settings.
   */
   @versionClass(version1.class)
   @wsdlName("NetworkInterfaceCardSettings")
   @data
   class NetworkInterfaceCardSettings extends DynamicDataImpl {
      /**
       * Fixed version for NetworkInterfaceCardSettings. Changing it breaks reading previously
       * stored forms.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The spec used to create a NetworkLabelAssignment.
   */
   @versionClass(version1.class)
   @wsdlName("NetworkLabelAssignmentSpec")
   @data
   class NetworkLabelAssignmentSpec extends DynamicDataImpl {
      /**
       * NetworkLabelAssignmentSpec has no declared fields; only inherited state is versioned.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The NoCustomization settings.
   */
   @versionClass(version1.class)
   @wsdlName("NoCustomizationSettings")
   @data
   class NoCustomizationSettings extends DynamicDataImpl {
      /**
       * Stream version for NoCustomizationSettings, even though the class declares no settings.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The NonPersistentDisk settings.
   */
   @versionClass(version1.class)
   @wsdlName("NonPersistentDiskSettings")
   @data
   class NonPersistentDiskSettings extends DynamicDataImpl {
      /**
       * NonPersistentDiskSettings is versioned separately from PersistentDiskSettings.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The PCoIPDisplay settings.
   */
   @versionClass(version1.class)
   @wsdlName("PCoIPDisplaySettings")
   @data
   class PCoIPDisplaySettings extends DynamicDataImpl {
      /**
       * Fixed version for PCoIPDisplaySettings, checked per class name.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The PartnerDesktop settings.
   */
   @versionClass(version1.class)
   @wsdlName("PartnerDesktopSettings")
   @data
   class PartnerDesktopSettings extends DynamicDataImpl {
      /**
       * Stream version for PartnerDesktopSettings, which adds no members.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The PatternNaming settings.
   */
   @versionClass(version1.class)
   @wsdlName("PatternNamingSettings")
   @data
   class PatternNamingSettings extends DynamicDataImpl {
      /**
       * PatternNamingSettings keeps its own version, apart from SpecificNamingSettings.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The PersistentDisk settings.
   */
   @versionClass(version1.class)
   @wsdlName("PersistentDiskSettings")
   @data
   class PersistentDiskSettings extends DynamicDataImpl {
      /**
       * Fixed version for PersistentDiskSettings within Desktop. Its class name differs from the
       * top-level PersistentDisk type.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The PushImage settings.
   */
   @versionClass(version1.class)
   @wsdlName("PushImageSettings")
   @data
   class PushImageSettings extends DynamicDataImpl {
      /**
       * Stream version for PushImageSettings; keep it at 1L unless compatibility is meant to
       * break.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The QuickprepCustomization settings.
   */
   @versionClass(version1.class)
   @wsdlName("QuickprepCustomizationSettings")
   @data
   class QuickprepCustomizationSettings extends DynamicDataImpl {
      /**
       * QuickprepCustomizationSettings is versioned apart from the Sysprep and Cloneprep settings
       * types.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The RDSDesktop data.
   */
   @versionClass(version1.class)
   @wsdlName("RDSDesktopData")
   @data
   class RDSDesktopData extends DynamicDataImpl {
      /**
       * Fixed version for RDSDesktopData, separate from RDSDesktopSpec.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The spec used to create a RDSDesktop.
   */
   @versionClass(version1.class)
   @wsdlName("RDSDesktopSpec")
   @data
   class RDSDesktopSpec extends DynamicDataImpl {
      /**
       * Stream version for RDSDesktopSpec, which declares no fields of its own.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The SpaceReclamation settings.
   */
   @versionClass(version1.class)
   @wsdlName("SpaceReclamationSettings")
   @data
   class SpaceReclamationSettings extends DynamicDataImpl {
      /**
       * SpaceReclamationSettings adds nothing, so this version guards only inherited state.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The SpecificNaming settings.
   */
   @versionClass(version1.class)
   @wsdlName("SpecificNamingSettings")
   @data
   class SpecificNamingSettings extends DynamicDataImpl {
      /**
       * Fixed version for SpecificNamingSettings, kept apart from SpecificNamingSpec.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The spec used to create a SpecificNaming.
   */
   @versionClass(version1.class)
   @wsdlName("SpecificNamingSpec")
   @data
   class SpecificNamingSpec extends DynamicDataImpl {
      /**
       * Stream version for SpecificNamingSpec, a distinct class from the settings variant.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * A SpecifiedName value.
   */
   @versionClass(version1.class)
   @wsdlName("SpecifiedName")
   @data
   class SpecifiedName extends DynamicDataImpl {
      /**
       * SpecifiedName declares no fields, so its serialized content is the inherited state alone.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The SysprepCustomization settings.
   */
   @versionClass(version1.class)
   @wsdlName("SysprepCustomizationSettings")
   @data
   class SysprepCustomizationSettings extends DynamicDataImpl {
      /**
       * Fixed version for SysprepCustomizationSettings.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * A UserAssignment value.
   */
   @versionClass(version1.class)
   @wsdlName("UserAssignment")
   @data
   class UserAssignment extends DynamicDataImpl {
      /**
       * Stream version for UserAssignment, independent of DesktopAssignmentData.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The ViewComposerStorage settings.
   */
   @versionClass(version1.class)
   @wsdlName("ViewComposerStorageSettings")
   @data
   class ViewComposerStorageSettings extends DynamicDataImpl {
      /**
       * ViewComposerStorageSettings keeps its own version at 1L.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The ViewStorageAccelerator settings.
   */
   @versionClass(version1.class)
   @wsdlName("ViewStorageAcceleratorSettings")
   @data
   class ViewStorageAcceleratorSettings extends DynamicDataImpl {
      /**
       * Fixed version for ViewStorageAcceleratorSettings, which adds no members.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The VirtualCenterDatastore settings.
   */
   @versionClass(version1.class)
   @wsdlName("VirtualCenterDatastoreSettings")
   @data
   class VirtualCenterDatastoreSettings extends DynamicDataImpl {
      /**
       * Stream version for VirtualCenterDatastoreSettings, one of several VirtualCenter settings
       * types.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The VirtualCenterManagedCommon settings.
   */
   @versionClass(version1.class)
   @wsdlName("VirtualCenterManagedCommonSettings")
   @data
   class VirtualCenterManagedCommonSettings extends DynamicDataImpl {
      /**
       * VirtualCenterManagedCommonSettings has its own version, separate from the other
       * VirtualCenter settings.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The VirtualCenterNetworking settings.
   */
   @versionClass(version1.class)
   @wsdlName("VirtualCenterNetworkingSettings")
   @data
   class VirtualCenterNetworkingSettings extends DynamicDataImpl {
      /**
       * Fixed version for VirtualCenterNetworkingSettings.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The VirtualCenterProvisioning data.
   */
   @versionClass(version1.class)
   @wsdlName("VirtualCenterProvisioningData")
   @data
   class VirtualCenterProvisioningData extends DynamicDataImpl {
      /**
       * Stream version for VirtualCenterProvisioningData, kept apart from the matching settings
       * type.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The VirtualCenterProvisioning settings.
   */
   @versionClass(version1.class)
   @wsdlName("VirtualCenterProvisioningSettings")
   @data
   class VirtualCenterProvisioningSettings extends DynamicDataImpl {
      /**
       * VirtualCenterProvisioningSettings is versioned independently of
       * VirtualCenterProvisioningData.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The VirtualCenterStorage settings.
   */
   @versionClass(version1.class)
   @wsdlName("VirtualCenterStorageSettings")
   @data
   class VirtualCenterStorageSettings extends DynamicDataImpl {
      /**
       * Fixed version for VirtualCenterStorageSettings.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The VirtualMachineNaming settings.
   */
   @versionClass(version1.class)
   @wsdlName("VirtualMachineNamingSettings")
   @data
   class VirtualMachineNamingSettings extends DynamicDataImpl {
      /**
       * Stream version for VirtualMachineNamingSettings, separate from VirtualMachineNamingSpec.
       */
      private static final long serialVersionUID = 1L;
   }

   /**
   * The spec used to create a VirtualMachineNaming.
   */
   @versionClass(version1.class)
   @wsdlName("VirtualMachineNamingSpec")
   @data
   class VirtualMachineNamingSpec extends DynamicDataImpl {
      /**
       * VirtualMachineNamingSpec keeps its own version; the value 1L is shared with siblings
       * without conflict.
       */
      private static final long serialVersionUID = 1L;
   }
}
