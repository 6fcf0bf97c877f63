/*
 * Adds the application to run to a remote session. Starting the session puts an APPLICATION entry
 * into the start message, built from the application, the maximized flag and the params.
 * startProcess sends a StartProcess message with the same entry for a session that already runs.
 * Both paths keep the STATICAPPLICATIONSESSIONID value from the answer when it has one. The
 * setters must be called before either start, because applicationMap reads the fields only when a
 * message is built.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.commonobjects.RemoteApplication;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application session implementation, internal to the api. Starting the session starts the
 * application with it; startProcess starts the application in a session that already runs.
 */
class ApplicationSessionImp extends RemoteSessionImp implements ApplicationSession, ModifiableApplicationSession {

    private static final Logger log = Logger.getLogger(ApplicationSessionImp.class);

    /**
     * Key that the start-session connection map and the StartProcess result both use for the
     * host's id of the application session.
     */
    private static final String STATIC_APPLICATION_SESSION_ID = "STATICAPPLICATIONSESSIONID";

    private RemoteApplication application;
    private boolean maximized;
    private boolean remotableContent;
    /**
     * Never null, because setParams turns null into an empty map; applicationMap calls isEmpty on
     * it without a null check.
     */
    private Map<String, List<String>> params = Collections.emptyMap();
    /**
     * Never null. setAppHistory stores a copy of the caller's list, but getAppHistory returns the
     * stored list itself.
     */
    private List<String> appHistory = Collections.emptyList();
    /**
     * Stays null until an answer carries the id; a later answer that carries one overwrites it.
     */
    private String staticApplicationSessionId;

    ApplicationSessionImp(FarmImp theCreatingFarm, final ClientLaunchTimer clientLaunchTimer) {
        super(theCreatingFarm, clientLaunchTimer);
    }

    @Override
    public SessionType getSessionType() {
        return SessionType.APPLICATION;
    }

    /**
     * The start message carries the application to run.
     */
    @Override
    protected HashMap<String, Object> createStartSessionMessageMap() {
        HashMap<String, Object> msgMap = super.createStartSessionMessageMap();
        // With no application set, the message has no APPLICATION entry at all, not even
        // MAXIMIZED.
        if (application != null) {
            msgMap.put("APPLICATION", applicationMap());
        }
        return msgMap;
    }

    @Override
    public Map<String, ?> startSession() throws AgentCodifiedException, ProtocolUnavailableException,
            ApplicationAntiAffinityException, NoServersAvailableException.LaunchSessionRequestTimeoutException,
            NoSuchSessionException {
        Map<String, ?> connection = super.startSession();
        // An answer without the key keeps the earlier id; String.valueOf turns a non-string value,
        // such as the number 42, into "42".
        if (connection != null && connection.get(STATIC_APPLICATION_SESSION_ID) != null) {
            staticApplicationSessionId = String.valueOf(connection.get(STATIC_APPLICATION_SESSION_ID));
        }
        return connection;
    }

    @Override
    public void startProcess() throws SessionNotActiveException, OperationFailedException {
        log.debug("start process started");
        initManager();
        HashMap<String, Object> msgMap = new HashMap<>();
        msgMap.put("SESSIONID", getServerSessionId());
        msgMap.put("USERDN", getUserDn());
        msgMap.put("APPLICATION", applicationMap());
        // A null answer counts as failure and throws; a non-null answer without the id leaves
        // staticApplicationSessionId unchanged.
        HashMap result = getManager().sendMessage("StartProcess", msgMap);
        if (result == null) {
            throw new OperationFailedException("StartProcess");
        }
        Object id = result.get(STATIC_APPLICATION_SESSION_ID);
        if (id != null) {
            staticApplicationSessionId = String.valueOf(id);
        }
        log.debug("start process completed");
    }

    /**
     * Builds the APPLICATION entry from the application's non-null fields, MAXIMIZED as "true" or
     * "false", and PARAMS only when params is non-empty. Example: no application, maximized true
     * and no params give {MAXIMIZED="true"}.
     */
    private HashMap<String, Object> applicationMap() {
        HashMap<String, Object> app = new HashMap<>();
        if (application != null) {
            putIfSet(app, "APPID", application.getAppId());
            putIfSet(app, "APPDN", application.getAppDN());
            putIfSet(app, "DISPLAYNAME", application.getDisplayName());
            putIfSet(app, "EXECUTABLEPATH", application.getExecutablePath());
            putIfSet(app, "STARTDIRECTORY", application.getStartDirectory());
            putIfSet(app, "PARAMETERS", application.getParameters());
        }
        app.put("MAXIMIZED", String.valueOf(maximized));
        if (!params.isEmpty()) {
            // Copies params, so the message does not share the map the caller gave to setParams.
            app.put("PARAMS", new HashMap<>(params));
        }
        return app;
    }

    private static void putIfSet(Map<String, Object> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    @Override
    public RemoteApplication getApplication() {
        return application;
    }

    @Override
    public void setApplication(RemoteApplication application) {
        this.application = application;
    }

    @Override
    public boolean isMaximized() {
        return maximized;
    }

    @Override
    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
    }

    @Override
    public boolean hasRemotableContent() {
        return remotableContent;
    }

    @Override
    public void setRemotableContent(boolean remotableContent) {
        this.remotableContent = remotableContent;
    }

    @Override
    public void setParams(Map<String, List<String>> params) {
        // Stores the caller's map itself; it is copied only when a message is built.
        this.params = params == null ? Collections.emptyMap() : params;
    }

    @Override
    public List<String> getAppHistory() {
        return appHistory;
    }

    @Override
    public void setAppHistory(List<String> appHistory) {
        // The copy means later changes to the caller's list do not show in getAppHistory.
        this.appHistory = appHistory == null ? Collections.emptyList() : new ArrayList<>(appHistory);
    }

    @Override
    public String getStaticApplicationSessionId() {
        return staticApplicationSessionId;
    }
}
