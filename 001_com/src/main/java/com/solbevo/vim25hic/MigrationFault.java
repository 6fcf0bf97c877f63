/*
 * VimFault subclass for the XML type MigrationFault that declares no fields; its XmlSeeAlso list
 * registers fourteen further fault classes with JAXB.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MigrationFault")
@XmlSeeAlso({
    // Each listed class becomes known to the JAXB context, so an xsi:type naming it resolves to
    // that class on unmarshal.
    AffinityConfigured.class,
    CannotModifyConfigCpuRequirements.class,
    CannotMoveVmWithNativeDeltaDisk.class,
    CloneFromSnapshotNotSupported.class,
    DisallowedMigrationDeviceAttached.class,
    MaintenanceModeFileMove.class,
    MigrationDisabled.class,
    MigrationNotReady.class,
    NoGuestHeartbeat.class,
    SuspendedRelocateNotSupported.class,
    UncommittedUndoableDisk.class,
    WillLoseHAProtection.class,
    WillModifyConfigCpuRequirements.class,
    WillResetSnapshotDirectory.class
})
public class MigrationFault
    extends VimFault
    implements Serializable
{

}
