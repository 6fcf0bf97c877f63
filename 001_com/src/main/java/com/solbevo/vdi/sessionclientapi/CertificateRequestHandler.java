package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.certssoutil.CertSsoEnv;
import com.solbevo.vdi.certssoutil.CertificateGenerationError;
import com.solbevo.vdi.certssoutil.ConnectorDataException;
import com.solbevo.vdi.commonutils.ThreadUtils;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles certificate request processing on a shared thread pool.
 *
 * Once the certificate is obtained, it will be returned to the Agent that requested the certificate.
 */
public class CertificateRequestHandler implements Runnable {
    private static final Logger log = Logger.getLogger(CertificateRequestHandler.class);
    private static final long IDLE_THREAD_TIMEOUT_SEC = 5;
    private static final long CLEANUP_TIMEOUT_SEC = 5;

    /**
     * Shared by all requests. It is null until init() and again after cleanup(), and while it is
     * null processCertRequest queues nothing and returns false.
     */
    private static ThreadPoolExecutor certSsoThreadPool = null;

    final private String serverDn;
    final private String serverPoolDn;
    final private String username;
    final private String userdomain;
    final private String agentCssoContextId;
    final private String pkcs10Csr;
    final private String algorithmId;
    final private int keyLength;

    final private long startTimestampMs;


    /**
     * Private constructor holding the data of a single certificate generation request.
     * @param serverDn unique ID of the desktop
     * @param serverPoolDn pool parameter
     * @param username sso user name
     * @param userdomain sso domain name
     * @param agentCssoContextId ID of asynchronous transaction on the Agent
     * @param pkcs10Csr certificate signing request
     * @param algorithmId algorithm id
     * @param keyLength bit length of generated private key
     */
    private CertificateRequestHandler(String serverDn, String serverPoolDn, String username, String userdomain, String agentCssoContextId, String pkcs10Csr, String algorithmId, int keyLength) {

        this.serverDn = serverDn;
        this.serverPoolDn = serverPoolDn;
        this.username = username;
        this.userdomain = userdomain;
        this.agentCssoContextId = agentCssoContextId;
        this.pkcs10Csr = pkcs10Csr;
        // Taken when the request is built, before it is queued, so time spent waiting in the pool
        // queue counts towards the start time given to sendCertgenReq.
        this.startTimestampMs = TimeUtil.getElapsedTimeMillis();
        this.algorithmId = algorithmId;
        this.keyLength = keyLength;
    }


    /**
     * Submit a single certificate generation request for processing
     * This request will be processed asynchronously, the results from the request will be returned via the transaction referenced by the agentCssoContextId.
     * @param serverDn unique ID of the desktop
     * @param serverPoolDn pool parameter
     * @param username sso user name
     * @param userdomain sso domain name
     * @param agentCssoContextId ID of asynchronous transaction on the agent
     * @param pkcs10Csr certificate signing request
     * @param algorithmId algorithm id
     * @param keyLength bit length of generated private key
     * @return true if request successfully queued, false otherwise
     */
    public static boolean processCertRequest(String serverDn, String serverPoolDn, String username, String userdomain, String agentCssoContextId, String pkcs10Csr, String algorithmId, int keyLength) {
        final CertificateRequestHandler reqHandler = new CertificateRequestHandler(serverDn, serverPoolDn, username, userdomain, agentCssoContextId, pkcs10Csr, algorithmId, keyLength);

        // Without a pool the request is dropped and false is returned.
        if (certSsoThreadPool != null) {
            try {
                // A rejected submission is logged and reported as false; the request is not
                // retried.
                certSsoThreadPool.execute(reqHandler);
            } catch (RejectedExecutionException e) {
                log.error("CertSso: Queue certificateGenerateRequest, userName: " + username + ", domainName: " + userdomain + ", desktop: " + serverDn + ", desktopCertSsoContextId: " + agentCssoContextId + ", Status: Failed, Reason: " + e.getMessage());
                return false;
            }
            return true;
        }

        return false;
    }

    public static void init() {
        // Only creates the pool when none exists, so a repeated init() keeps the current pool with
        // its original thread count and queue size.
        if (certSsoThreadPool == null) {
            certSsoThreadPool = ThreadUtils.namedThreadPoolExecutor("certSso", IDLE_THREAD_TIMEOUT_SEC,
                    CertSsoEnv.getCertgenServiceThreadCount(), CertSsoEnv.getCertgenServiceQueueSize());
        }
    }


