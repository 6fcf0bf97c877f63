package com.solbevo.vdi.agent.standalone;
import com.solbevo.vdi.agent.common.Protocol;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionTimer;
import com.solbevo.vdi.agent.common.SessionType;
import com.solbevo.vdi.agent.standalone.collaboration.CollabHandler;
import com.solbevo.vdi.agent.standalone.collaboration.CollabIPCEvent;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCEvent;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopTask.LockAcknowledgeTimer;
import com.solbevo.vdi.agent.standalone.rdeServer.RdeServerIPCEvent;
import com.solbevo.vdi.agent.standalone.rdeServer.RdeServerIPCHandler;
import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.agent.standalone.utility.TimingProfiler;
import com.solbevo.vdi.agent.standalone.utility.UserSidUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class DesktopHandler implements SessionTimer.SessionTimerOwner, DesktopTimer.DesktopTimerOwner,
        SsoHandler.SsoHandlerAgent, LockAcknowledgeTimer.LockAcknowledgeTimerOwner {
    
    /**
     * Read once at class load; the Mac agent gives a lost controller 2 seconds to come back, other
     * platforms 15.
     */
    private static final int DESTROY_DESKTOP_TIMEOUT_SECS = Utils.isMac() ? 2 : 15; // if the desktop controller is lost and doesn't back in timeout duration, kill a desktop

    /**
     * Set to true only when a login arrives while no session exists, and never reset here.
     */
    private boolean isConsoleDesktop = false;

    private long desktopId; // desktop id

    private DesktopType desktopType; // desktop type.

    /**
     * Code that builds file names drops the first character of this value, so it must be non-empty
     * once a user logs in.
     */
    private String xdisplay; // used in linux to distinguish multiple DesktopHandler

    private DesktopNotifyAgent notifyAgent; // the caller who will receive desktop events

    // client info, such as the client DPI, broker user and client IP address.
    private Map<String, String> clientInfo;

    /**
     * Stays null until a login event carries environment variables; later logins without them keep
     * the previous map.
     */
    private Map<String, String> desktopEnvs = null;

    private StandaloneAgentConfig config = null; // agent configuration

    private Session session = null; // used to pass session information, the session could be a console session or a blast session
    private long primaryBlastConnectionId = -1L; // primary blast connection id

    private HelpdeskHandler helpdeskHandler = null; // helpdesk handler

    // handles the collaboration messages from collabUI.
    private CollabHandler collabHandler = null;

    /**
     * When true, login handling stops before the status becomes DESKTOP_LOGGED, so RdeServer
     * queries keep reporting the user as not logged on.
     */
    private AtomicBoolean sessionDisabled = new AtomicBoolean(false);
    private AtomicReference<DesktopStatus> desktopStatus = new AtomicReference<DesktopStatus>(DesktopStatus.DESKTOP_INIT);
    private AtomicReference<ScreenLockStatus> screenLockStatus =
        new AtomicReference<ScreenLockStatus>(ScreenLockStatus.SCREEN_UNLOCKED);

    private PropertyBag timingRoot = new PropertyBag();

    /**
     * The display string is appended directly to this path with no separator.
     */
    private static String screenLockStatusFile = "/var/solbevo/viewagent/screen/screenLockStatus";
    private static String desktopInfoFilePath = "/var/solbevo/hzn_desktop/";

    public enum SessionEventType {
        SESSION_CONNECTED,
        SESSION_DISCONNECTED,
        SESSION_LOGIN,
        SESSION_END,
        SESSION_PENDING,
        SESSION_PENDING_EXPIRED,
        SESSION_PENDING_STOP,
        SESSION_SCREEN_LOCKED,
        SESSION_LOGON_TIMING_PROFILER,
    }

    public enum DesktopType {
        DESKTOP_GNOME("GNOME"),
        DESKTOP_KDE("KDE"),
        DESKTOP_MATE("MATE"),
        DESKTOP_UNKNOWN("UNKNOWN");

        private final String text;

        private DesktopType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Matches the display text case-insensitively, so "gnome" gives DESKTOP_GNOME; null, empty
         * or unrecognised names give DESKTOP_UNKNOWN.
         */
        public static DesktopType GetDesktopType(String name) {
            if (StringUtils.isEmpty(name)) {
                return DESKTOP_UNKNOWN;
            }
            for (DesktopType type : DesktopType.values()) {
                if (name.compareToIgnoreCase(type.toString()) == 0) {
                    return type;
                }
            }
            return DESKTOP_UNKNOWN;
        }
    }

    public enum DesktopStatus {
        DESKTOP_INIT,
        DESKTOP_READY,
        DESKTOP_LOGGED,
        DESKTOP_UNLOGGING,
        DESKTOP_END,
    }

    public enum ScreenLockStatus {
        SCREEN_UNLOCKING,
        SCREEN_UNLOCKED,
        SCREEN_LOCKING,
        SCREEN_LOCKED
    }

    /**
     * With no session yet, this builds a console session; otherwise it updates the existing
     * session. Every Throwable is caught and logged, so a failed step drops the steps after it
     * without reaching the caller.
     */
    protected void processDesktopLoggedEvent(DesktopControllerIPCEvent event) {
        String userName = event.getUserName();
        String domainName = event.getUserDomain();
        desktopType = DesktopType.GetDesktopType(event.getDesktopType());
        try {
            Log_Info("Handling user login event for user: " + userName + ", domain: " + domainName + ", desktop type: "
                + desktopType.toString());

            // take the desktop env variables from the event and add the desktop id to them.
            if (event.getDesktopEnvs() != null) {
                desktopEnvs = event.getDesktopEnvs();
                // This adds the key to the map taken from the event; it is passed on as the
                // environment of the PostLogin process.
                desktopEnvs.put("HZN_DESKTOP_ID", String.valueOf(desktopId));
            }

            updateClientInfoToEnvs();

            // Envs and client info are already updated at this point, but the status, files and
            // session are left alone.
            if (sessionDisabled.get()) {
                Log_Info("The agent has been disabled");
                return; // early exit when agent is disabled
            }

            // Set before the session work, so a query arriving during the remaining steps already
            // sees the user as logged on.
            desktopStatus.set(DesktopStatus.DESKTOP_LOGGED);

            // update desktop type and username to desktop file hzn_desktopid.
            updateDesktopInfoToFile(userName, desktopType);

            // update client logon time.
            if (config.isHelpDeskEnabled()) {
                helpdeskHandler.setUserName(userName);
                // Drops the first character of the display; an empty or null display throws here
                // and ends the login handling through the catch below.
                helpdeskHandler.setDisplay(xdisplay.substring(1));
                PropertyBag timingLogon = TimingProfiler.getBreakdown(timingRoot, "clientLogon");
                TimingProfiler.setEndTime(timingLogon);
            }

            // Same monitor as the synchronized lock and unlock handlers, so session creation or
            // update never interleaves with lock processing.
            synchronized (this) {
                if (session == null) {
                    isConsoleDesktop = true;
                    String userDn = "";
                    if (config.isVADCInstalled()) {
                        // With VADC installed the DN is looked up from the user's UID; otherwise
                        // it is looked up by user name and domain.
                        String userSid = LinuxUtilities.GetUserUid(userName);
                        userDn = UserSidUtils.getInstance().getUserDnBySid(userSid);
                    } else {
                        userDn = UserSidUtils.getInstance().getUserDnByName(userName, domainName);
                    }

                    // create a desktop session.
                    session = new Session(
                        "",
                        userDn,
                        userName,
                        domainName,
                        "",
                        "",
                        config.getServerDn(),
                        Protocol.CONSOLE, SessionType.DESKTOP,
                        0,
                        "",
                        "",
                        null,
                        null
                    );
                    // A console session has no separate client connect step, so it is marked
                    // connected and announced before any script is started.
                    session.setStateConnected();
                    Log_Debug("Console session created for user: " + userName + ", domain: " + domainName);
                    notifyAgent.notifySessionEvent(SessionEventType.SESSION_CONNECTED, this);

                    // PostLoginUser runs only if the runtime directory was created; PostLogin
                    // below runs either way.
                    if (createUserRuntimeDir(userName)) {
                        // run the PostLoginUser script.
                        String scriptPostLoginUser = config.getScriptPostLoginUser();
                        if (!StringUtils.isEmpty(scriptPostLoginUser)) {
                            // PostLoginUser goes to the desktop controller without extra
                            // environment; PostLogin goes to the desktop daemon with desktopEnvs.
                            DesktopControllerIPCHandler.sendStartProcessRequest(
                                desktopId,
                                "PostLoginUser", // Process name
                                scriptPostLoginUser, // Process path
                                null,
                                false,
                                -1L,
                                null
                            );
                        }
                    }
                    
                    // run the PostLogin script
                    String scriptPostLogin = config.getScriptPostLogin();
                    if (!StringUtils.isEmpty(scriptPostLogin)) {
                        // Argument order is "-k <layout>" when a layout is known, then "-U" when
                        // USB is enabled, then "-u <user>", which is always present.
                        List<String> postLoginParams = new ArrayList<String>();

                        String keyboardLayout = getKeyboarLayout();
                        if (!StringUtils.isEmpty(keyboardLayout)) {
                            postLoginParams.add("-k");
                            postLoginParams.add(keyboardLayout);
                        }

                        if (isUsbEnabledForSession()) {
                            postLoginParams.add("-U");
                        }

                        postLoginParams.add("-u");
                        postLoginParams.add(userName);

                        // start the "PostLogin" process
                        DesktopDaemonIPCHandler.sendStartProcessRequest(
                            0L,
                            desktopId,
                            0L,
                            "PostLogin", // process name
                            scriptPostLogin, // process path
                            postLoginParams,
                            desktopEnvs, // user environment variables
                            false
                        );
                    }

                } else {
                    // clear the SSO entry.
                    cleanSSOEntry();

                    // StringUtils.compare treats two nulls as equal, so a null name or domain on
                    // both sides is no change.
                    if (StringUtils.compare(userName, session.getUsername()) != 0
                        || StringUtils.compare(domainName, session.getDomainName()) != 0) {
                        Log_Debug("Existing session user changed from: " + session.getUsername() + " to "
                            + event.getUserName() + " and domain changed from: " + session.getDomainName() + " to "
                            + domainName);

                        session.setUsername(userName);
                        session.setDomainName(domainName);
                    }

                    // Only a ConnectPending session moves to connected, and only while a client is
                    // connected; any other state is logged and handling continues.
                    if (session.getState().equalsIgnoreCase("ConnectPending")) {
                        if (isClientConnected()) {
                            session.setStateConnected();
                            notifyAgent.notifySessionEvent(SessionEventType.SESSION_CONNECTED, this);
                        } else {
                            Log_Info("Skip send connect message as the client is not connected");
                        }
                    } else {
                        Log_Error("The session state " + session.getState() + " is incorrect when the user logged in");
                    }

                    // the steps below are skipped on mac.
                    if (Utils.isMac()) {
                        Log_Info("Processed DesktopLogged event");
                        return;
                    }

                    if (createUserRuntimeDir(userName)) {
                        // run the PostLoginUser script.
                        String scriptPostLoginUser = config.getScriptPostLoginUser();
                        if (!StringUtils.isEmpty(scriptPostLoginUser)) {
                            DesktopControllerIPCHandler.sendStartProcessRequest(
                                desktopId,
                                "PostLoginUser", // Process name
                                scriptPostLoginUser, // Process path
                                null,
                                false,
                                -1L,
                                null
                            );
                        }
                    }

                    // run the PostLogin script
                    String scriptPostLogin = config.getScriptPostLogin();
                    if (!StringUtils.isEmpty(scriptPostLogin)) {
                        List<String> postLoginParams = new ArrayList<String>();

                        String keyboardLayout = getKeyboarLayout();
                        if (!StringUtils.isEmpty(keyboardLayout)) {
                            postLoginParams.add("-k");
                            postLoginParams.add(keyboardLayout);
                        }

                        if (isUsbEnabledForSession()) {
                            postLoginParams.add("-U");
                        }
                        postLoginParams.add("-u");
                        postLoginParams.add(userName);

                        // start the "PostLogin" process
                        DesktopDaemonIPCHandler.sendStartProcessRequest(
                            0L,
                            desktopId,
                            0L,
                            "PostLogin", // process name
                            scriptPostLogin, // process path
                            postLoginParams,
                            desktopEnvs, // user environment variables
                            false
                            );
                    }

                    // Session components and RdeServer notices are sent only while a client is
                    // connected; a later connect has to start them instead.
                    if (isClientConnected()) {
                        controlScreenCastKeepalive(true, primaryBlastConnectionId);
                        controlCDRServer(primaryBlastConnectionId, true);
                        controlCollabUI(primaryBlastConnectionId, true);
                        controlPrintServer(primaryBlastConnectionId, true, false);
                        controlHtml5mmrServer(primaryBlastConnectionId, true);

                        // notify the RdeServer that the desktop login is completed.
                        RdeServerIPCHandler.notifyRdeServerUserLogon(true, desktopId);
                        RdeServerIPCHandler.notifyRdeServerDpiSync(desktopId);
                        // The file is written before RdeServer is told the watermark data is
                        // ready, so it can be read when the notice arrives.
                        updateWatermarkInfoToFile();
                        RdeServerIPCHandler.notifyRdeServerWatermarkDataReady(desktopId);

                        if (config.supportRemoteApp()) {
                            if (session.isAppSession()) {
                                controlExtension(true, primaryBlastConnectionId);
                                // A pre-launch app session gets the extension enabled but no
                                // application launched.
                                if (!session.isPreLaunchSession()) {
                                    launchApplication(
                                        session.applicationId,
                                        session.applicationExecutable,
                                        session.applicationArguments,
                                        primaryBlastConnectionId);
                                }
                            } else {
                                // disable extension when not an app session
                                controlExtension(false, primaryBlastConnectionId);
                            }
                        }
                    }
                }
            }

            // Reached only if no earlier return was taken, so disabled agents and Mac
            // existing-session logins send no SESSION_LOGON_TIMING_PROFILER event.
            if (config.isHelpDeskEnabled()) {
                // collect client side logon profile to helpdesk.
                TimingProfiler.setEndTime(timingRoot);
                if (!TimingProfiler.processTimings(timingRoot)) {
                    Log_Warn("Timing profiler processTimings maynot correct!");
                }
                notifyAgent.notifySessionEvent(SessionEventType.SESSION_LOGON_TIMING_PROFILER, this);
            }        

        } catch (Throwable t) {
            Log_Error("Error handle login event:" + Utils.printExceptionStack(t));
        }
    }

    /**
     * Does nothing on Mac. The file is created read-only for everyone and handed to hznblast; mode
     * and owner are set only when it is first created. If creation fails, nothing is written.
     */
    private void writeScreenLockStatus(String content) {
        // No support on mac agent
        if (Utils.isMac()) {
            return;
        }

        // Create the file if not exist.
        Path path = Paths.get(screenLockStatusFile+xdisplay);
        try {
            if (Files.notExists(path)) {
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("r--r--r--");
                FileAttribute<Set<PosixFilePermission>> fileAttributes = PosixFilePermissions.asFileAttribute(perms);
                Files.createFile(path, fileAttributes);

                // change owner to hznblast.
                Utils.setOwnerForFile(path, "hznblast", "hznblast");
            }
        } catch (IOException e) {
            Log_Error("Failed to create screenLockStatus file " + screenLockStatusFile+xdisplay);
            return;
        }

        // Write content to the file.
        Utils.writeTextFile(path, content);
    }

    /**
     * Needs client info, a display and a non-empty Displays.SystemDpi; otherwise returns false
     * without touching the file. Writes CLIENTDPI and DPISYNC (for example DPISYNC=true) and keeps
     * any other keys.
     */
    private boolean updateDpiSyncInfoToFile() {
        if (clientInfo == null || StringUtils.isEmpty(xdisplay)) {
            return false;
        }

        String clientDpi = clientInfo.get("Displays.SystemDpi");
        if (StringUtils.isEmpty(clientDpi)) {
            return false;
        }

        String filename = getDpiSyncInfoFile();
        // Create the file if not exist.
        try {
            Path path = Paths.get(filename);
            if (Files.notExists(path)) {
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r--r--");
                FileAttribute<Set<PosixFilePermission>> fileAttributes = PosixFilePermissions.asFileAttribute(perms);
                Files.createFile(path, fileAttributes);
            }
        } catch (IOException e) {
            Log_Error("Failed to create DpiSyncInfo file " + filename + " exception:" + e.getMessage());
            return false;
        }

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("CLIENTDPI", clientDpi);
        properties.put("DPISYNC", String.valueOf(config.isDpiSyncEnable()));

        return updatePropertiesToFile(properties, filename);
    }

    /**
     * All seven values must be non-null: Properties rejects null values, so one missing client
     * info entry makes the whole update return false.
     */
    private boolean updateWatermarkInfoToFile() {
        if (clientInfo == null || StringUtils.isEmpty(xdisplay) || session == null) {
            return false;
        }

        String userName = session.getUsername();
        // Written as a plain decimal number, whatever unit getConnectTime uses.
        String clientConnectTime = Long.toString(session.getConnectTime());
        String brokerUserName = clientInfo.get("Broker_UserName");
        String brokerDomainName = clientInfo.get("Broker_DomainName");
        String remoteClientIP = clientInfo.get("IP_Address");
        String userDomain = session.getDomainName();
        String machineName = clientInfo.get("Machine_Name");
        String filename = getWatermarkInfoFile();
        // Create the file if not exist.
        try {
            Path path = Paths.get(filename);
            if (Files.notExists(path)) {
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r--r--");
                FileAttribute<Set<PosixFilePermission>> fileAttributes = PosixFilePermissions.asFileAttribute(perms);
                Files.createFile(path, fileAttributes);
            }
        } catch (IOException e) {
            Log_Error("Failed to create watermark info file " + filename);
            return false;
        }

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("BrokerUserName", brokerUserName);
        properties.put("RemoteClientIP", remoteClientIP);
        properties.put("BrokerDomainName", brokerDomainName);
        properties.put("MachineName", machineName);
        properties.put("UserDomain", userDomain);
        properties.put("UserName", userName);
        properties.put("ClientConnectTime", clientConnectTime);

        return updatePropertiesToFile(properties, filename);
    }

    /**
     * The Mac file has the fixed suffix "mac". Elsewhere the display minus its first character is
     * used, so a display ":1" gives hzn_desktopid.1.
     */
    private String getDesktopIdFileName() {
        if (Utils.isMac()) {
            return desktopInfoFilePath + "hzn_desktopid." + "mac";
        } else {
            return desktopInfoFilePath + "hzn_desktopid." + xdisplay.substring(1);
        }
    }

    /**
     * Unlike the DPI and watermark files, this file is not created here; if it is missing, the
     * update logs an error and returns false.
     */
    private boolean updateDesktopInfoToFile(String username, DesktopType desktoptype) {
        if (StringUtils.isEmpty(xdisplay)) {
            Log_Error("Failed to update desktop info file, display is empty.");
            return false;
        }

        String filename = getDesktopIdFileName();
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("USERNAME", username);
        properties.put("DESKTOPTYPE", desktoptype.toString());

        return updatePropertiesToFile(properties, filename);
    }

    // Update the properties in file.
    private boolean updatePropertiesToFile(Map<String, String> properties, String filename) {
        if (properties == null || properties.isEmpty() || StringUtils.isEmpty(filename)) {
            return false;
        }
        Log_Trace("Update " + filename + " with " + properties);

        // Update properties to file.
        try {
            InputStream in = new FileInputStream(filename);
            Properties props = new Properties();
            props.load(in);
            in.close();

            props.putAll(properties);

            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), Charset.forName("utf-8")));
            props.store(out, null);
            out.close();

            return true;

        } catch (FileNotFoundException ex) {
            Log_Error("Failed to write propertes to " + filename + ", file doesn't exist."); 
            return false;
        } catch (Exception ex) {
            Log_Error("Failed to write propertes to " + filename + ", error: " + Utils.printExceptionStack(ex));
            return false;
        }
    }

    /**
     * currentStatus is taken before the state changes, so the checks below can tell a lock that
     * was requested (SCREEN_LOCKING) from one that came from the desktop alone.
     */
    protected synchronized void processDesktopLockedEvent(DesktopControllerIPCEvent event) {
        ScreenLockStatus currentStatus = screenLockStatus.get();
        if (isDesktopLocked()) {
            Log_Warn("Screen was already locked, skip locked event");
            return;
        }
        Log_Debug("Screen is locked");
        screenLockStatus.set(ScreenLockStatus.SCREEN_LOCKED);

        // Write screen lock status to file.
        writeScreenLockStatus("screen locked");

        if (!isClientConnected()) {
            // A lock that was requested but finished after the client left completes the primary
            // session disconnect here.
            if (currentStatus == ScreenLockStatus.SCREEN_LOCKING) {
                postPrimarySessionDisconnected();
            }
            Log_Debug("Skip send session lock notification for disconnected session");
            return;
        }

        // Console sessions get no lock notice, no RdeServer lock notice and no collaboration
        // notice.
        if (session.getSessionProtocol().equalsIgnoreCase(Protocol.CONSOLE.toString())) {
            Log_Debug("Skip send session lock notification for console session");
            return;
        }

        try {
            // notify the lock only if it was not already in locking status.
            if (currentStatus != ScreenLockStatus.SCREEN_LOCKING && isClientConnected()) {
                // Stop a timer if there is an active one.
                stopLockAckTimer();

                // The old timer is stopped first so that at most one acknowledge timer runs.
                startLockAckTimer();
                notifyAgent.notifySessionEvent(SessionEventType.SESSION_SCREEN_LOCKED, this);
            }
        } catch (Exception e) {
            Log_Error("Failed to send session lock notification: " + e.getMessage());
        } finally {
            // Runs even if the notice failed, so RdeServer and collaboration still learn of the
            // lock.
            if (session.isAppSession() && config.supportRemoteApp()) {
                RdeServerIPCHandler.notifyRdeServerScreenLock(true, desktopId);
            }

            // send desktop locked notification to collabUI
            if (collabHandler != null) {
                collabHandler.primarySessionRegainControl(false);
            }
        }
    }

    /**
     * Any state other than SCREEN_UNLOCKED, including locking or unlocking in progress, is treated
     * as locked and cleared here.
     */
    protected synchronized void processDesktopUnlockedEvent(DesktopControllerIPCEvent event) {
        if (screenLockStatus.get() == ScreenLockStatus.SCREEN_UNLOCKED) {
            Log_Warn("Screen was already unlocked, skip unlocked event");
            return;
        }
        Log_Debug("Screen is unlocked");
        screenLockStatus.set(ScreenLockStatus.SCREEN_UNLOCKED);

        stopLockAckTimer();

        // Write screen lock status to file.
        writeScreenLockStatus("screen unlocked");

        if (session != null && session.isAppSession() && config.supportRemoteApp()) {
            RdeServerIPCHandler.notifyRdeServerScreenLock(false, desktopId);
        }
    }

    /**
     * The destroy timer is not started once the desktop is logging off or has ended.
     */
    protected void processDesktopControllerLostEvent(DesktopControllerIPCEvent event) {
        if (desktopStatus.get() == DesktopStatus.DESKTOP_UNLOGGING || desktopStatus.get() == DesktopStatus.DESKTOP_END) {    
            return;
        }

        Log_Info("Desktop Controller lost, destroy desktop after " + DESTROY_DESKTOP_TIMEOUT_SECS
            + " seconds.");
        startDestroyDesktopTimer(DESTROY_DESKTOP_TIMEOUT_SECS);
    }

    /**
     * Always answers with the logged-on flag; DPI and watermark notices follow only for a
     * logged-on desktop.
     */
    protected void processQueryUserLogonEvent(RdeServerIPCEvent event) {
        RdeServerIPCHandler.notifyRdeServerUserLogon(getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED, desktopId);
        if (getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED) {
            RdeServerIPCHandler.notifyRdeServerDpiSync(desktopId);
            RdeServerIPCHandler.notifyRdeServerWatermarkDataReady(desktopId);
        }
    }

    protected void processQueryScreenLockEvent(RdeServerIPCEvent event) {
        RdeServerIPCHandler.notifyRdeServerScreenLock(isDesktopLocked(), desktopId);
    }

    /**
     * The empty flag is stored on the session even when empty-session handling is skipped below.
     */
    protected void processRemoteContentChangedEvent(RdeServerIPCEvent event) {
        boolean isEmpty = event.getIsEmpty();
        session.setStateEmpty(isEmpty);

        Log_Debug("Get rdeServer notification that session becomes " + (isEmpty ? "empty" : "non-empty"));

        if (isClientConnected() && session.isPreLaunchSession()) {
            Log_Debug("Skip handle empty session on a pre-launch session");
            return;
        }

        handleEmptySession(isEmpty);
    }

    /**
     * Event types are matched case-insensitively. collabHandler must already be set when
     * collaboration events arrive. Unknown types are logged and ignored.
     */
    protected void processCollabEvent(CollabIPCEvent event) throws Exception {
        Log_Debug("Get message from collabUI " + event.getEventType());

        if (event.getEventType().equalsIgnoreCase("GETCLIENTINFO")) {
            collabHandler.handleUIClientInfo();
        } else if (event.getEventType().equalsIgnoreCase("LOOKUPACCOUNT")) {
            collabHandler.handleUILookupAccount(event);
        } else if (event.getEventType().equalsIgnoreCase("ADDCOLLABORATIVEUSERS")) {
            collabHandler.handleUIAddCollaborators(event);
        } else if (event.getEventType().equalsIgnoreCase("ALLOWINPUT")) {
            // change allow input flag for some collaborator
            collabHandler.handleUIAllowInput(event.getUserSid(), event.getAllowInput());
        } else if (event.getEventType().equalsIgnoreCase("REMOVEUSER")) {
            collabHandler.handleUIRemoveUser(event);
        } else if (event.getEventType().equalsIgnoreCase("ENDCOLLABORATION")) {
            collabHandler.endCollaboration();
        } else {
            Log_Error("Unknown ipc event from collabUI.");
        }
    }

}
