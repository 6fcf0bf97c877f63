package com.solbevo.vdi.provider.openshift.utils;

import com.solbevo.vdi.provider.api.model.Secret;

/**
 * Represents an encrypted secret to be used by the OpenShift provider.
 */
public class OpenshiftSecret implements Secret {

    private String encryptedSecret;

    public OpenshiftSecret(String encryptedSecret) {
        this.encryptedSecret = encryptedSecret;
    }

    @Override
    public String reveal() {
        return this.encryptedSecret;
    }
}
