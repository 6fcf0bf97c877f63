package com.solbevo.vdi.provider.hyperv.powershell.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVCredential;
import com.solbevo.vdi.provider.hyperv.common.HVJsonHelper;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVConnector;
import com.solbevo.vdi.provider.hyperv.scripts.HVSessionScripts;

import java.io.Closeable;

/**
 * Manages HyperV PowerShell session lifecycle, VMM server connection,
 * remote script execution, and JSON result handling.
 */
public class HVConnector implements IHVConnector, Closeable {
    
    private static final Logger log = Logger.getLogger(HVConnector.class);
    /**
     * Used as the session's wait interval and as the pause before each connect step.
     */
    private static final int WAIT_MILLI_SECS = 300;

    private final HVCredential credential;
    final HVPSSession hvPsSession;
    /**
     * Set true only after every connect step succeeds. executeScript refuses to run until then.
     */
    private boolean connected = false;
    private String sessionId = null;
    
    public HVConnector(HVCredential credential) {
        this.credential = credential;
        this.hvPsSession = new HVPSSession();
        this.hvPsSession.setWaitMilliSecs(WAIT_MILLI_SECS);
    }
    
    /**
     * Connect to HyperV using PowerShell Remoting and establish SCVMM connection:
     * 1. Create remote session to HyperV host
     * 2. Store and verify the session
     * 3. Load the SCVMM module in the remote session
     * 4. Connect to VMM server
     * 
     * @return true if connection successful, false otherwise
     * @throws ProviderException if authentication fails while creating the remote session
     */
    @Override
    public boolean connectToHyperV() {
        try {
            log.info("Attempting to connect to remote Hyper-V server...");
            // An already-initialized and connected session short-circuits the whole sequence. A
            // repeat call after a failed attempt re-runs the steps on the existing session.
            if (hvPsSession.isInitialized() && isConnected()) {
                log.info ("PSExecutor is already initialized.");
                return true;
            }
            // The order matters. createRemoteSession stores the sessionId that
            // createSessionVarScript uses, and the SCVMM module must be loaded before connecting
            // to the VMM server.
            if (!hvPsSession.isInitialized()) {
                hvPsSession.initialize();
            }
            if (!createRemoteSession()) {
                return false;
            }
            if (!createSessionVarScript()) {
                return false;
            }
            if (!verifySession()) {
                return false;
            }
            if (!loadSCVMMModule()) {
                return false;
            }
            
            if (!connectToSCVMMInRemoteSession()) {
                return false;
            }
            setConnected(true);
            log.info("Successfully connected to HyperV and SCVMM");
            return true;
        } catch (ProviderException e) {
            setConnected(false);
            throw e;
        } catch (Exception e) {
            log.error("Failed to connect to HyperV Exception = ", e);
            setConnected(false);
            return false;
        }
    }
    
    /**
     * Execute a PowerShell script in the remote session with the default timeout.
     * 
     * @param script The PowerShell script to execute
     * @return JsonElement containing the script result
     * @throws ProviderException if not connected or execution fails
     */
    @Override
    public JsonElement executeScript(String script) throws ProviderException {
        // The default timeout is 15000 ms, which is 15 seconds.
        return executeScript(script, 15000L);
    }
    
    /**
     * Execute a PowerShell script in the remote session and parse its output as JSON.
     *
     * @param script The PowerShell script to execute
     * @param timeoutMillis The time to wait for script execution
     * @return JsonElement containing the script result
     * @throws ProviderException if not connected or execution fails
     */
    @Override
    public JsonElement executeScript(String script, long timeoutMillis) throws ProviderException {
        if (!isConnected()) {
            throw new ProviderException("Not connected to HyperV. Call connectToHyperV() first.", null);
        }
        // Operation scripts are wrapped by getInvokeCommand. The session setup scripts run
        // unwrapped.
        String remoteScript = HVSessionScripts.getInvokeCommand(script);
        return hvPsSession.executeScriptAndParseJson(remoteScript, timeoutMillis);
    }
    
    /**
     * Check if connected to HyperV.
     * 
     * @return true if connected, false otherwise
     */
    @Override
    public boolean isConnected() {
        return connected;
    }
    
    /**
     * Close the connection to HyperV and cleanup resources.
     */
    @Override
    public void close() {
        // The remote close script is sent only when connected with a stored sessionId. The local
        // session is closed in every case.
        if (connected && sessionId != null) {
            try {
                hvPsSession.executeScript(HVSessionScripts.getCloseSessionScript());
            } catch (Exception e) {
                log.error("Error closing remote session", e);
            }
        }
        hvPsSession.close();
        setConnected(false);
        log.info("HyperV connection closed for provider: {}, user: {}", 
                credential.getProviderUuid(), credential.getUsername());
    }
    
