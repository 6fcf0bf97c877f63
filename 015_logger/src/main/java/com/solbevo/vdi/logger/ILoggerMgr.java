package com.solbevo.vdi.logger;

/**
 * Interface loggerMgr - Defined the methods that need to be implemented by all
 * the logger manager - Logger manager will be responsible to configure all the
 * loggers of the logger framework.
 * 
 */
public interface ILoggerMgr {

    /**
     * Method to shutdown all loggers. All the appenders should get destroyed
     */
    public void shutdownLogger();
}
