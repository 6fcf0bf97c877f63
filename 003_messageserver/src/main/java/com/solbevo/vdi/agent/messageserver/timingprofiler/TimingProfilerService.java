/*
 * Runs a message service that forwards timing profiler requests to the broker's publishing queue,
 * and answers "definition" requests with a description of itself. It has the same structure as the
 * event service: Start registers the class by name, and each Worker matches the command name,
 * ignoring case. For "SendTimingProfiler", the incoming parameter bag is passed whole to the
 * timing profiler publishing manager of the Main singleton, without any field being read or
 * checked. The lifecycle hooks only return.
 */
package com.solbevo.vdi.agent.messageserver.timingprofiler;

import com.solbevo.vdi.agent.messageserver.Main;
import com.solbevo.vdi.agent.messageserver.TimingProfilerPublishingManager;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;

public class TimingProfilerService extends MessageHandler implements IService {

    public class Worker extends WorkItem {
        private TimingProfilerService service;

        public Worker() {
            this.service = TimingProfilerService.this;
        }

        @Override
        public boolean MessageHandler(final String command,final  PropertyBag startup_parameters, final PropertyBag results) {
            boolean handled = false;
            // The results bag is not passed to the send helper, so a failed send gives false
            // without any error text in results.
            if (command.equalsIgnoreCase("SendTimingProfiler")) {
                handled = TimingProfilerService.sendTimingProfiler(startup_parameters);
            } else if (command.equalsIgnoreCase("definition")) {
                handled = TimingProfilerService.definition(results);
            } else {
                results.setError("function not implemented");
                handled = false;
            }

            return handled;
        }
    }

    private static Logger logger = Logger.getLogger(TimingProfilerService.class);

    /**
     * Gives true once putMessage returns normally; any exception is logged as a warning with only
     * its message, and the method then gives false.
     */
    private static boolean sendTimingProfiler(PropertyBag startup_parameters) {
        logger.trace("TimingProfilerService received a SendTimingProfiler message");

        try {
            Main main = Main.GetSingletonInstance();
            TimingProfilerPublishingManager tmgr = main.getTimingProfilerPublishingManager();
            // The same bag object the Worker received is queued; no copy is made here.
            tmgr.putMessage(startup_parameters);
        } catch (Exception e) {
            logger.warn("Failed to queue send timing profiler message, " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Fills in name, description, version 0 and an Operations bag keyed by command name; always
     * gives true.
     */
    private static boolean definition(PropertyBag results) {
        results.set("Name", "TimingProfilerService");
        results.set("Desc", "Timing Profiler Service");
        results.setInt("Version", 0);

        PropertyBag operations = new PropertyBag();
        operations.set("SendTimingProfiler", "");
        operations.set("definition", "Send timing message over JMS to broker");

        results.setBag("Operations", operations);

        return true;
    }

    public static boolean Start() {
        logger.info("Starting TimingProfilerService");
        // Registers this class under the name "TimingProfilerService"; a failed registration gives
        // false.
        if (!startServiceByRef("TimingProfilerService", TimingProfilerService.class))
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
        Start();

    }

}
