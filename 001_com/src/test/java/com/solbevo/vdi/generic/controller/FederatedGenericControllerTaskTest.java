/*
 * Drives FederatedGenericControllerTask with TaskManager proxies from java.lang.reflect.Proxy,
 * each handler answering by method name. In the first test the task is cancelled before it starts,
 * and it must end after asking hasCancelled once. In the second, getWorkingSet throws
 * TaskNotFoundException, and the result passed to setResult must be an error.
 */
package com.solbevo.vdi.generic.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.solbevo.vdi.common.taskframework.Result;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.WorkingSet;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * The federated task that runs a generic controller, under the task framework's cancel.
 */
class FederatedGenericControllerTaskTest {

    @Test
    void taskCancelledBeforeItRunsEnds() throws Exception {
        AtomicInteger cancels = new AtomicInteger();
        WorkingSet ws = (WorkingSet) Proxy.newProxyInstance(WorkingSet.class.getClassLoader(),
                new Class<?>[] {WorkingSet.class}, (p, m, a) -> null);
        TaskManager manager = (TaskManager) Proxy.newProxyInstance(TaskManager.class.getClassLoader(),
                new Class<?>[] {TaskManager.class}, (p, m, a) -> {
                    if (m.getName().equals("hasCancelled")) {
                        cancels.incrementAndGet();
                    }
                    // Hands out the working set proxy for getWorkingSet and null for every other
                    // method.
                    return m.getName().equals("getWorkingSet") ? ws : null;
                });
        FederatedGenericControllerTask task = new FederatedGenericControllerTask("t1");
        task.setTaskManager(manager);
        task.cancel();
        Thread run = new Thread(task::run);
        // A daemon thread, so a run that never ends does not keep the JVM alive after the
        // five-second join gives up.
        run.setDaemon(true);
        run.start();
        run.join(5000);
        assertFalse(run.isAlive());
        // Exactly one hasCancelled call.
        assertEquals(1, cancels.get());
    }

    @Test
    void failedRunRecordsAnError() {
        AtomicReference<Result> result = new AtomicReference<>();
        TaskManager manager = (TaskManager) Proxy.newProxyInstance(TaskManager.class.getClassLoader(),
                new Class<?>[] {TaskManager.class}, (p, m, a) -> {
                    if (m.getName().equals("getWorkingSet")) {
                        throw new TaskNotFoundException("gone");
                    }
                    if (m.getName().equals("setResult")) {
                        // Keeps the last Result passed to setResult.
                        result.set((Result) a[0]);
                    }
                    return null;
                });
        FederatedGenericControllerTask task = new FederatedGenericControllerTask("t2");
        task.setTaskManager(manager);
        // Runs on the test thread, where an exception escaping run would fail the test, so the
        // failure must arrive only through setResult.
        task.run();
        assertEquals(Result.ResultCode.ERROR, result.get().getResultCode());
    }
}
