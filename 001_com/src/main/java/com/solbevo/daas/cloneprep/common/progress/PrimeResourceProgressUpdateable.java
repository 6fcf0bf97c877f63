package com.solbevo.daas.cloneprep.common.progress;

import com.solbevo.daas.cloneprep.service.PrimeResourcesProgress;

/**
 * A task that reports the progress of a priming: the internal template's state and context.
 */
public interface PrimeResourceProgressUpdateable {
    PrimeResourcesProgress.ResourceContext getResourceContext();

    PrimeResourcesProgress.ResourceProgressState getProgressState();
}
