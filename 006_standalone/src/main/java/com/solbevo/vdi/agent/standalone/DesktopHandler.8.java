package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionTimer;
import com.solbevo.vdi.agent.standalone.collaboration.CollabHandler;
import com.solbevo.vdi.agent.standalone.desktopController.DesktopControllerIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopTask.LockAcknowledgeTimer;
import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

/**
 * Drives one desktop: starts and stops its out-of-process feature servers, writes its DEM
 * non-persistent config and runs its helper scripts.
 */
public class DesktopHandler implements SessionTimer.SessionTimerOwner, DesktopTimer.DesktopTimerOwner,
        SsoHandler.SsoHandlerAgent, LockAcknowledgeTimer.LockAcknowledgeTimerOwner {

    public enum DesktopStatus {
        DESKTOP_INIT,
        DESKTOP_READY,
        DESKTOP_LOGGED,
        DESKTOP_UNLOGGING,
        DESKTOP_END;
    }

    private static Logger log                    = Logger.getLogger(DesktopHandler.class);

    private long                             desktopId;
    private String xdisplay;
    private String xauthority;
    private String ipcToken;
    private Map<String, String> clientInfo;

    /**
     * When null or empty, the console mode script adds no variables to the inherited environment.
     */
    private Map<String, String> desktopEnvs = null;

    private StandaloneAgentConfig config = null;
    private UEMNonPersistentConfig uemConfig = null;
    private Session               session           = null;
    private CollabHandler         collabHandler     = null;

    /**
     * Starts at DESKTOP_INIT. startOutProcFeatures reads it to decide which features may start.
     */
    private AtomicReference<DesktopStatus> desktopStatus = new AtomicReference<>(DesktopStatus.DESKTOP_INIT);

    private void controlCDRServer(long connectionId, boolean trigger) {
        String name = "cdrserver";
        String scriptStartCDR = config.getScriptStartCDR();
        if (!config.isCDRInstalled() || !config.isCDREnable(desktopId)) {
            Log_Debug("CDR feature is not enabled.");
            return;
        }

        // An empty script returns before any fuse group change, so membership is untouched for
        // both start and stop.
        if (StringUtils.isEmpty(scriptStartCDR)) {
            Log_Warn("No CDR startup script configured");
            return;
        }

        if (trigger) {
            Log_Info("Start cdrserver");

            // The user joins the fuse group before cdrserver is requested. On stop, the group is
            // left only after the stop request is sent.
            UserFuseGroup(true);

            String uemConfigFile = null;
            if (uemConfig != null) {
                uemConfigFile = uemConfig.getUEMConfigFile();
            }

            List<String> params = new ArrayList<String>();
            if (uemConfigFile != null) {
                params.add("-c");
                params.add(uemConfigFile);
            }

            String platform = config.getPlatform();
            String osVersionMajor = config.getOsVersionMajor();
            // -u is added only when the session has a user name.
            if (session != null && session.userName != null) {
                params.add("-u");
                params.add(session.userName);
            }
            // The -d flag is left out only when the platform is exactly "RHEL" or "CentOS" with
            // major version "6". The comparisons are case-sensitive. Every other platform or
            // version gets -d.
            if (!(((platform.equals("RHEL") || platform.equals("CentOS")) && osVersionMajor.equals("6")))) {
                params.add("-d");
            }

            DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, name, scriptStartCDR, params, desktopEnvs, false);

        } else {
            Log_Info("Stop cdrserver script");
            DesktopDaemonIPCHandler.sendStopProcessRequest(0, desktopId, connectionId, name, scriptStartCDR);
            UserFuseGroup(false);

        }

    }

    /**
     * Unlike CDR and clipboard, html5mmr is gated only on installation, not on a per-desktop
     * enable flag.
     */
    private void controlHtml5mmrServer(long connectionId, boolean trigger) {
        String name = "html5mmrServer";
        String scriptStartHtml5mmr = config.getScriptStartHtml5mmr();

        if (!config.isHtml5mmrInstalled()) {
            Log_Debug("html5mmr feature is not installed.");
            return;
        }

        // An empty script path only warns, and neither start nor stop is sent.
        if (StringUtils.isEmpty(scriptStartHtml5mmr)) {
            Log_Warn("No html5mmr startup script configured");
        } else if (trigger) {
            Log_Info("Start html5mmr server");
            String uemConfigFile = null;
            if (uemConfig != null) {
                uemConfigFile = uemConfig.getUEMConfigFile();
            }

            List<String> params = new ArrayList<String>();
            if (uemConfigFile != null) {
                params.add("-c");
                params.add(uemConfigFile);
            }
            if (session != null && session.userName != null) {
                params.add("-u");
                params.add(session.userName);
            }
            DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, name, scriptStartHtml5mmr, params, desktopEnvs, false);
        } else {

            Log_Info("Stop html5mmr server");
            DesktopDaemonIPCHandler.sendStopProcessRequest(0, desktopId, connectionId, name, scriptStartHtml5mmr);

        }
    }

    /**
     * Returns null when sync is disabled, client info is missing, the client OS is unsupported, or
     * neither code resolves.
     */
    private String getKeyboarLayout() {
        String keyboardLayout = null;
        if (!config.isKeyboardLayoutSyncEnable()) {
            Log_Debug("Keyboard layout redirection is disabled.");
            return keyboardLayout;
        }
        if (clientInfo == null) {
            Log_Debug("ClientInfo is null, skip keyboardlayout redirection.");
            return keyboardLayout;
        }
        // Only Windows and Linux clients, matched case-insensitively, get a layout. A missing Type
        // is skipped.
        if (!StringUtils.equalsIgnoreCase("Windows", clientInfo.get("Type"))
                && !StringUtils.equalsIgnoreCase("Linux", clientInfo.get("Type"))) {
            Log_Debug("Client OS type is not supported for keyboard layout sync.");
            return keyboardLayout;
        }

        String keyboardLayoutCode = clientInfo.get("Keyboard.Layout");
        String keyboardLanguageCode = clientInfo.get("Keyboard.Language");

        if (!StringUtils.isEmpty(keyboardLayoutCode)) {
            Map<Long, String> kbm = config.GetKeyboardLayoutMapping();
            if (kbm != null) {
                try {
                    // The layout code is parsed as hexadecimal, so "409" becomes key 1033. A
                    // non-hex code is caught and logged, leaving the layout null so the
                    // language-code lookup below still runs.
                    keyboardLayout = kbm.get(Long.valueOf(keyboardLayoutCode, 16));
                } catch (Exception e) {
                    Log_Error("Failed to get keyboard layout from the keyboard layout code " + keyboardLayoutCode + ", error: "
                                + Utils.printExceptionStack(e));
                }
                if (!StringUtils.isEmpty(keyboardLayout)) {
                    Log_Debug("Current keyboard layout is " + keyboardLayout);
                    return keyboardLayout;
                } else {
                    Log_Warn("Failed to get keyboard layout from the keyboard layout code " + keyboardLayoutCode);
                }
            } else {
                Log_Warn("keyboard layout map is null.");
            }
        }

        // The language code is only a fallback, used when no layout code was sent or its lookup
        // gave nothing.
        if (StringUtils.isEmpty(keyboardLayout) && !StringUtils.isEmpty(keyboardLanguageCode)) {
            Map<String, String> kbm = config.GetKeyboardLanguageMapping();
            if (kbm != null) {
                keyboardLayout = kbm.get(keyboardLanguageCode);
                if (!StringUtils.isEmpty(keyboardLayout)) {
                    Log_Debug("Current keyboard layout is " + keyboardLayout);
                    return keyboardLayout;
                } else {
                    Log_Warn("Failed to get keyboard layout from the keyboard language code " + keyboardLanguageCode);
                }
            } else {
                Log_Warn("keyboard language map is null.");
            }
        }
        return keyboardLayout;
    }

    private void controlClipboard(long connectionId, boolean trigger) {
        String name = "mksvchanserver";
        String scriptStartClipboard = config.getScriptStartClipboard();

        if (!config.isClipboardInstalled()) {
            Log_Debug("Clipboard feature is not installed.");
            return;
        }

        if (!config.isClipboardEnable(desktopId)) {
            Log_Debug("Clipboard feature is not enabled.");
            return;
        }

        if (StringUtils.isEmpty(scriptStartClipboard)) {
            Log_Warn("No clipboard script configured");
        } else if (trigger) {
            Log_Info("Start clipboard server");
            String uemConfigFile = null;
            if (uemConfig != null) {
                uemConfigFile = uemConfig.getUEMConfigFile();
                Log_Info("Get DEM config for clipboard, desktop: " + desktopId);
            }

            // In the clipboard arguments, -c is the fixed agent config directory and -u carries
            // the DEM config file. In the CDR and html5mmr arguments, -u carries the user name
            // instead.
            List<String> params = new ArrayList<String>();
            params.add("-c");
            params.add("/etc/solbevo/config");
            if (uemConfigFile != null) {
                params.add("-u");
                params.add(uemConfigFile);
            }

            DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, name, scriptStartClipboard, params, desktopEnvs, true);
        } else {
            Log_Info("Stop clipboard script");
            DesktopDaemonIPCHandler.sendStopProcessRequest(0, desktopId, connectionId, name, scriptStartClipboard);
        }
    }

    private void controlCollabUI(long connectionId, boolean trigger) {
        String name = "CollabUI";
        String collabUIPath = config.getCollabUIPath();

        // When collaboration is not allowed, this returns before both start and stop. In that case
        // no stop request is sent and endCollaboration is not called.
        if (collabHandler == null || !collabHandler.getAllowCollaboration()) {
            if(collabHandler != null) {
                Log_Debug("Collaboration is disabled by Broker");
            }
            return;
        }

        if (collabUIPath == null || collabUIPath.isEmpty()) {
            Log_Warn("No collaboration UI script configured");
        } else if (trigger) {
            List<String> params = new ArrayList<String>();
            params.add("-i");
            params.add(Long.toString(desktopId));

            Log_Info("Start collaboration UI: " + collabUIPath + " for user: " + session.getUsername() +
                    " sessionId: " + session.getSessionID());
            DesktopControllerIPCHandler.sendStartProcessRequest(desktopId, name, collabUIPath, params,
                    true, connectionId, this.ipcToken);
        } else {
            Log_Info("Stop collaboration UI script");
            if (collabHandler != null) {
                collabHandler.endCollaboration();
            }

            DesktopControllerIPCHandler.sendStopProcessRequest(desktopId, name, collabUIPath, connectionId);
        }
    }

    /**
     * When DEM is off this returns true and uemConfig stays null, which the feature starters treat
     * as "no DEM config file". uemConfig is assigned before the adapter check, so it is still set
     * when this returns false.
     */
    private boolean createUEMConfig() {

        if (!config.getUEMEnable()) {
            return true;
        }

        uemConfig = new UEMNonPersistentConfig(desktopId);
        UEMBlastAdapter uemAdapter = config.getUemAdapter(desktopId);
        if (uemAdapter == null) {
            Log_Error("Failed to get DEM adapter for desktop " + desktopId);
            return false;
        }

        // get usb config from UEM config or local agent  config
        Boolean usbEnable = uemAdapter.getUSBEnable();
        if (usbEnable == null) {
            Log_Debug("The DEM USB policy is empty");
            uemConfig.setUSBEnable(config.isUSBLocalEnable());
        } else {
            uemConfig.setUSBEnable(usbEnable);
        }

        // get cdr config from UEM config or local agent config
        Boolean cdrEnable = uemAdapter.getCDREnable();
        if (cdrEnable == null) {
            Log_Debug("The DEM CDR policy is empty");
            uemConfig.setCDREnable(config.isCDRLocalEnable());
        } else {
            Log_Debug("The CDR is " + ((cdrEnable)? "enabled" : "disabled") + " by DEM policy");
            uemConfig.setCDREnable(cdrEnable);
            // The CDR permission is copied only when DEM enables CDR.
            if (cdrEnable) {
                uemConfig.setCDRPermission(uemAdapter.getCDRPermission());
            }
        }

        // get clipboard config from UEM config
        Boolean clipboardEnable = uemAdapter.getClipboardEnable() ;

        if (clipboardEnable == null) {
            Log_Debug("The DEM Clipboard policy is empty");
        } else {
            Log_Debug("The Clipboard is " + (clipboardEnable ? "enabled" : "disabled") + " by DEM policy");
            uemConfig.setClipboardDirection(uemAdapter.getClipboardDirection());
        }

        // get watermark config from UEM config
        Boolean watermarkEnable = uemAdapter.getWatermarkEnable();
        if (watermarkEnable == null) {
            Log_Debug("The DEM watermark policy is empty");
        } else {
            Log_Debug("The watermark is " + ((watermarkEnable)? "enabled" : "disabled") + " by DEM policy");
            uemConfig.setWatermarkEnable(watermarkEnable);
            // Each watermark detail overrides the stored value only when it is non-empty. Detail
            // values are ignored when the watermark is disabled.
            if (watermarkEnable) {
                String imageLayout = uemAdapter.getWatermarkImageLayout();
                if (!StringUtils.isEmpty(imageLayout)) {
                    Log_Debug("The watermark image layout is " + imageLayout);
                    uemConfig.setWatermarkImageLayout(imageLayout);
                }
                String textRotation = uemAdapter.getWatermarkTextRotation();
                if (!StringUtils.isEmpty(textRotation)) {
                    Log_Debug("The watermark text rotation is " + textRotation);
                    uemConfig.setWatermarkTextRotation(textRotation);
                }
                String opacity = uemAdapter.getWatermarkOpacity();
                if (!StringUtils.isEmpty(opacity)) {
                    Log_Debug("The watermark opacity is " + opacity);
                    uemConfig.setWatermarkOpacity(opacity);
                }
                String margin = uemAdapter.getWatermarkMargin();
                if (!StringUtils.isEmpty(margin)) {
                    Log_Debug("The watermark margin is " + margin);
                    uemConfig.setWatermarkMargin(margin);
                }
                String text = uemAdapter.getWatermarkText();
                if (!StringUtils.isEmpty(text)) {
                    Log_Debug("The watermark template text is " + text);
                    uemConfig.setWatermarkText(text);
                }
                String fontName = uemAdapter.getWatermarkFontName();
                if (!StringUtils.isEmpty(fontName)) {
                    Log_Debug("The watermark font name is " + fontName);
                    uemConfig.setWatermarkFontName(fontName);
                }
                String fontSize = uemAdapter.getWatermarkFontSize();
                if (!StringUtils.isEmpty(fontSize)) {
                    Log_Debug("The watermark font size is " + fontSize);
                    uemConfig.setWatermarkFontSize(fontSize);
                }
            }
        }

        // get BlockScreenCapture config from UEM config or agent local config
        Boolean blockScreenCaptureEnable = uemAdapter.getBlockScreenCaptureEnable();
        if (blockScreenCaptureEnable == null) {
            Log_Debug("The DEM BlockScreenCapture policy is empty");
            uemConfig.setBlockScreenCaptureEnable(config.isBlockScreenCaptureLocalEnable());
        } else {
            Log_Debug("The BlockScreenCapture is " + ((blockScreenCaptureEnable)? "enabled" : "disabled") + " by DEM policy");
            uemConfig.setBlockScreenCaptureEnable(blockScreenCaptureEnable);
        }

        // The non-persistent config must be stored to count as created. A failed store returns
        // false.
        if (!uemConfig.store()) {
            Log_Error("Save the non persistent config file failed");
            return false;
        }

        return true;
    }

    /**
     * The reference is nulled after clean, so a second call does nothing.
     */
    private void cleanUEMConfig() {
        if (config.getUEMEnable() && uemConfig != null) {
            uemConfig.clean();
            uemConfig = null;
        }
    }

    /**
     * Adds or removes the session user in the fuse group through a helper script. A missing
     * session or user name is only logged. Script failures are logged and never thrown.
     */
    private void UserFuseGroup(boolean add) {
        String id;
        if (session == null || session.getUsername() == null) {
            Log_Error("Failed to" + (add ? " add" : " remove") + (session == null ? "" : " user " + session.getUsername()) + (add ? " to" : " from") + " fuse group.");
            return;
        }
        List<String> params = new ArrayList<String>();
        params.add("/usr/lib/solbevo/viewagent/bin/FuseGroup.sh");
        params.add("-u");
        params.add(session.getUsername());
        if (add) {
            params.add("-a");
            params.add("Add");
        } else {
            params.add("-a");
            params.add("Remove");
        }

        try {
            id = getScriptId(session);
            LinuxUtilities.runScript(params, id, true, 5000);
            Log_Info((add ? "Add " : "Remove ") + "user " + session.getUsername() + (add ? " to" : " from") + " fuse group");
        } catch (Exception e) {
            Log_Error("Failed to run script: " + e.getMessage());
        }


    }

    /**
     * The session context is the preferred script id. The session ID is used when the context is
     * null or empty.
     */
    private String getScriptId(Session session) {
        String id = session.context;
        if (StringUtils.isEmpty(id)) {
            id = session.getSessionID();
        }
        return id;
    }

    /**
     * On Mac only the clipboard is started. CDR, collaboration UI, print and html5mmr start only
     * once the desktop is DESKTOP_LOGGED. RDE, clipboard and USB redirection start in any state.
     */
    private void startOutProcFeatures(long connectionId) {
        if (Utils.isMac()) {
            controlClipboard(connectionId, true);
            return;
        }

        if (this.desktopStatus.get() == DesktopStatus.DESKTOP_LOGGED) {
            controlCDRServer(connectionId, true);
            controlCollabUI(connectionId, true);
            controlPrintServer(connectionId, true, false);
            controlHtml5mmrServer(connectionId, true);
        }
        controlRdeServer(connectionId, true);
        controlClipboard(connectionId, true);
        controlUsbRedir(connectionId, true);

    }

    /**
     * Stop requests go out for every feature regardless of status, including ones that start
     * skipped.
     */
    private void stopOutProcFeatures(long connectionId) {
        if (Utils.isMac()) {
            controlClipboard(connectionId, false);
            return;
        }
        controlRdeServer(connectionId, false);
        controlCDRServer(connectionId, false);
        controlCollabUI(connectionId, false);
        controlClipboard(connectionId, false);
        controlUsbRedir(connectionId, false);
        controlPrintServer(connectionId, false, true);
        controlHtml5mmrServer(connectionId, false);

    }

    private void runPostBlastConnectionScript(long connectionId, boolean refresh) {
        String scriptPostConnection = config.getScriptPostConnection();

        if (StringUtils.isEmpty(scriptPostConnection)) {
            Log_Warn("No post connection script configured");
        } else {
            Log_Info("Start to run post connection script.");

            List<String> params = new ArrayList<String>();
            // -k is passed only when a layout was resolved. -r marks a refreshed connection.
            String keyboardLayout = getKeyboarLayout();
            if (!StringUtils.isEmpty(keyboardLayout)) {
                params.add("-k");
                params.add(keyboardLayout);
            }
            if (refresh) {
                params.add("-r");
            }
            DesktopDaemonIPCHandler.sendStartProcessRequest(0, desktopId, connectionId, "PostConnection",
                scriptPostConnection, params, desktopEnvs, false);
        }
    }

    /**
     * Nothing needs doing when the persistent disk config file is absent, so that case returns
     * true. A configured file with no script returns false.
     */
    private boolean updatePersistentDiskOwner(String userName) {
        String persistentdiskConfig = "/var/solbevo/persistentdiskConfig";
        File pdcfg = new File(persistentdiskConfig);
        if (!pdcfg.exists()) {
            log.info("No Persistent Disk configuration found");
            return true;
        }

        String scriptPersistentDisk = config.getScriptPersistentDisk();
        if (StringUtils.isEmpty(scriptPersistentDisk)) {
            Log_Warn("No Persistent Disk script configured");
            return false;
        }

        log.info("Start to run persistent disk script: {}, user: {}", scriptPersistentDisk, userName);
        int exitCode = 1;
        long timeout = 10;

        LinuxUtilities.StreamLogger sl = null;
        try {
            List<String> params = new ArrayList<String>();
            params.add(scriptPersistentDisk);
            params.add("-u");
            params.add(userName);

            ProcessBuilder pb = new ProcessBuilder(params);
            // Stderr is merged into stdout so the single stream read by the StreamLogger carries
            // all output. The finally block stops the logger on every path.
            pb.redirectErrorStream(true);

            Process process = pb.start();
            sl = new LinuxUtilities.StreamLogger(String.valueOf(userName), process.getInputStream());
            sl.start();

            // The timeout is counted in seconds. On timeout the child is killed and exitCode stays
            // 1. This method still returns true then, and also on a non-zero exit. False comes
            // only from a missing script or an exception.
            if (process.waitFor(timeout, TimeUnit.SECONDS)) {
                exitCode = process.exitValue();
                log.info("Finished persistent disk script: {}, user: {}, exit={}", scriptPersistentDisk, userName, exitCode);
            } else {
                process.destroyForcibly();
                log.error("Timed out executing console script.");
            }
        } catch (Exception e) {
            log.error("Failed to run script " + scriptPersistentDisk + " for user " + userName + ": " + e.getMessage());
            return false;
        } finally {
            if (sl != null) {
                sl.stop();
            }
        }

        return true;
    }

    private boolean runConsoleModeScript(boolean isConnected) {
        String scriptConsoleMode = config.getScriptConsoleMode();

        int exitCode = 1;
        long timeout = 10;

        if (StringUtils.isEmpty(scriptConsoleMode)) {
            Log_Warn("No console mode script configured");
            return false;
        }

        log.info("Start to run console mode script: {}, connected: {}", scriptConsoleMode, isConnected);

        LinuxUtilities.StreamLogger sl = null;
        try {
            List<String> params = new ArrayList<String>();
            params.add(scriptConsoleMode);
            params.add("-d");
            params.add(this.xdisplay);
            params.add("-a");
            params.add(this.xauthority);
            params.add("-s");
            params.add(isConnected? "CONNECTED" : "DISCONNECTED");

            ProcessBuilder pb = new ProcessBuilder(params);
            pb.redirectErrorStream(true);

            // Desktop variables are added over the environment the child inherits and replace any
            // entry with the same name.
            if(desktopEnvs != null && !desktopEnvs.isEmpty()) {
                Map<String, String> envs = pb.environment();
                desktopEnvs.forEach((k,v) -> envs.put(k, v));
            }

            Process process = pb.start();
            sl = new LinuxUtilities.StreamLogger(String.valueOf(desktopId), process.getInputStream());
            sl.start();

            if (process.waitFor(timeout, TimeUnit.SECONDS)) {
                exitCode = process.exitValue();
                if(log.isDebugEnabled()) {
                    log.debug("Finished console mode script: {}, connected: {}, exit={}", scriptConsoleMode, isConnected, exitCode);
                }
            } else {
                process.destroyForcibly();
                log.error("Timed out executing console script.");
            }
        } catch (Exception e) {
            log.error("Failed to run script " + scriptConsoleMode + " for desktop " + desktopId + ": " + e.getMessage());
            return false;
        } finally {
            if (sl != null) {
                sl.stop();
            }
        }
        // True only for exit code 0. A timeout leaves exitCode at 1 and so yields false.
        return exitCode == 0;
    }

}
