/*
 * Keeps this node's tasks in an in-memory map keyed by id, creates them from registered
 * TaskImplFactory objects or from a given TaskImpl, and runs them when ManagedTask.submit calls
 * execute. Creation goes factory lookup, id, TaskImpl, then register, which wires the TaskImpl to
 * its ManagedTask, runs initialize and only then puts the task in the map. A task leaves the map
 * through delete (terminal states only), deleteForce, or the expiry thread that scheduleExpiry
 * arms when a task ends. Executor threads are daemons, so they don't keep the JVM alive. One
 * instance is built when the class loads and handed out by getInstance.
 */
package com.solbevo.vdi.common.taskmanager;

import com.solbevo.vdi.common.taskframework.ExecutorParameters;
import com.solbevo.vdi.common.taskframework.ExecutorTypes;
import com.solbevo.vdi.common.taskframework.InvalidTaskStateException;
import com.solbevo.vdi.common.taskframework.NoSuchExecutorException;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskAlreadyExistsException;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskframework.TaskControllerConfig;
import com.solbevo.vdi.common.taskframework.TaskControllerSettings;
import com.solbevo.vdi.common.taskframework.TaskCreationException;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.TaskImplException;
import com.solbevo.vdi.common.taskframework.TaskImplFactory;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskSpecifier;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The task controller of this node. Tasks are held in memory and run on its executors:
 * "Immediate" (a thread each), "Limited" (named pools of poolSize threads, default 5) and
 * "Current" (the submitting thread, not for persisted tasks). A task that reaches a terminal
 * state is removed once its time to live has passed (never for LIVE_FOREVER).
 *
 * The create, createFederatedTask and createAndSubmit overloads that take two names are called
 * with the factory name (task type) first and the task's own name (its id) second; a null or
 * blank task name gets a generated id.
 */
public class TaskControllerImpl implements TaskController {

    private static final Logger log = Logger.getLogger(TaskControllerImpl.class);

    static final String EXECUTOR_IMMEDIATE = ExecutorTypes.EXECUTOR_IMMEDIATE;
    static final String EXECUTOR_LIMITED = ExecutorTypes.EXECUTOR_LIMITED;
    static final String EXECUTOR_CURRENT = ExecutorTypes.EXECUTOR_CURRENT;
    static final String DEFAULT_EXECUTOR = EXECUTOR_IMMEDIATE;
    /**
     * Pool name for Limited submits that give none, and the single instance listed for the other
     * executors.
     */
    private static final String DEFAULT_INSTANCE = "default";
    private static final String POOL_SIZE = "poolSize";
    private static final int DEFAULT_POOL_SIZE = 5;
    /**
     * This order is what getExecutorTypes returns and the order executorType searches.
     */
    private static final String[] EXECUTOR_TYPE_NAMES = {EXECUTOR_IMMEDIATE, EXECUTOR_LIMITED, EXECUTOR_CURRENT};

    private static final TaskControllerImpl instance = new TaskControllerImpl();

    /**
     * One factory for each task type; the first registration wins.
     */
    private final Map<String, TaskImplFactory> factories = new ConcurrentHashMap<String, TaskImplFactory>();
    private final Map<String, ManagedTask> tasks = new ConcurrentHashMap<String, ManagedTask>();
    /**
     * Limited pools are built on first use for each instance name, their size fixed at that
     * moment.
     */
    private final Map<String, ExecutorService> limitedPools = new ConcurrentHashMap<String, ExecutorService>();
    /**
     * A cached pool: each Immediate run takes an idle thread or gets a new one.
     */
    private final ExecutorService immediate = Executors.newCachedThreadPool(threads("Task-Immediate"));
    /**
     * One thread runs every scheduled removal in turn.
     */
    private final ScheduledExecutorService expiry = Executors.newSingleThreadScheduledExecutor(threads("Task-Expiry"));
    /**
     * Volatile so a settings object swapped in by setTaskControllerConfig is seen by the threads
     * that read it.
     */
    private volatile TaskControllerSettings settings = new TaskControllerSettings();

    /**
     * @return the task controller of this node
     */
    public static TaskControllerImpl getInstance() {
        return instance;
    }

    private TaskControllerImpl() {
    }

