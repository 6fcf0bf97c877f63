/*
 * Gives each provider operation an integer weight so that progress across mixed operations can be
 * expressed in shares.
 */
package com.solbevo.daas.cloneprep.providersubsystem;

/**
 * Relative weight (shares) of each provider operation, used to report progress.
 */
public interface IProviderActionShares {
    int getVmInfoShares();

    int getListVmShares();

    int getPowerOnVmShares();

    int getPowerOffVmShares();

    /**
     * Takes the grace timeout, so a longer graceful shutdown can carry a larger weight.
     */
    int getShutdownVmShares(int graceTimeoutInSeconds);

    int getRestartVmShares();

    int getResetVmShares();

    int getSnapshotRevertVmShares();

    int getCreateSnapshotShares();

    int getDeleteAllSnapshotsShares();

    int getDeleteVmShares();

    int getMoveVmContainerShares();

    int getCreateVmContainerShares();

    int getDeleteVmContainerShares();

    /**
     * Depends on whether the clone comes from a template and whether it is a full clone, so each
     * of the four combinations can weigh differently.
     */
    int getCloneVmShares(boolean fromTemplate, boolean fullClone);

    int getUpdateVtpmShares();

    int getCreateTemplateShares();

    int getDeleteTemplateShares();
}
