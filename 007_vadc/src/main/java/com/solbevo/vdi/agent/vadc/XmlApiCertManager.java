/*
 * Keeps a self-signed RSA key pair and certificate for the VADC agent in a BCFKS key store file,
 * alongside a trusted certificate imported from a PEM file. start imports the trust certificate,
 * then checks the agent certificate and makes a new one if none is still valid. It then schedules
 * a task on a caller-supplied Timer that repeats that check. When the check produces a new
 * certificate, the task asks the JMS handler to restart its web server. Every method that touches
 * the key store is synchronized on the single shared instance, and the timer task locks that same
 * instance.
 */
package com.solbevo.vdi.agent.vadc;

import com.solbevo.vdi.agent.standalone.utility.CertificateUtilsForLinuxAgent;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.logger.Logger;

import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;

public class XmlApiCertManager {
    private static final Logger log = Logger.getLogger(XmlApiCertManager.class);
    public static final String XMLAPI_KEY_STORE_PATH = "/etc/solbevo/jms/vadc.agent";
    public static final String XMLAPI_TRUST_CERT_PATH = "/etc/solbevo/ssl/rui.crt";
    private static final String XMLAPI_CERT_IDENTITY = "CN=vadc, OU=vdi, O=solbevo";
    private static final int DEFAULT_KEY_SIZE = 2048;
    private static final int DEFAULT_CERT_INTERVAL = 365;
    private static final String DEFAULT_KEY_ALGORITHM = "RSA";

    private CertificateUtilsForLinuxAgent certificateUtils;
    private XmlApiCertTimer certTimer = null;
    /**
     * True only when the most recent updateCertificate call created and stored a new certificate;
     * each call clears it first.
     */
    private boolean freshed = false;

    /**
     * Eagerly built singleton; its monitor is the lock shared by the synchronized methods and the
     * timer task.
     */
    private static final XmlApiCertManager instance = new XmlApiCertManager();
    public static XmlApiCertManager GetInstance() { return instance; }

    protected XmlApiCertManager() {
        certificateUtils = CertificateUtilsForLinuxAgent.getInstance();
    }

    public synchronized boolean isFresh(){
        return freshed;
    }

    public static String getKeyStorePath(){
        return XMLAPI_KEY_STORE_PATH;
    }

    /**
     * Returns the key store read from disk, or a new empty one, or null if either step throws.
     */
    private KeyStore loadVadcKeyStore(KeyStore.PasswordProtection keyStorePassword) {
        Path file  = Paths.get(XMLAPI_KEY_STORE_PATH);
        KeyStore keyStore = null;
        try {
            if (file.toFile().exists() && file.toFile().isFile())
            {
                keyStore = certificateUtils.readKeyStoreFromFile(file, keyStorePassword);
            }

            // A missing file, or a reader that returns null, yields an empty in-memory BCFKS
            // store; nothing reaches disk until a caller writes it.
            if (keyStore == null) {
                keyStore = JCA.newKeyStore("BCFKS");
                keyStore.load(null, null);
            }
        } catch (Exception e) {
            log.error("Failed to load KeyStore from " + XMLAPI_KEY_STORE_PATH + ", error: " + Utils.printExceptionStack(e));
            keyStore = null;
        }

        return keyStore;
    }

