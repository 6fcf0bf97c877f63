/*
 * Stand-in for OpenSAML 4 (not on Maven Central): keys of an entity and what they are for.
 */
package org.opensaml.security.credential;

import java.security.PrivateKey;
import java.security.PublicKey;

public interface Credential {

    String getEntityId();

    UsageType getUsageType();

    PublicKey getPublicKey();

    PrivateKey getPrivateKey();
}
