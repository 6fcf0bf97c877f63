/*
 * Starts Nutanix image creation without blocking the caller. create hands imageService.create,
 * wrapped as a deferred call, to runAsyncTask inherited from NutanixBaseOperations, which was
 * built with the supplied FutureManager.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl;

import com.solbevo.horizon.sg.xpe.lib.commoninterface.FutureManager;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.ImageOperations;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.NutanixBaseOperations;
import com.solbevo.horizon.sg.xpe.lib.service.image.NutanixImageService;
import com.solbevo.horizon.sg.xpe.model.ImageTask;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

public class ImageOperationsImpl extends NutanixBaseOperations<ImageTask> implements ImageOperations {

    private final NutanixImageService imageService;

    public ImageOperationsImpl(NutanixImageService imageService, FutureManager futureManager) {
        super(futureManager);
        this.imageService = imageService;
    }

    @Override
    public TaskInfo create(String imageSource) {
        // The lambda defers the service call, and the caller receives the TaskInfo that
        // runAsyncTask returns.
        return this.runAsyncTask(() -> imageService.create(imageSource));
    }
}
