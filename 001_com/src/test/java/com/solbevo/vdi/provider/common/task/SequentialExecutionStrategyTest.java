package com.solbevo.vdi.provider.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class SequentialExecutionStrategyTest {

    /** The parent is cancelled while a step runs, and the step then succeeds. */
    @Test
    void aStepThatSucceedsAfterTheParentIsCancelledIsRolledBack() throws Exception {
        TaskManager manager = new TaskManager();
        TaskContext parent = new TaskContext("parent", "request-1", 0);
        AtomicBoolean rolledBack = new AtomicBoolean();
        TaskCallable<String> createVm = new TaskCallable<>() {
            public String execute(TaskContext context) {
                parent.cancel();
                return "vm-1";
            }

            public void rollback(TaskContext context) {
                rolledBack.set(true);
            }
        };
        try {
            TaskOutcome<?> outcome = new SequentialExecutionStrategy().execute(
                    List.of(TaskStep.of("create", createVm).build()), parent, manager);
            assertEquals(TaskStatus.CANCELLED, outcome.getStatus());
            assertTrue(rolledBack.get(), "the created VM is rolled back");
        } finally {
            manager.shutdownNow();
        }
    }
}
