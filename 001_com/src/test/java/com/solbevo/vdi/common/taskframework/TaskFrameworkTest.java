/*
 * Tests the task framework through one controller: tasks are created from a registered factory or
 * a ready instance, submitted to a named executor, and awaited by polling their state until it is
 * terminal, after which result, progress, search and delete are checked. Adder reads public vars a
 * and b and, when its working set asks for it, ends its first run with RESTART so that the
 * framework runs it a second time. Counter only counts runs, so the concurrent test can check that
 * two racing submits give exactly one run.
 */
package com.solbevo.vdi.common.taskframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.common.tasktest.TestExecutor;
import com.solbevo.vdi.common.tasktest.TrackedResult;
import com.solbevo.vdi.common.tasktest.TrackedResults;

import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Tasks submitted through TaskUtil's controller, run on its executors and their results read.
 */
class TaskFrameworkTest {

    /**
     * Type names registered on this controller stay registered, which is why registering "adder" a
     * second time is refused.
     */
    private final TaskController controller = TaskUtil.getTaskController();

    /** Adds the public vars a and b; RESTART once if asked, to run a second time. */
    static class Adder implements PersistentTaskImpl {
        TaskManager manager;
        int runs;

        /**
         * The returned map is the task's working set. String.valueOf turns a missing "restart"
         * parameter into "null" rather than null, which Map.of would reject, so run restarts only
         * when the parameter is exactly "true".
         */
        public Map<String, String> initialize(Map<String, String> p) {
            return Map.of("restart", String.valueOf(p.get("restart")));
        }

        public void setTaskManager(TaskManager m) {
            manager = m;
        }

        public void run() {
            try {
                // The first test expects "runs" to be 2 after a restart, so the count relies on
                // the same instance running again.
                runs++;
                if (runs == 1 && "true".equals(manager.getWorkingSet().getValue("restart"))) {
                    // Returning without a result leaves the outcome to the second run; on that run
                    // runs is 2, so this branch is skipped.
                    manager.setRunCompletionType(TaskManager.CompletionType.RESTART);
                    return;
                }
                // a and b come from the parameters given to create; with 2 and 40 the sum is 42.
                int sum = Integer.parseInt(manager.getPublicVar("a")) + Integer.parseInt(manager.getPublicVar("b"));
                Progress p = new Progress();
                p.setPercentageComplete(100);
                manager.setProgress(p);
                Result r = new Result(Result.ResultCode.OK, "added");
                r.addResultValue("sum", Integer.toString(sum));
                r.addResultValue("runs", Integer.toString(runs));
                manager.setResult(r);
            } catch (TaskException e) {
                // run cannot throw the checked TaskException, so it is wrapped.
                throw new IllegalStateException(e);
            }
        }

        public void recover() {
        }

        public void cancel() {
        }

        public int getTaskLoad() {
            return 1;
        }

        public void requestFinish() {
        }
    }

    /** Counts its runs. */
    static class Counter implements TaskImpl {
        final AtomicInteger runs = new AtomicInteger();

        public Map<String, String> initialize(Map<String, String> p) {
            return null;
        }

        public void setTaskManager(TaskManager m) {
        }

        public void run() {
            runs.incrementAndGet();
        }

        public void cancel() {
        }

        public int getTaskLoad() {
            return 1;
        }

        public void requestFinish() {
        }
    }

