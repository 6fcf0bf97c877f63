/*
 * Base event bean that extends Event and adds no fields of its own; its role in binding comes
 * entirely from the subtype list in its annotations.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmEvent")
@XmlSeeAlso({
    // Listing these 44 classes in XmlSeeAlso makes any JAXB context built from VmEvent aware of
    // them, so an element carrying one of their type names is read as that subclass rather than as
    // the base type. VmMigratedEvent, VmPoweredOffEvent and VmPoweredOnEvent each name further
    // subtypes through their own XmlSeeAlso, so registration reaches more than one level down. A
    // new event subclass that must be bound through VmEvent has to be added here or under one of
    // those.
    CustomizationEvent.class,
    DrsRuleComplianceEvent.class,
    DrsRuleViolationEvent.class,
    DrsSoftRuleViolationEvent.class,
    NoMaintenanceModeDrsRecommendationForVM.class,
    VmMaxFTRestartCountReached.class,
    VmMaxRestartCountReached.class,
    VmMessageErrorEvent.class,
    VmMessageEvent.class,
    VmMessageWarningEvent.class,
    VmMigratedEvent.class,
    VmNoCompatibleHostForSecondaryEvent.class,
    VmNoNetworkAccessEvent.class,
    VmOrphanedEvent.class,
    VmPoweredOffEvent.class,
    VmPoweredOnEvent.class,
    VmPoweringOnWithCustomizedDVPortEvent.class,
    VmReconfiguredEvent.class,
    VmRegisteredEvent.class,
    VmRelayoutSuccessfulEvent.class,
    VmRelayoutUpToDateEvent.class,
    VmReloadFromPathEvent.class,
    VmReloadFromPathFailedEvent.class,
    VmRemoteConsoleConnectedEvent.class,
    VmRemoteConsoleDisconnectedEvent.class,
    VmRemovedEvent.class,
    VmRequirementsExceedCurrentEVCModeEvent.class,
    VmResettingEvent.class,
    VmResourceReallocatedEvent.class,
    VmResumingEvent.class,
    VmSecondaryAddedEvent.class,
    VmSecondaryDisabledBySystemEvent.class,
    VmSecondaryDisabledEvent.class,
    VmSecondaryEnabledEvent.class,
    VmSecondaryStartedEvent.class,
    VmStartRecordingEvent.class,
    VmStartReplayingEvent.class,
    VmStartingEvent.class,
    VmStartingSecondaryEvent.class,
    VmStoppingEvent.class,
    VmSuspendedEvent.class,
    VmSuspendingEvent.class,
    VmTimedoutStartingSecondaryEvent.class,
    VmUpgradeFailedEvent.class
})
public class VmEvent
    extends Event
    implements Serializable
{

}