    /**
     * Replaces the "TrustCert" entry with the certificate in the PEM file and saves the store.
     * Returns false if the store can't be built, the file is absent, or any step, including the
     * write, fails.
     */
    public synchronized boolean loadTrustCertificate(KeyStore.PasswordProtection keyStorePassword) {
        Path trustCertFile = Paths.get(XMLAPI_TRUST_CERT_PATH);
        String alias = "TrustCert";

        KeyStore keyStore = loadVadcKeyStore(keyStorePassword);
        if (keyStore == null){
            log.error("Failed to create key store for VADC.");
            return false;
        }

        // check the file exists
        if (!(trustCertFile.toFile().exists() && trustCertFile.toFile().isFile())) {
            log.error("Failed to load trustCertFile, file " + XMLAPI_TRUST_CERT_PATH + " doesn't exist.");
            return false;
        }

        try {
            // read the cert in file.
            FileReader reader = new FileReader(XMLAPI_TRUST_CERT_PATH);
            PEMParser pemParser = new PEMParser(reader);
            // Removing the old entry first means a changed PEM file replaces the stored trust
            // certificate instead of conflicting with it.
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
            Object certHolder;
            try {
                // Only the first PEM object is used. If it is not an X509CertificateHolder, the
                // cast below throws, and the outer catch turns that into false.
                certHolder = pemParser.readObject();
            } catch (Exception e) {
                throw e;
            } finally {
                // PEMParser is a BufferedReader, so closing it also closes the FileReader, whether
                // or not the read succeeded.
                pemParser.close();
            }

            X509Certificate cert = new JcaX509CertificateConverter().setProvider(JCA.getBouncyCastleProviderName()).getCertificate((X509CertificateHolder) certHolder);
            // add the cert into keystore
            keyStore.setCertificateEntry(alias, cert);

            return certificateUtils.writeKeyStoreToFile(keyStore, keyStorePassword, Paths.get(XMLAPI_KEY_STORE_PATH));
        } catch (Exception exception) {
            log.error("Failed to load " + XMLAPI_TRUST_CERT_PATH + " for VADC, error: " + Utils.printExceptionStack(exception));
        }

        return false;
    }

