/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a metadata resolver that holds a whole metadata
 * document (one EntityDescriptor or an EntitiesDescriptor tree) and resolves its entities.
 */
package org.opensaml.saml.metadata.resolver.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.shibboleth.utilities.java.support.component.AbstractInitializableComponent;
import net.shibboleth.utilities.java.support.resolver.CriteriaSet;
import net.shibboleth.utilities.java.support.resolver.Resolver;
import net.shibboleth.utilities.java.support.resolver.ResolverException;

import org.opensaml.core.criterion.EntityIdCriterion;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.metadata.resolver.filter.FilterException;
import org.opensaml.saml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;

public abstract class AbstractBatchMetadataResolver extends AbstractInitializableComponent
        implements Resolver<EntityDescriptor, CriteriaSet>, Iterable<EntityDescriptor> {

    /**
     * The entities of the current metadata document, in document order.
     */
    protected static class BatchEntityBackingStore {
        private final List<EntityDescriptor> descriptors;

        protected BatchEntityBackingStore(List<EntityDescriptor> descriptors) {
            this.descriptors = Collections.unmodifiableList(descriptors);
        }

        public List<EntityDescriptor> getOrderedDescriptors() {
            return descriptors;
        }
    }

    private volatile BatchEntityBackingStore backingStore = new BatchEntityBackingStore(new ArrayList<>());

    protected BatchEntityBackingStore getBackingStore() {
        return backingStore;
    }

    protected void setBackingStore(BatchEntityBackingStore store) {
        this.backingStore = store;
    }

    /**
     * @return a store of the entities of the metadata document
     * @throws FilterException if the document is neither an EntityDescriptor nor EntitiesDescriptor
     */
    protected BatchEntityBackingStore preProcessNewMetadata(XMLObject root) throws FilterException {
        // No metadata filter is run and no validity period is checked here, unlike the library's
        // resolver, which filters each new document and by default drops expired metadata.
        List<EntityDescriptor> all = new ArrayList<>();
        if (root instanceof EntityDescriptor ed) {
            all.add(ed);
        } else if (root instanceof EntitiesDescriptor eds) {
            collect(eds, all);
        } else {
            throw new FilterException("Metadata root is not an EntityDescriptor or EntitiesDescriptor: "
                    + (root == null ? null : root.getElementQName()));
        }
        return new BatchEntityBackingStore(all);
    }

    private static void collect(EntitiesDescriptor eds, List<EntityDescriptor> all) {
        all.addAll(eds.getEntityDescriptors());
        for (EntitiesDescriptor child : eds.getEntitiesDescriptors()) {
            collect(child, all);
        }
    }

    @Override
    public Iterator<EntityDescriptor> iterator() {
        return backingStore.getOrderedDescriptors().iterator();
    }

    /**
     * @return the entities with the EntityIdCriterion's ID, or all of them without one
     */
    @Override
    public Iterable<EntityDescriptor> resolve(CriteriaSet criteria) throws ResolverException {
        EntityIdCriterion c = criteria == null ? null : criteria.get(EntityIdCriterion.class);
        List<EntityDescriptor> found = new ArrayList<>();
        for (EntityDescriptor ed : backingStore.getOrderedDescriptors()) {
            if (c == null || c.getEntityId().equals(ed.getEntityID())) {
                found.add(ed);
            }
        }
        return found;
    }

    @Override
    public EntityDescriptor resolveSingle(CriteriaSet criteria) throws ResolverException {
        Iterator<EntityDescriptor> it = resolve(criteria).iterator();
        return it.hasNext() ? it.next() : null;
    }
}
