/*
 * Gives the share count for each provider operation, which actions such as CreateCloneAction store
 * in mSharesNum. create returns NutanixActionShares for Nutanix_Prism, GenericActionShares for
 * Generic_Provider, and this class with its fixed defaults for any other provider type.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.providersubsystem.IProviderActionShares;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.generic.GenericActionShares;
import com.solbevo.daas.cloneprep.providersubsystem.nutanix.NutanixActionShares;

/*
 * Default class to provide the Cpe operation shares.
 */

public class CpeActionShares implements IProviderActionShares {

    /**
     * Protected so that provider-specific subclasses can use the connection.
     */
    protected IProviderConnection providerConnection;

    public CpeActionShares(IProviderConnection providerConnection) {
        this.providerConnection = providerConnection;
    }

    public static IProviderActionShares create(IProviderConnection providerConnection) {
        IProviderActionShares cpeActionShares = null;

        // The connection must be non-null; CpeAction asserts this before it calls create.
        switch (providerConnection.getProviderConnectionSpec().providerType) {
            case Nutanix_Prism:
                cpeActionShares = new NutanixActionShares(providerConnection);
                break;
            case Generic_Provider:
                cpeActionShares = new GenericActionShares(providerConnection);
                break;

            default:
                cpeActionShares = new CpeActionShares(providerConnection);
                break;
        }
        return cpeActionShares;
    }

    @Override
    public int getVmInfoShares() {
        return 35;
    }

    @Override
    public int getListVmShares() {
        return 60;
    }

    @Override
    public int getPowerOnVmShares() {
        return 12;
    }

    @Override
    public int getPowerOffVmShares() {
        return 12;
    }

    /**
     * Base cost that the grace-time variant below adds to.
     */
    public int getShutdownVmShares(){
        return 20;
    }

    @Override
    public int getShutdownVmShares(int graceTimeoutInSeconds){
        // The grace time adds shares one for one; for example, 30 seconds of grace gives 20 + 30 =
        // 50.
        return getShutdownVmShares() + graceTimeoutInSeconds;
    }

    @Override
    public int getRestartVmShares() {
        return 10;
    }

    @Override
    public int getResetVmShares() {
        return 10;
    }

    @Override
    public int getSnapshotRevertVmShares() {
        return 40;
    }

    @Override
    public int getCreateSnapshotShares() {
        return 40;
    }

    @Override
    public int getDeleteAllSnapshotsShares() {
        return 20;
    }

    @Override
    public int getDeleteVmShares() {
        return 10;
    }

    @Override
    public int getMoveVmContainerShares() {
        return 10;
    }

    @Override
    public int getCreateVmContainerShares() { return 5; }

    @Override
    public int getDeleteVmContainerShares() {
        return 5;
    }

    @Override
    public int getCloneVmShares(boolean fromTemplate, boolean fullClone) {
        // A full clone costs 240 whatever the source; otherwise a clone from a template costs 60
        // and any other clone costs 30.
        if (fullClone)
            return 240;
        else
            return fromTemplate ? 60 : 30;
    }

    @Override
    public int getUpdateVtpmShares() {
        return 5;
    }

    @Override
    public int getCreateTemplateShares() {
        return 100;
    }

    @Override
    public int getDeleteTemplateShares() {
        return 50;
    }
}
