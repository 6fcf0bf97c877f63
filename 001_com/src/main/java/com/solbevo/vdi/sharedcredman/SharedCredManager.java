/*
 * Keeps cluster certificates that are shared across the cluster, through one singleton that holds
 * certificate handlers taken from a registry and exposes them through mostly static methods.
 * initAndRegister creates the instance, subscribes it to Tomcat reconfigure events, and runs init,
 * which reads the common properties LDAP entry, stores the cluster GUID, initializes every
 * registry handler and starts a background loop; an initial reconfigure follows. onReconfigure
 * only raises a volatile flag, and the single-thread executor polls that flag each second and
 * reruns reconfigure, which rereads LDAP and hands fresh data to every handler. Many static
 * accessors throw SharedCredException while no instance exists.
 */
package com.solbevo.vdi.sharedcredman;

import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.sharedcredman.certdata.CertificateData;
import com.solbevo.vdi.sharedcredman.certhandler.AbstractCertificateHandler;
import com.solbevo.vdi.sharedcredman.certhandler.AbstractSamlCertificateHandler;
import com.solbevo.vdi.sharedcredman.certhandler.AdminSamlEncCertHandler;
import com.solbevo.vdi.sharedcredman.certhandler.AdminSamlSigningCertHandler;
import com.solbevo.vdi.sharedcredman.certhandler.CertificateHandler;
import com.solbevo.vdi.sharedcredman.certhandler.ClusterEncCertHandler;
import com.solbevo.vdi.sharedcredman.certhandler.ClusterSignCertHandler;
import com.solbevo.vdi.sharedcredman.certhandler.SamlEncCertHandler;
import com.solbevo.vdi.sharedcredman.certhandler.SamlSigningCertHandler;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * Implements IReconfigureNotification so that register can add the instance to TomcatWorkItem and
 * receive onReconfigure calls for changed properties.
 */
public class SharedCredManager implements IReconfigureNotification {

    private static final Logger log = Logger.getLogger(SharedCredManager.class);

    /**
     * Normalised once so it can be compared by equals with the normalised Target DN in
     * onReconfigure; the application partition is appended after a comma.
     */
    private static final String PARAMS_DN = Util.normaliseDN(
            "cn=common,ou=global,ou=properties" + LdapPartitionUtil.getInstance().appendApplicationPartition(","));
    /**
     * Any Target DN that ends with this normalised suffix, meaning any entry under the
     * certificates OU, triggers a reconfigure.
     */
    private static final String CERTIFICATES_OU_SUFFIX = Util.normaliseDN(
            "OU=Certificates,OU=Global,OU=Properties" + LdapPartitionUtil.getInstance().appendApplicationPartition(","));

    /**
     * Created only in register, so an instance built by initForUnitTesting has no executor, and
     * deregister skips the shutdown for it.
     */
    private ExecutorService reconfigExecutor;

    /**
     * Read by getNumberOfHoursForMakingCurrent as a number of hours; setPropagationFactor stores
     * any int without a range check.
     */
    private int propagationFactor = 12;

    private boolean testing;

    /**
     * Set by register or initForUnitTesting and cleared by deregister; volatile so static callers
     * on other threads see the newest instance.
     */
    private static volatile SharedCredManager INSTANCE = null;

    /**
     * Written by the thread that delivers onReconfigure and read and cleared by the executor
     * thread, which is why it is volatile. Several events that arrive between two polls collapse
     * into one reconfigure pass.
     */
    private volatile boolean doReconfigure = false;

    /**
     * The six typed handler fields are fetched from the registry once, in the constructor, and
     * give the static API direct access to specific handlers.
     */
    private final ClusterSignCertHandler clusterSignCertHandler;
    private final ClusterEncCertHandler clusterEncCertHandler;
    private final AbstractSamlCertificateHandler samlSigningCertHandler;
    private final AbstractSamlCertificateHandler samlEncCertHandler;
    private final AbstractSamlCertificateHandler adminSamlSigningCertHandler;
    private final AbstractSamlCertificateHandler adminSamlEncCertHandler;
    private final CertificateHandlerRegistry certHandlerRegistry;
    /**
     * Set by init from the pae-GUID attribute, or filled lazily by reconfigure when still null.
     */
    private volatile String clusterGuid = null;
    private static final String LOG_MSG_NOT_INITIALIZED = "SharedCredManager Not initialized";

