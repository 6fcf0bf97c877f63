package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * A top-level task of a request. It registers with the request as the source of its progress
 * report, which lists every clone task run under it.
 */
public class ProgressRegisterableTask extends Task {

    public ProgressRegisterableTask(Request request) {
        super(request);
        if (request != null) {
            request.registerProgressTask(this);
        }
    }

    /**
     * Progress of each clone task run under this task; null when there is none.
     */
    public CloneProgress[] getCloneProgress() {
        List<SingleCloneTask> cloneTasks = new ArrayList<>();
        collectCloneTasks(this, cloneTasks);
        if (cloneTasks.isEmpty()) {
            return null;
        }
        CloneProgress[] progress = new CloneProgress[cloneTasks.size()];
        for (int i = 0; i < progress.length; i++) {
            progress[i] = cloneTasks.get(i).getCloneProgress();
        }
        return progress;
    }

    private static void collectCloneTasks(Task task, List<SingleCloneTask> cloneTasks) {
        for (Action action : task.getActions()) {
            if (action instanceof ExecuteMultipleTasksAction multiAction) {
                for (Task subTask : multiAction.getSubTasks()) {
                    if (subTask instanceof SingleCloneTask cloneTask) {
                        cloneTasks.add(cloneTask);
                    } else {
                        collectCloneTasks(subTask, cloneTasks);
                    }
                }
            }
        }
    }
}
