package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionTimer;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCRequestFactory;
import com.solbevo.vdi.agent.standalone.certLogon.CertLogonUtils;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopTask.LockAcknowledgeTimer;
import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.agent.standalone.utility.PamAuthNative;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

/**
 * Owns one desktop's timers, screen-lock state and per-desktop files. All timers are scheduled on
 * the single sharedSessionTimer, and the timer callbacks arrive through the owner interfaces.
 */
public class DesktopHandler implements SessionTimer.SessionTimerOwner, DesktopTimer.DesktopTimerOwner, SsoHandler.SsoHandlerAgent, LockAcknowledgeTimer.LockAcknowledgeTimerOwner {
    private static Logger log = Logger.getLogger(DesktopHandler.class);

    private long desktopId;
    private String xdisplay;
    private String xauthority;

    private int tcpPort;
    private int udpPort;

    private Map<String, String> clientInfo;
    private Map<String, String> policies;
    private Map<String, String> desktopEnvs = null;

    private StandaloneAgentConfig config = null;
    private UEMNonPersistentConfig uemConfig = null;
    private Session session = null;
    private long primaryBlastConnectionId = -1;

    private LockAcknowledgeTimer lockAcknowledgeTimer = null;
    /**
     * This is atomic because AsyncUnlockThread reads it outside the handler lock.
     */
    private AtomicReference<ScreenLockStatus> screenLockStatus =
                                        new AtomicReference<>(ScreenLockStatus.SCREEN_UNLOCKED);

    private SessionTimer ttlTimer;
    private SessionTimer logoffTimer;
    private SessionTimer pendingSessionTimer;
    private SessionTimer prelaunchTimer;
    private SessionTimer emptySessionTimer;

    private DesktopTimer prepareDesktopTimer;
    private DesktopTimer destroyDesktopTimer;
    private DesktopTimer lockDesktopTimer;

    private Timer sharedSessionTimer = null;

    private AsyncUnlockThread asyncUnlockThread = null;

    public enum DesktopStatus {
        DESKTOP_INIT,
        DESKTOP_READY,
        DESKTOP_LOGGED,
        DESKTOP_UNLOGGING,
        DESKTOP_END;
    }

    public enum ScreenLockStatus {
        SCREEN_UNLOCKING,
        SCREEN_UNLOCKED,
        SCREEN_LOCKING,
        SCREEN_LOCKED;
    }

    private boolean runAutorandrScript(boolean isSave) {
        String scriptRunAutorandr = config.getScriptRunAutorandr();
        // Starts non-zero so that a timeout returns false.
        int exitCode = 1;
        long timeout = 10;

        if (StringUtils.isEmpty(scriptRunAutorandr)) {
            Log_Warn("No RunAutorandr script configured");
            return false;
        }
        
        log.info("Start to execute RunAutorandr script: {}, isSave: {}", scriptRunAutorandr, isSave);
        LinuxUtilities.StreamLogger sl = null;
        try {
            List<String> params = new ArrayList<>();
            params.add(scriptRunAutorandr);
            params.add("-d");
            params.add(xdisplay);
            params.add("-a");
            params.add(xauthority);
            params.add("-s");
            params.add((isSave) ? "SAVE" : "LOAD");
            ProcessBuilder pb = new ProcessBuilder(params);
            // stderr is merged into stdout so one StreamLogger drains both. An undrained pipe can
            // block the script.
            pb.redirectErrorStream(true);
            //Add environment variables for this process.
            if (desktopEnvs != null && !desktopEnvs.isEmpty()) {
                Map<String, String> envs = pb.environment();
                desktopEnvs.forEach((k, v) -> envs.put(k, v));
            }
            Process process = pb.start();
            sl = new LinuxUtilities.StreamLogger(String.valueOf(desktopId), process.getInputStream());
            sl.start();
            
            // Waits at most 10 seconds. On timeout the process is killed and the method reports
            // failure.
            if(process.waitFor(timeout, TimeUnit.SECONDS)) {
                exitCode = process.exitValue();
                if (log.isDebugEnabled()) {
                    log.debug("Finished executing RunAutorandr script: {}, isSave: {}, exit={}", scriptRunAutorandr, isSave, exitCode);
                }
            }  else {
                process.destroyForcibly();
                log.error("Timed out executing RunAutorandr script.");
            }
        } catch (Exception e) {
            log.error("Failed to run script " + scriptRunAutorandr + " for desktop " + desktopId + ": " + e.getMessage());
            return false;
        } finally {
            // The logger is stopped on every path, including exceptions and timeouts.
            if (sl != null) {
                sl.stop();
            }
        }

        return (exitCode == 0);
    }

