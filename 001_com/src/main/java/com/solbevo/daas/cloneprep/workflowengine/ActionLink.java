package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;

/**
 * One step of a task: the action, the callback that prepares its parameter, the callback that
 * takes its results, and an optional handler told when the action fails.
 */
public class ActionLink {

    /**
     * Told when the action of the link fails, before the task fails.
     */
    @FunctionalInterface
    public interface FailureEventHandler {
        void onFailure(Action action, CPException cause);
    }

    private final Action action;
    private final PreActionExecute preActionExec;
    private final PostActionExecute postActionExec;
    private final FailureEventHandler failureEvtHandler;

    public ActionLink(Action action, PreActionExecute preActionExec, PostActionExecute postActionExec,
            FailureEventHandler failureEvtHandler) {
        this.action = action;
        this.preActionExec = preActionExec;
        this.postActionExec = postActionExec;
        this.failureEvtHandler = failureEvtHandler;
    }

    public Action getAction() {
        return action;
    }

    public PreActionExecute getPreActionExec() {
        return preActionExec;
    }

    public PostActionExecute getPostActionExec() {
        return postActionExec;
    }

    public FailureEventHandler getFailureEvtHandler() {
        return failureEvtHandler;
    }
}
