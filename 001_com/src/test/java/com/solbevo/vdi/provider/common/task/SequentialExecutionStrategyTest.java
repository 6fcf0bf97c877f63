/*
 * Checks two ways SequentialExecutionStrategy stops a run early: the parent context is cancelled
 * while a step is running, or the manager's wait for a step times out. Each test makes its own
 * TaskManager and shuts it down in finally, whether or not the assertions pass.
 */
package com.solbevo.vdi.provider.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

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
                // The cancel happens inside the step, so the step itself still returns normally.
                // The strategy has to notice the cancel after the step succeeded, report CANCELLED
                // and call rollback to undo the step.
                parent.cancel();
                return "vm-1";
            }

            public void rollback(TaskContext context) {
                rolledBack.set(true);
            }
        };
        try {
            // The run has one step, so the cancelled outcome comes from this step alone.
            TaskOutcome<?> outcome = new SequentialExecutionStrategy().execute(
                    List.of(TaskStep.of("create", createVm).build()), parent, manager);
            assertEquals(TaskStatus.CANCELLED, outcome.getStatus());
            assertTrue(rolledBack.get(), "the created VM is rolled back");
        } finally {
            manager.shutdownNow();
        }
    }

    /** Waiting for a step gives up before the step ends. */
    @Test
    void aStepWhoseWaitTimesOutIsReportedAndCancelled() throws Exception {
        AtomicReference<String> stepId = new AtomicReference<>();
        // waitForTask is overridden to record the step's task id and throw TimeoutException at
        // once. The timeout path runs without waiting the full minute.
        TaskManager manager = new TaskManager() {
            @Override
            public <T> TaskOutcome<T> waitForTask(String taskId, long timeout, TimeUnit unit) throws TimeoutException {
                stepId.set(taskId);
                throw new TimeoutException("step still running");
            }
        };
        TaskCallable<String> slowStep = context -> {
            // The sleep keeps the step running after the wait has already failed, so the step is
            // still in progress when it is cancelled.
            Thread.sleep(5_000);
            return "done";
        };
        try {
            TaskOutcome<?> outcome = new SequentialExecutionStrategy().execute(
                    List.of(TaskStep.of("slow", slowStep).timeout(Duration.ofMinutes(1)).build()),
                    new TaskContext("parent", "request-2", 0), manager);
            // A timed-out wait makes the whole run FAILED with an exception. The error is stored
            // in the CompositeResult under the step name "slow", and the step's own task ends
            // CANCELLED.
            assertEquals(TaskStatus.FAILED, outcome.getStatus());
            assertNotNull(outcome.getException());
            assertTrue(((CompositeResult) outcome.getResult()).getStepNameToErrors().containsKey("slow"));
            assertEquals(TaskStatus.CANCELLED, manager.getTask(stepId.get()).getStatus());
        } finally {
            manager.shutdownNow();
        }
    }
}
