/*
 * Runs repeated work for a component that uses a JMS connection manager, and tracks its ready and
 * finished flags and its topic session. The intended order is setup to create the session while
 * not ready, then setReady(true), which submits a task unless the manager is reconnecting. Each
 * TaskRunnable holds the owner's lock while it calls executeTask when ready, or rescheduleDelay
 * otherwise, and a non-negative result schedules the next run. A Throwable from a task is logged
 * and turned into a reconnect request on the manager. teardown and finished both require the user
 * to be not ready.
 */
package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicSession;

public abstract class AbstractJmsConnectionUser implements JmsConnectionUser {

    /**
     * Each instance covers one run only; a repeat run is a new TaskRunnable built by schedule. The
     * counter is shared by all owners and starts at 1, so the first id handed out is 2.
     */
    static final class TaskRunnable implements Runnable {
        private static AtomicLong taskCounter = new AtomicLong(1);

        private final long taskId;
        private final AbstractJmsConnectionUser owner;
        private final long delay;
        private final long submitTime;

        TaskRunnable(AbstractJmsConnectionUser owner, long delay) {
            this.owner = owner;
            this.delay = delay;
            this.taskId = taskCounter.incrementAndGet();
            // Kept with delay so run can measure how late the task started.
            this.submitTime = TimeUtil.getElapsedTimeMillis();
            if (logger.isTraceEnabled()) {
                logger.trace(owner.getLabel() + " submitting task " + taskId + ", with execution delay: " + delay);
            }
        }

        @Override
        public final void run() {
            // Locking on the owner makes tasks of one user run one at a time, so executeTask never
            // overlaps itself for the same owner.
            synchronized (owner) {
                // Stays -1 if executeTask throws, so a failed task is not rescheduled and recovery
                // is left to the reconnect request.
                long delayBeforeNextInvocation = -1;
                try {
                    NDC.push(owner.getLabel());
                    if (logger.isTraceEnabled()) {
                        logger.trace(owner.getLabel() + " starting task " + taskId);
                    }
                    // Example: submitted at 10000 ms with delay 500 and started at 12600 ms gives
                    // 12600 - 10500 = 2100, which is over 2000 and logs the warning.
                    if ((TimeUtil.getElapsedTimeMillis() - (submitTime + delay)) > 2000) {
                        logger.warn("Task " + taskId + " was waiting longer than 2000 to start");
                    }
                    if (owner.isReady()) {
                        delayBeforeNextInvocation = owner.executeTask();
                    } else {
                        delayBeforeNextInvocation = owner.rescheduleDelay();
                        if (delayBeforeNextInvocation >= 0) {
                            // Integer division, so a delay of 1500 ms is logged as 1 second.
                            logger.debug("Rescheduling task to run in {} seconds",
                                    new Object[]{delayBeforeNextInvocation / 1000});
                        }
                    }
                } catch (Throwable e) {
                    owner.handleException(e);
                } finally {
                    if (logger.isTraceEnabled()) {
                        logger.trace(owner.getLabel() + " task finished " + taskId);
                    }
                    // Runs while still holding the owner lock; schedule only hands a new
                    // TaskRunnable to the pool, so the next run waits for this lock to be
                    // released.
                    if (delayBeforeNextInvocation >= 0) {
                        owner.schedule(delayBeforeNextInvocation);
                    }
                    // clear any NDC context left behind by the task
                    NDC.pop();
                    NDC.remove();
                }
            }
        }
    }

    private static final Logger logger = Logger.getLogger(AbstractJmsConnectionUser.class);
    private final JmsConnectionManager manager;
    private final ThreadPoolManager threadPoolManager;
    private final String label;
    private volatile boolean ready;
    private TopicSession session;
    private volatile boolean finished;

    protected AbstractJmsConnectionUser(JmsConnectionManager manager) {
        this.manager = manager;
        this.threadPoolManager = manager.getThreadPoolManager();
        // Built from the concrete subclass name and the manager id; used as the NDC entry and as
        // the prefix of log lines.
        label = getClass().getSimpleName() + "-" + manager.getId();
        this.ready = false;
        this.session = null;
        this.finished = false;
    }

