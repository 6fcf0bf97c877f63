package com.solbevo.daas.cloneprep.service;

/**
 * Receives the progress of a request each time it changes, and once more when it completes.
 */
public interface RequestProgressListener {
    void onProgressUpdate(RequestProgress progress);
}