    /**
     * Production constructor; only register calls it.
     */
    private SharedCredManager() {
        this(false);
    }

    // No Shared cred functionality should be initialized or performed before initialization.
    private SharedCredManager(boolean testing) {
        // The testing flag changes deregister so that it neither removes a Tomcat client nor shuts
        // down an executor.
        this.testing = testing;
        // List out all handlers here such that they are initialised in SCMAN.
        this.certHandlerRegistry = CertificateHandlerRegistry.getInstance();
        // Each getHandler call is keyed by the handler class; init and reconfigure later iterate
        // getAllHandlers, so these handlers receive their data there and not here.
        this.clusterSignCertHandler = this.certHandlerRegistry.getHandler(ClusterSignCertHandler.class);
        this.clusterEncCertHandler = this.certHandlerRegistry.getHandler(ClusterEncCertHandler.class);
        this.samlSigningCertHandler = this.certHandlerRegistry.getHandler(SamlSigningCertHandler.class);
        this.samlEncCertHandler = this.certHandlerRegistry.getHandler(SamlEncCertHandler.class);
        this.adminSamlSigningCertHandler = this.certHandlerRegistry.getHandler(AdminSamlSigningCertHandler.class);
        this.adminSamlEncCertHandler = this.certHandlerRegistry.getHandler(AdminSamlEncCertHandler.class);
    }

    /**
     * register must run before init, because init submits reconfigureLoop to the executor that
     * register creates. A failed init undoes the registration and rethrows, while a failed first
     * reconfigure is only logged, leaving the manager running so the loop can retry on the next
     * change event.
     */
    public static void initAndRegister() throws SharedCredException {

        register();

        try {
            INSTANCE.init();
        } catch (SharedCredException e) {
            log.error("Cannot initialise shared credentials manager: {}", e.getMessage());
            log.debug("Cannot initialise shared credentials manager", e);
            // Removes the Tomcat client, stops the executor and nulls INSTANCE before the
            // exception propagates.
            deregister();
            throw e;
        }

        try {
            INSTANCE.reconfigure();
        } catch (SharedCredException e) {
            log.warn("Cannot reconfigure shared credentials: {}", e.getMessage());
            log.debug("Cannot reconfigure shared credentials", e);
        }

    }

    /**
     * Builds a testing instance with no executor and no Tomcat registration; the attributes go to
     * init(Attributes), which checks the testing flag and logs them.
     */
    public static void initForUnitTesting(final Attributes attr) throws SharedCredException {
        INSTANCE = new SharedCredManager(true);
        INSTANCE.init(attr);

    }

    public static SharedCredManager getInstance() {
        return INSTANCE;
    }

    /**
     * The executor is attached after construction, so it exists before init calls execute on it.
     */
    private static void register() {
        log.debug("Registering shared credentials manager");
        INSTANCE = new SharedCredManager();

        INSTANCE.reconfigExecutor = Executors.newSingleThreadExecutor();
        TomcatWorkItem.AddClient(INSTANCE);
    }

    /**
     * Expects an instance to exist. A testing instance only has its flag cleared; otherwise the
     * client is removed and the executor stopped, and in both cases INSTANCE becomes null so later
     * static calls fail with the not-initialized exception.
     */
    public static void deregister() {

        if (INSTANCE.testing) {
            INSTANCE.testing = false;
        } else {
            log.debug("Deregistering shared credentials manager");

            TomcatWorkItem.RemoveClient(INSTANCE);

            INSTANCE.reconfigExecutor.shutdown();
            // shutdownNow interrupts the worker thread; reconfigureLoop ends when that interrupt
            // reaches its sleep and raises InterruptedException.
            INSTANCE.reconfigExecutor.shutdownNow();
        }

        INSTANCE = null;
    }