    private static ThreadFactory threads(String prefix) {
        // Each factory counts its own threads, naming them prefix-1, prefix-2 and so on.
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    @Override
    public void registerTaskImplFactory(String taskType, TaskImplFactory taskFactory) throws TaskImplException {
        if (taskType == null || taskFactory == null) {
            throw new TaskImplException("A task type and a factory are required");
        }
        // putIfAbsent is atomic, so of two registrations for one type exactly one succeeds.
        if (factories.putIfAbsent(taskType, taskFactory) != null) {
            throw new TaskImplException("A factory for task type " + taskType + " is already registered");
        }
        log.debug("Registered task factory {}", taskType);
    }

    @Override
    public Task create(String taskType, TaskSpecifier spec) throws TaskCreationException {
        return create(taskType, (String) null, spec, null);
    }

    @Override
    public Task create(TaskImpl task, TaskSpecifier spec) throws TaskCreationException {
        return create(task, spec, null);
    }

    @Override
    public Task create(String taskType, TaskSpecifier spec, Map<String, String> publicVars) throws TaskCreationException {
        return create(taskType, (String) null, spec, publicVars);
    }

    @Override
    public Task create(TaskImpl task, TaskSpecifier spec, Map<String, String> publicVars) throws TaskCreationException {
        if (task == null) {
            throw new TaskCreationException("No task implementation given");
        }
        // The class name stands as the task type and the id is always generated; no factory is
        // needed.
        return register(newId(null), task.getClass().getName(), task, spec, publicVars);
    }

    @Override
    public Task create(String taskType, String taskName, TaskSpecifier spec) throws TaskCreationException {
        return create(taskType, taskName, spec, null);
    }

    @Override
    public Task create(String taskType, String taskName, TaskSpecifier spec, Map<String, String> publicVars)
            throws TaskCreationException {
        // A null type is not looked up, since ConcurrentHashMap rejects null keys.
        TaskImplFactory factory = taskType == null ? null : factories.get(taskType);
        if (factory == null) {
            throw new TaskCreationException("No task factory is registered for task type " + taskType);
        }
        String id = newId(taskName);
        // Checked before the factory builds anything; register checks again because another thread
        // can take the id in between.
        if (tasks.containsKey(id)) {
            throw new TaskAlreadyExistsException("Task " + id + " already exists");
        }
        TaskImpl impl = factory.createTaskImpl(id, taskType);
        if (impl == null) {
            throw new TaskCreationException("The factory for task type " + taskType + " created no task");
        }
        return register(id, taskType, impl, spec, publicVars);
    }

    private static String newId(String taskName) {
        // A name of "  " is blank, so the task gets a random UUID as its id.
        return (taskName == null || taskName.isBlank()) ? UUID.randomUUID().toString() : taskName;
    }

    private ManagedTask register(String id, String taskType, TaskImpl impl, TaskSpecifier spec,
            Map<String, String> publicVars) throws TaskCreationException {
        // A null specifier becomes a default TaskSpecifier.
        ManagedTask task = new ManagedTask(this, id, taskType, impl, spec == null ? new TaskSpecifier() : spec);
        // A copy, so later changes to the caller's map don't reach the task; initialize gets the
        // same copy.
        Map<String, String> params = publicVars == null ? new HashMap<String, String>() : new HashMap<String, String>(publicVars);
        try {
            // Public vars go in first and the task manager is set before initialize, so the
            // TaskImpl can call back into its task while it initializes.
            task.addPublicVars(params);
            impl.setTaskManager(task);
            Map<String, String> initialized = impl.initialize(params);
            if (initialized != null) {
                for (Map.Entry<String, String> e : initialized.entrySet()) {
                    task.getWorkingSet().addValue(e.getKey(), e.getValue());
                }
            }
        } catch (TaskNotFoundException e) {
            throw new TaskCreationException("Task " + id + " went away while being created", e);
        }
        // Atomic, so only one of two creations with the same name is published; the loser's
        // TaskImpl, already initialized, is dropped.
        if (tasks.putIfAbsent(id, task) != null) {
            throw new TaskAlreadyExistsException("Task " + id + " already exists");
        }
        log.debug("Created task {} of type {}", id, taskType);
        return task;
    }

    @Override
    public Task[] search(Map<String, String> searchCriteria, boolean requireMatchAll) {
        List<Task> found = new ArrayList<Task>();
        for (ManagedTask task : tasks.values()) {
            Map<String, String> vars;
            try {
                vars = task.getPublicVars();
            } catch (TaskNotFoundException e) {
                continue;
            }
            int matches = 0;
            // With match-all, null or empty criteria give total 0 and matches 0, so every task is
            // found; with match-any they find none.
            int total = searchCriteria == null ? 0 : searchCriteria.size();
            if (searchCriteria != null) {
                for (Map.Entry<String, String> c : searchCriteria.entrySet()) {
                    // A criterion with a null value matches a key present with a null value.
                    if (vars.containsKey(c.getKey()) && java.util.Objects.equals(vars.get(c.getKey()), c.getValue())) {
                        matches++;
                    }
                }
            }
            if (requireMatchAll ? matches == total : matches > 0) {
                found.add(task);
            }
        }
        return found.toArray(new Task[0]);
    }

    @Override
    public void delete(Task task) throws TaskNotFoundException, InvalidTaskStateException {
        delete(task.getId());
    }

    @Override
    public void delete(String taskId) throws TaskNotFoundException, InvalidTaskStateException {
        ManagedTask task = find(taskId);
        try {
            // Only a task in a terminal state can be deleted this way.
            Task.State state = task.getState();
            if (!Task.State.isTerminalState(state)) {
                throw new InvalidTaskStateException("Task " + taskId + " is " + state + " and can't be deleted");
            }
        } catch (com.solbevo.vdi.common.taskframework.TaskValueNotSetException e) {
            // The state-not-set exception is turned into an invalid-state one.
            throw new InvalidTaskStateException("Task " + taskId + " has no state", e);
        }
        remove(task);
    }

    @Override
    public Task lookup(String taskId) throws TaskNotFoundException {
        return find(taskId);
    }

    @Override
    public boolean existsOnThisNode(String taskId) throws TaskNotFoundException {
        // Returns true or throws; never false.
        find(taskId);
        return true;
    }

    @Override
    public boolean exists(String id) {
        // A null id is reported missing instead of being passed to the map, which would throw.
        return id != null && tasks.containsKey(id);
    }

    @Override
    public void deleteForce(Task task) throws TaskNotFoundException {
        ManagedTask found = find(task.getId());
        try {
            Task.State state = found.getState();
            // A running task is told to cancel, and removed without waiting for its run to end.
            if (state == Task.State.ON_EXECUTOR || state == Task.State.QUIESCED_ON_EXECUTOR) {
                found.getImpl().cancel();
            }
        } catch (com.solbevo.vdi.common.taskframework.TaskValueNotSetException e) {
            log.debug("Task {} has no state", task.getId());
        }
        remove(found);
    }

    @Override
    public boolean createFederatedTask(String taskType, TaskImplFactory taskImplFactory, String taskName) {
        return createFederatedTask(taskType, taskImplFactory, taskName, null);
    }

    @Override
    public boolean createFederatedTask(String taskType, TaskImplFactory taskImplFactory, String taskName,
            Map<String, String> publicVars) {
        // A null factory makes this report false instead of throwing.
        if (taskImplFactory == null) {
            log.warn("No factory given for federated task {}", taskName);
            return false;
        }
        // A factory already registered for the type is kept and the given one is not used.
        factories.putIfAbsent(taskType, taskImplFactory);
        return createAndSubmit(taskType, taskName, publicVars, new TaskSpecifier(TaskSpecifier.LIVE_FOREVER,
                TaskSpecifier.LIVE_FOREVER));
    }

    @Override
    public boolean createAndSubmit(String taskType, String taskName) {
        return createAndSubmit(taskType, taskName, null, null);
    }

    @Override
    public boolean createAndSubmit(String taskType, String taskName, Map<String, String> publicVars) {
        return createAndSubmit(taskType, taskName, publicVars, null);
    }

    @Override
    public boolean createAndSubmit(String taskType, String taskName, Map<String, String> publicVars,
            TaskSpecifier specifier) {
        // A named task that already exists is left as it is.
        if (exists(taskName)) {
            log.debug("Task {} already exists", taskName);
            return false;
        }
        try {
            // Any failure is logged and reported as false; a task created before submit fails
            // stays in the map.
            create(taskType, taskName, specifier, publicVars).submit(DEFAULT_EXECUTOR);
            return true;
        } catch (Exception e) {
            log.warn("Could not create and submit task " + taskName + " of type " + taskType, e);
            return false;
        }
    }

    /**
     * This node runs every task itself, so it holds the cluster controller role.
     */
    @Override
    public boolean isNodeClusterController() {
        return true;
    }

    @Override
    @Deprecated
    public TaskControllerConfig getTaskControllerConfig() {
        return new TaskControllerConfig() {
            public int getTaskScanInterval() {
                return 30000;
            }

            public int getTaskLoadInterval() {
                return 60000;
            }

            public int getTimeForQuiesceWait() {
                return 60000;
            }

            public int getMaxTimeAllowedForTaskRebuild() {
                return 300000;
            }

            public int getLoadBalanceWaterMark() {
                // Only this value depends on the settings: 0 when load balancing is disabled, else
                // 10.
                return settings.disableLoadbalancing ? 0 : 10;
            }

            public int getMinTimeBetweenLoadBalance() {
                return 300000;
            }
        };
    }

    @Override
    @Deprecated
    public void setTaskControllerConfig(TaskControllerSettings newSettings) {
        // A null argument keeps the current settings.
        if (newSettings != null) {
            this.settings = newSettings;
        }
    }

    /**
     * Brings the task framework up on this node. The executors are ready from construction, so
     * this only reports that the node now runs tasks.
     */
    public void start() {
        log.info("Task framework started with " + factories.size() + " task factories registered");
    }

    // ---- executors ----

    String[] getExecutorTypes() {
        // A copy, so callers can't change the shared array.
        return EXECUTOR_TYPE_NAMES.clone();
    }

    String[] getExecutorInstances(String type) throws NoSuchExecutorException {
        String t = executorType(type);
        if (EXECUTOR_LIMITED.equals(t)) {
            // Lists only the Limited pools built so far, so it is empty before the first Limited
            // submit.
            return limitedPools.keySet().toArray(new String[0]);
        }
        return new String[] {DEFAULT_INSTANCE};
    }

    /**
     * @return the executor type named, ignoring case
     */
    String executorType(String type) throws NoSuchExecutorException {
        for (String t : EXECUTOR_TYPE_NAMES) {
            // Ignores case, so "limited" yields the Limited constant; a null type matches nothing
            // and throws.
            if (t.equalsIgnoreCase(type)) {
                return t;
            }
        }
        throw new NoSuchExecutorException("No executor of type " + type);
    }

    void execute(ManagedTask task, String type, String instanceName, ExecutorParameters parameters) {
        Runnable run = () -> {
            try {
                task.runOnce();
            } catch (Throwable t) {
                log.error("Task " + task.getId() + " ended abnormally", t);
            }
        };
        if (EXECUTOR_CURRENT.equals(type)) {
            // Runs on the calling thread, so execute returns only when the run ends.
            run.run();
        } else if (EXECUTOR_LIMITED.equals(type)) {
            String name = instanceName == null ? DEFAULT_INSTANCE : instanceName;
            // Pool size comes from the first submit's parameters for a name; later parameters for
            // that name don't change it.
            limitedPools.computeIfAbsent(name, n -> Executors.newFixedThreadPool(poolSize(parameters),
                    threads("Task-Limited-" + n))).execute(run);
        } else {
            immediate.execute(run);
        }
    }

    private static int poolSize(ExecutorParameters parameters) {
        String size = parameters == null ? null : parameters.getParameter(POOL_SIZE);
        try {
            // "0" gives 1, " 8 " gives 8, and a non-number such as "abc" or a missing value gives
            // 5.
            return size == null ? DEFAULT_POOL_SIZE : Math.max(1, Integer.parseInt(size.trim()));
        } catch (NumberFormatException e) {
            return DEFAULT_POOL_SIZE;
        }
    }

    // ---- housekeeping ----

    private ManagedTask find(String taskId) throws TaskNotFoundException {
        // A null id is reported missing without a map lookup.
        ManagedTask task = taskId == null ? null : tasks.get(taskId);
        if (task == null) {
            throw new TaskNotFoundException("Task " + taskId + " does not exist");
        }
        return task;
    }

    private void remove(ManagedTask task) {
        // Removes only if the id still maps to this object, so a later task reusing the id stays
        // in the map; the task is marked deleted either way.
        tasks.remove(task.getId(), task);
        task.markDeleted();
        log.debug("Deleted task {}", task.getId());
    }

    /**
     * Removes a task that has ended once its time to live has passed.
     */
    void scheduleExpiry(ManagedTask task) {
        long ttl = task.getSpecifier().getTaskTimeToLive();
        // A negative time to live means the task is never removed by expiry.
        if (ttl < 0) {
            return;
        }
        expiry.schedule(() -> {
            // Skips a task already deleted by delete or deleteForce before its time ran out.
            if (!task.isDeleted()) {
                remove(task);
            }
        }, ttl, TimeUnit.MILLISECONDS);
    }
}
