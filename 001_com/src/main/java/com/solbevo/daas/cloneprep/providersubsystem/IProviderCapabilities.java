package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.model.cpe.ImageType;
import com.solbevo.daas.cloneprep.model.cpe.ProviderResourceIdType;
import com.solbevo.daas.cloneprep.service.CloneDiskType;
import com.solbevo.daas.cloneprep.service.TemplateSpec;

import java.util.List;

/**
 * What a provider supports and how its workflows must be shaped.
 */
public interface IProviderCapabilities {

    TemplateSpec.VmContainerType getSupportedVmContainerType();

    TemplateSpec.VmContainerType getSupportedTemplateContainerType();

    ProviderResourceIdType getProviderResourceIdType();

    ImageType getSupportedGoldenImageType();

    List<CloneDiskType> getSupportedCloneDiskTypes() throws ProviderException;

    /** Priming ends in a provider template instead of a snapshot of the internal template. */
    boolean isPrimeToTemplate();

    boolean isUniqueSnapshotNameRequired();

    boolean isExplicitSnapshotDeletionRequired();

    boolean isVtpmMgmtDisabled();

    boolean isMacAssignedAfterPowerOn();

    boolean isACPIPowerOperationSupported();

    /** Expected run time of an operation in seconds. */
    int getExecutionTimeoutSec(String operationType) throws ProviderException;

    int getExecutionTimeoutSec(String operationType, String operationSubType) throws ProviderException;

    /** How long to wait for an operation's completion callback, in minutes; null for the default. */
    Integer getCallbackTimeoutMins(String operationType) throws ProviderException;

    Integer getCallbackTimeoutMins(String operationType, String operationSubType) throws ProviderException;
}
