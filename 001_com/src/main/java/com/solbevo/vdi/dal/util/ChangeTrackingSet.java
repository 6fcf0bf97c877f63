package com.solbevo.vdi.dal.util;

import java.util.Set;

/**
 * A set that remembers how it changed: the elements added and removed since it was made (or
 * last cleared of its changes). An element added and then removed again counts as neither.
 */
public interface ChangeTrackingSet<E> extends Set<E> {

    /**
     * @return the elements added, as a read-only view
     */
    Set<E> getAdds();

    /**
     * @return the elements removed, as a read-only view
     */
    Set<E> getRemoves();

    /**
     * Forgets the changes; the present elements stay.
     */
    void clearChanges();
}
