package com.solbevo.daas.cloneprep.common.callbacks;

import com.solbevo.daas.cloneprep.common.CPException;

/**
 * Runs just before an action executes and supplies its parameter (or null). It runs when the
 * action is reached, so it sees what earlier actions of the task produced.
 */
@FunctionalInterface
public interface PreActionExecute {
    ActionInParam invoke() throws CPException;
}
