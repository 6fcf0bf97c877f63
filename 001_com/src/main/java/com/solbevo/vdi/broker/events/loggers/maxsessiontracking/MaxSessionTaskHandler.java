/*
 * Runs as the federated max-session task. run schedules MaxSessionTimerTask on a Timer to fire
 * daily from 23:55 today, then blocks on this object's monitor until cancel or quiesce clears
 * running and calls notify. It then reports QUIESCED to the TaskManager if quiesce stopped it, or
 * an OK result otherwise.
 */
package com.solbevo.vdi.broker.events.loggers.maxsessiontracking;

import com.solbevo.vdi.common.taskframework.FederatedTaskImpl;
import com.solbevo.vdi.common.taskframework.Quiesceable;
import com.solbevo.vdi.common.taskframework.Result;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskValueNotSetException;
import com.solbevo.vdi.logger.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

public class MaxSessionTaskHandler implements FederatedTaskImpl, Quiesceable {

    private static Logger logger = Logger.getLogger(MaxSessionTaskHandler.class);

    /**
     * Tells run which completion to report: quiesce sets it and cancel clears it.
     */
    private boolean quiesced = false;
    private TaskManager taskManager;
    private boolean running = true;
    private Timer timer = new Timer();
    
    @Override
    public void cancel() {
        quiesced = false;
        timer.cancel();
        synchronized (this) {
            running = false;
            this.notify();
        }
    }

    @Override
    public boolean quiesce() {
        quiesced = true;
        timer.cancel();
        synchronized (this) {
            running = false;
            this.notify();
        }
        return true;
    }

    @Override
    public Map initialize(Map config) {
        return null;
    }

    @Override
    public void recover() {
        
    }

    @Override
    public void requestFinish() {
        
    }

    @Override
    public void run() {
        synchronized (this) {
            MaxSessionTimerTask task = new MaxSessionTimerTask();
            // 86400000 ms is 24 × 60 × 60 × 1000, one day. If run starts after 23:55 the first
            // time is already past, so Timer runs the task at once and then keeps to the fixed
            // daily rate.
            timer.scheduleAtFixedRate(task, get2355Tonight(), 86400000);
            while (running) {
                try {
                    // wait releases the monitor so cancel and quiesce can enter their synchronized
                    // blocks; an interrupt is logged, and the loop waits again while running is
                    // still true.
                    this.wait();
                } catch (InterruptedException e) {
                    logger.warn("Max user count task interrupted: " + e.getMessage());
                    if (logger.isDebugEnabled()) logger.debug("Max user count task interrupted: " + e.getMessage(), e);
                }
            }
        }
        //When it returns, want it to store the correct result.
        try {
            // setTaskManager must have been called before run reaches this point.
            if (quiesced) {
                taskManager.setRunCompletionType(TaskManager.CompletionType.QUIESCED);
            }
            else {
                Result result = new Result(Result.ResultCode.OK, "");
                taskManager.setResult(result);
            }
        } catch (TaskNotFoundException e) {
            logger.warn(e.getMessage());
            if(logger.isDebugEnabled()){
                logger.debug(e);
            }
        } catch (TaskValueNotSetException e) {
            logger.warn(e.getMessage());
            if(logger.isDebugEnabled()){
                logger.debug(e);
            }
        }
        
    }

    @Override
    public void setTaskManager(TaskManager tm) {
        this.taskManager = tm;
    }

    private static Date get2355Tonight() {
        // Uses the default time zone; Locale.US only selects the calendar's week rules, not the
        // hour.
        Calendar calendar = new GregorianCalendar(Locale.US);
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 55);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
    
    @Override
    public int getTaskLoad() {
        return 0;
    }
}
