/*
 * Immutable bundle of the key pair settings handed to the generation service.
 */
package com.solbevo.vdi.sso.service.impl;

import com.solbevo.vdi.commonutils.Signature;

public class KeyPairOptions {
    public final Signature.Algorithm algorithm;
    public final int keyLength;
    /**
     * Lifetime of a key pair in days, paired with slackTimeInSeconds to decide when to refresh.
     */
    public final int keyPairLifeTimeInDay;
    public final int slackTimeInSeconds;    // key pair will be refreshed before expiration by slack time

    public KeyPairOptions(int keyLength, int keyPairLifeTimeInDay, int slackTimeInSeconds, Signature.Algorithm algorithm) {
        this.keyLength = keyLength;
        this.keyPairLifeTimeInDay = keyPairLifeTimeInDay;
        this.slackTimeInSeconds = slackTimeInSeconds;
        this.algorithm = algorithm;
    }
}
