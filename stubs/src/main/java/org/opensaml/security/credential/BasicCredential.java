/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a credential holding a public and optional
 * private key.
 */
package org.opensaml.security.credential;

import java.security.PrivateKey;
import java.security.PublicKey;

public class BasicCredential implements Credential {

    private String entityId;
    private UsageType usageType = UsageType.UNSPECIFIED;
    private PublicKey publicKey;
    private PrivateKey privateKey;

    /**
     * A null public key is kept here; OpenSAML rejects it.
     */
    public BasicCredential(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public BasicCredential(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    protected BasicCredential() {
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public UsageType getUsageType() {
        return usageType;
    }

    /**
     * Null becomes UNSPECIFIED here, unlike OpenSAML, which rejects a null usage type.
     */
    public void setUsageType(UsageType usageType) {
        this.usageType = usageType == null ? UsageType.UNSPECIFIED : usageType;
    }

    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    protected void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }
}
