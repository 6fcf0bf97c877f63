/*
 * Tracks a set's net changes in three hash sets: elements holds the present members, while adds
 * and removes hold the changes since construction or clearChanges. Each mutation path (add, remove
 * and the iterator's remove) updates elements first. It touches the change sets only when
 * membership really changed. An undo cancels the opposite entry instead of recording a new one, so
 * an element sits in at most one change set.
 */
package com.solbevo.vdi.dal.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A {@link ChangeTrackingSet} on hash sets; null is an element like any other.
 */
public class HashChangeTrackingSet<E> extends AbstractSet<E> implements ChangeTrackingSet<E> {

    private final Set<E> elements = new HashSet<>();
    private final Set<E> adds = new HashSet<>();
    private final Set<E> removes = new HashSet<>();

    public HashChangeTrackingSet() {
    }

    /**
     * @param initial the elements to start with; they do not count as added
     */
    public HashChangeTrackingSet(Collection<? extends E> initial) {
        elements.addAll(initial);
    }

    @Override
    public boolean add(E e) {
        if (!elements.add(e)) {
            return false;
        }
        // Re-adding a removed element cancels that removal instead of recording an add; for
        // example, remove x then add x leaves both change sets empty.
        if (!removes.remove(e)) {
            adds.add(e);
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object o) {
        if (!elements.remove(o)) {
            return false;
        }
        // Removing an element added since the last clearChanges just drops that add, while a
        // constructor element is recorded as removed.
        if (!adds.remove(o)) {
            removes.add((E) o);
        }
        return true;
    }

    @Override
    public boolean contains(Object o) {
        return elements.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        Iterator<E> it = elements.iterator();
        return new Iterator<E>() {
            private E last;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                last = it.next();
                return last;
            }

            @Override
            public void remove() {
                it.remove();
                // Same bookkeeping as remove(Object), applied to the element the last next call
                // returned.
                if (!adds.remove(last)) {
                    removes.add(last);
                }
            }
        };
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public Set<E> getAdds() {
        return Collections.unmodifiableSet(adds);
    }

    @Override
    public Set<E> getRemoves() {
        return Collections.unmodifiableSet(removes);
    }

    @Override
    public void clearChanges() {
        adds.clear();
        removes.clear();
    }
}
