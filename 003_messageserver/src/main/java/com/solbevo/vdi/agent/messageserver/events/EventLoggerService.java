/*
 * Runs a message service that turns "sendEvent" requests into events queued for the broker, and
 * answers "definition" requests with a description of itself. Start registers the class by name
 * through startServiceByRef, and CreateWorkItem hands out a Worker for each piece of work. The
 * Worker matches the command name, ignoring case, and passes control to static helpers that write
 * into the results bag. sendEvent reads an integer type and an attributes bag, builds the event
 * through the shared EventLogger, logs it, and passes it to the publishing manager of the Main
 * singleton. Init, Exit, Pause and Continue only return.
 */
package com.solbevo.vdi.agent.messageserver.events;

import com.solbevo.vdi.agent.messageserver.EventPublishingManager;
import com.solbevo.vdi.agent.messageserver.Main;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;

public class EventLoggerService extends MessageHandler implements IService {

    public class Worker extends WorkItem {
        private EventLoggerService service;

        public Worker() {
            this.service = EventLoggerService.this;
        }

        @Override
        public boolean MessageHandler(final String command,final  PropertyBag startup_parameters, final PropertyBag results) {
            boolean handled = false;

            if (command.equalsIgnoreCase("sendEvent")) {
                handled = EventLoggerService.sendEvent(startup_parameters, results);

            } else if (command.equalsIgnoreCase("definition")) {
                handled = EventLoggerService.definition(results);

            } else {
                results.setError("function not implemented");
                handled = false;
            }

            return handled;
        }
    }

    private static Logger logger = Logger.getLogger(EventLoggerService.class);
    /**
     * Because this is static, every Worker creates its events through this one EventLogger.
     */
    private static final EventLogger eventLogger = new EventLogger();

    /**
     * Gives false with an error in results when the type is absent or not an integer, or when any
     * later step throws; gives true only after the event has been queued.
     */
    private static boolean sendEvent(PropertyBag startup_parameters, PropertyBag results) {
        boolean handled = false;

        logger.trace("EventLoggerService received a sendEvent message");
        final String TYPE_KEY = "type";
        final String ATTRIB_KEY = "attributes";
        int type;

        // Get the type of event and make sure we have it
        if (startup_parameters.contains(TYPE_KEY))
        {
            try
            {
                type = startup_parameters.getInt(TYPE_KEY, 0);
            } catch (java.lang.NumberFormatException e) {
                // The error quotes the raw text, so a type of "abc" produces: Type 'abc' is not an
                // integer.
                results.setError("Type '" + startup_parameters.get(TYPE_KEY, null) + "' is not an integer.");
                return handled;
            }
        } else {
            results.setError("Expected a value for type.");
            return handled;
        }


        // Get any attributes
        PropertyBag attributes = startup_parameters.getBag(ATTRIB_KEY);

        // Catching here means a failure to create, log or queue the event reaches the caller as an
        // error in results with handled still false, not as a thrown exception.
        try {
            // Create the event
            Event event = EventLoggerService.eventLogger.create(type, attributes);

            // Now publish the Event
            Main main = Main.GetSingletonInstance();
            EventPublishingManager eventPublishingMgr = main.getEventPublishingManager();

            // Log the event data for diagnostic purposes
            event.log(EventLoggerService.logger);

            // Queue up the event to be sent to the broker
            eventPublishingMgr.putMessage(event);

            // Mark the event as handled
            handled = true;

        } catch (Exception ex) {
            EventLoggerService.logger.warn("Unable to create/send Event: " + ex.getMessage());
            // The full stack trace is written only when debug logging is on; the warning above
            // carries just the message.
            if (EventLoggerService.logger.isDebugEnabled()) {
                EventLoggerService.logger.debug("Unable to create/send Event: " + ex.getMessage(), ex);
            }
            results.setError("Unable to create/send Event: " + ex.getMessage());
        }

        return handled;
    }


    /**
     * Fills in name, description, version 0 and an Operations bag keyed by command name, then
     * returns true.
     */
    private static boolean definition(PropertyBag results) {
        results.set("Name", "EventLoggerService");
        results.set("Desc", "Event Logging Service 1");
        results.setInt("Version", 0);

        PropertyBag operations = new PropertyBag();
        operations.set("sendEvent", "");
        operations.set("definition", "Allows Broker Events to be raised from native code");

        results.setBag("Operations", operations);

        return true;
    }

    public static boolean Start() {
        logger.info("Starting EventLoggerService");
        // Registers this class under the name "EventLoggerService"; a failed registration gives
        // false.
        if (!startServiceByRef("EventLoggerService", EventLoggerService.class))
            return false;

        return true;
    }

    public boolean Init(final String name) {
        return true;
    }

    public boolean Exit() {
        return true;
    }

    public WorkItem CreateWorkItem() {
        return (new Worker());

    }

    public void Pause() {
        return;
    }

    public void Continue() {
        return;
    }

    /**
     * Main method
     *
     * @param args arguments.
     */
    public static void main(String[] args) {
        // Performs the same registration as Start and ignores its result.
        Start();

    }
}
