/*
 * Maps each fault bean class to a global XML element in the urn:internalvim25 namespace, so a JAXB
 * context built over this package can turn a fault detail element into the matching bean and write
 * the bean back out. The element's local name is the bean class name followed by Fault. JAXB reads
 * the @XmlElementDecl annotations when the context is created, and callers use a factory method to
 * wrap a bean before marshalling it as its element. Every method follows one pattern: it wraps the
 * given value in a JAXBElement that carries the element's QName, the bean's class and a null
 * scope. The only shared state is the namespace constant.
 */
package com.solbevo.vim25hic;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registry of the package's JAXB bindings. It declares the fault detail elements (&lt;XFault&gt;
 * holding an X bean) so a SOAP fault detail unmarshals to its fault bean through a context built
 * for this package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Namespace of every element declared here. The annotations and the QName built in each method
     * both read it, so changing it moves all elements together, and a fault detail in any other
     * namespace matches none of them.
     */
    private final static String NS = "urn:internalvim25";

    /**
     * The bean's own name already ends in Fault, so appending the suffix doubles it:
     * ActiveDirectoryFault becomes ActiveDirectoryFaultFault. The detail element must be spelled
     * exactly that way to be matched.
     */
    @XmlElementDecl(namespace = NS, name = "ActiveDirectoryFaultFault")
    public JAXBElement<ActiveDirectoryFault> createActiveDirectoryFaultFault(ActiveDirectoryFault value) {
        // The null third argument is the scope, so the element is global rather than local to some
        // enclosing type, which lets it appear directly as a detail child. The constructor rejects
        // a null name or declared type, and neither can occur here.
        return new JAXBElement<ActiveDirectoryFault>(new QName(NS, "ActiveDirectoryFaultFault"), ActiveDirectoryFault.class, null, value);
    }

    /**
     * This bean name lacks the Fault ending, so only one suffix is added: AgentInstallFailed maps
     * to AgentInstallFailedFault.
     */
    @XmlElementDecl(namespace = NS, name = "AgentInstallFailedFault")
    public JAXBElement<AgentInstallFailed> createAgentInstallFailedFault(AgentInstallFailed value) {
        // The Class argument must agree with the type parameter, because the constructor takes a
        // Class of that same type. The compiler refuses a mismatch, so a copied line with a stale
        // class name will not build.
        return new JAXBElement<AgentInstallFailed>(new QName(NS, "AgentInstallFailedFault"), AgentInstallFailed.class, null, value);
    }

    /**
     * JAXB finds this mapping through the annotation, not the method name. Renaming the method
     * leaves unmarshalling unchanged, while editing the name attribute changes which XML element
     * is recognised.
     */
    @XmlElementDecl(namespace = NS, name = "AlreadyExistsFault")
    public JAXBElement<AlreadyExists> createAlreadyExistsFault(AlreadyExists value) {
        // Each call makes a new wrapper and nothing is cached, so two calls with the same bean
        // give two distinct JAXBElement objects that share that bean.
        return new JAXBElement<AlreadyExists>(new QName(NS, "AlreadyExistsFault"), AlreadyExists.class, null, value);
    }

    /**
     * The name attribute here and the string passed to QName below must stay identical. If they
     * drift apart, an element written from this method would carry a tag that the context does not
     * map back to AlreadyUpgraded.
     */
    @XmlElementDecl(namespace = NS, name = "AlreadyUpgradedFault")
    public JAXBElement<AlreadyUpgraded> createAlreadyUpgradedFault(AlreadyUpgraded value) {
        // JAXBElement accepts a null value; isNil then reports true and the element is written as
        // nil instead of the call failing.
        return new JAXBElement<AlreadyUpgraded>(new QName(NS, "AlreadyUpgradedFault"), AlreadyUpgraded.class, null, value);
    }

    /**
     * Declarations are kept in sorted order of element name, so AnswerFileUpdateFailedFault
     * follows AlreadyUpgradedFault. A new fault belongs at its sorted position, though JAXB itself
     * does not depend on the order.
     */
    @XmlElementDecl(namespace = NS, name = "AnswerFileUpdateFailedFault")
    public JAXBElement<AnswerFileUpdateFailed> createAnswerFileUpdateFailedFault(AnswerFileUpdateFailed value) {
        return new JAXBElement<AnswerFileUpdateFailed>(new QName(NS, "AnswerFileUpdateFailedFault"), AnswerFileUpdateFailed.class, null, value);
    }

    /**
     * Local names are compared case-sensitively, so a detail named authMinimumAdminPermissionFault
     * would not resolve to this bean.
     */
    @XmlElementDecl(namespace = NS, name = "AuthMinimumAdminPermissionFault")
    public JAXBElement<AuthMinimumAdminPermission> createAuthMinimumAdminPermissionFault(AuthMinimumAdminPermission value) {
        return new JAXBElement<AuthMinimumAdminPermission>(new QName(NS, "AuthMinimumAdminPermissionFault"), AuthMinimumAdminPermission.class, null, value);
    }

    /**
     * When no xsi:type attribute names a different known class, getValue on an unmarshalled
     * element of this name returns an instance of the declared type given here.
     */
    @XmlElementDecl(namespace = NS, name = "BackupBlobWriteFailureFault")
    public JAXBElement<BackupBlobWriteFailure> createBackupBlobWriteFailureFault(BackupBlobWriteFailure value) {
        return new JAXBElement<BackupBlobWriteFailure>(new QName(NS, "BackupBlobWriteFailureFault"), BackupBlobWriteFailure.class, null, value);
    }

    /**
     * CannotAccessFile maps to CannotAccessFileFault. The related beans below have separate
     * elements, so each class is reached only through its own name.
     */
    @XmlElementDecl(namespace = NS, name = "CannotAccessFileFault")
    public JAXBElement<CannotAccessFile> createCannotAccessFileFault(CannotAccessFile value) {
        return new JAXBElement<CannotAccessFile>(new QName(NS, "CannotAccessFileFault"), CannotAccessFile.class, null, value);
    }

    /**
     * CannotAccessLocalSource takes a single suffix, giving CannotAccessLocalSourceFault.
     */
    @XmlElementDecl(namespace = NS, name = "CannotAccessLocalSourceFault")
    public JAXBElement<CannotAccessLocalSource> createCannotAccessLocalSourceFault(CannotAccessLocalSource value) {
        return new JAXBElement<CannotAccessLocalSource>(new QName(NS, "CannotAccessLocalSourceFault"), CannotAccessLocalSource.class, null, value);
    }

    /**
     * As with the other file faults, the element name is the only link to CannotCreateFile; no
     * hierarchy lookup picks it.
     */
    @XmlElementDecl(namespace = NS, name = "CannotCreateFileFault")
    public JAXBElement<CannotCreateFile> createCannotCreateFileFault(CannotCreateFile value) {
        return new JAXBElement<CannotCreateFile>(new QName(NS, "CannotCreateFileFault"), CannotCreateFile.class, null, value);
    }

    /**
     * ConcurrentAccess gets one suffix, giving ConcurrentAccessFault.
     */
    @XmlElementDecl(namespace = NS, name = "ConcurrentAccessFault")
    public JAXBElement<ConcurrentAccess> createConcurrentAccessFault(ConcurrentAccess value) {
        return new JAXBElement<ConcurrentAccess>(new QName(NS, "ConcurrentAccessFault"), ConcurrentAccess.class, null, value);
    }

    /**
     * ConflictingConfiguration maps to ConflictingConfigurationFault; the QName string below
     * repeats that literal rather than deriving it.
     */
    @XmlElementDecl(namespace = NS, name = "ConflictingConfigurationFault")
    public JAXBElement<ConflictingConfiguration> createConflictingConfigurationFault(ConflictingConfiguration value) {
        return new JAXBElement<ConflictingConfiguration>(new QName(NS, "ConflictingConfigurationFault"), ConflictingConfiguration.class, null, value);
    }

    /**
     * Another doubled name: CustomizationFault plus Fault gives CustomizationFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "CustomizationFaultFault")
    public JAXBElement<CustomizationFault> createCustomizationFaultFault(CustomizationFault value) {
        return new JAXBElement<CustomizationFault>(new QName(NS, "CustomizationFaultFault"), CustomizationFault.class, null, value);
    }

    /**
     * DasConfigFault likewise becomes DasConfigFaultFault, and a detail spelled DasConfigFault
     * alone would match nothing here.
     */
    @XmlElementDecl(namespace = NS, name = "DasConfigFaultFault")
    public JAXBElement<DasConfigFault> createDasConfigFaultFault(DasConfigFault value) {
        return new JAXBElement<DasConfigFault>(new QName(NS, "DasConfigFaultFault"), DasConfigFault.class, null, value);
    }

    /**
     * DatacenterMismatch maps to DatacenterMismatchFault in the shared namespace.
     */
    @XmlElementDecl(namespace = NS, name = "DatacenterMismatchFault")
    public JAXBElement<DatacenterMismatch> createDatacenterMismatchFault(DatacenterMismatch value) {
        return new JAXBElement<DatacenterMismatch>(new QName(NS, "DatacenterMismatchFault"), DatacenterMismatch.class, null, value);
    }

    /**
     * The long element name DatastoreNotWritableOnHostFault must appear identically in both the
     * annotation and the QName literal.
     */
    @XmlElementDecl(namespace = NS, name = "DatastoreNotWritableOnHostFault")
    public JAXBElement<DatastoreNotWritableOnHost> createDatastoreNotWritableOnHostFault(DatastoreNotWritableOnHost value) {
        return new JAXBElement<DatastoreNotWritableOnHost>(new QName(NS, "DatastoreNotWritableOnHostFault"), DatastoreNotWritableOnHost.class, null, value);
    }

    /**
     * DeviceNotFound maps to DeviceNotFoundFault; the value is passed through unchanged into the
     * wrapper.
     */
    @XmlElementDecl(namespace = NS, name = "DeviceNotFoundFault")
    public JAXBElement<DeviceNotFound> createDeviceNotFoundFault(DeviceNotFound value) {
        return new JAXBElement<DeviceNotFound>(new QName(NS, "DeviceNotFoundFault"), DeviceNotFound.class, null, value);
    }

    /**
     * DeviceUnsupportedForVmVersion keeps its mixed case exactly in
     * DeviceUnsupportedForVmVersionFault.
     */
    @XmlElementDecl(namespace = NS, name = "DeviceUnsupportedForVmVersionFault")
    public JAXBElement<DeviceUnsupportedForVmVersion> createDeviceUnsupportedForVmVersionFault(DeviceUnsupportedForVmVersion value) {
        return new JAXBElement<DeviceUnsupportedForVmVersion>(new QName(NS, "DeviceUnsupportedForVmVersionFault"), DeviceUnsupportedForVmVersion.class, null, value);
    }

    /**
     * DisallowedMigrationDeviceAttached maps to DisallowedMigrationDeviceAttachedFault.
     */
    @XmlElementDecl(namespace = NS, name = "DisallowedMigrationDeviceAttachedFault")
    public JAXBElement<DisallowedMigrationDeviceAttached> createDisallowedMigrationDeviceAttachedFault(DisallowedMigrationDeviceAttached value) {
        return new JAXBElement<DisallowedMigrationDeviceAttached>(new QName(NS, "DisallowedMigrationDeviceAttachedFault"), DisallowedMigrationDeviceAttached.class, null, value);
    }

    /**
     * DisallowedOperationOnFailoverHost maps to DisallowedOperationOnFailoverHostFault, sorted
     * after the other Disallowed entry because M comes before O.
     */
    @XmlElementDecl(namespace = NS, name = "DisallowedOperationOnFailoverHostFault")
    public JAXBElement<DisallowedOperationOnFailoverHost> createDisallowedOperationOnFailoverHostFault(DisallowedOperationOnFailoverHost value) {
        return new JAXBElement<DisallowedOperationOnFailoverHost>(new QName(NS, "DisallowedOperationOnFailoverHostFault"), DisallowedOperationOnFailoverHost.class, null, value);
    }

    /**
     * DuplicateName maps to DuplicateNameFault.
     */
    @XmlElementDecl(namespace = NS, name = "DuplicateNameFault")
    public JAXBElement<DuplicateName> createDuplicateNameFault(DuplicateName value) {
        return new JAXBElement<DuplicateName>(new QName(NS, "DuplicateNameFault"), DuplicateName.class, null, value);
    }

    /**
     * DvsFault doubles to DvsFaultFault, while DvsNotAuthorized below takes a single suffix.
     */
    @XmlElementDecl(namespace = NS, name = "DvsFaultFault")
    public JAXBElement<DvsFault> createDvsFaultFault(DvsFault value) {
        return new JAXBElement<DvsFault>(new QName(NS, "DvsFaultFault"), DvsFault.class, null, value);
    }

    /**
     * DvsNotAuthorized maps to DvsNotAuthorizedFault.
     */
    @XmlElementDecl(namespace = NS, name = "DvsNotAuthorizedFault")
    public JAXBElement<DvsNotAuthorized> createDvsNotAuthorizedFault(DvsNotAuthorized value) {
        return new JAXBElement<DvsNotAuthorized>(new QName(NS, "DvsNotAuthorizedFault"), DvsNotAuthorized.class, null, value);
    }

    /**
     * The sort is by character code, so upper-case EVC comes after Dvs (V sorts before v) but
     * still ahead of Fcoe. EVCAdmissionFailed maps to EVCAdmissionFailedFault.
     */
    @XmlElementDecl(namespace = NS, name = "EVCAdmissionFailedFault")
    public JAXBElement<EVCAdmissionFailed> createEVCAdmissionFailedFault(EVCAdmissionFailed value) {
        return new JAXBElement<EVCAdmissionFailed>(new QName(NS, "EVCAdmissionFailedFault"), EVCAdmissionFailed.class, null, value);
    }

    /**
     * EVCConfigFault doubles to EVCConfigFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "EVCConfigFaultFault")
    public JAXBElement<EVCConfigFault> createEVCConfigFaultFault(EVCConfigFault value) {
        return new JAXBElement<EVCConfigFault>(new QName(NS, "EVCConfigFaultFault"), EVCConfigFault.class, null, value);
    }

    /**
     * Fault in the middle of the name does not count; only the trailing suffix is added, so
     * FcoeFaultPnicHasNoPortSet maps to FcoeFaultPnicHasNoPortSetFault.
     */
    @XmlElementDecl(namespace = NS, name = "FcoeFaultPnicHasNoPortSetFault")
    public JAXBElement<FcoeFaultPnicHasNoPortSet> createFcoeFaultPnicHasNoPortSetFault(FcoeFaultPnicHasNoPortSet value) {
        return new JAXBElement<FcoeFaultPnicHasNoPortSet>(new QName(NS, "FcoeFaultPnicHasNoPortSetFault"), FcoeFaultPnicHasNoPortSet.class, null, value);
    }

    /**
     * FileAlreadyExists maps to FileAlreadyExistsFault.
     */
    @XmlElementDecl(namespace = NS, name = "FileAlreadyExistsFault")
    public JAXBElement<FileAlreadyExists> createFileAlreadyExistsFault(FileAlreadyExists value) {
        return new JAXBElement<FileAlreadyExists>(new QName(NS, "FileAlreadyExistsFault"), FileAlreadyExists.class, null, value);
    }

    /**
     * FileFault doubles to FileFaultFault, a separate element from the more specific file faults
     * around it. Which bean is produced follows the element name, not any relation between the
     * classes.
     */
    @XmlElementDecl(namespace = NS, name = "FileFaultFault")
    public JAXBElement<FileFault> createFileFaultFault(FileFault value) {
        return new JAXBElement<FileFault>(new QName(NS, "FileFaultFault"), FileFault.class, null, value);
    }

    /**
     * FileLocked maps to FileLockedFault.
     */
    @XmlElementDecl(namespace = NS, name = "FileLockedFault")
    public JAXBElement<FileLocked> createFileLockedFault(FileLocked value) {
        return new JAXBElement<FileLocked>(new QName(NS, "FileLockedFault"), FileLocked.class, null, value);
    }

    /**
     * FileNotFound maps to FileNotFoundFault.
     */
    @XmlElementDecl(namespace = NS, name = "FileNotFoundFault")
    public JAXBElement<FileNotFound> createFileNotFoundFault(FileNotFound value) {
        return new JAXBElement<FileNotFound>(new QName(NS, "FileNotFoundFault"), FileNotFound.class, null, value);
    }

    /**
     * FilterInUse maps to FilterInUseFault.
     */
    @XmlElementDecl(namespace = NS, name = "FilterInUseFault")
    public JAXBElement<FilterInUse> createFilterInUseFault(FilterInUse value) {
        return new JAXBElement<FilterInUse>(new QName(NS, "FilterInUseFault"), FilterInUse.class, null, value);
    }

    /**
     * GuestOperationsFault doubles to GuestOperationsFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "GuestOperationsFaultFault")
    public JAXBElement<GuestOperationsFault> createGuestOperationsFaultFault(GuestOperationsFault value) {
        return new JAXBElement<GuestOperationsFault>(new QName(NS, "GuestOperationsFaultFault"), GuestOperationsFault.class, null, value);
    }

    /**
     * GuestPermissionDenied maps to GuestPermissionDeniedFault.
     */
    @XmlElementDecl(namespace = NS, name = "GuestPermissionDeniedFault")
    public JAXBElement<GuestPermissionDenied> createGuestPermissionDeniedFault(GuestPermissionDenied value) {
        return new JAXBElement<GuestPermissionDenied>(new QName(NS, "GuestPermissionDeniedFault"), GuestPermissionDenied.class, null, value);
    }

    /**
     * HostConfigFailed maps to HostConfigFailedFault. Its neighbour HostConfigFault below differs
     * by a few letters, and each resolves only to its own class.
     */
    @XmlElementDecl(namespace = NS, name = "HostConfigFailedFault")
    public JAXBElement<HostConfigFailed> createHostConfigFailedFault(HostConfigFailed value) {
        return new JAXBElement<HostConfigFailed>(new QName(NS, "HostConfigFailedFault"), HostConfigFailed.class, null, value);
    }

    /**
     * HostConfigFault doubles to HostConfigFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "HostConfigFaultFault")
    public JAXBElement<HostConfigFault> createHostConfigFaultFault(HostConfigFault value) {
        return new JAXBElement<HostConfigFault>(new QName(NS, "HostConfigFaultFault"), HostConfigFault.class, null, value);
    }

    /**
     * HostConnectFault doubles to HostConnectFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "HostConnectFaultFault")
    public JAXBElement<HostConnectFault> createHostConnectFaultFault(HostConnectFault value) {
        return new JAXBElement<HostConnectFault>(new QName(NS, "HostConnectFaultFault"), HostConnectFault.class, null, value);
    }

    /**
     * HostIncompatibleForRecordReplay maps to HostIncompatibleForRecordReplayFault.
     */
    @XmlElementDecl(namespace = NS, name = "HostIncompatibleForRecordReplayFault")
    public JAXBElement<HostIncompatibleForRecordReplay> createHostIncompatibleForRecordReplayFault(HostIncompatibleForRecordReplay value) {
        return new JAXBElement<HostIncompatibleForRecordReplay>(new QName(NS, "HostIncompatibleForRecordReplayFault"), HostIncompatibleForRecordReplay.class, null, value);
    }

    /**
     * HostPowerOpFailed maps to HostPowerOpFailedFault.
     */
    @XmlElementDecl(namespace = NS, name = "HostPowerOpFailedFault")
    public JAXBElement<HostPowerOpFailed> createHostPowerOpFailedFault(HostPowerOpFailed value) {
        return new JAXBElement<HostPowerOpFailed>(new QName(NS, "HostPowerOpFailedFault"), HostPowerOpFailed.class, null, value);
    }

    /**
     * HostSpecificationOperationFailed maps to HostSpecificationOperationFailedFault.
     */
    @XmlElementDecl(namespace = NS, name = "HostSpecificationOperationFailedFault")
    public JAXBElement<HostSpecificationOperationFailed> createHostSpecificationOperationFailedFault(HostSpecificationOperationFailed value) {
        return new JAXBElement<HostSpecificationOperationFailed>(new QName(NS, "HostSpecificationOperationFailedFault"), HostSpecificationOperationFailed.class, null, value);
    }

    /**
     * HttpFault doubles to HttpFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "HttpFaultFault")
    public JAXBElement<HttpFault> createHttpFaultFault(HttpFault value) {
        return new JAXBElement<HttpFault>(new QName(NS, "HttpFaultFault"), HttpFault.class, null, value);
    }

    /**
     * Under character-code order IORM sorts before Inaccessible, because upper-case O precedes
     * lower-case n. IORMNotSupportedHostOnDatastore maps to IORMNotSupportedHostOnDatastoreFault.
     */
    @XmlElementDecl(namespace = NS, name = "IORMNotSupportedHostOnDatastoreFault")
    public JAXBElement<IORMNotSupportedHostOnDatastore> createIORMNotSupportedHostOnDatastoreFault(IORMNotSupportedHostOnDatastore value) {
        return new JAXBElement<IORMNotSupportedHostOnDatastore>(new QName(NS, "IORMNotSupportedHostOnDatastoreFault"), IORMNotSupportedHostOnDatastore.class, null, value);
    }

    /**
     * InaccessibleDatastore maps to InaccessibleDatastoreFault.
     */
    @XmlElementDecl(namespace = NS, name = "InaccessibleDatastoreFault")
    public JAXBElement<InaccessibleDatastore> createInaccessibleDatastoreFault(InaccessibleDatastore value) {
        return new JAXBElement<InaccessibleDatastore>(new QName(NS, "InaccessibleDatastoreFault"), InaccessibleDatastore.class, null, value);
    }

    /**
     * InaccessibleVFlashSource keeps its internal capitals in InaccessibleVFlashSourceFault.
     */
    @XmlElementDecl(namespace = NS, name = "InaccessibleVFlashSourceFault")
    public JAXBElement<InaccessibleVFlashSource> createInaccessibleVFlashSourceFault(InaccessibleVFlashSource value) {
        return new JAXBElement<InaccessibleVFlashSource>(new QName(NS, "InaccessibleVFlashSourceFault"), InaccessibleVFlashSource.class, null, value);
    }

    /**
     * InsufficientResourcesFault doubles to InsufficientResourcesFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "InsufficientResourcesFaultFault")
    public JAXBElement<InsufficientResourcesFault> createInsufficientResourcesFaultFault(InsufficientResourcesFault value) {
        return new JAXBElement<InsufficientResourcesFault>(new QName(NS, "InsufficientResourcesFaultFault"), InsufficientResourcesFault.class, null, value);
    }

    /**
     * InvalidArgument maps to InvalidArgumentFault. It opens the run of Invalid entries, which
     * stay in sorted order.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidArgumentFault")
    public JAXBElement<InvalidArgument> createInvalidArgumentFault(InvalidArgument value) {
        return new JAXBElement<InvalidArgument>(new QName(NS, "InvalidArgumentFault"), InvalidArgument.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "InvalidBundleFault")
    public JAXBElement<InvalidBundle> createInvalidBundleFault(InvalidBundle value) {
        return new JAXBElement<InvalidBundle>(new QName(NS, "InvalidBundleFault"), InvalidBundle.class, null, value);
    }

    /**
     * InvalidCollectorVersion maps to InvalidCollectorVersionFault.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidCollectorVersionFault")
    public JAXBElement<InvalidCollectorVersion> createInvalidCollectorVersionFault(InvalidCollectorVersion value) {
        return new JAXBElement<InvalidCollectorVersion>(new QName(NS, "InvalidCollectorVersionFault"), InvalidCollectorVersion.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "InvalidControllerFault")
    public JAXBElement<InvalidController> createInvalidControllerFault(InvalidController value) {
        return new JAXBElement<InvalidController>(new QName(NS, "InvalidControllerFault"), InvalidController.class, null, value);
    }

    /**
     * InvalidDatastore maps to InvalidDatastoreFault. InvalidDatastorePath below has its own
     * element, and a partial name never matches.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidDatastoreFault")
    public JAXBElement<InvalidDatastore> createInvalidDatastoreFault(InvalidDatastore value) {
        return new JAXBElement<InvalidDatastore>(new QName(NS, "InvalidDatastoreFault"), InvalidDatastore.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "InvalidDatastorePathFault")
    public JAXBElement<InvalidDatastorePath> createInvalidDatastorePathFault(InvalidDatastorePath value) {
        return new JAXBElement<InvalidDatastorePath>(new QName(NS, "InvalidDatastorePathFault"), InvalidDatastorePath.class, null, value);
    }

    /**
     * InvalidDiskFormat maps to InvalidDiskFormatFault.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidDiskFormatFault")
    public JAXBElement<InvalidDiskFormat> createInvalidDiskFormatFault(InvalidDiskFormat value) {
        return new JAXBElement<InvalidDiskFormat>(new QName(NS, "InvalidDiskFormatFault"), InvalidDiskFormat.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "InvalidEventFault")
    public JAXBElement<InvalidEvent> createInvalidEventFault(InvalidEvent value) {
        return new JAXBElement<InvalidEvent>(new QName(NS, "InvalidEventFault"), InvalidEvent.class, null, value);
    }

    /**
     * InvalidFolder maps to InvalidFolderFault.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidFolderFault")
    public JAXBElement<InvalidFolder> createInvalidFolderFault(InvalidFolder value) {
        return new JAXBElement<InvalidFolder>(new QName(NS, "InvalidFolderFault"), InvalidFolder.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "InvalidGuestLoginFault")
    public JAXBElement<InvalidGuestLogin> createInvalidGuestLoginFault(InvalidGuestLogin value) {
        return new JAXBElement<InvalidGuestLogin>(new QName(NS, "InvalidGuestLoginFault"), InvalidGuestLogin.class, null, value);
    }

    /**
     * InvalidHostState maps to InvalidHostStateFault.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidHostStateFault")
    public JAXBElement<InvalidHostState> createInvalidHostStateFault(InvalidHostState value) {
        return new JAXBElement<InvalidHostState>(new QName(NS, "InvalidHostStateFault"), InvalidHostState.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "InvalidIpmiLoginInfoFault")
    public JAXBElement<InvalidIpmiLoginInfo> createInvalidIpmiLoginInfoFault(InvalidIpmiLoginInfo value) {
        return new JAXBElement<InvalidIpmiLoginInfo>(new QName(NS, "InvalidIpmiLoginInfoFault"), InvalidIpmiLoginInfo.class, null, value);
    }

    /**
     * InvalidIpmiMacAddress maps to InvalidIpmiMacAddressFault, after InvalidIpmiLoginInfo because
     * L precedes M.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidIpmiMacAddressFault")
    public JAXBElement<InvalidIpmiMacAddress> createInvalidIpmiMacAddressFault(InvalidIpmiMacAddress value) {
        return new JAXBElement<InvalidIpmiMacAddress>(new QName(NS, "InvalidIpmiMacAddressFault"), InvalidIpmiMacAddress.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "InvalidLicenseFault")
    public JAXBElement<InvalidLicense> createInvalidLicenseFault(InvalidLicense value) {
        return new JAXBElement<InvalidLicense>(new QName(NS, "InvalidLicenseFault"), InvalidLicense.class, null, value);
    }

    /**
     * InvalidLocale maps to InvalidLocaleFault.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidLocaleFault")
    public JAXBElement<InvalidLocale> createInvalidLocaleFault(InvalidLocale value) {
        return new JAXBElement<InvalidLocale>(new QName(NS, "InvalidLocaleFault"), InvalidLocale.class, null, value);
    }

    /**
     * InvalidLogin maps to InvalidLoginFault; case matters, so invalidLoginFault would not match.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidLoginFault")
    public JAXBElement<InvalidLogin> createInvalidLoginFault(InvalidLogin value) {
        return new JAXBElement<InvalidLogin>(new QName(NS, "InvalidLoginFault"), InvalidLogin.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "InvalidNameFault")
    public JAXBElement<InvalidName> createInvalidNameFault(InvalidName value) {
        return new JAXBElement<InvalidName>(new QName(NS, "InvalidNameFault"), InvalidName.class, null, value);
    }

    /**
     * InvalidPowerState maps to InvalidPowerStateFault.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidPowerStateFault")
    public JAXBElement<InvalidPowerState> createInvalidPowerStateFault(InvalidPowerState value) {
        return new JAXBElement<InvalidPowerState>(new QName(NS, "InvalidPowerStateFault"), InvalidPowerState.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "InvalidPrivilegeFault")
    public JAXBElement<InvalidPrivilege> createInvalidPrivilegeFault(InvalidPrivilege value) {
        return new JAXBElement<InvalidPrivilege>(new QName(NS, "InvalidPrivilegeFault"), InvalidPrivilege.class, null, value);
    }

    /**
     * InvalidProperty maps to InvalidPropertyFault.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidPropertyFault")
    public JAXBElement<InvalidProperty> createInvalidPropertyFault(InvalidProperty value) {
        return new JAXBElement<InvalidProperty>(new QName(NS, "InvalidPropertyFault"), InvalidProperty.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "InvalidRequestFault")
    public JAXBElement<InvalidRequest> createInvalidRequestFault(InvalidRequest value) {
        return new JAXBElement<InvalidRequest>(new QName(NS, "InvalidRequestFault"), InvalidRequest.class, null, value);
    }

    /**
     * InvalidState maps to InvalidStateFault.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidStateFault")
    public JAXBElement<InvalidState> createInvalidStateFault(InvalidState value) {
        return new JAXBElement<InvalidState>(new QName(NS, "InvalidStateFault"), InvalidState.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "InvalidTicketFault")
    public JAXBElement<InvalidTicket> createInvalidTicketFault(InvalidTicket value) {
        return new JAXBElement<InvalidTicket>(new QName(NS, "InvalidTicketFault"), InvalidTicket.class, null, value);
    }

    /**
     * InvalidType maps to InvalidTypeFault. It closes the Invalid run before the Iscsi entries.
     */
    @XmlElementDecl(namespace = NS, name = "InvalidTypeFault")
    public JAXBElement<InvalidType> createInvalidTypeFault(InvalidType value) {
        return new JAXBElement<InvalidType>(new QName(NS, "InvalidTypeFault"), InvalidType.class, null, value);
    }

    /**
     * IscsiFault doubles to IscsiFaultFault. The Iscsi entries that follow carry Fault mid-name
     * and get only one suffix.
     */
    @XmlElementDecl(namespace = NS, name = "IscsiFaultFault")
    public JAXBElement<IscsiFault> createIscsiFaultFault(IscsiFault value) {
        return new JAXBElement<IscsiFault>(new QName(NS, "IscsiFaultFault"), IscsiFault.class, null, value);
    }

    /**
     * IscsiFaultInvalidVnic maps to IscsiFaultInvalidVnicFault, with no doubling since its name
     * does not end in Fault.
     */
    @XmlElementDecl(namespace = NS, name = "IscsiFaultInvalidVnicFault")
    public JAXBElement<IscsiFaultInvalidVnic> createIscsiFaultInvalidVnicFault(IscsiFaultInvalidVnic value) {
        return new JAXBElement<IscsiFaultInvalidVnic>(new QName(NS, "IscsiFaultInvalidVnicFault"), IscsiFaultInvalidVnic.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "IscsiFaultVnicAlreadyBoundFault")
    public JAXBElement<IscsiFaultVnicAlreadyBound> createIscsiFaultVnicAlreadyBoundFault(IscsiFaultVnicAlreadyBound value) {
        return new JAXBElement<IscsiFaultVnicAlreadyBound>(new QName(NS, "IscsiFaultVnicAlreadyBoundFault"), IscsiFaultVnicAlreadyBound.class, null, value);
    }

    /**
     * IscsiFaultVnicHasActivePaths maps to IscsiFaultVnicHasActivePathsFault.
     */
    @XmlElementDecl(namespace = NS, name = "IscsiFaultVnicHasActivePathsFault")
    public JAXBElement<IscsiFaultVnicHasActivePaths> createIscsiFaultVnicHasActivePathsFault(IscsiFaultVnicHasActivePaths value) {
        return new JAXBElement<IscsiFaultVnicHasActivePaths>(new QName(NS, "IscsiFaultVnicHasActivePathsFault"), IscsiFaultVnicHasActivePaths.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "IscsiFaultVnicHasMultipleUplinksFault")
    public JAXBElement<IscsiFaultVnicHasMultipleUplinks> createIscsiFaultVnicHasMultipleUplinksFault(IscsiFaultVnicHasMultipleUplinks value) {
        return new JAXBElement<IscsiFaultVnicHasMultipleUplinks>(new QName(NS, "IscsiFaultVnicHasMultipleUplinksFault"), IscsiFaultVnicHasMultipleUplinks.class, null, value);
    }

    /**
     * IscsiFaultVnicHasNoUplinks maps to IscsiFaultVnicHasNoUplinksFault.
     */
    @XmlElementDecl(namespace = NS, name = "IscsiFaultVnicHasNoUplinksFault")
    public JAXBElement<IscsiFaultVnicHasNoUplinks> createIscsiFaultVnicHasNoUplinksFault(IscsiFaultVnicHasNoUplinks value) {
        return new JAXBElement<IscsiFaultVnicHasNoUplinks>(new QName(NS, "IscsiFaultVnicHasNoUplinksFault"), IscsiFaultVnicHasNoUplinks.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "IscsiFaultVnicHasWrongUplinkFault")
    public JAXBElement<IscsiFaultVnicHasWrongUplink> createIscsiFaultVnicHasWrongUplinkFault(IscsiFaultVnicHasWrongUplink value) {
        return new JAXBElement<IscsiFaultVnicHasWrongUplink>(new QName(NS, "IscsiFaultVnicHasWrongUplinkFault"), IscsiFaultVnicHasWrongUplink.class, null, value);
    }

    /**
     * IscsiFaultVnicIsLastPath maps to IscsiFaultVnicIsLastPathFault.
     */
    @XmlElementDecl(namespace = NS, name = "IscsiFaultVnicIsLastPathFault")
    public JAXBElement<IscsiFaultVnicIsLastPath> createIscsiFaultVnicIsLastPathFault(IscsiFaultVnicIsLastPath value) {
        return new JAXBElement<IscsiFaultVnicIsLastPath>(new QName(NS, "IscsiFaultVnicIsLastPathFault"), IscsiFaultVnicIsLastPath.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "IscsiFaultVnicNotBoundFault")
    public JAXBElement<IscsiFaultVnicNotBound> createIscsiFaultVnicNotBoundFault(IscsiFaultVnicNotBound value) {
        return new JAXBElement<IscsiFaultVnicNotBound>(new QName(NS, "IscsiFaultVnicNotBoundFault"), IscsiFaultVnicNotBound.class, null, value);
    }

    /**
     * IscsiFaultVnicNotFound maps to IscsiFaultVnicNotFoundFault and closes the Iscsi run.
     */
    @XmlElementDecl(namespace = NS, name = "IscsiFaultVnicNotFoundFault")
    public JAXBElement<IscsiFaultVnicNotFound> createIscsiFaultVnicNotFoundFault(IscsiFaultVnicNotFound value) {
        return new JAXBElement<IscsiFaultVnicNotFound>(new QName(NS, "IscsiFaultVnicNotFoundFault"), IscsiFaultVnicNotFound.class, null, value);
    }

    /**
     * KeyNotFound maps to KeyNotFoundFault.
     */
    @XmlElementDecl(namespace = NS, name = "KeyNotFoundFault")
    public JAXBElement<KeyNotFound> createKeyNotFoundFault(KeyNotFound value) {
        return new JAXBElement<KeyNotFound>(new QName(NS, "KeyNotFoundFault"), KeyNotFound.class, null, value);
    }

    /**
     * LeaseFault doubles to LeaseFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "LeaseFaultFault")
    public JAXBElement<LeaseFault> createLeaseFaultFault(LeaseFault value) {
        return new JAXBElement<LeaseFault>(new QName(NS, "LeaseFaultFault"), LeaseFault.class, null, value);
    }

    /**
     * LibraryFault doubles to LibraryFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "LibraryFaultFault")
    public JAXBElement<LibraryFault> createLibraryFaultFault(LibraryFault value) {
        return new JAXBElement<LibraryFault>(new QName(NS, "LibraryFaultFault"), LibraryFault.class, null, value);
    }

    /**
     * LicenseAssignmentFailed maps to LicenseAssignmentFailedFault.
     */
    @XmlElementDecl(namespace = NS, name = "LicenseAssignmentFailedFault")
    public JAXBElement<LicenseAssignmentFailed> createLicenseAssignmentFailedFault(LicenseAssignmentFailed value) {
        return new JAXBElement<LicenseAssignmentFailed>(new QName(NS, "LicenseAssignmentFailedFault"), LicenseAssignmentFailed.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "LicenseEntityAlreadyExistsFault")
    public JAXBElement<LicenseEntityAlreadyExists> createLicenseEntityAlreadyExistsFault(LicenseEntityAlreadyExists value) {
        return new JAXBElement<LicenseEntityAlreadyExists>(new QName(NS, "LicenseEntityAlreadyExistsFault"), LicenseEntityAlreadyExists.class, null, value);
    }

    /**
     * LicenseEntityNotFound maps to LicenseEntityNotFoundFault.
     */
    @XmlElementDecl(namespace = NS, name = "LicenseEntityNotFoundFault")
    public JAXBElement<LicenseEntityNotFound> createLicenseEntityNotFoundFault(LicenseEntityNotFound value) {
        return new JAXBElement<LicenseEntityNotFound>(new QName(NS, "LicenseEntityNotFoundFault"), LicenseEntityNotFound.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "LicenseServerUnavailableFault")
    public JAXBElement<LicenseServerUnavailable> createLicenseServerUnavailableFault(LicenseServerUnavailable value) {
        return new JAXBElement<LicenseServerUnavailable>(new QName(NS, "LicenseServerUnavailableFault"), LicenseServerUnavailable.class, null, value);
    }

    /**
     * LimitExceeded maps to LimitExceededFault.
     */
    @XmlElementDecl(namespace = NS, name = "LimitExceededFault")
    public JAXBElement<LimitExceeded> createLimitExceededFault(LimitExceeded value) {
        return new JAXBElement<LimitExceeded>(new QName(NS, "LimitExceededFault"), LimitExceeded.class, null, value);
    }

    /**
     * LogBundlingFailed maps to LogBundlingFailedFault.
     */
    @XmlElementDecl(namespace = NS, name = "LogBundlingFailedFault")
    public JAXBElement<LogBundlingFailed> createLogBundlingFailedFault(LogBundlingFailed value) {
        return new JAXBElement<LogBundlingFailed>(new QName(NS, "LogBundlingFailedFault"), LogBundlingFailed.class, null, value);
    }

    /**
     * ManagedObjectNotFound maps to ManagedObjectNotFoundFault.
     */
    @XmlElementDecl(namespace = NS, name = "ManagedObjectNotFoundFault")
    public JAXBElement<ManagedObjectNotFound> createManagedObjectNotFoundFault(ManagedObjectNotFound value) {
        return new JAXBElement<ManagedObjectNotFound>(new QName(NS, "ManagedObjectNotFoundFault"), ManagedObjectNotFound.class, null, value);
    }

    /**
     * MessageBusProxyFault doubles to MessageBusProxyFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "MessageBusProxyFaultFault")
    public JAXBElement<MessageBusProxyFault> createMessageBusProxyFaultFault(MessageBusProxyFault value) {
        return new JAXBElement<MessageBusProxyFault>(new QName(NS, "MessageBusProxyFaultFault"), MessageBusProxyFault.class, null, value);
    }

    /**
     * MethodFault doubles to MethodFaultFault. A detail with this name unmarshals to MethodFault
     * unless an xsi:type attribute names another known class, so a broad bean here never captures
     * elements named for narrower faults.
     */
    @XmlElementDecl(namespace = NS, name = "MethodFaultFault")
    public JAXBElement<MethodFault> createMethodFaultFault(MethodFault value) {
        return new JAXBElement<MethodFault>(new QName(NS, "MethodFaultFault"), MethodFault.class, null, value);
    }

    /**
     * MigrationFault doubles to MigrationFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "MigrationFaultFault")
    public JAXBElement<MigrationFault> createMigrationFaultFault(MigrationFault value) {
        return new JAXBElement<MigrationFault>(new QName(NS, "MigrationFaultFault"), MigrationFault.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "MismatchedBundleFault")
    public JAXBElement<MismatchedBundle> createMismatchedBundleFault(MismatchedBundle value) {
        return new JAXBElement<MismatchedBundle>(new QName(NS, "MismatchedBundleFault"), MismatchedBundle.class, null, value);
    }

    /**
     * MissingController maps to MissingControllerFault.
     */
    @XmlElementDecl(namespace = NS, name = "MissingControllerFault")
    public JAXBElement<MissingController> createMissingControllerFault(MissingController value) {
        return new JAXBElement<MissingController>(new QName(NS, "MissingControllerFault"), MissingController.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "NamespaceFullFault")
    public JAXBElement<NamespaceFull> createNamespaceFullFault(NamespaceFull value) {
        return new JAXBElement<NamespaceFull>(new QName(NS, "NamespaceFullFault"), NamespaceFull.class, null, value);
    }

    /**
     * NamespaceLimitReached maps to NamespaceLimitReachedFault. The Namespace prefix is part of
     * the bean name and unrelated to the XML namespace constant.
     */
    @XmlElementDecl(namespace = NS, name = "NamespaceLimitReachedFault")
    public JAXBElement<NamespaceLimitReached> createNamespaceLimitReachedFault(NamespaceLimitReached value) {
        return new JAXBElement<NamespaceLimitReached>(new QName(NS, "NamespaceLimitReachedFault"), NamespaceLimitReached.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "NamespaceWriteProtectedFault")
    public JAXBElement<NamespaceWriteProtected> createNamespaceWriteProtectedFault(NamespaceWriteProtected value) {
        return new JAXBElement<NamespaceWriteProtected>(new QName(NS, "NamespaceWriteProtectedFault"), NamespaceWriteProtected.class, null, value);
    }

    /**
     * NoClientCertificate maps to NoClientCertificateFault.
     */
    @XmlElementDecl(namespace = NS, name = "NoClientCertificateFault")
    public JAXBElement<NoClientCertificate> createNoClientCertificateFault(NoClientCertificate value) {
        return new JAXBElement<NoClientCertificate>(new QName(NS, "NoClientCertificateFault"), NoClientCertificate.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "NoDiskFoundFault")
    public JAXBElement<NoDiskFound> createNoDiskFoundFault(NoDiskFound value) {
        return new JAXBElement<NoDiskFound>(new QName(NS, "NoDiskFoundFault"), NoDiskFound.class, null, value);
    }

    /**
     * NoDiskSpace maps to NoDiskSpaceFault, after NoDiskFound because F precedes S.
     */
    @XmlElementDecl(namespace = NS, name = "NoDiskSpaceFault")
    public JAXBElement<NoDiskSpace> createNoDiskSpaceFault(NoDiskSpace value) {
        return new JAXBElement<NoDiskSpace>(new QName(NS, "NoDiskSpaceFault"), NoDiskSpace.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "NoHostFault")
    public JAXBElement<NoHost> createNoHostFault(NoHost value) {
        return new JAXBElement<NoHost>(new QName(NS, "NoHostFault"), NoHost.class, null, value);
    }

    /**
     * NoPermission maps to NoPermissionFault.
     */
    @XmlElementDecl(namespace = NS, name = "NoPermissionFault")
    public JAXBElement<NoPermission> createNoPermissionFault(NoPermission value) {
        return new JAXBElement<NoPermission>(new QName(NS, "NoPermissionFault"), NoPermission.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "NoSubjectNameFault")
    public JAXBElement<NoSubjectName> createNoSubjectNameFault(NoSubjectName value) {
        return new JAXBElement<NoSubjectName>(new QName(NS, "NoSubjectNameFault"), NoSubjectName.class, null, value);
    }

    /**
     * NotEnoughLicenses maps to NotEnoughLicensesFault.
     */
    @XmlElementDecl(namespace = NS, name = "NotEnoughLicensesFault")
    public JAXBElement<NotEnoughLicenses> createNotEnoughLicensesFault(NotEnoughLicenses value) {
        return new JAXBElement<NotEnoughLicenses>(new QName(NS, "NotEnoughLicensesFault"), NotEnoughLicenses.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "NotFoundFault")
    public JAXBElement<NotFound> createNotFoundFault(NotFound value) {
        return new JAXBElement<NotFound>(new QName(NS, "NotFoundFault"), NotFound.class, null, value);
    }

    /**
     * NotSupported maps to NotSupportedFault. NotSupportedHost below is a separate element, not a
     * subtype lookup.
     */
    @XmlElementDecl(namespace = NS, name = "NotSupportedFault")
    public JAXBElement<NotSupported> createNotSupportedFault(NotSupported value) {
        return new JAXBElement<NotSupported>(new QName(NS, "NotSupportedFault"), NotSupported.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "NotSupportedHostFault")
    public JAXBElement<NotSupportedHost> createNotSupportedHostFault(NotSupportedHost value) {
        return new JAXBElement<NotSupportedHost>(new QName(NS, "NotSupportedHostFault"), NotSupportedHost.class, null, value);
    }

    /**
     * OutOfBounds maps to OutOfBoundsFault.
     */
    @XmlElementDecl(namespace = NS, name = "OutOfBoundsFault")
    public JAXBElement<OutOfBounds> createOutOfBoundsFault(OutOfBounds value) {
        return new JAXBElement<OutOfBounds>(new QName(NS, "OutOfBoundsFault"), OutOfBounds.class, null, value);
    }

    /**
     * OvfConsumerFault doubles to OvfConsumerFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "OvfConsumerFaultFault")
    public JAXBElement<OvfConsumerFault> createOvfConsumerFaultFault(OvfConsumerFault value) {
        return new JAXBElement<OvfConsumerFault>(new QName(NS, "OvfConsumerFaultFault"), OvfConsumerFault.class, null, value);
    }

    /**
     * OvfConsumerPowerOnFault doubles to OvfConsumerPowerOnFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "OvfConsumerPowerOnFaultFault")
    public JAXBElement<OvfConsumerPowerOnFault> createOvfConsumerPowerOnFaultFault(OvfConsumerPowerOnFault value) {
        return new JAXBElement<OvfConsumerPowerOnFault>(new QName(NS, "OvfConsumerPowerOnFaultFault"), OvfConsumerPowerOnFault.class, null, value);
    }

    /**
     * OvfConsumerValidationFault doubles to OvfConsumerValidationFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "OvfConsumerValidationFaultFault")
    public JAXBElement<OvfConsumerValidationFault> createOvfConsumerValidationFaultFault(OvfConsumerValidationFault value) {
        return new JAXBElement<OvfConsumerValidationFault>(new QName(NS, "OvfConsumerValidationFaultFault"), OvfConsumerValidationFault.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "PatchBinariesNotFoundFault")
    public JAXBElement<PatchBinariesNotFound> createPatchBinariesNotFoundFault(PatchBinariesNotFound value) {
        return new JAXBElement<PatchBinariesNotFound>(new QName(NS, "PatchBinariesNotFoundFault"), PatchBinariesNotFound.class, null, value);
    }

    /**
     * PatchInstallFailed maps to PatchInstallFailedFault.
     */
    @XmlElementDecl(namespace = NS, name = "PatchInstallFailedFault")
    public JAXBElement<PatchInstallFailed> createPatchInstallFailedFault(PatchInstallFailed value) {
        return new JAXBElement<PatchInstallFailed>(new QName(NS, "PatchInstallFailedFault"), PatchInstallFailed.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "PatchMetadataInvalidFault")
    public JAXBElement<PatchMetadataInvalid> createPatchMetadataInvalidFault(PatchMetadataInvalid value) {
        return new JAXBElement<PatchMetadataInvalid>(new QName(NS, "PatchMetadataInvalidFault"), PatchMetadataInvalid.class, null, value);
    }

    /**
     * PatchNotApplicable maps to PatchNotApplicableFault.
     */
    @XmlElementDecl(namespace = NS, name = "PatchNotApplicableFault")
    public JAXBElement<PatchNotApplicable> createPatchNotApplicableFault(PatchNotApplicable value) {
        return new JAXBElement<PatchNotApplicable>(new QName(NS, "PatchNotApplicableFault"), PatchNotApplicable.class, null, value);
    }

    /**
     * PlatformConfigFault doubles to PlatformConfigFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "PlatformConfigFaultFault")
    public JAXBElement<PlatformConfigFault> createPlatformConfigFaultFault(PlatformConfigFault value) {
        return new JAXBElement<PlatformConfigFault>(new QName(NS, "PlatformConfigFaultFault"), PlatformConfigFault.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "ProfileUpdateFailedFault")
    public JAXBElement<ProfileUpdateFailed> createProfileUpdateFailedFault(ProfileUpdateFailed value) {
        return new JAXBElement<ProfileUpdateFailed>(new QName(NS, "ProfileUpdateFailedFault"), ProfileUpdateFailed.class, null, value);
    }

    /**
     * RebootRequired maps to RebootRequiredFault.
     */
    @XmlElementDecl(namespace = NS, name = "RebootRequiredFault")
    public JAXBElement<RebootRequired> createRebootRequiredFault(RebootRequired value) {
        return new JAXBElement<RebootRequired>(new QName(NS, "RebootRequiredFault"), RebootRequired.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "RecordReplayDisabledFault")
    public JAXBElement<RecordReplayDisabled> createRecordReplayDisabledFault(RecordReplayDisabled value) {
        return new JAXBElement<RecordReplayDisabled>(new QName(NS, "RecordReplayDisabledFault"), RecordReplayDisabled.class, null, value);
    }

    /**
     * RemoveFailed maps to RemoveFailedFault.
     */
    @XmlElementDecl(namespace = NS, name = "RemoveFailedFault")
    public JAXBElement<RemoveFailed> createRemoveFailedFault(RemoveFailed value) {
        return new JAXBElement<RemoveFailed>(new QName(NS, "RemoveFailedFault"), RemoveFailed.class, null, value);
    }

    /**
     * ReplicationConfigFault doubles to ReplicationConfigFaultFault; the three Replication entries
     * after it follow the same doubling.
     */
    @XmlElementDecl(namespace = NS, name = "ReplicationConfigFaultFault")
    public JAXBElement<ReplicationConfigFault> createReplicationConfigFaultFault(ReplicationConfigFault value) {
        return new JAXBElement<ReplicationConfigFault>(new QName(NS, "ReplicationConfigFaultFault"), ReplicationConfigFault.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "ReplicationDiskConfigFaultFault")
    public JAXBElement<ReplicationDiskConfigFault> createReplicationDiskConfigFaultFault(ReplicationDiskConfigFault value) {
        return new JAXBElement<ReplicationDiskConfigFault>(new QName(NS, "ReplicationDiskConfigFaultFault"), ReplicationDiskConfigFault.class, null, value);
    }

    /**
     * ReplicationVmConfigFault doubles to ReplicationVmConfigFaultFault, ahead of
     * ReplicationVmFault because C precedes F.
     */
    @XmlElementDecl(namespace = NS, name = "ReplicationVmConfigFaultFault")
    public JAXBElement<ReplicationVmConfigFault> createReplicationVmConfigFaultFault(ReplicationVmConfigFault value) {
        return new JAXBElement<ReplicationVmConfigFault>(new QName(NS, "ReplicationVmConfigFaultFault"), ReplicationVmConfigFault.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "ReplicationVmFaultFault")
    public JAXBElement<ReplicationVmFault> createReplicationVmFaultFault(ReplicationVmFault value) {
        return new JAXBElement<ReplicationVmFault>(new QName(NS, "ReplicationVmFaultFault"), ReplicationVmFault.class, null, value);
    }

    /**
     * RequestCanceled maps to RequestCanceledFault, spelled with a single l as the class is.
     */
    @XmlElementDecl(namespace = NS, name = "RequestCanceledFault")
    public JAXBElement<RequestCanceled> createRequestCanceledFault(RequestCanceled value) {
        return new JAXBElement<RequestCanceled>(new QName(NS, "RequestCanceledFault"), RequestCanceled.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "ResourceInUseFault")
    public JAXBElement<ResourceInUse> createResourceInUseFault(ResourceInUse value) {
        return new JAXBElement<ResourceInUse>(new QName(NS, "ResourceInUseFault"), ResourceInUse.class, null, value);
    }

    /**
     * ResourceNotAvailable maps to ResourceNotAvailableFault.
     */
    @XmlElementDecl(namespace = NS, name = "ResourceNotAvailableFault")
    public JAXBElement<ResourceNotAvailable> createResourceNotAvailableFault(ResourceNotAvailable value) {
        return new JAXBElement<ResourceNotAvailable>(new QName(NS, "ResourceNotAvailableFault"), ResourceNotAvailable.class, null, value);
    }

    /**
     * RollbackFailure maps to RollbackFailureFault.
     */
    @XmlElementDecl(namespace = NS, name = "RollbackFailureFault")
    public JAXBElement<RollbackFailure> createRollbackFailureFault(RollbackFailure value) {
        return new JAXBElement<RollbackFailure>(new QName(NS, "RollbackFailureFault"), RollbackFailure.class, null, value);
    }

    /**
     * RuntimeFault doubles to RuntimeFaultFault and, like MethodFaultFault, is matched only by
     * that exact name.
     */
    @XmlElementDecl(namespace = NS, name = "RuntimeFaultFault")
    public JAXBElement<RuntimeFault> createRuntimeFaultFault(RuntimeFault value) {
        return new JAXBElement<RuntimeFault>(new QName(NS, "RuntimeFaultFault"), RuntimeFault.class, null, value);
    }

    /**
     * Upper-case SSL sorts before Shrink because S precedes h in character codes. SSLVerifyFault
     * doubles to SSLVerifyFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "SSLVerifyFaultFault")
    public JAXBElement<SSLVerifyFault> createSSLVerifyFaultFault(SSLVerifyFault value) {
        return new JAXBElement<SSLVerifyFault>(new QName(NS, "SSLVerifyFaultFault"), SSLVerifyFault.class, null, value);
    }

    /**
     * SSPIChallenge takes a single suffix, giving SSPIChallengeFault, and sits between the SSL and
     * Shrink entries.
     */
    @XmlElementDecl(namespace = NS, name = "SSPIChallengeFault")
    public JAXBElement<SSPIChallenge> createSSPIChallengeFault(SSPIChallenge value) {
        return new JAXBElement<SSPIChallenge>(new QName(NS, "SSPIChallengeFault"), SSPIChallenge.class, null, value);
    }

    /**
     * ShrinkDiskFault doubles to ShrinkDiskFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "ShrinkDiskFaultFault")
    public JAXBElement<ShrinkDiskFault> createShrinkDiskFaultFault(ShrinkDiskFault value) {
        return new JAXBElement<ShrinkDiskFault>(new QName(NS, "ShrinkDiskFaultFault"), ShrinkDiskFault.class, null, value);
    }

    /**
     * SnapshotFault doubles to SnapshotFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "SnapshotFaultFault")
    public JAXBElement<SnapshotFault> createSnapshotFaultFault(SnapshotFault value) {
        return new JAXBElement<SnapshotFault>(new QName(NS, "SnapshotFaultFault"), SnapshotFault.class, null, value);
    }

    /**
     * SolutionUserRequired maps to SolutionUserRequiredFault.
     */
    @XmlElementDecl(namespace = NS, name = "SolutionUserRequiredFault")
    public JAXBElement<SolutionUserRequired> createSolutionUserRequiredFault(SolutionUserRequired value) {
        return new JAXBElement<SolutionUserRequired>(new QName(NS, "SolutionUserRequiredFault"), SolutionUserRequired.class, null, value);
    }

    /**
     * SystemError maps to SystemErrorFault. The bean type here is this package's SystemError, not
     * a java.lang type, because the simple name resolves within the package.
     */
    @XmlElementDecl(namespace = NS, name = "SystemErrorFault")
    public JAXBElement<SystemError> createSystemErrorFault(SystemError value) {
        return new JAXBElement<SystemError>(new QName(NS, "SystemErrorFault"), SystemError.class, null, value);
    }

    /**
     * TaskInProgress maps to TaskInProgressFault.
     */
    @XmlElementDecl(namespace = NS, name = "TaskInProgressFault")
    public JAXBElement<TaskInProgress> createTaskInProgressFault(TaskInProgress value) {
        return new JAXBElement<TaskInProgress>(new QName(NS, "TaskInProgressFault"), TaskInProgress.class, null, value);
    }

    /**
     * The bean name keeps a lower-case o, so the element is TimedoutFault exactly; TimedOutFault
     * would not match.
     */
    @XmlElementDecl(namespace = NS, name = "TimedoutFault")
    public JAXBElement<Timedout> createTimedoutFault(Timedout value) {
        return new JAXBElement<Timedout>(new QName(NS, "TimedoutFault"), Timedout.class, null, value);
    }

    /**
     * TooManyHosts maps to TooManyHostsFault.
     */
    @XmlElementDecl(namespace = NS, name = "TooManyHostsFault")
    public JAXBElement<TooManyHosts> createTooManyHostsFault(TooManyHosts value) {
        return new JAXBElement<TooManyHosts>(new QName(NS, "TooManyHostsFault"), TooManyHosts.class, null, value);
    }

    @XmlElementDecl(namespace = NS, name = "TooManyTicketsFault")
    public JAXBElement<TooManyTickets> createTooManyTicketsFault(TooManyTickets value) {
        return new JAXBElement<TooManyTickets>(new QName(NS, "TooManyTicketsFault"), TooManyTickets.class, null, value);
    }

    /**
     * TooManyWrites maps to TooManyWritesFault. The TooMany entries precede ToolsUnavailable
     * because upper-case M sorts before lower-case l.
     */
    @XmlElementDecl(namespace = NS, name = "TooManyWritesFault")
    public JAXBElement<TooManyWrites> createTooManyWritesFault(TooManyWrites value) {
        return new JAXBElement<TooManyWrites>(new QName(NS, "TooManyWritesFault"), TooManyWrites.class, null, value);
    }

    /**
     * ToolsUnavailable maps to ToolsUnavailableFault.
     */
    @XmlElementDecl(namespace = NS, name = "ToolsUnavailableFault")
    public JAXBElement<ToolsUnavailable> createToolsUnavailableFault(ToolsUnavailable value) {
        return new JAXBElement<ToolsUnavailable>(new QName(NS, "ToolsUnavailableFault"), ToolsUnavailable.class, null, value);
    }

    /**
     * TpmFault doubles to TpmFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "TpmFaultFault")
    public JAXBElement<TpmFault> createTpmFaultFault(TpmFault value) {
        return new JAXBElement<TpmFault>(new QName(NS, "TpmFaultFault"), TpmFault.class, null, value);
    }

    /**
     * TpmTrustNotEstablished maps to TpmTrustNotEstablishedFault.
     */
    @XmlElementDecl(namespace = NS, name = "TpmTrustNotEstablishedFault")
    public JAXBElement<TpmTrustNotEstablished> createTpmTrustNotEstablishedFault(TpmTrustNotEstablished value) {
        return new JAXBElement<TpmTrustNotEstablished>(new QName(NS, "TpmTrustNotEstablishedFault"), TpmTrustNotEstablished.class, null, value);
    }

    /**
     * UserNotFound maps to UserNotFoundFault.
     */
    @XmlElementDecl(namespace = NS, name = "UserNotFoundFault")
    public JAXBElement<UserNotFound> createUserNotFoundFault(UserNotFound value) {
        return new JAXBElement<UserNotFound>(new QName(NS, "UserNotFoundFault"), UserNotFound.class, null, value);
    }

    /**
     * VAppConfigFault doubles to VAppConfigFaultFault, keeping the upper-case A of its class name.
     */
    @XmlElementDecl(namespace = NS, name = "VAppConfigFaultFault")
    public JAXBElement<VAppConfigFault> createVAppConfigFaultFault(VAppConfigFault value) {
        return new JAXBElement<VAppConfigFault>(new QName(NS, "VAppConfigFaultFault"), VAppConfigFault.class, null, value);
    }

    /**
     * VimFault doubles to VimFaultFault and resolves only that exact name, the same as the other
     * broad fault beans here.
     */
    @XmlElementDecl(namespace = NS, name = "VimFaultFault")
    public JAXBElement<VimFault> createVimFaultFault(VimFault value) {
        return new JAXBElement<VimFault>(new QName(NS, "VimFaultFault"), VimFault.class, null, value);
    }

    /**
     * VmConfigFault doubles to VmConfigFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "VmConfigFaultFault")
    public JAXBElement<VmConfigFault> createVmConfigFaultFault(VmConfigFault value) {
        return new JAXBElement<VmConfigFault>(new QName(NS, "VmConfigFaultFault"), VmConfigFault.class, null, value);
    }

    /**
     * VmFaultToleranceIssue has Fault mid-name, so it gets one suffix: VmFaultToleranceIssueFault.
     */
    @XmlElementDecl(namespace = NS, name = "VmFaultToleranceIssueFault")
    public JAXBElement<VmFaultToleranceIssue> createVmFaultToleranceIssueFault(VmFaultToleranceIssue value) {
        return new JAXBElement<VmFaultToleranceIssue>(new QName(NS, "VmFaultToleranceIssueFault"), VmFaultToleranceIssue.class, null, value);
    }

    /**
     * VmMetadataInvalidOwner maps to VmMetadataInvalidOwnerFault.
     */
    @XmlElementDecl(namespace = NS, name = "VmMetadataInvalidOwnerFault")
    public JAXBElement<VmMetadataInvalidOwner> createVmMetadataInvalidOwnerFault(VmMetadataInvalidOwner value) {
        return new JAXBElement<VmMetadataInvalidOwner>(new QName(NS, "VmMetadataInvalidOwnerFault"), VmMetadataInvalidOwner.class, null, value);
    }

    /**
     * VmMetadataManagerFault doubles to VmMetadataManagerFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "VmMetadataManagerFaultFault")
    public JAXBElement<VmMetadataManagerFault> createVmMetadataManagerFaultFault(VmMetadataManagerFault value) {
        return new JAXBElement<VmMetadataManagerFault>(new QName(NS, "VmMetadataManagerFaultFault"), VmMetadataManagerFault.class, null, value);
    }

    /**
     * VmToolsUpgradeFault doubles to VmToolsUpgradeFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "VmToolsUpgradeFaultFault")
    public JAXBElement<VmToolsUpgradeFault> createVmToolsUpgradeFaultFault(VmToolsUpgradeFault value) {
        return new JAXBElement<VmToolsUpgradeFault>(new QName(NS, "VmToolsUpgradeFaultFault"), VmToolsUpgradeFault.class, null, value);
    }

    /**
     * VmWwnConflict maps to VmWwnConflictFault.
     */
    @XmlElementDecl(namespace = NS, name = "VmWwnConflictFault")
    public JAXBElement<VmWwnConflict> createVmWwnConflictFault(VmWwnConflict value) {
        return new JAXBElement<VmWwnConflict>(new QName(NS, "VmWwnConflictFault"), VmWwnConflict.class, null, value);
    }

    /**
     * Vmfs follows VmWwn because upper-case W precedes lower-case f in character codes.
     * VmfsAmbiguousMount maps to VmfsAmbiguousMountFault.
     */
    @XmlElementDecl(namespace = NS, name = "VmfsAmbiguousMountFault")
    public JAXBElement<VmfsAmbiguousMount> createVmfsAmbiguousMountFault(VmfsAmbiguousMount value) {
        return new JAXBElement<VmfsAmbiguousMount>(new QName(NS, "VmfsAmbiguousMountFault"), VmfsAmbiguousMount.class, null, value);
    }

    /**
     * VsanFault doubles to VsanFaultFault.
     */
    @XmlElementDecl(namespace = NS, name = "VsanFaultFault")
    public JAXBElement<VsanFault> createVsanFaultFault(VsanFault value) {
        return new JAXBElement<VsanFault>(new QName(NS, "VsanFaultFault"), VsanFault.class, null, value);
    }

    /**
     * WipeDiskFault doubles to WipeDiskFaultFault and is the last entry in sorted order, so a new
     * fault sorting after it goes below this method.
     */
    @XmlElementDecl(namespace = NS, name = "WipeDiskFaultFault")
    public JAXBElement<WipeDiskFault> createWipeDiskFaultFault(WipeDiskFault value) {
        // As with every method here, the wrapper carries no scope, so this element can stand
        // directly as a fault detail child. Whoever passes the value keeps ownership of it, since
        // the wrapper stores that reference.
        return new JAXBElement<WipeDiskFault>(new QName(NS, "WipeDiskFaultFault"), WipeDiskFault.class, null, value);
    }

}