    // API to get CertificateId of latest signing certificate
    public static CertificateId getCertificateId() throws SharedCredException {
        if (INSTANCE == null) {
            throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
        }

        // Returns the id held in the signing handler's current certificate data, which reconfigure
        // replaces after each LDAP change.
        return INSTANCE.clusterSignCertHandler.getCertificateData().getCertificateId();
    }

    // API to get CertificateId of latest encryption certificate
    public static CertificateId getEncCertificateId() throws SharedCredException {

        if (INSTANCE == null) {
            throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
        }

        return INSTANCE.clusterEncCertHandler.getCertificateData().getCertificateId();
    }

    /**
     * Returns the propagation factor, default 12, as the number of hours.
     */
    public static int getNumberOfHoursForMakingCurrent() throws SharedCredException {
        if (INSTANCE == null) {
            throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
        }

        return INSTANCE.propagationFactor;
    }

    public static void setPropagationFactor(int propagationFactor) throws SharedCredException {
        if (INSTANCE == null) {
            throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
        }

        INSTANCE.propagationFactor = propagationFactor;
    }

    /**
     * Adds the client to the signing handler and, only when addClient returns true, calls
     * notifyCredentials with a null encryption key and returns its result; a null client or a
     * failed add returns false.
     */
    public static boolean registerCredentialClient(ClusterCredentialClient client) {
        if (client != null && INSTANCE.clusterSignCertHandler.addClient(client)) {
            return INSTANCE.clusterSignCertHandler.notifyCredentials(null);
        }

        return false;
    }

    /**
     * Removes the client from the signing handler; a null client returns false without touching
     * the handler.
     */
    public static boolean deregisterCredentialClient(ClusterCredentialClient client) {
        if (client != null) {
            return INSTANCE.clusterSignCertHandler.removeClient(client);
        }

        return false;
    }

    /**
     * Delegates to a static method on AbstractCertificateHandler, so it does not check for an
     * instance.
     */
    public static String getCertificateStore() {
        return AbstractCertificateHandler.getCertStoreName();
    }

    // Flags a reconfigure for the reconfigExecutor thread when the common properties or certificates change
    @Override
    public void onReconfigure(String eventName, PropertyBag parameters) {
        // Missing Category or Target default to the empty string, which matches neither the
        // category test nor any DN test, so no reconfigure is flagged.
        String category = parameters.get("Category", "");
        String targetDn = parameters.get("Target", "");
        if ("Properties".equalsIgnoreCase(category)) {
            String normalised = Util.normaliseDN(targetDn);

            // For example a Target of "cn=common,ou=global,ou=properties" plus the partition
            // matches PARAMS_DN exactly, and a certificate entry one level below the Certificates
            // OU matches by suffix; any other properties change is ignored.
            if (PARAMS_DN.equals(normalised) || normalised.endsWith(CERTIFICATES_OU_SUFFIX)) {
                doReconfigure = true;
            }
        }
    }

    /**
     * Runs on the executor thread for the lifetime of the instance, checking the flag about once
     * per second.
     */
    private void reconfigureLoop() {
        try {
            do {
                if (doReconfigure) {
                    // Clearing before the call means an event that arrives while reconfigure runs
                    // sets the flag again and causes one more pass.
                    doReconfigure = false;
                    try {
                        reconfigure();
                    } catch (SharedCredException e) {
                        // Errors are logged and the loop continues, so one failed LDAP read does
                        // not stop later reconfigures.
                        log.error("Cannot reconfigure shared credentials: {}", e.getMessage());
                        log.debug("Cannot reconfigure shared credentials", e);
                    }
                } else {
                    Thread.sleep(1000);
                }
            } while (true);
        } catch (InterruptedException e) {
            // An interrupt, such as the one shutdownNow sends, is the only way out of the loop.
            log.error("ReconfigExecutor thread interrupted");
        }
    }