    private void launchApplication(String appId, String appExec, String appParam, long connectionId) {
        List<String> params = new ArrayList<>();

        if (StringUtils.isEmpty(appExec)) {
            Log_Warn("No application to be launched");
            return;
        }
        Log_Debug("Start application script: appId: " + appId + ", exec: " + appExec + ", param: " + appParam);
        session.addAppIdToHistory(appId);
        if (appParam != null) {
            // Splits on single spaces with no quoting, and blank tokens are dropped. For example,
            // "-a  b" gives ["-a", "b"], and "'x y'" becomes two arguments.
            String[] paramArray = appParam.split(" ");
            for (int i=0; i < paramArray.length; i++) {
                if (!paramArray[i].trim().isEmpty()) {
                    params.add(paramArray[i]);
                }
            }
        }
        // Takes the text after the last slash, e.g. "/usr/bin/app" gives "app". With no slash,
        // lastIndexOf is -1, so the whole string is kept.
        String programName = appExec.substring(appExec.lastIndexOf("/") + 1);
        DesktopControllerIPCHandler.sendStartAppProcessRequest(desktopId, programName, appExec, params, false, connectionId);
    }

    private boolean isUsbEnabledForSession() {
        if (!isSingletonMode()) {
            Log_Debug("The usb feature is disable in multi-session mode.");
            return false;
        }

        if (!config.isUsbInst()) {
            Log_Debug("The usb feature isn't installed");
            return false;
        }

        if (!config.canLaunchUSBServer()) {
            Log_Debug("The usb feature is disbale by customer");
            return false;
        }

        // Null policies mean no broker restriction. When policies exist, a missing allowUSB or any
        // value other than "true" (case-insensitive) disables USB.
        if (policies != null) {
            String isUsbAllowed = policies.get("allowUSB");
            if (!Boolean.parseBoolean(isUsbAllowed)) {
                Log_Debug("The usb feature is disable by broker");
                return false;
            }
        }
        return true;
    }