    public synchronized boolean updateCertificate(KeyStore.PasswordProtection keyStorePassword) {
        String alias =  "RSA2048";
        KeyStore keyStore = loadVadcKeyStore(keyStorePassword);
        // Cleared before the check, so a call that keeps the existing certificate reports not
        // fresh to isFresh.
        freshed = false;
        // A null store, or no valid "RSA2048" certificate, leads to a new key pair; only a
        // successful creation sets freshed.
        if (keyStore == null || !checkCertificatesValid(keyStore, alias, keyStorePassword)){
            if (createNewKeyPairAndCertificate(keyStore, alias, keyStorePassword)){
                freshed = true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * The trust certificate is imported before the agent certificate is checked, and results of
     * both are ignored here. Repeated calls redo both steps but schedule at most one timer task.
     */
    public synchronized void start(Timer sharedTimer, KeyStore.PasswordProtection keyStorePassword, XmlApiJmsHandler jmsHandler)
    {
        loadTrustCertificate(keyStorePassword);
        updateCertificate(keyStorePassword);

        if (certTimer == null)
            certTimer = new XmlApiCertTimer(sharedTimer, keyStorePassword, jmsHandler);
    }

    public synchronized void stop()
    {
        if (certTimer != null)
        {
            certTimer.cancelTimer();
            certTimer = null;
        }
    }

    /**
     * A certificate counts as valid only strictly after notBefore and strictly before one day
     * ahead of notAfter. So one that expires in 20 hours is already treated as expired, and is
     * renewed a day early. Expired entries are deleted from the store; the result is true only if
     * at least one valid certificate remains under the alias.
     */
    private boolean checkCertificatesValid(KeyStore keyStore, String alias, KeyStore.PasswordProtection keyStorePassword){
        try
        {
            boolean needNewCert = true;
            boolean needWrite = false;
            if (keyStore != null && certificateUtils.hasCertificate(keyStore, alias)) {
                Certificate[] certs = certificateUtils.getCertificatesFromKeystore(keyStore, alias);
                for (Certificate cert : certs) {
                    Date notAfter = ((X509Certificate) cert).getNotAfter();
                    Calendar cld = Calendar.getInstance();
                    cld.setTime(notAfter);
                    cld.add(Calendar.DATE, -1);
                    notAfter = cld.getTime();
                    Date now = new Date();
                    if (!now.before(notAfter) || !now.after(((X509Certificate) cert).getNotBefore())) {
                        log.debug("Delete expired certificate " + alias + " from " + ((X509Certificate) cert).getNotBefore().toString() + " to " + notAfter.toString());
                        certificateUtils.deleteCertificateFromKeyStore(keyStore, alias, cert, keyStorePassword);
                        needWrite = true;
                    } else {
                        // Any single certificate in the chain that passes the check keeps the
                        // alias.
                        needNewCert = false;
                    }
                }

                if (needNewCert){
                    // With no valid certificate left, everything under the alias is removed, so
                    // the final hasCertificate check returns false.
                    certificateUtils.deleteCertificatesFromKeyStore(keyStore, alias);
                }

                // The file is rewritten here only if valid certificates remain. When all were
                // removed, createNewKeyPairAndCertificate writes the store afterwards.
                if(needWrite && certificateUtils.hasCertificate(keyStore, alias)) {
                    certificateUtils.writeKeyStoreToFile(keyStore, keyStorePassword, Paths.get(XMLAPI_KEY_STORE_PATH));
                }
            }

            return !(needNewCert) && certificateUtils.hasCertificate(keyStore, alias);
        }
        catch (Exception e)
        {
            log.error("Failed to check KeyStore " + XMLAPI_KEY_STORE_PATH + ", error: " + Utils.printExceptionStack(e));
        }

        return false;
    }

    /**
     * Makes a 2048-bit RSA key pair and a 365-day certificate for the fixed identity, adds both
     * under the alias, and writes the store. Returns false on any failure.
     */
    private boolean createNewKeyPairAndCertificate(KeyStore keyStore, String alias, KeyStore.PasswordProtection keyStorePassword){
        log.debug("Create a new certificate for " + alias);

        try {
            KeyPair keyPair = certificateUtils.generateKeypair(DEFAULT_KEY_SIZE);
            X509Certificate cert = certificateUtils.generateCertificate(XMLAPI_CERT_IDENTITY, keyPair, DEFAULT_CERT_INTERVAL, TimeUnit.DAYS);
            // A null result from adding the entry is treated as failure, before any write.
            keyStore = certificateUtils.addCertificateToKeystore(keyStore, keyPair, cert, alias, keyStorePassword);
            if (keyStore == null){
                return false;
            }

            return certificateUtils.writeKeyStoreToFile(keyStore, keyStorePassword, Paths.get(XMLAPI_KEY_STORE_PATH));
        }catch (Exception exception){
            log.error("Failed to create the new certificate for " + XMLAPI_KEY_STORE_PATH + ", error: " + Utils.printExceptionStack(exception));
        }

        return false;
    }

    /**
     * A timer task that periodically checks the VADC certificate and resets the web server when it was renewed.
     */
    public static class XmlApiCertTimer extends TimerTask {
        private static Logger log = Logger.getLogger(XmlApiCertTimer.class);
        /**
         * In seconds. Multiplied by 1000, this gives 300000 ms, so the first check runs after five
         * minutes and then every five minutes.
         */
        private static final long SESSION_CERT_TIMER_INTERNAL = 300;

        private KeyStore.PasswordProtection keyStorePassword;
        private XmlApiJmsHandler jmsHandler;

        public XmlApiCertTimer(Timer sharedTimer, KeyStore.PasswordProtection keyStorePassword, XmlApiJmsHandler jmsHandler) {
            if (log.isDebugEnabled()) {
                log.debug("Starting vadc check certs timer.");
            }

            this.keyStorePassword = keyStorePassword;
            this.jmsHandler = jmsHandler;
            // Scheduling inside the constructor means a built instance is already running on the
            // shared Timer.
            sharedTimer.schedule(this, SESSION_CERT_TIMER_INTERNAL * 1000, SESSION_CERT_TIMER_INTERNAL * 1000);
        }

        public void cancelTimer()
        {
            // Cancels only this task; the shared Timer keeps running tasks scheduled by other
            // components.
            cancel();
            if (log.isDebugEnabled()) {
                log.debug("Request vadc check certs timer cancelled.");
            }
        }

        @Override
        public void run() {
            // Catching every exception keeps a failed check from ending the shared Timer's thread,
            // which would stop all other tasks on it.
            try
            {
                XmlApiCertManager manager = XmlApiCertManager.GetInstance();
                boolean renewed;
                // Holding the manager's lock across both calls stops another updateCertificate
                // from clearing freshed between the check and the read.
                synchronized (manager) {
                    manager.updateCertificate(keyStorePassword);
                    renewed = manager.isFresh();
                }
                if (renewed){
                    jmsHandler.resetWebServer();
                }
            }
            catch (Exception e)
            {
                log.error("Error during session idle timer, error: " + Utils.printExceptionStack(e));
            }
        }
    }
}