    /**
     * Polls for at most 10 seconds, each wait bounded to 500 ms so the deadline is checked again.
     * On timeout it returns the state as it is, and the caller's assertion fails.
     */
    private static Task.State waitForEnd(Task task) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!Task.State.isTerminalState(task.getState()) && System.currentTimeMillis() < end) {
            task.waitForStateChange(500);
        }
        return task.getState();
    }

    @Test
    void submittedTaskRunsAndItsResultIsRead() throws Exception {
        controller.registerTaskImplFactory("adder", (id, type) -> new Adder());
        Task task = controller.create("adder", new TaskSpecifier(), Map.of("a", "2", "b", "40", "restart", "true"));
        // A created task stays OFF_EXECUTOR until it is submitted.
        assertEquals(Task.State.OFF_EXECUTOR, task.getState());
        task.submit(ExecutorTypes.EXECUTOR_LIMITED);

        assertEquals(Task.State.FINISHED, waitForEnd(task));
        Result result = controller.lookup(task.getId()).getResult();
        assertEquals(Result.ResultCode.OK, result.getResultCode());
        assertEquals("42", result.getResultValues().get("sum"));
        // 2 runs because restart was "true": the first run restarted, the second added.
        assertEquals("2", result.getResultValues().get("runs"));
        assertEquals(100, task.getProgress().getPercentageComplete());
        assertEquals(1, controller.search(Map.of("a", "2", "b", "40"), true).length);

        controller.delete(task);
        assertFalse(controller.exists(task.getId()));
        // The Task handle stays usable as an object, but once the task is deleted every state read
        // throws.
        assertThrows(TaskNotFoundException.class, () -> task.getState());
        assertThrows(TaskImplException.class, () -> controller.registerTaskImplFactory("adder", (id, type) -> new Adder()));
    }

    @Test
    void executorRulesAndStateChecks() throws Exception {
        controller.registerTaskImplFactory("persisted", (id, type) -> new Adder());
        TrackedResults results = new TrackedResults();
        // TestExecutor records one tracked result per check; all three must pass.
        new TestExecutor("persisted", "Persistent").testSubmit(results);
        assertEquals(3, results.getResults().size());
        for (TrackedResult r : results.getResults()) {
            assertTrue(r.isPassed(), r.toString());
        }

        Task named = controller.create("persisted", "named-task", new TaskSpecifier());
        assertThrows(TaskAlreadyExistsException.class, () -> controller.create("persisted", "named-task", new TaskSpecifier()));
        assertThrows(NoSuchExecutorException.class, () -> named.submit("Nowhere"));
        // Delete is refused while the task is still live; once cancel moves it to CANCELLED,
        // deleting by name succeeds.
        assertThrows(InvalidTaskStateException.class, () -> controller.delete(named));
        named.cancel();
        assertEquals(Task.State.CANCELLED, named.getState());
        // A cancelled task cannot be cancelled again.
        assertThrows(InvalidTaskStateException.class, named::cancel);
        controller.delete("named-task");

        Task unsubmitted = controller.create("persisted", new TaskSpecifier());
        // requestFinish on a task never submitted moves it straight to FINISHED.
        unsubmitted.requestFinish();
        assertEquals(Task.State.FINISHED, unsubmitted.getState());
        assertThrows(TaskCreationException.class, () -> controller.create("no-such-type", new TaskSpecifier()));
    }

    /** Two threads submit the same task at once: one runs it, the other is refused. */
    @Test
    void aTaskSubmittedTwiceAtOnceRunsOnce() throws Exception {
        // The race is repeated 500 times so that both orders of the two submits are likely to
        // occur.
        for (int i = 0; i < 500; i++) {
            Counter counter = new Counter();
            Task task = controller.create(counter, new TaskSpecifier());
            // The barrier releases both threads at once, so both submits run concurrently.
            CyclicBarrier together = new CyclicBarrier(2);
            Runnable submit = () -> {
                try {
                    together.await();
                    // The count is read right after both submits return, so the test relies on
                    // this executor having run the task by then.
                    task.submit(ExecutorTypes.EXECUTOR_CURRENT);
                } catch (InvalidTaskStateException e) {
                    // the other thread submitted it first
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
            Thread other = new Thread(submit);
            other.start();
            submit.run();
            other.join();
            // Exactly one submit must win; the loser's InvalidTaskStateException is swallowed
            // above.
            assertEquals(1, counter.runs.get());
            controller.delete(task);
        }
    }
}
