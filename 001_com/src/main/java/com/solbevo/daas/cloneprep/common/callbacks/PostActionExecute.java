package com.solbevo.daas.cloneprep.common.callbacks;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.workflowengine.Action;

/**
 * Runs after an action completed successfully, before the next action starts. Throwing fails the
 * task.
 *
 * @param inheritAction the action that did the work when it differs from the planned one, else
 *        null (see Action.getEffectiveAction)
 */
@FunctionalInterface
public interface PostActionExecute {
    void invoke(Action inheritAction) throws CPException;
}