    private void controlUsbRedir(long connectionId, boolean trigger) {
        if(!isUsbEnabledForSession()) {
            return;
        }

        String name = "UsbServer";
        String scriptStartUsbRedir = config.getScriptStartUsbRedir();

        if (scriptStartUsbRedir == null || scriptStartUsbRedir.isEmpty()) {
            Log_Warn("No UsbRedirection script configured");
            return;
        }

        if (trigger) {
            Log_Info("Start UsbRedirection server");
            String uemConfigFile = null;
            if (uemConfig != null) {
                uemConfigFile = uemConfig.getUEMConfigFile();
                Log_Info("Get DEM config for USB, desktop: " + desktopId);
            }
            List<String> params = new ArrayList<>();
            // The DEM config is passed only when a UEM config exists and returns a file.
            if (uemConfigFile != null) {
                params.add("-u");
                params.add(uemConfigFile);
            }
            DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, name, scriptStartUsbRedir, params, desktopEnvs, false);
        } else {
            Log_Info("Stop UsbRedirection server");
            DesktopDaemonIPCHandler.sendStopProcessRequest(0, desktopId, connectionId, name, scriptStartUsbRedir);
        }
    }

    /**
     * Each start method is a no-op while its timer exists. The matching stop method nulls the
     * field so the timer can be started again.
     */
    protected void startPrepareDesktopTimer(int timeoutSec) {
        if (prepareDesktopTimer != null){
            Log_Error("Prepare desktop timer is already active.");
            return;
        }

        prepareDesktopTimer = new DesktopTimer(this, DesktopTimer.Mode.PREPARE_DESKTOP, desktopId, sharedSessionTimer, timeoutSec);
    }

    public synchronized void stopPrepareDesktopTimer() {
        if (prepareDesktopTimer != null) {
            prepareDesktopTimer.cancelTimer();
            prepareDesktopTimer = null;
        }
    }

    protected void startDestroyDesktopTimer(int timeoutSec) {
        if (destroyDesktopTimer != null){
            Log_Error("Destroy desktop timer is already active.");
            return;
        }

        destroyDesktopTimer = new DesktopTimer(this, DesktopTimer.Mode.DESTROY_DESKTOP, desktopId, sharedSessionTimer, timeoutSec);
    }

    public synchronized void stopDestroyDesktopTimer() {
        if (destroyDesktopTimer != null) {
            destroyDesktopTimer.cancelTimer();
            destroyDesktopTimer = null;
        }
    }

    protected void startLockDesktopTimer(int timeoutSec) {
        if (lockDesktopTimer != null){
            Log_Error("lock desktop timer is already active.");
            return;
        }

        lockDesktopTimer = new DesktopTimer(this, DesktopTimer.Mode.LOCK_DESKTOP, desktopId, sharedSessionTimer, timeoutSec);
    }

    public synchronized void stopLockDesktopTimer() {
        if (lockDesktopTimer != null) {
            lockDesktopTimer.cancelTimer();
            lockDesktopTimer = null;
        }
    }

    protected void startPreLaunchSessionTimer(int timeoutSec) {
        if (prelaunchTimer != null){
            Log_Error("PrelaunchSessionTimer is already active.");
            return;
        }
        // This method takes seconds, and SessionTimer is given milliseconds here, e.g. 30 s gives
        // 30000.
        prelaunchTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.PRELAUNCH_SESSION, String.valueOf(desktopId),
                sharedSessionTimer, timeoutSec * 1000, true);
    }

    public synchronized void stopPreLaunchSessionTimer() {
        if (prelaunchTimer != null) {
            prelaunchTimer.cancelTimer();
            prelaunchTimer = null;
        }
    }

    public void startEmptySessionTimer(int timeoutSec) {
        if (emptySessionTimer != null){
            Log_Error("EmptySessionTimer is already active.");
            return;
        }
        // Takes seconds, converted to milliseconds as for the prelaunch timer. The session must
        // already be set, because its username keys the timer.
        emptySessionTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.EMPTY_SESSION, session.getUsername(),
                sharedSessionTimer, timeoutSec * 1000, true);
    }

    public synchronized void stopEmptySessionTimer() {
        if (emptySessionTimer != null) {
            emptySessionTimer.cancelTimer();
            emptySessionTimer = null;
        }
    }

    protected void startLogoffSessionTimer(int timeoutMin) {
        if (logoffTimer != null){
            Log_Error("logoffTimer is already active.");
            return;
        }
        // The value is passed through in minutes, unlike the seconds-based timers above.
        logoffTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.LOGOFF_SESSION, session.getUsername(),
                sharedSessionTimer, timeoutMin);
    }

    public synchronized void stopLogoffSessionTimer() {
        if (logoffTimer != null) {
            logoffTimer.cancelTimer();
            logoffTimer = null;
        }
    }

    protected synchronized void startPendingSessionTimer() {
        if (pendingSessionTimer != null){
            Log_Error("PendingSessionTimer is already active.");
            return;
        }
        int customePendingSessionTimeout = config.getCustomPendingSessionTimeout();
        // The configured value is passed through unconverted.
        pendingSessionTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.PENDING_SESSION, session.getUsername(),
                sharedSessionTimer, customePendingSessionTimeout);
    }

    public synchronized void stopPendingSessionTimer() {
        if (pendingSessionTimer != null) {
            pendingSessionTimer.cancelTimer();
            pendingSessionTimer = null;
        }
    }

    protected void startActiveSessionTimer(long sessionTtl) {
        Log_Debug("Start session ttl timer with timeout:" + sessionTtl);
        if (ttlTimer != null){
            Log_Error("TTL timer is already active.");
            return;
        }
        // A TTL of zero or less starts no timer, so the session never expires by TTL.
        if (sessionTtl > 0) {
            ttlTimer = new SessionTimer(this, config.getName(), SessionTimer.Mode.ACTIVE_SESSION, session.getUsername(),
                    sharedSessionTimer, sessionTtl, true);
        }
    }

    public synchronized void stopActiveSessionTimer() {
         if (ttlTimer != null) {
            ttlTimer.cancelTimer();
            ttlTimer = null;
         }
    }

    protected synchronized void startLockAckTimer() {
        // Waits 30000 ms per attempt, for up to 3 attempts.
        final long Standalone_LockAckTimeoutMills = 1000 * 30;
        final long Standalone_LockRetryTimes = 3;
        if (lockAcknowledgeTimer != null) {
            Log_Error("lockAcknowledgeTimer is already active.");
            return;
        }
        lockAcknowledgeTimer = new LockAcknowledgeTimer(this, sharedSessionTimer, desktopId,
                Standalone_LockAckTimeoutMills, Standalone_LockRetryTimes);
    }

    /**
     * Returns true only if a timer was actually active and cancelled.
     */
    public synchronized boolean stopLockAckTimer() {
        if (lockAcknowledgeTimer != null) {
            lockAcknowledgeTimer.cancelTimer();
            lockAcknowledgeTimer = null;
            return true;
        }
        return false;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public int getUdpPort() {
        return udpPort;
    }

    private void createEnvironmentFile() {
        // Written only in singleton mode, matching deleteEnvironmentFile.
        if (!isSingletonMode() || clientInfo == null) {
            //not singleton mode or not have clientInfo.
            return;
        }
        Map<String, String> cliInfo = clientInfo;
        StringBuffer sb = new StringBuffer();
        Iterator<Map.Entry<String, String>> itor = cliInfo.entrySet().iterator();
        while (itor.hasNext()) {
            Map.Entry<String, String> entry = itor.next();
            String key = entry.getKey().toString();
            // Null values are written as "null" so each key still gets a "key: value" line.
            String value = entry.getValue() == null ? "null" : entry.getValue().toString();
            sb.append(key + ": " + value + "\n");
        }
        //write to txt file
        try {
            File file = new File(ENVIRONMENT_FILE_PATH);
            file.createNewFile();
            // FileWriter truncates, so each call replaces the previous content. createNewFile does
            // nothing if the file exists.
            FileWriter writer = new FileWriter(file);
            writer.write("Client info: \n" + sb);
            writer.flush();
            //close the file
            writer.close();
        } catch (Exception e) {
            Log_Error("Failed to write to file " + ENVIRONMENT_FILE_PATH + e.getMessage());
        }

    }

    private static String ENVIRONMENT_FILE_PATH="/var/log/solbevo/Environment.txt";

    private static String screenLockStatusFile = "/var/solbevo/viewagent/screen/screenLockStatus";

    private static String desktopInfoFilePath = "/var/solbevo/hzn_desktop/";

    private boolean createUserRuntimeDir(String userName) {
        // substring(1) drops the leading character of the display, e.g. ":1" gives
        // "/var/solbevo/hzn_desktop/hzn_1". An empty xdisplay throws, and the catch below turns
        // that into false.
        String dirname = desktopInfoFilePath + "hzn_" + xdisplay.substring(1);
        try {
            File olddir = new File(dirname);
            // Any existing entry is removed so that content or ownership from an earlier session
            // does not carry over.
            if (olddir.exists()) {
                if (olddir.isDirectory()) {
                    Utils.deleteDirectory(olddir);
                } else {
                    olddir.delete();
                }
            }

            File newdir = new File(dirname);
            // mkdir does not create parents, so desktopInfoFilePath must already exist.
            boolean ret = newdir.mkdir();
            if (!ret) {
                Log_Error("Failed to create " + dirname);
                return false;
            }
            Path dirpath = newdir.toPath();
            // The owner is set before the mode. rwxr-x--- (750) gives the user full access,
            // hznblast read and traverse, and others nothing.
            Utils.setOwnerForFile(dirpath, userName, "hznblast");
            Files.setPosixFilePermissions(dirpath, PosixFilePermissions.fromString("rwxr-x---"));
            return true;
        } catch (Exception e) {
            Log_Error("Failed to create " + dirname + ", error: " + Utils.printExceptionStack(e));
            return false;
        }
    }

    private void deleteScreenLockStatusFile() {
        try {
            // The display is appended with no separator, e.g. "screenLockStatus:1".
            File file = new File(screenLockStatusFile + xdisplay);
            file.delete();
        } catch (Exception e) {
            Log_Error("Failed to delete file "+ screenLockStatusFile + xdisplay + " " + e.getMessage());
        }
    }

    private String getDpiSyncInfoFile() {
        // For example, ":1" gives "/var/solbevo/hzn_desktop/hzn_dpisync.1".
        return desktopInfoFilePath + "hzn_dpisync." + xdisplay.substring(1);
    }

    private void deleteDpiSyncInfoFile() {
        // Guards substring(1), which would throw on an empty display.
        if (StringUtils.isEmpty(xdisplay)) {
            return;
        }
        String filename = getDpiSyncInfoFile();
        try {
            File file = new File(filename);
            // delete() returns false for a missing file rather than throwing, and the result is
            // ignored.
            file.delete();
        } catch (Exception e) {
            Log_Error("Failed to delete file " + filename + ", " + e.getMessage());
        }
    }

    private String getWatermarkInfoFile() {
        return desktopInfoFilePath + "hzn_watermark." + xdisplay.substring(1);
    }

    private void deleteWatermarkInfoFile() {
        if (StringUtils.isEmpty(xdisplay)) {
            return;
        }
        String filename = getWatermarkInfoFile();
        try {
            File file = new File(filename);
            file.delete();
        } catch (Exception e) {
            Log_Error("Failed to delete file " + filename + ", " + e.getMessage());
        }
    }

    private void deleteDesktopIdFile() {
        String filename = getDesktopIdFileName();
        try {
            File file = new File(filename);
            file.delete();
        } catch (Exception e) {
            Log_Error("Failed to delete file " + filename + ", " + e.getMessage());
        }
    }

    private void deleteEnvironmentFile() {
        if (!isSingletonMode()) {
            return;
        }
        try {
            File file = new File(ENVIRONMENT_FILE_PATH);
            file.delete();
        } catch (Exception e) {
            Log_Error("Failed to delete file Environment.txt" + e.getMessage());
        }
    }

    private void cleanSSOEntry() {
        // The entry is removed only when SSO is installed, enabled and TrueSSO is installed.
        if (config.isSsoInstalled() && config.isEnableSSO() && config.isTrueSsoInstalled()) {
            CertLogonUtils certLogonUtils = CertLogonUtils.getInstance();
            certLogonUtils.removeCertStructByDesktopId(desktopId);
        }
    }

    private void handleEmptySession(boolean isEmpty) {
        // A session that is no longer empty cancels any pending empty-session action.
        if (!isEmpty) {
            stopEmptySessionTimer();
            return;
        }

        // 0 means do nothing. -1 means act immediately, or after the delay in seconds if one is
        // set. Any other value is in minutes.
        if (config.getEmptySessionTimeout() == 0) {
            Log_Debug("Do nothing on empty session per Broker settings");
        } else if (config.getEmptySessionTimeout() == -1) {
            Log_Debug((config.getEmptySessionLogoff() ? "Logoff" : "Disconnect") + " empty desktop " + desktopId + " immediately per Broker settings");
            if (config.getEmptySessionDelay() > 0) {
                Log_Debug("Start empty session timer with delayed second(s): " + config.getEmptySessionDelay());
                startEmptySessionTimer(config.getEmptySessionDelay());
            } else {
                if (config.getEmptySessionLogoff()) {
                    doLogoutDesktop(0, false);
                } else {
                    doDisconnectDesktop(BlastIPCRequestFactory.VDPConnectionResult.VDPCONNECT_SERVER_DISCONNECTED_EXPIRED);
                }
            }
        } else {
            // Minutes are converted to seconds, e.g. 5 gives 300 s, which startEmptySessionTimer
            // turns into 300000 ms.
            startEmptySessionTimer(config.getEmptySessionTimeout() * 60);
        }
    }

    /**
     * SCREEN_UNLOCKING is set before the thread starts, because run() authenticates only in that
     * state. If a live thread already exists, it is interrupted and false is returned without
     * starting a new one, so the caller must try again.
     */
    private synchronized boolean startAsyncUnlockThread() {
        try {
            if (asyncUnlockThread == null || !asyncUnlockThread.isAlive()) {
                screenLockStatus.set(ScreenLockStatus.SCREEN_UNLOCKING);
                // The unlock is tied to the connection that is primary now. The thread drops its
                // result if the primary connection changes while PAM runs. 60 is the PAM timeout
                // in seconds.
                asyncUnlockThread = new AsyncUnlockThread(this, primaryBlastConnectionId, 60);
                asyncUnlockThread.start();
                return true;
            } else {
                log.warn("There is already an exist async unlock thread for desktop " + desktopId);
                asyncUnlockThread.interrupt();
            }
        } catch (Exception e) {
            log.error("Faield to start async unlock thread: " + Utils.printExceptionStack(e));
        }
        return false;
    }

    private void stopAsyncUnlockThread(boolean sync) {
        if (asyncUnlockThread != null) {
            try {
                // PAM is stopped first so a blocked authenticate call can return. An interrupt
                // alone may not wake a native call.
                asyncUnlockThread.stopAuth();
                if (asyncUnlockThread.isAlive()) {
                    asyncUnlockThread.interrupt();
                }
                // The field is cleared only on a synchronous stop. Otherwise the reference stays,
                // and startAsyncUnlockThread relies on isAlive() to decide whether to replace it.
                if (sync) {
                    // Joins for at most 60000 ms. The thread is forgotten even if it is still
                    // running after that.
                    asyncUnlockThread.join(1000 * 60);//wait at most 60 seconds
                    asyncUnlockThread = null;
                }
            } catch (Exception e) {
                log.error("Failed to stop async unlock thread, " + Utils.printExceptionStack(e));
            }
        }
    }

    private void updateClientInfoToEnvs() {
        // With no client info, the environment is left as it was.
        if (clientInfo != null) {
            if (desktopEnvs == null) {
                desktopEnvs = new HashMap<String, String>();
            }

            String clientVersion = clientInfo.get("Client_Version");
            if (StringUtils.isNotEmpty(clientVersion)) {
                desktopEnvs.put("HZN_CLIENT_VERSION", clientVersion);
            } else {
                //cleanup
                desktopEnvs.remove("HZN_CLIENT_VERSION");
            }
        }
    }

    class AsyncUnlockThread extends Thread {
        private DesktopHandler desktopHandler;
        private long connectionId;
        private long timeoutSec;
        private PamAuthNative pamAuth;

        public AsyncUnlockThread(DesktopHandler handler, long connectionId, long timeoutSec) {
            this.desktopHandler = handler;
            this.connectionId = connectionId;
            this.timeoutSec = timeoutSec;
        }

         public void stopAuth() {
            if (pamAuth != null) {
                pamAuth.stop();
            }
        }

        @Override
        public void run() {
            if (desktopHandler == null) {
                return;
            }
            // Only a logged-in desktop attempts authentication. In any other status the thread
            // exits without logging.
            if (desktopHandler.getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED) {
                Session session = desktopHandler.getCurrentSession();
                ScreenLockStatus lockStatus = desktopHandler.screenLockStatus.get();
                // Authenticate only while the screen is unlocking and a session exists.
                if (lockStatus == ScreenLockStatus.SCREEN_UNLOCKING && session != null) {
                    long desktopId = desktopHandler.getDesktopId();
                    SsoHandler ssoHandler = SsoHandler.GetInstance();
                    // pamAuth is assigned before authenticating so that stopAuth() from another
                    // thread can abort this attempt.
                    pamAuth = new PamAuthNative(desktopHandler.getDesktopId());
                    try {
                        if (ssoHandler.pamAuthenticate(desktopId, session, timeoutSec, pamAuth)) {
                            // Holds the handler lock so the re-check and the follow-up do not
                            // interleave with the handler's synchronized state changes.
                            synchronized (desktopHandler) {
                                // Double-check the status before the next step
                                // especially if the desktop has already been disconnected
                                // and switched to an another connection.
                                if (connectionId == desktopHandler.getPrimaryConnectionId()) {
                                    if ((desktopHandler.getDesktopStatus() == DesktopStatus.DESKTOP_LOGGED)
                                            && (desktopHandler.screenLockStatus.get() == ScreenLockStatus.SCREEN_UNLOCKING)) {
                                        desktopHandler.lockScreen(false);
                                    }
                                    // The SSO entry is cleared whenever the connection still
                                    // matches, even if the status re-check failed.
                                    desktopHandler.cleanSSOEntry();
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.error("Failed to unlock for desktop " + desktopId + ": " + Utils.printExceptionStack(e));
                    }
                } else {
                    log.debug("Desktop " + desktopHandler.getDesktopId() + " isn't in unlocking status, AsyncUnlockThread skip to lock");
                }
            }
        }
    }
}