    /**
     * Create remote session to HyperV host.
     * 
     * @return true if session created successfully, false otherwise
     */
    private boolean createRemoteSession() {
        try {
            // safeSleep never throws, so an interrupt during this pause does not abort session
            // creation.
            HVConnector.safeSleep(WAIT_MILLI_SECS);
            String sessionScript = HVSessionScripts.getCreateSessionScript(credential);
            JsonElement outputElement = hvPsSession.executeScript(sessionScript);
            // A null result, a JSON null, and a non-object are all treated as no response.
            if (outputElement == null || outputElement.isJsonNull() || !outputElement.isJsonObject()) {
                log.error("No JSON response from remote session creation script");
                return false;
            }

            JsonObject sessionJson = outputElement.getAsJsonObject();
            if (!HVJsonHelper.isSuccessResponse(sessionJson)) {
                String message = HVJsonHelper.getErrorMessage(sessionJson);
                // Only authentication failures throw. Other creation errors return false and end
                // the connect sequence quietly.
                if (isAuthenticationFailure(message)) {
                    throw new ProviderException(ProviderErrorType.INVALID_CREDENTIALS,
                        "Hyperv authentication failed while creating remote session: " + message, null);
                }
                log.error("Remote session creation failed: " + message);
                return false;
            }

            // Kept for createSessionVarScript and for the sessionId check in close().
            this.sessionId = HVJsonHelper.getJsonValue(sessionJson, "sessionId");
            return true;
        } catch (ProviderException e) {
            throw e;
        } catch (Exception e) {
            log.error("Error creating remote session", e);
        }
        return false;
    }

    private boolean isAuthenticationFailure(String message) {
        // A null message counts as empty and is not an auth failure. Matching ignores case, so
        // "Access is denied" matches.
        String lower = message == null ? "" : message.toLowerCase();
        return lower.contains("access is denied")
                || lower.contains("unauthorized");
    }
    
    /**
     * Create session variable script to store session ID.
     * 
     * @return true if script created and executed successfully
     */
    private boolean createSessionVarScript() {
        try {
            String sessionVarScript = HVSessionScripts.getCreateSessionVarScript(sessionId);
            // The script's output is not inspected. Only an exception fails this step.
            hvPsSession.executeScript(sessionVarScript);
            return true;
        } catch (Exception e) {
            log.error("Error creating session variable script", e);
            return false;
        }
        
    }
    
    /**
     * Verify the remote session is valid and active.
     * 
     * @return true if session is verified, false otherwise
     */
    private boolean verifySession() {
        try {
            HVConnector.safeSleep(WAIT_MILLI_SECS);
            JsonElement verifyElement = hvPsSession.executeScript(HVSessionScripts.getVerifySessionScript());
            
            if (!HVJsonHelper.isJsonObject(verifyElement)) {
                log.error("No valid JSON response from session verification script");
                return false;
            }
            
            String verifyOutput = verifyElement.toString();
            JsonObject verifyJson = HVJsonHelper.parseAndCheckSuccess(verifyOutput, "verified", "session verification");
            
            // A null from parseAndCheckSuccess means the verification did not report success.
            return verifyJson != null;
        } catch (Exception e) {
            log.error("Error verifying session", e);
            return false;
        }
    }
    
    /**
     * Load SCVMM PowerShell module in the remote session.
     * Must be done before any SCVMM commands can be executed.
     * 
     * @return true if module loaded successfully, false otherwise
     */
    private boolean loadSCVMMModule() {
        try {
            HVConnector.safeSleep(WAIT_MILLI_SECS);
            log.info("Loading SCVMM module in remote session");
            String importScript = HVSessionScripts.getLoadModuleScript();
            String remoteScript = HVSessionScripts.getInvokeCommand(importScript); 
            JsonElement outputElement = hvPsSession.executeScript(remoteScript);

            if (!HVJsonHelper.isJsonObject(outputElement)) {
                log.error("No valid JSON response from SCVMM module loading script");
                return false;
            }
            String output = outputElement.toString();
            JsonObject moduleJson = HVJsonHelper.parseAndCheckSuccess(output, "", "SCVMM module loading");
            
            return moduleJson != null;
            
        } catch (Exception e) {
            log.error("Error loading SCVMM module", e);
        }
        return false;
    }
    
    /**
     * Connect to SCVMM in the remote session.
     * 
     * @return true if connection successful, false otherwise
     */
    private boolean connectToSCVMMInRemoteSession() {
        try {
            log.info("Importing module and connecting to SCVMM server in remote session");
            // This uses Thread.sleep directly, so an interrupt here lands in the catch below and
            // fails the connect step.
            Thread.sleep(WAIT_MILLI_SECS);
            
            String connectScript = HVSessionScripts.getConnectSCVMMScript(credential);
            // An empty connect script is treated as a failure and is never executed.
            if (HVCommon.isStringEmpty(connectScript)) {
                log.error("Failed to generate SCVMM connection script");
                return false;
            }

            // Execute the connection script in the remote session
            JsonElement outputElement = hvPsSession.executeScript(HVSessionScripts.getInvokeCommand(connectScript));
            if (!HVJsonHelper.isJsonObject(outputElement)) {
                log.error("No valid JSON response from SCVMM connection script");
                return false;
            }
            String output = outputElement.toString();
            JsonObject connJson = HVJsonHelper.parseAndCheckSuccess(output, "", "SCVMM connection");
            
            return connJson != null;
        } catch (Exception e) {
            log.error("Error connecting to SCVMM", e);
            return false;
        }
    }

    /**
     * An interrupt only ends the sleep early. The flag is restored so callers further up can still
     * detect it.
     */
    public static void safeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            log.error("Interrupted during sleep", e);
            Thread.currentThread().interrupt(); // restore interrupt flag
        } catch (Exception e) {
            log.error("Ignoring exception during sleep", e);
        }
    }

    private void setConnected(boolean connected) {
        this.connected = connected;
    }
}
