package com.solbevo.vdi.broker.events.loggers.unrecognizedrequestlogger;

import com.solbevo.vdi.broker.UnrecognizedXMLApiRequestCounter;
import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.logger.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Once an hour, warns when this broker received XML API requests from sessions it did not
 * recognise (UnrecognizedXMLApiRequestCounter counts those of the last hour), which points at
 * clients using stale or foreign session cookies.
 */
public class UnrecognizedRequestLoggerTaskFactory extends SimpleLooperFederatedTask {

    private static final Logger logger = Logger.getLogger(UnrecognizedRequestLoggerTaskFactory.class);
    private static final int INTERVAL_MILLIS = (int) TimeUnit.HOURS.toMillis(1);
    private static UnrecognizedRequestLoggerTaskFactory instance;

    public static synchronized void start() {
        if (instance == null) {
            instance = new UnrecognizedRequestLoggerTaskFactory();
        }
        registerAndStart(instance);
    }

    @Override
    protected String getTaskName() {
        return "UnrecognizedRequestLogger";
    }

    @Override
    protected void looperStartup() {
        logger.debug("Starting {}", getTaskName());
    }

    @Override
    protected void looperContents() {
        looperWait(INTERVAL_MILLIS);
        if (isRunning()) {
            int count = UnrecognizedXMLApiRequestCounter.get();
            if (count > 0) {
                logger.warn("{} XML API request(s) from unrecognized sessions in the last hour", count);
            }
        }
    }

    @Override
    protected void looperTeardown() {
        logger.debug("Stopping {}", getTaskName());
    }
}