    // Called at start of day from initAndRegister
    private void init() throws SharedCredException {
        // Reads LDAP once, takes the GUID, initializes handlers, and only then starts the loop, so
        // no reconfigure can run before the handlers have been initialized.
        log.debug("Initialising");

        final Attributes attr = getCredData();

        // Stored before the handlers are initialized, so it is already set when the first
        // reconfigure runs.
        this.clusterGuid = getClusterGuid(attr);

        // Initialize handlers
        for (final CertificateHandler<?> certificateHandler : this.certHandlerRegistry.getAllHandlers()) {
            initializeHandler(certificateHandler, attr);
        }

        reconfigExecutor.execute(this::reconfigureLoop);

    }

    /**
     * Reads the pae-GUID value, which getCredData always adds to the requested attribute names.
     */
    private String getClusterGuid(Attributes attr) {
        return Util.processStringAttr(attr, null, "pae-GUID", true);
    }

    /**
     * The type parameter captures the wildcard from getAllHandlers so that the data returned by
     * createCertificateData has the type that initialize accepts.
     */
    private <T extends CertificateData> void initializeHandler(CertificateHandler<T> handler, Attributes attr) throws SharedCredException {
        handler.initialize(handler.createCertificateData(attr));
    }

    // Called by initForUnitTesting
    private void init(final Attributes attr) throws SharedCredException {
        // Rejects calls on a production instance.
        if (!testing) {
            throw new SharedCredException("Coding error: called when not in test mode");
        }
        log.trace("Initialising for testing with supplied attributes: {}", attr);

    }

    // Runs in the caller's thread from initAndRegister, and in the reconfigExecutor thread afterwards.
    private synchronized void reconfigure() throws SharedCredException {

        log.debug("Reconfiguring");

        // Each pass rereads LDAP, so handlers always receive the latest stored values and not a
        // cached copy.
        final Attributes attr = getCredData();
        // Fills the GUID when init did not set it.
        if (null == this.clusterGuid) {
            this.clusterGuid = getClusterGuid(attr);
        }
        // Reconfigure handlers
        for (final CertificateHandler<?> certificateHandler : this.certHandlerRegistry.getAllHandlers()) {
            reconfigureHandler(certificateHandler, attr);
        }
    }

    /**
     * Same wildcard capture as initializeHandler, pairing createCertificateData with reconfigure.
     */
    private <T extends CertificateData> void reconfigureHandler(CertificateHandler<T> handler, Attributes attr)
            throws SharedCredException {
        handler.reconfigure(handler.createCertificateData(attr));
    }

    /**
     * Delegates certificate creation to the cluster signing handler with the given validity.
     */
    public X509Certificate createSigningCertificate(int validity) throws SharedCredException {
        return this.clusterSignCertHandler.createSigningCertificate(validity);
    }

    public X509Certificate createEncryptionCertificate(int validity) throws SharedCredException {
        return this.clusterEncCertHandler.createEncryptionCertificate(validity);
    }

    /**
     * Returns the subject name that the cluster encryption handler uses.
     */
    public String encCertSubjectName() {
        return this.clusterEncCertHandler.getCertSubjectName();
    }

    // API to fetch SAML signing certificate or to fallback to cluster signing certificate if SAML signing certificate is unable to
    // fetch
    public static X509Certificate getPreferredSamlSigningCredential() throws SharedCredException {

        // A SharedCredException from the SAML signing handler switches to the cluster signing
        // handler's preferred credential; an exception from that handler propagates.
        if (null != INSTANCE) {
            try {
                return INSTANCE.samlSigningCertHandler.getPreferredCredential();
            } catch (SharedCredException e) {
                return INSTANCE.clusterSignCertHandler.getPreferredCredential();
            }
        }
        throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
    }

