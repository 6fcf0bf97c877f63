/*
 * Stand-in for OpenSAML 4 (not on Maven Central): selects metadata by entity ID.
 */
package org.opensaml.core.criterion;

import net.shibboleth.utilities.java.support.resolver.Criterion;

public final class EntityIdCriterion implements Criterion {

    private final String entityId;

    public EntityIdCriterion(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
