package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.FaultUtil;
import com.solbevo.daas.cloneprep.model.cpe.CpeInitSpec;
import com.solbevo.daas.cloneprep.request.RequestManager;
import com.solbevo.daas.cloneprep.workflowengine.WorkflowEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * What the clone prep services share: the workflow engine, the requests and their progress, and
 * the engine settings. The shared state is set up by the first service initialized and torn down
 * by the last.
 */
public abstract class BaseClonePrepServiceImpl {
    private static final CPLogger logger = new CPLogger(BaseClonePrepServiceImpl.class);

    private static final Object baseLock = new Object();
    private static volatile boolean baseInited;
    private static volatile String clientUUID;
    private static final Map<String, String> settings = new HashMap<>();

    /**
     * Sets up the shared state for the Common Provisioning Engine.
     */
    protected void initialize(CpeInitSpec initSpec) throws Exception {
        initializeBase(initSpec.clientUUID, initSpec.initMap);
    }

    protected void initializeBase(String clientId, Map<String, String> initMap) {
        synchronized (baseLock) {
            clientUUID = clientId;
            settings.clear();
            if (initMap != null) {
                settings.putAll(initMap);
            }
            WorkflowEngine.getInstance().start();
            baseInited = true;
            logger.debug("Clone prep shared state initialized for client {}", clientId);
        }
    }

    /**
     * Stops the engine and forgets all requests.
     */
    public void teardown() {
        synchronized (baseLock) {
            WorkflowEngine.getInstance().shutdown();
            RequestManager.getInstance().clear();
            baseInited = false;
            logger.debug("Clone prep shared state torn down");
        }
    }

    protected void checkInit() throws CPException {
        if (!baseInited) {
            throw new CPException("Clone prep service is not initialized yet.");
        }
    }

    public static boolean isBaseInitialized() {
        return baseInited;
    }

    public static String getClientUUID() {
        return clientUUID;
    }

    /** An engine setting given at initialization, or null. */
    public static String getSetting(String name) {
        synchronized (baseLock) {
            return settings.get(name);
        }
    }

    public RequestProgress getRequestProgress(String requestId, int version, int waitTimeSecs)
            throws ClonePrepInvalidParamFault, ClonePrepProgressTimeoutFault, ClonePrepFault {
        try {
            checkInit();
        } catch (CPException e) {
            throw FaultUtil.toCPFault(e);
        }
        return RequestManager.getInstance().getRequestProgress(requestId, version, waitTimeSecs);
    }
}
