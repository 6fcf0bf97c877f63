package com.solbevo.horizon.sg.xpe.lib.task;

import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.ApeConnectionConfig;
import com.solbevo.horizon.sg.xpe.lib.model.DeploymentType;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

/***
 * ConnectionTask is to check the connection to Prism Central.
 * ConnectionTask will trigger the connection with prism central service.
 * ConnectionTask will set the ValidCred flag and encoded token which will be used for the authentication with Prism API.
 * The V3 or V4 check is chosen depending on the NutanixApiVersion.
 */
@Slf4j
public class ConnectionTask {

    private ConnectionManager connectionManager;
    private OkHttpClient okHttpClient;
    private ApeRequests apeRequests;
    private NutanixApiVersion nutanixApiVersion;

    /***
     * Constructor to initialize the required parameters for ConnectionTask and trigger the connection.
     *
     * @param connectionManager
     * @param okHttpClient
     * @param apeRequests
     * @param nutanixApiVersion
     */
    public ConnectionTask(final ConnectionManager connectionManager,
                          final OkHttpClient okHttpClient,
                          final ApeRequests apeRequests,
                          final NutanixApiVersion nutanixApiVersion) {

        this.connectionManager = connectionManager;
        this.okHttpClient = okHttpClient;
        this.apeRequests = apeRequests;
        log.info("Credentials found for Prism Central");
        try {
            log.info("ConnectionTask trying to authenticate to prism central for deployment type {} ",connectionManager.getConnectionConfig() == null ? null : connectionManager.getConnectionConfig().getDeploymentType());
            // The version must be set before triggerConnection, because it selects the V3 or V4
            // check.
            this.nutanixApiVersion = nutanixApiVersion;
            this.triggerConnection();
            log.info("Successfully authenticated to Prism Central");
        } catch (ApeException e) {
            // Only HCS tolerates a failed connection. A null deployment type is treated like
            // Horizon 8 and makes construction fail.
            if (connectionManager.getConnectionConfig().getDeploymentType() == null || !connectionManager.getConnectionConfig().getDeploymentType().equals(DeploymentType.HCS)) {
                // For H8, log error and stop application as without prism central XPE can not function.
                log.error("For Horizon8, Unable to connect to Prism Central application can not start.  Error Message : {}", e.getLocalizedMessage());
                throw new ApeException(e.getLocalizedMessage(), e);
            } else {
                // For HCS, construction completes without throwing, and validCred stays false from
                // the failed check.
                log.warn("For HCS, Unable to connect to Prism Central but application can start with unhealthy state.  Error Message : {}", e.getLocalizedMessage());
            }
        }
    }

    /**
     * triggerConnection method is to trigger the connection to Prism Central.
     * This method will be called from the constructor of ConnectionTask.
     * This method will check the connection configuration and return true if the connection is successful else it will throw ApeException.
     *
     * @return true if connection is successful, false if there is no connection configuration
     */
    public boolean triggerConnection() {
        // Without a connection config, nothing is probed and false is returned.
        if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
            String errorMessage;
            if (NutanixApiVersion.isV3(nutanixApiVersion)) {
                errorMessage = checkConnection(connectionManager.getConnectionConfig());
            } else {
                errorMessage = checkConnectionV4(connectionManager.getConnectionConfig());
            }
            // A non-empty message means the server answered with a non-success code. Transport
            // failures have already been thrown as ApeException inside the check.
            if (ObjectUtils.isNotEmpty(errorMessage)) {
                throw new ApeException(errorMessage);
            }
            return true;
        }
        return false;
    }

    /**
     * check the connection to Prism Central.
     *
     * @param apeConnectionConfig apeConnectionConfig
     * @return output response
     * @throws ApeException apeManagementException
     */
    public String checkConnection(final ApeConnectionConfig apeConnectionConfig) throws ApeException {
        String outputResponse = "";
        try {
            // The token is Base64 of "user:password" in UTF-8. For example, "a:b" encodes to
            // "YTpi".
            final byte[] bytes = String.format("%s:%s", apeConnectionConfig.getUserName(), apeConnectionConfig.getPassword()).getBytes(StandardCharsets.UTF_8);
            final String encodedString = Base64.getEncoder().encodeToString(bytes);
            // This gives <url>:<port>/api/nutanix/v3/users/me.
            final String url = String.format("%s:%s%s%s", apeConnectionConfig.getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", "/users/me");
            // The passed config gets the token even if the check fails. The manager's config is
            // only updated on success.
            apeConnectionConfig.setEncodedToken(encodedString);
            final Request request = apeRequests.getRequests(url);
            // try-with-resources closes the response and its body on every path.
            try (final Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    connectionManager.getConnectionConfig().setEncodedToken(encodedString);
                    apeConnectionConfig.setValidCred(true);
                } else {
                    apeConnectionConfig.setValidCred(false);
                    outputResponse = String.format("Request was not successful. Response Code: %s, Please check Prism Credentials", response.code());
                    log.error(outputResponse);
                }
            }
        } catch (Exception e) {
            apeConnectionConfig.setValidCred(false);
            log.error(e.getLocalizedMessage());
            throw new ApeException(e.getLocalizedMessage(), e);
        }
        // An empty string means success to triggerConnection.
        return outputResponse;
    }

    /**
     * V4 (and v4.2) connectivity check. Uses a lightweight VM-list probe against
     * the active {@code /api/vmm/v<ver>} path; a successful response marks the credentials valid.
     */
    public String checkConnectionV4(final ApeConnectionConfig apeConnectionConfig) {
        try {
            final byte[] bytes = (apeConnectionConfig.getUserName() + ":" + apeConnectionConfig.getPassword())
                    .getBytes(StandardCharsets.UTF_8);
            final String encodedToken = Base64.getEncoder().encodeToString(bytes);
            // As in the V3 check, the token is stored on the passed config before the probe,
            // whatever the outcome.
            apeConnectionConfig.setEncodedToken(encodedToken);

            // $limit=1 keeps the probe response to at most one VM, whatever the number of VMs in
            // the inventory.
            final String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms?$limit=1";
            log.info("V4: checkConnectionV4 probing {}", apiUrl);
            final Request req = apeRequests.getRequests(apiUrl);

            try (final Response response = okHttpClient.newCall(req).execute()) {
                if (response.isSuccessful()) {
                    connectionManager.getConnectionConfig().setEncodedToken(encodedToken);
                    apeConnectionConfig.setValidCred(true);
                    log.info("V4: checkConnectionV4 succeeded");
                    // An empty string is the success signal that triggerConnection checks for.
                    return "";
                }
                apeConnectionConfig.setValidCred(false);
                final String msg = String.format(
                        "V4: checkConnectionV4 failed. Response code: %d. Please check Prism credentials.", response.code());
                log.error(msg);
                return msg;
            }
        } catch (Exception e) {
            apeConnectionConfig.setValidCred(false);
            log.error("V4: checkConnectionV4 exception: {}", e.getLocalizedMessage());
            throw new ApeException(e.getLocalizedMessage(), e);
        }
    }

    private String hostUrl() {
        // The V4 probe reuses the V3 Prism Central port constant.
        return connectionManager.getConnectionConfig().getUrl() + ":" + V3Api.PRISM_CENTRAL_PORT;
    }

    /** Active v4 minor version path: v4.2 when the API version is v4.2, else v4.0. */
    private String vmmBase() {
        // Any version that isV42 does not accept, including null if isV42 allows it, falls back to
        // v4.0.
        return NutanixApiVersion.isV42(nutanixApiVersion) ? "/api/vmm/v4.2" : "/api/vmm/v4.0";
    }
}
