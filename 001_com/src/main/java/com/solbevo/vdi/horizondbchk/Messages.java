package com.solbevo.vdi.horizondbchk;

/**
 * Constant names serve as keys into com.solbevo.vdi.horizondbchk.MessageBundle, either through
 * name() or passed directly as the Enum. Renaming or adding a constant needs a matching bundle
 * entry, or the lookup fails at run time. The group comments are for reading only; lookups never
 * depend on the order of constants.
 */
public enum Messages
{
	// Prompts
	PromptDisableDesktopPool, PromptEnableDesktopPool, PromptEnableProvisioning, PromptRemoveMachine, PromptPass,

	// Replies
	ActionYes,

	// Command options
	OptionForce, OptionLimit, OptionVerbose, OptionDebug, OptionNoErrorCheck, OptionMachine, OptionDesktop, OptionCommand,

	// Command Option labels
	OptionTextLimit, OptionTextMachine, OptionTextDesktop,

	// Command Option descriptions
	OptionDescriptionForce, OptionDescriptionLimit, OptionDescriptionVerbose,OptionDescriptionDebug, OptionDescriptionNoErrorCheck, OptionDescriptionMachine, OptionDescriptionDesktop, OptionDescriptionCommand,

	// Command descriptions
	CmdHelp, CmdHelpDescription, CmdFindDesktop, CmdFindDesktopDescription, CmdEnableDesktop, CmdEnableDesktopDescription, CmdDisableDesktop, CmdDisableDesktopDescription, CmdRemoveMachine, CmdRemoveMachineDescription,
	/**
	 * Command words come from these Cmd entries through getCommand, so what the user types depends
	 * on the bundle text rather than on the class name.
	 */
	CmdScanMachines, CmdScanMachinesDescription, CmdFindMachine, CmdFindMachineDescription,

	// Message headers and labels
	MsgDeploymentGroupId, MsgCloneId, MsgMOID, MsgParentVmMOID, MsgParentVmSsMOID, MsgCreatedDate, MsgSnapshotName, MsgMachineId, MsgDesktopPoolName,
	MsgDesktopPoolType, MsgDesktopPoolDisabled, MsgDesktopPoolProvisioningEnabled, MsgDesktopPoolProvisioningError, MsgVmName, MsgVmFolder,
	MsgVmState, MsgVmMissingInVC, MsgVmCloneError, MsgVmCloneErrorTime, MsgComposerError, MsgCheckingDesktopPool, MsgProcessingDesktopPool, MsgSkippingDesktopPool, MsgFoundMachine, 
	MsgSkippingMachine, MsgMachineHasErrors, MsgMachineHasNoErrors, MsgMachineDeleteLimitReached, MsgCheckingComposerCloneVm, 
	MsgCheckingComposerParentVm, MsgCheckingVCenterVm, MsgCheckingLdapVm, MsgConnectingToVC, MsgConnectingToSVI, 
	MsgLDAPDataIncomplete, MsgLDAPDataNotFound, MsgRemovingByName, MsgUnableToConnectToVC, MsgUnableToConnectToSVI, 
	MsgPercentComplete, MsgUsage, MsgNoCommandSpecified, MsgAddedPool, MsgAddedMachine, MsgPoolCount, MsgMachineCount,
	MsgMachinePoolNotSpecified, MsgShuttingDownVm, MsgDestroyingSviClone, MsgUnregisterVm, MsgRemovingMachineFromLDAP, 
	MsgRemovingThipAppEntitlements, MsgRunningDeleteMachineScripts, MsgEnablingDesktopPool, MsgDisablingDesktopPool,
	MsgCheckingForMachineErrors, MsgCheckingConnectivity, MsgMachineErrorCount, MsgArchivingVmUDDs, MsgArchiving,
	
	// Warning outputs
	WarnNotRemovingMachineFromLDAP,
	
	// Error messages
	ErrUnknownCommand, ErrUnknownOption, ErrMissingOption, ErrNotFound, ErrException, ErrFailedToFindPool, 
	ErrVcComposerMOIDMismatch, ErrVcLdapMOIDMismatch, ErrOnlyVcProvisionedPoolsSupported,
	ErrMachineNotFromPool, ErrMachineDoesNotMatchPoolNamingPattern, ErrConnectivity, ErrFailedToFindDesktop, 
	ErrProfileDiskReattachFailed, ErrProfileDiskVirtualDeviceNotFound, ErrCannotGetPassForUser,

	/**
	 * These configuration labels sit between the error keys. Being in this group does not make
	 * them errors; only the name counts.
	 */
	MsgConfigClientSSLProtocols, MsgConfigClientCipherSuites, MsgConfigCertificateSignatureAlgorithm,
	MsgConfigThumbprintAlgorithms, MsgConfigPreferredThumbprintAlgorithm, MsgConfigClientSignatureSchemes,
	MsgConfigServerSignatureSchemes, MsgConfigNamedGroups,

	ErrMsgADAMError
}
