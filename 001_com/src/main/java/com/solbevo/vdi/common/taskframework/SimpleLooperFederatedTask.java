package com.solbevo.vdi.common.taskframework;

import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

/**
 * 
 * Base class for a simple "looper" style federated task. The extending class
 * should only have to implement the contents of looperStartup, looperContents
 * (called in loop) and looperTeardown. stopRunning will cause the run loop to
 * break and finish the task.
 *
 */
public abstract class SimpleLooperFederatedTask implements FederatedTaskImpl, Quiesceable, TaskImplFactory
{
    protected static final Logger log = Logger.getLogger(SimpleLooperFederatedTask.class);

    /**
     * The factory is named after the task, so a subclass named Foo registers factory "FooFactory"
     * with task id "Foo"; the instance serves as its own factory.
     */
    protected static void registerAndStart(SimpleLooperFederatedTask taskInstance)
    {
        TaskController contr = TaskAccess.getTaskController();
        String taskId = taskInstance.getTaskName();
        String factoryName = taskId + "Factory";

        contr.createFederatedTask(factoryName, taskInstance, taskId);
    }

    /**
     * cancel, finish and paused record why the loop stopped; run checks paused first, then cancel,
     * then finish.
     */
    private volatile boolean cancel = false;
    private volatile boolean finish = false;
    protected TaskManager manager;
    private volatile boolean paused = false;
    private volatile boolean running = true;

    @Override
    public void cancel()
    {
        log.trace("cancel called");
        cancel = true;
        stopRunning();
    }

    @Override
    public TaskImpl createTaskImpl(String factoryName, String taskName) throws TaskCreationException
    {

        try
        {
            // Each created impl is a fresh instance built with the no-arg constructor; a subclass
            // without an accessible one fails with TaskCreationException.
            return getClass().newInstance();
        } catch (InstantiationException e)
        {
            throw new TaskCreationException(e.getMessage(), e);
        } catch (IllegalAccessException e)
        {
            throw new TaskCreationException(e.getMessage(), e);
        }
    }

    @Override
    public int getTaskLoad()
    {
        return 1;
    }

    protected String getTaskName()
    {
        return getClass().getSimpleName();
    }

    @Override
    public Map<String, String> initialize(Map<String, String> initialParams) throws TaskCreationException
    {
        // do nothing

        return null;
    }

    protected boolean isRunning()
    {
        return running;
    }

    /**
     * Defines the contents of the task, this will be invoked once every time
     * the loop turns
     */
    protected abstract void looperContents();

    // Derived classes must implement startup and contents methods
    /**
     * Defines the startup procedure, this is invoked before the loop begins
     */
    protected abstract void looperStartup();

    /**
     * Defines the contents of the task teardown, this will be invoked when the
     * looper finishes
     */
    protected abstract void looperTeardown();

    /**
     * wait for the specified amount of time (or indefinitely if 0 or less) or
     * until a looper stop is requested
     * 
     * @return true if the loop is still running
     */
    protected boolean looperWait(int milliseconds)
    {
        // A local copy carries the flag's value out of the synchronized block.
        boolean running;
        synchronized (this)
        {
            if (this.running)
            {
                try
                {
                    // A value of 0 or less waits until stopRunning notifies.
                    if (milliseconds <= 0)
                    {
                        this.wait();
                    } else
                    {
                        this.wait(milliseconds);
                    }
                } catch (InterruptedException e)
                {
                    // An interrupt while still running is only logged; true is returned and the
                    // loop keeps going.
                    if (this.running)
                    {
                        log.warn("Looper sleep interrupted, but task " + getTaskName() + " is still configured to run");
                    }
                }
            }
            running = this.running;
        }
        return running;
    }

    /**
     * Always returns true; run later reports the task as quiesced.
     */
    @Override
    public boolean quiesce()
    {
        log.trace("quiesce called");
        paused = true;
        stopRunning();
        return true;
    }

    @Override
    public void recover() throws TaskNotRecoveredException
    {
        // do nothing
    }

    @Override
    public void requestFinish()
    {
        log.trace("requestFinish called");
        finish = true;
        stopRunning();
    }

    @Override
    public void run()
    {

        try
        {
            try
            {
                log.debug("Looper startup");
                looperStartup();
                log.debug("Looper contents");
                // stopRunning does not interrupt, so looperContents must return or use looperWait
                // for the loop to notice running is false.
                while (running)
                {
                    looperContents();
                }
            } finally
            {
                log.debug("Looper teardown");
                // Teardown runs even if startup or contents throws, but a runtime exception from
                // either skips the completion reporting below.
                looperTeardown();
            }

            // mark the result based on if we were paused, canceled or finished

            if (paused)
            {
                // set the completion status for a paused/quiesced task to
                // quiesced
                try
                {
                    // Quiesce takes precedence, so a task both quiesced and cancelled is reported
                    // as quiesced.
                    manager.setRunCompletionType(TaskManager.CompletionType.QUIESCED);
                } catch (TaskException e)
                {
                    log.warn("Could not indicate task " + getTaskName() + " was quiesced");
                    if (log.isDebugEnabled())
                    {
                        log.debug("Could not indicate task " + getTaskName() + " was quiesced", e);
                    }
                }
                manager.hasQuiesced();
            } else if (cancel)
            {
                manager.hasCancelled();
            } else if (finish)
            {
                manager.hasFinished();
            } else
            {
                // the task shouldn't ever get here,  but set a result to indicate we couldn't complete
                // the main routine for the task
                Result r = new Result(Result.ResultCode.ERROR,
                        "Looper task stopped without an explicit request");

                // Reached when a subclass calls stopRunning directly, without cancel, quiesce or
                // requestFinish.
                manager.setResult(r);
            }
        } catch (TaskNotFoundException e)
        {
            // This probably implies that this task was deleted out from under us, we should just log and continue
            log.warn(e.getMessage());
            if (log.isDebugEnabled())
            {
                log.debug(e);
            }

        } catch (TaskValueNotSetException e)
        {
            // Just log a warning and continue
            log.warn(e.getMessage());
            if (log.isDebugEnabled())
            {
                log.debug(e);
            }
        }

    }

    @Override
    public void setTaskManager(TaskManager manager)
    {
        this.manager = manager;
    }

    protected void stopRunning()
    {
        synchronized (this)
        {
            running = false;
            // notifyAll wakes any looperWait so the loop rechecks running promptly.
            this.notifyAll();
        }
        
    }
}