    public static void cleanup() {
        if (certSsoThreadPool != null) {
            try {
                // shutdown() stops new submissions but lets queued tasks run. The wait is capped
                // at CLEANUP_TIMEOUT_SEC, and shutdownNow() in finally interrupts whatever is
                // still running, including after an interrupt.
                certSsoThreadPool.shutdown();
                certSsoThreadPool.awaitTermination(CLEANUP_TIMEOUT_SEC, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Ignore the exception
            } finally {
                certSsoThreadPool.shutdownNow();
            }

            // Cleared so a later init() builds a fresh pool instead of reusing a shut-down one.
            certSsoThreadPool = null;
        }
    }

    /**
     * Thread entry point - used to execute the certificate generation request and send the base64 encoded certificate to the Agent.
     */
    @Override
    public void run() {
        try {
            // Each request sends exactly one reply to the Agent under the same context ID: the
            // certificate on success, or the error text on either caught exception.
            final String certBase64Enc = CertSsoEnv.sendCertgenReq(username, userdomain, pkcs10Csr, startTimestampMs, this.algorithmId, this.keyLength);
            sendCertificateToDesktop(certBase64Enc);
        } catch (CertificateGenerationError | ConnectorDataException cssoEx) {
            log.error("CertSso: Failed to process certSso request, userName: " + username + ", domainName: " + userdomain + ", desktop: " + serverDn +", desktopCertSsoContextId: " + agentCssoContextId + ", Reason: " + cssoEx.getMessage());
            sendCertgenErrorToDesktop(cssoEx.getMessage());
        }
    }

    /**
     * Send the certificate generation error text to the Agent.
     * @param errorText The error text.
     */
    private void sendCertgenErrorToDesktop(String errorText) {
        final HashMap<String, Object> msgMap = new HashMap<>();

        msgMap.put("CERTIFICATESSOID", agentCssoContextId);
        // Same command as a success reply; the CERTIFICATE_ERROR key in place of CERTIFICATE marks
        // the reply as a failure.
        msgMap.put("CERTIFICATE_ERROR", errorText);


        String resultStr = sendToDesktop("StoreSessionCertificate", msgMap);
        // Any answer other than "Ok" (case ignored), including null, is only logged as a failure;
        // nothing is resent.
        if(!StringUtils.equalsIgnoreCase(resultStr, "Ok")) {
            log.error("CertSso: StoreSessionCertificate, containing error text: " + errorText + ", desktop: " + serverDn + ", desktopCertSsoContextId: " + agentCssoContextId + ", userName: " + username + ", domainName: " + userdomain + ", Status: Failed, Reason: " + (!StringUtils.isEmpty(resultStr)? resultStr : "UnspecifiedAgentError"));
        } else {
            if(log.isTraceEnabled()) {
                log.trace("CertSso: StoreSessionCertificate, containing error text: " + errorText + ", desktop: " + serverDn + ", userName: " + username + ", domainName: " + userdomain + ", desktopCertSsoContextId: " + agentCssoContextId + ", Status: Success");
            }
        }
    }


    /**
     * Send the base 64 encoded certificate to the Agent.
     * @param base64EncCertData The base 64 encoded certificate.
     */
    private void sendCertificateToDesktop(String base64EncCertData) {
        final HashMap<String, Object> msgMap = new HashMap<>();

        msgMap.put("CERTIFICATESSOID", agentCssoContextId);
        msgMap.put("CERTIFICATE", base64EncCertData);


        String resultStr = sendToDesktop("StoreSessionCertificate", msgMap);
        if(!StringUtils.equalsIgnoreCase(resultStr, "Ok")) {
            log.error("CertSso: StoreSessionCertificate, desktop: " + serverDn + ", desktopCertSsoContextId: " + agentCssoContextId + ", userName: " + username + ", domainName: " + userdomain + ", Status: Failed, Reason: " + ((resultStr != null) ?  resultStr : "UnspecifiedAgentError"));
        } else {
            if(log.isTraceEnabled()) {
                log.trace("CertSso: StoreSessionCertificate, desktop: " + serverDn + ", userName: " + username + ", domainName: " + userdomain + ", desktopCertSsoContextId: " + agentCssoContextId + ", Status: Success");
            }
        }
    }


    private String sendToDesktop(String command, HashMap<String, Object> msgMap) {
        HashMap<String, Object> results = null;

        // A new manager is built for each message, and the certgen timeout serves as the message
        // timeout.
        final SDMessageManager manager = new SDMessageManager(serverDn, CertSsoEnv.getCertgenTimeoutMs(), serverPoolDn);

        // Clear any previous answer before sending.
        manager.resetAnswer();

        results = manager.sendMessage(command, msgMap);

        // Replies are keyed by desktop DN, so only this desktop's answer is returned.
        final Object answer = (results != null) ? results.get(serverDn) : null;
        return (answer != null) ? answer.toString() : null;
    }
}
