package com.solbevo.daas.cloneprep.providersubsystem.nutanix;

import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.generic.GenericActionShares;

/**
 * Shares of Nutanix Prism operations: the execution times the Prism plug-in declares.
 */
public class NutanixActionShares extends GenericActionShares {

    public NutanixActionShares(IProviderConnection providerConnection) {
        super(providerConnection);
    }
}
