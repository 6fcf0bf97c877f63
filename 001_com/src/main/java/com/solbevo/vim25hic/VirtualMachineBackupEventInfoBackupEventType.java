package com.solbevo.vim25hic;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Types of backup event statuses.
 * 
 * @Description Provides the types of backup event statuses during virtual
 *              machine snapshot creation using the VMware Tools VSS provider.
 *              Possible Values: reset, requestorError, requestorAbort,
 *              providerAbort, snapshotPrepare, snapshotCommit, requestorDone,
 *              backupManifest, writerError, keepAlive.
 */

@XmlType(name = "VirtualMachineBackupEventInfoBackupEventType")
@XmlEnum
public enum VirtualMachineBackupEventInfoBackupEventType {

	/**
	 * Each XmlEnumValue must equal the string given to its constructor. JAXB uses the annotation,
	 * while fromValue and value() use the constructor string, so a mismatch would make them
	 * disagree.
	 */
	@XmlEnumValue("reset")
	RESET("reset"), @XmlEnumValue("requestorError")
	REQUESTOR_ERROR("requestorError"), @XmlEnumValue("requestorAbort")
	REQUESTOR_ABORT("requestorAbort"), @XmlEnumValue("providerAbort")
	PROVIDER_ABORT("providerAbort"), @XmlEnumValue("snapshotPrepare")
	SNAPSHOT_PREPARE("snapshotPrepare"), @XmlEnumValue("snapshotCommit")
	SNAPSHOT_COMMIT("snapshotCommit"), @XmlEnumValue("requestorDone")
	REQUESTOR_DONE("requestorDone"), @XmlEnumValue("backupManifest")
	BACKUP_MANIFEST("backupManifest"), @XmlEnumValue("writerError")
	WRITER_ERROR("writerError"), @XmlEnumValue("keepAlive")
	KEEP_ALIVE("keepAlive");
	private final String value;

	VirtualMachineBackupEventInfoBackupEventType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static VirtualMachineBackupEventInfoBackupEventType fromValue(
			String v) {
		for (VirtualMachineBackupEventInfoBackupEventType c : VirtualMachineBackupEventInfoBackupEventType
				.values()) {
			// The match is exact and case-sensitive. "KeepAlive" finds nothing, and a null v
			// matches no constant.
			if (c.value.equals(v)) {
				return c;
			}
		}
		// An unknown or null name throws instead of returning null. The exception message is the
		// rejected input.
		throw new IllegalArgumentException(v);
	}

}
