/*
 * Runs a long-lived task that carries events from receivers to a fixed set of forwarders and stays
 * alive until it is cancelled. The constructor attaches itself to each forwarder. setTaskManager
 * then builds two receivers per forwarder. run initialises every forwarder, starts the receivers,
 * sends a started event and blocks on this object's monitor until cancel clears running. Receivers
 * report through receiverUp and receiverDown; when the count returns to zero, the forwarders are
 * closed and the manager is told the task quiesced or was cancelled, depending on paused.
 * setTaskManager has to come before run, because run only starts receivers that are already in the
 * list.
 */
package com.solbevo.vdi.events.server;

import com.solbevo.vdi.common.taskframework.TaskCreationException;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.common.taskframework.TaskManager;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskframework.TaskValueNotSetException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions.DBVersionException;
import com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions.EventForwarderException;
import com.solbevo.vdi.events.server.receiver.EventReceiver;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractEventForwarderHandler implements TaskImpl {

    protected static final Logger log = Logger.getLogger(AbstractEventForwarderHandler.class);
    /**
     * One logger, shared by all handlers, used to send the started and stopped events.
     */
    protected static final EventLogger events = new EventLogger();

    /**
     * Chooses between the quiesced and cancelled outcomes in receiverDown and at the end of run;
     * cancel resets it to false.
     */
    protected boolean paused = false;
    protected TaskManager manager;
    /**
     * Filled only by setTaskManager; until then, cancel and run find no receivers to act on.
     */
    protected List<EventReceiver> eventsReceiverList;
    protected List<EventForwarder> forwarders;
    public static final String HORIZON_DATABASE_EVENT_FORWARDER = "HorizonDatabaseEventForwarder";

    /**
     * @param forwarders a List of event forwarders
     * */
    public AbstractEventForwarderHandler(final List<EventForwarder> forwarders) {

        // A null or empty list fails with IllegalArgumentException before any forwarder is
        // touched.
        if(forwarders==null || forwarders.isEmpty())
            throw new IllegalArgumentException("List of event forwarders cannot be empty.");

        // The list is kept as passed, so later changes the caller makes to it are seen here.
        this.forwarders = forwarders;
        eventsReceiverList = new ArrayList<>();
        for(EventForwarder forwarder : forwarders){
            log.info("Starting forwarder for "+forwarder.getId());
            // Attaching in the constructor gives each forwarder its handler before init is called,
            // so it can call back (for example, cancel) later.
            forwarder.attachHandler(this);
        }
    }

    @Override
    public Map<String, String> initialize(final Map<String, String> parameters) throws TaskCreationException {
        return null;
    }

    @Override
    public void cancel() {
        // Receivers are cancelled first and null entries are skipped; running is then cleared
        // under the monitor and notify wakes the thread waiting in run.
        eventsReceiverList.stream().filter(Objects::nonNull).forEach(EventReceiver::cancel);
        // With paused reset, a later receiverDown reports the task as cancelled rather than
        // quiesced.
        paused = false;
        synchronized (this) {
            running = false;
            this.notify();
        }
    }

    @Override
    public void requestFinish() {
    }

    @Override
    public void setTaskManager(final TaskManager taskManager) {
        manager = taskManager;
        for(EventForwarder forwarder: forwarders){
            // Each forwarder gets one receiver with flag false and one with flag true, so two
            // forwarders give four receivers.
            eventsReceiverList.add(new EventReceiver(forwarder, false));
            eventsReceiverList.add(new EventReceiver(forwarder, true));
        }
    }

    /**
     * Live receiver count, changed only inside the synchronized receiverUp and receiverDown.
     */
    private int activeReceivers = 0;

    public synchronized void receiverUp() {
        activeReceivers++;
    }

    public synchronized void receiverDown() {
        activeReceivers--;
        // Shutdown runs only when the count lands exactly on zero, after every forwarder has been
        // closed in list order.
        if (activeReceivers == 0) {

            for(EventForwarder forwarder: forwarders){
                forwarder.close();
            }
            if (paused) {
                manager.hasQuiesced();
            } else {
                manager.hasCancelled();
            }
        }
    }

    /**
     * Guarded by this object's monitor; cleared only by cancel.
     */
    protected boolean running = true;


    /**
     * Mark the event forwarding task as complete.
     */
    private void markTaskComplete() {
        // Both failures are logged and swallowed, so run can return normally after an init
        // failure.
        try {
            manager.setRunCompletionType(TaskManager.CompletionType.COMPLETED);
        } catch (TaskNotFoundException e) {
            log.warn("Exception marking event forwarding task as complete: "
                    + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Exception marking event forwarding task as complete.",
                        e);
            }
        } catch (TaskValueNotSetException e) {
            log.warn("Exception marking event forwarding task as complete: "
                    + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Exception marking event forwarding task as complete.",
                        e);
            }
        }
    }

    @Override
    public void run() {
        // Initialise the forwarders, then go
        try {

            // Forwarders are initialised in list order; the first one that throws ends the loop,
            // and the later ones are never initialised.
            for(EventForwarder forwarder: forwarders){
                forwarder.init();
            }

        } catch (DBVersionException e) {
            // A version mismatch is logged only at debug level and ends the task as completed, the
            // same as other init failures.
            if (log.isDebugEnabled()) {
                log.debug("Version mismatch detected, task will finish on this node. "
                        + e.getMessage());
            }
            markTaskComplete();
            return;
        } catch (EventForwarderException e) {
            log.error("Error initialising Event Forwarder, task will finish on this node. "
                    + e.getMessage());
            markTaskComplete();
            return;
        }

        // Start delivering!

        eventsReceiverList.stream().filter(Objects::nonNull).forEach(eventsReceiver -> eventsReceiver.go(this));
        // Log that we've started handling events
        Event evtStart = events.create(EventType.BROKER_EVENT_HANDLING_STARTED);
        // The event is tagged with this machine's NetBIOS name.
        evtStart.put(EventAttribute.PROP_BROKER_NAME, WinAuthUtils.getNetBIOSComputerName());
        events.send(evtStart);

        // Wait until cancelled
        synchronized (this) {
            // running is checked again after every wake, so a spurious wake-up or an interrupt
            // goes back to waiting.
            while (running) {
                try {
                    this.wait(); // Wait indefinitely
                } catch (InterruptedException e) {
                    // The interrupt is logged and the loop waits again; only cancel ends the wait.
                    log.warn("Interrupted while waiting for forwarder to be stopped: "
                            + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug(e);
                    }
                }
            }
        }

        // Log we've stopped handling events
        Event evtStop = events.create(EventType.BROKER_EVENT_HANDLING_STOPPED);
        evtStop.put(EventAttribute.PROP_BROKER_NAME, WinAuthUtils.getNetBIOSComputerName());
        events.send(evtStop);
        // And quiesce if necessary...
        try {
            // QUIESCED is recorded only when paused is set; otherwise no completion type is set
            // here.
            if (paused) {
                manager.setRunCompletionType(TaskManager.CompletionType.QUIESCED);
            }
        } catch (TaskNotFoundException e) {
            log.warn(e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug(e);
            }
        } catch (TaskValueNotSetException e) {
            log.warn(e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug(e);
            }
        }
    }

    @Override
    public int getTaskLoad() {
        // Every task reports a fixed load of one.
        return 1;
    }

}
