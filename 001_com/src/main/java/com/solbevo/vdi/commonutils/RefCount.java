package com.solbevo.vdi.commonutils;

import com.solbevo.vdi.logger.Logger;

/**
 * Shares one object among several holders: it starts with one reference, each further holder
 * takes one ({@link #incRef()}) and gives it back ({@link #decRef(RefCount)}); when the last is
 * given back an {@link AutoCloseable} object is closed.
 */
public class RefCount<T> {

    private static final Logger log = Logger.getLogger(RefCount.class);

    private final T object;
    private int count = 1;

    public RefCount(T object) {
        this.object = object;
    }

    /**
     * @return the shared object; null once the last reference was given back
     */
    public synchronized T get() {
        return count > 0 ? object : null;
    }

    /**
     * Takes one more reference.
     *
     * @throws IllegalStateException when the last reference was already given back
     */
    public synchronized void incRef() {
        if (count <= 0) {
            throw new IllegalStateException("object already released");
        }
        count++;
    }

    /**
     * Gives back one reference of ref (null is ignored); the last closes the object.
     */
    public static void decRef(RefCount<?> ref) {
        if (ref == null) {
            return;
        }
        Object toClose = null;
        synchronized (ref) {
            if (ref.count <= 0) {
                return;
            }
            if (--ref.count == 0) {
                toClose = ref.object;
            }
        }
        if (toClose instanceof AutoCloseable) {
            try {
                ((AutoCloseable) toClose).close();
            } catch (Exception e) {
                log.warn("Failed to close " + toClose.getClass().getName(), e);
            }
        }
    }
}
