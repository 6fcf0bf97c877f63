/*
 * Holds the hooks that desktop-tracker stores plug in: begin and end processing callbacks, a live
 * get and list accessor, and a full-data refresher.
 */
package com.solbevo.vdi.dal.desktoptracker;

import java.util.Collection;

public class DTObjectStore {
    public interface DTProcessingCallbacks<D> {
        void beginProcessing(D obj);
        void endProcessing(D obj);
    }

    public interface DTAccessor<D> {
        D get(String objectId);
        Collection<D> list();
    }

    public interface DTRefresher<D> {
        Collection<D> refresh();
    }
}
