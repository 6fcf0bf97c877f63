package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.request.Request;

/**
 * A task without actions; it completes as soon as it runs. Holds the place of tasks added later.
 */
public class NoOpTask extends Task {

    public NoOpTask(Request request) {
        super(request);
    }
}