    /**
     * Throws once finished has been set; the argument only appears in the exception text.
     */
    private void checkNotFinished(boolean expectedReadyState) throws IllegalStateException {
        if (finished) {
            throw new IllegalStateException(label + " finished is " + expectedReadyState);
        }
    }

    /**
     * Throws unless ready equals the expected value, for example setup with expected false fails
     * while the user is ready.
     */
    protected final void checkReady(boolean expectedReadyState) throws IllegalStateException {
        if (ready != expectedReadyState) {
            throw new IllegalStateException(label + " ready is " + expectedReadyState);
        }
    }

    @Override
    public void finished() throws JMSException, IllegalStateException {
        // Needs a not-ready, not-yet-finished user; once finished is set, setup, teardown and
        // setReady all throw.
        checkReady(false);
        checkNotFinished(false);
        finished = true;
    }

    @Override
    public JmsConnectionManager getManager() {
        return manager;
    }

    protected final String getLabel() {
        return label;
    }

    protected final TopicSession getSession() {
        return session;
    }

    /**
     * Does not rethrow; recovery depends on the manager's reconnect.
     */
    protected final void handleException(Throwable e) {
        logger.error("Hit an unexpected exception, requesting clean reconnect");
        logger.debug("Unexpected exception: " + e, e);
        manager.needReconnect();
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    private void logFailure(String operation, Throwable e) {
        logger.error(label + " " + operation + ": " + e.getMessage());
        if (logger.isDebugEnabled()) {
            logger.debug(label + " " + operation + ": " + e.getMessage(), e);
        }
    }

    /**
     * executeTask is called when a task runs while this user is ready. The NDC context for this user is set
     * automatically.
     *
     * @return the number of milliseconds to wait before running the task again, or a negative value to not
     *         reschedule it
     * @throws Exception task execution failure
     */
    protected abstract long executeTask() throws Exception;

    /**
     * rescheduleDelay is called before running a task, if this user is not ready. The default implementation always
     * returns -1, which means the task would be ignored. Subclasses could override this method to explicitly indicate
     * whether or not a task should be rescheduled.
     *
     * @return the number of milliseconds to wait before next attempt
     */
    protected long rescheduleDelay() {
        // Returning -1 means a task that finds the user not ready is dropped.
        return -1;
    }

    /**
     * schedule the task immediately
     */
    protected final void scheduleNow() {
        schedule(0);
    }

    /**
     * schedule a task to be run in the future
     * 
     * @param delay time period in milliseconds in which to run
     */
    protected final void schedule(long delay) {
        try {
            // A zero delay submits directly, and any other delay goes through the delayed
            // scheduler in milliseconds.
            if (delay == 0) {
                threadPoolManager.submit(this, new TaskRunnable(this, delay));
            } else {
                threadPoolManager.schedule(this, new TaskRunnable(this, delay), delay, TimeUnit.MILLISECONDS);
            }
        } catch (RejectedExecutionException e) {
            if (threadPoolManager.isShutdown(this)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(label + " failed to submit task because the executor has shutdown");
                }
            } else {
                logFailure("failed to submit task for execution", e);
            }
        } catch (Exception e) {
            logFailure("failed to submit task for execution", e);
        }
    }

    @Override
    public void setReady(boolean isReady) throws IllegalStateException {
        // Expecting the opposite of the new value means each call must flip the flag, so
        // setReady(true) twice in a row throws.
        checkReady(!isReady);
        checkNotFinished(false);
        ready = isReady;
        if (logger.isDebugEnabled()) {
            logger.debug(label + " setReady called: " + isReady);
        }
        // if ready, schedule immediately unless a reconnect is in progress
        if (isReady && !manager.isReconnecting()) {
            schedule(0);
        }
    }

    @Override
    public void setup() throws JMSException, IllegalStateException {
        checkReady(false);
        checkNotFinished(false);
        if (logger.isDebugEnabled()) {
            logger.debug(label + " setup called");
        }
        // Creates a non-transacted session with automatic acknowledgement; subclasses build their
        // publishers or consumers on it.
        session = manager.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @Override
    public void teardown() throws JMSException, IllegalStateException {
        checkReady(false);
        checkNotFinished(false);
        if (logger.isDebugEnabled()) {
            logger.debug(label + " teardown called");
        }
        // The null check lets teardown run when setup never created a session, and clearing the
        // field lets a later setup start fresh.
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