    // API to fetch ADMIN SAML signing certificate or to fallback to cluster signing certificate if SAML signing certificate is unable
    // to fetch
    public static X509Certificate getPreferredAdminSamlSigningCredentialWithFallback() throws SharedCredException {
        // Same fallback as the SAML variant, trying the admin SAML signing handler first.
        if (null != INSTANCE) {
            try {
                return INSTANCE.adminSamlSigningCertHandler.getPreferredCredential();
            } catch (SharedCredException e) {
                return INSTANCE.clusterSignCertHandler.getPreferredCredential();
            }
        }
        throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
    }

    public static boolean isSelfSignedCertificate(final X509Certificate cert) throws SharedCredException {
        if (null != INSTANCE) {
            // The instance check only gates the call; the self-signed test itself is static.
            return AbstractCertificateHandler.isSelfSigned(cert);
        }
        throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
    }

    public static String getDistinguishedName(final boolean isSigningCertificate) throws SharedCredException {
        if (null != INSTANCE) {
            // true selects the cluster signing handler's name, false the cluster encryption
            // handler's.
            return isSigningCertificate ? INSTANCE.clusterSignCertHandler.getDistinguishedName()
                    : INSTANCE.clusterEncCertHandler.getDistinguishedName();
        }
        throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
    }

    // API to reset rekey status from REKEY config to NONE
    public static void resetRekeyNode(final boolean isSigning) throws SharedCredException {
        if (null != INSTANCE) {
            if (isSigning) {
                INSTANCE.clusterSignCertHandler.getCertificateData().resetRekey();
            } else {
                INSTANCE.clusterEncCertHandler.getCertificateData().resetRekey();
            }
            return;
        }
        throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
    }

    /**
     * Returns the GUID, which may still be null when neither init nor reconfigure has read one.
     */
    public static String getGuid() throws SharedCredException {
        if (null != INSTANCE) {
            return INSTANCE.clusterGuid;
        }
        throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
    }

    /**
     * Returns the same value as getCertificateId.
     */
    public static CertificateId getSignCertId() throws SharedCredException {
        if (null != INSTANCE) {
            return INSTANCE.clusterSignCertHandler.getCertificateData().getCertificateId();
        }
        throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
    }

    /**
     * Returns the id of the signing certificate that is pending, not the current one.
     */
    public static CertificateId getSignPendingCertId() throws SharedCredException {
        if (null != INSTANCE) {
            return INSTANCE.clusterSignCertHandler.getCertificateData().getPendingCertId();
        }
        throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
    }

    // API to get certificate lifetime i.e. number of hours for which a certificate will remain as last active certificate
    public static int getCertificateLifetime(boolean isSigning) throws SharedCredException {
        if (null != INSTANCE) {
            // true selects the signing handler's data, false the encryption handler's.
            final CertificateData certData = isSigning ? INSTANCE.clusterSignCertHandler.getCertificateData()
                    : INSTANCE.clusterEncCertHandler.getCertificateData();
            return certData.getCertLifetime();
        }
        throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
    }

    /**
     * Writes the lifetime into the chosen handler's current certificate data.
     */
    public static void setCertificateLifetime(boolean isSigning, int certLifetime) throws SharedCredException {
        if (null != INSTANCE) {
            if (isSigning) {
                INSTANCE.clusterSignCertHandler.getCertificateData().setCertLifetime(certLifetime);
            } else {
                INSTANCE.clusterEncCertHandler.getCertificateData().setCertLifetime(certLifetime);
            }
            return;
        }
        throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
    }

    /**
     * reKey true exports with CREATE_CERTIFICATE, false with CREATE_CERTIFICATE_BY_SCHEDULER, so
     * callers pass true for a rekey and false for a scheduled creation.
     */
    void exportEncryptionCertificateData(final X509Certificate newEncCert, final boolean reKey) throws SharedCredException {
        // certificate exported from certstore into ldap.
        this.clusterEncCertHandler
                .exportCertificatesFromCertStoreToLDAP(newEncCert, reKey ? AbstractCertificateHandler.CredAction.CREATE_CERTIFICATE
                        : AbstractCertificateHandler.CredAction.CREATE_CERTIFICATE_BY_SCHEDULER);
    }

    /**
     * Same action choice as the encryption export, applied to the signing handler.
     */
    void exportSigningCertificateData(final X509Certificate latestCreatedCert, final boolean reKey) throws SharedCredException {
        this.clusterSignCertHandler
                .exportCertificatesFromCertStoreToLDAP(latestCreatedCert, reKey ? AbstractCertificateHandler.CredAction.CREATE_CERTIFICATE
                        : AbstractCertificateHandler.CredAction.CREATE_CERTIFICATE_BY_SCHEDULER);
    }

    void updateCurrentEncryptionCertificate(final X509Certificate x509Certificate) throws SharedCredException {
        // The key is encoded before the LDAP update so the same Base64 string can be sent to
        // clients afterwards.
        final String encPubKey = Base64.encodeToString(x509Certificate.getPublicKey().getEncoded());
        // encryption certificate updated in LDAP
        this.clusterEncCertHandler.updateCurrentEncryptionCert(x509Certificate);
        // Notify clients about new encryption key.
        this.clusterSignCertHandler.notifyAllClients(encPubKey);
    }

    /**
     * Passes both ids to the signing handler, which performs the LDAP update and client
     * notification.
     */
    void updateCurrentSigningCertificate(CertificateId currentCertID, CertificateId pendingCertID) throws SharedCredException {
        // Update LDAP operation and notify all clients for signing
        this.clusterSignCertHandler.updateCurrentSigningCert(currentCertID, pendingCertID);
    }

    /**
     * Clients are registered on the signing handler, so encryption-key notices also go through it.
     */
    private boolean notifyCredentials(String currentEncryptionCert) {
        return this.clusterSignCertHandler.notifyCredentials(currentEncryptionCert);
    }

    /**
     * Requests the union of every registered handler's LDAP attribute names plus pae-GUID in one
     * read, and wraps a NamingException in SharedCredException.
     */
    private Attributes getCredData() throws SharedCredException {
        try {
            final Set<String> allLdapAttributes = this.certHandlerRegistry.getAllLdapAttributes();
            allLdapAttributes.add("pae-GUID");
            Attributes attr = fetchCommonAttributes(allLdapAttributes);
            log.trace("Read {}", attr);
            return attr;
        } catch (NamingException ne) {
            throw new SharedCredException(ne);
        }
    }

    @SuppressWarnings("java:S1192")
    // fetch the given attributes from the common properties entry
    public static Attributes fetchCommonAttributes(final Set<String> attrSet) throws NamingException {
        String[] attrIds = attrSet.toArray(new String[0]);
        final LdapContext ctx = LdapContextManager.getInstance().getLdapContext();
        try {
            // The attribute names come from the caller's set, turned into an array for the lookup.
            return ctx.getAttributes("cn=common,ou=global,ou=properties", attrIds);
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    // Reads the current encryption certificate id from LDAP and notifies clients of its public key
    public void importCurrentSigningAndEncryptionCertIds() throws KeyVaultException, SharedCredException {
        final Attributes attr = getCredData();
        CertificateId encCertId = this.certHandlerRegistry.getHandler(ClusterEncCertHandler.class).createCertificateData(attr)
                .getCertificateId();
        // getting Encryption certificate from certstore
        X509Certificate x509Certificate = getEncryptionCert(encCertId);
        String encPubKey = null;
        if (x509Certificate != null) {
            encPubKey = Base64.encodeToString(x509Certificate.getPublicKey().getEncoded());
        }
        // notify all the clients of the encryption public key
        notifyCredentials(encPubKey);
    }

    /**
     * Looks up a certificate by id through the encryption handler.
     */
    public static X509Certificate getEncryptionCert(CertificateId certificateIdToMatch) throws KeyVaultException {
        return INSTANCE.clusterEncCertHandler.getCertById(certificateIdToMatch);
    }

    /**
     * Returns null both when no signing id is set and when getCertificateId throws for a missing
     * instance; only the second case is logged.
     */
    public static X509Certificate getSigningCertificate() throws KeyVaultException {
        try {

            CertificateId certificateId = getCertificateId();
            if (certificateId == null) {
                return null;
            }
            return INSTANCE.clusterSignCertHandler.getCertById(certificateId);
        } catch (SharedCredException e) {
            log.error("Could not fetch signing certificate");
        }
        return null;
    }

    /**
     * Returns the key pairs held by the encryption handler.
     */
    public static List<KeyPair> getEncryptionKeyPairs()
            throws KeyVaultException, UnrecoverableKeyException, NoSuchAlgorithmException {
        return INSTANCE.clusterEncCertHandler.getKeyPairs();
    }

    // API to remove explicit certificate based on the certificate argument
    public void removeCertificate(X509Certificate cert) throws KeyVaultException {
        AbstractCertificateHandler.removeCertificate(cert);
    }

    // API to get the last expiring encryption certificate
    public static X509Certificate getEncryptionCert() throws KeyVaultException {
        return INSTANCE.clusterEncCertHandler.lastExpiringCert();
    }

    // Triggers a rekey of the SAML certificate
    // "isSigning" is used to distinguish between a SAML signing certificate or a SAML encryption certificate
    public static void triggerRekeyForSamlCerts(final boolean isSigning) throws SharedCredException {
        if (INSTANCE == null) {
            throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
        }

        try {
            if (isSigning) {
                INSTANCE.samlSigningCertHandler.triggerRekey();
            } else {
                INSTANCE.samlEncCertHandler.triggerRekey();
            }
        } catch (final NamingException e) {
            throw new SharedCredException(e);
        }
    }

    /**
     * Same as triggerRekeyForSamlCerts but on the admin SAML handlers; true selects signing, false
     * encryption.
     */
    public static void triggerRekeyForAdminSamlCert(final boolean isSigning) throws SharedCredException {
        if (INSTANCE == null) {
            throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
        }

        try {
            if (isSigning) {
                INSTANCE.adminSamlSigningCertHandler.triggerRekey();
            } else {
                INSTANCE.adminSamlEncCertHandler.triggerRekey();
            }
        } catch (final NamingException e) {
            throw new SharedCredException(e);
        }
    }

    // Syncs LDAP and the cert store for a cluster certificate
    // "isSigning" is used to distinguish between a cluster signing certificate or a cluster encryption certificate
    public static void triggerClusterCertificateDelete(final boolean isSigning) throws SharedCredException {
        if (INSTANCE == null) {
            throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
        }

        if (isSigning) {
            INSTANCE.clusterSignCertHandler.syncLdapAndCertStore();
        } else {
            INSTANCE.clusterEncCertHandler.syncLdapAndCertStore();
        }
    }

    /**
     * Same sync as the cluster variant, on the SAML signing or encryption handler.
     */
    public static void triggerSamlCertificateDelete(final boolean isSigning) throws SharedCredException {
        if (INSTANCE == null) {
            throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
        }

        if (isSigning) {
            INSTANCE.samlSigningCertHandler.syncLdapAndCertStore();
        } else {
            INSTANCE.samlEncCertHandler.syncLdapAndCertStore();
        }
    }

    /**
     * Same sync again, on the admin SAML signing or encryption handler.
     */
    public static void triggerAdminSamlCertificateDelete(final boolean isSigning) throws SharedCredException {
        if (INSTANCE == null) {
            throw new SharedCredException(LOG_MSG_NOT_INITIALIZED);
        }

        if (isSigning) {
            INSTANCE.adminSamlSigningCertHandler.syncLdapAndCertStore();
        } else {
            INSTANCE.adminSamlEncCertHandler.syncLdapAndCertStore();
        }
    }
}
