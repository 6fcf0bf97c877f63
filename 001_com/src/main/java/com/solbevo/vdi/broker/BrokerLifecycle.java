/*
 * Brings a broker node into the cluster and takes it out again. startBroker first requires the
 * LDAP application partition, then sets up shared credentials, key pairs, key derivation and
 * message security, turning a failure in any of these into a LifecycleException. It then starts
 * the JMS publisher and receiver and retries joining the cluster every 10 seconds until the node
 * is online, after which it starts profilers, daemon worker threads and many registered tasks.
 * startPairingAndCaches and startSamlKeyGeneration are separate entry points. stopBroker stops or
 * deregisters these pieces, and the nested thread classes reach the pool manager, desktop tracker,
 * task controller and message client health through this object's fields.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.adamwrapper.ad.LdapAdDomainConfig;
import com.solbevo.vdi.adamwrapper.ad.WinAuthAdAdapter;
import com.solbevo.vdi.adamwrapper.utilities.ReplicationStatusCollector;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeFederatedTask;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeInstallerTracker;
import com.solbevo.vdi.aws.workspace.schedulers.AwsWorkspaceFederatedTask;
import com.solbevo.vdi.broker.domainconfig.DomainConfig;
import com.solbevo.vdi.broker.events.loggers.maxsessiontracking.MaxSessionTaskFactory;
import com.solbevo.vdi.broker.events.loggers.unrecognizedrequestlogger.UnrecognizedRequestLoggerTaskFactory;
import com.solbevo.vdi.broker.filters.LmvConfiguration;
import com.solbevo.vdi.broker.health.AVMHealth;
import com.solbevo.vdi.broker.health.ApplicationHealth;
import com.solbevo.vdi.broker.health.CertSsoHealth;
import com.solbevo.vdi.broker.health.CertSsoTopology;
import com.solbevo.vdi.broker.health.HealthUtil;
import com.solbevo.vdi.broker.health.ManageSAMLCertificateTask;
import com.solbevo.vdi.broker.health.MemoryHealthMonitor;
import com.solbevo.vdi.broker.health.MessageClientHealth;
import com.solbevo.vdi.broker.health.MonitorSAMLCertificateTask;
import com.solbevo.vdi.broker.health.PutCertificateToCache;
import com.solbevo.vdi.broker.health.RdsLicenseReaper;
import com.solbevo.vdi.broker.health.SGHealth;
import com.solbevo.vdi.broker.health.SamlAuthenticatorHealth;
import com.solbevo.vdi.broker.health.VCHealth;
import com.solbevo.vdi.broker.messagesecurity.BrokerCertificateGeneration;
import com.solbevo.vdi.broker.messagesecurity.BrokerMQCertificateRefresher;
import com.solbevo.vdi.broker.messagesecurity.BrokerMessageSecurity;
import com.solbevo.vdi.broker.messagesecurity.EnhancedSecurityManager;
import com.solbevo.vdi.broker.messagesecurity.PairingSignatureManager;
import com.solbevo.vdi.broker.messagesecurity.RouterThumbprintBroadcaster;
import com.solbevo.vdi.broker.util.AgentRegistrationLogger;
import com.solbevo.vdi.broker.util.BackupFailureLogger;
import com.solbevo.vdi.broker.util.MemberValidator;
import com.solbevo.vdi.broker.util.MessageClientDeleteTask;
import com.solbevo.vdi.broker.util.SamlCache;
import com.solbevo.vdi.broker.util.SystemHealthMonitorTask;
import com.solbevo.vdi.broker.xml.DuplicateRequestChecker;
import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.certssoutil.CertSsoEnv;
import com.solbevo.vdi.common.ad.BrokerAdComputerUpdateTask;
import com.solbevo.vdi.common.crl.CrlPrefetchTask;
import com.solbevo.vdi.common.fsp.FSPUpdateTask;
import com.solbevo.vdi.common.jwt.JwtLdapConfig;
import com.solbevo.vdi.common.saml.AdminSamlCache;
import com.solbevo.vdi.common.saml.AdminSamlConfiguration;
import com.solbevo.vdi.common.saml.SamlIdentity;
import com.solbevo.vdi.common.saml.SamlKeyGeneration;
import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.cs.client.CSRestClient;
import com.solbevo.vdi.dal.PartitionChangeHandler;
import com.solbevo.vdi.dbwrapper.connector.AbstractJDBCConnectionFactory;
import com.solbevo.vdi.desktopcontroller.AdServiceManager;
import com.solbevo.vdi.desktopcontroller.LdapThumbprintManager;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.ProvisioningTaskImpl;
import com.solbevo.vdi.desktopcontroller.ScheduledMaintenanceTaskImpl;
import com.solbevo.vdi.desktopcontroller.UEMFederatedTask;
import com.solbevo.vdi.desktoptracker.CustomSpecCache;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.FederatedLoadBalanceSettings;
import com.solbevo.vdi.events.server.forwarders.legacy.LegacyEventTaskFactory;
import com.solbevo.vdi.events.server.forwarders.multibroker.MultiBrokerEventTaskFactory;
import com.solbevo.vdi.events.server.forwarders.syslog.SyslogConfiguration;
import com.solbevo.vdi.events.server.forwarders.syslog.SyslogFileMover;
import com.solbevo.vdi.generic.CapacityProviderConfigManager;
import com.solbevo.vdi.generic.cpcache.PoolResourceCache;
import com.solbevo.vdi.generic.mfw.AgentPairingService;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.ServerConfigCache;
import com.solbevo.vdi.linkedmode.CPAKeyPairRotationManager;
import com.solbevo.vdi.linkedmode.CPAKeyPairUtils;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil.CommonConfigUtil;
import com.solbevo.vdi.linkedmode.security.LinkedModeCertificateGeneration;
import com.solbevo.vdi.linkedmode.vipa.VipaServer;
import com.solbevo.vdi.logcollector.broker.LogCollectorFederatedTask;
import com.solbevo.vdi.logcollector.broker.LogCollectorStatusWatcher;
import com.solbevo.vdi.logcollector.loglevel.jms.LogLevelMessageProcessor;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.swiftmq.MQCertificateRefreshManager;
import com.solbevo.vdi.servercommon.messagesecurity.swiftmq.JmsThumbprintManager;
import com.solbevo.vdi.sessionclientapi.CertificateRequestHandler;
import com.solbevo.vdi.sharedcredman.CPAEncryptionKeyManager;
import com.solbevo.vdi.sharedcredman.ClusterCertificateGenerationTask;
import com.solbevo.vdi.sharedcredman.ClusterKeyManager;
import com.solbevo.vdi.sharedcredman.KeyDerivationManager;
import com.solbevo.vdi.sharedcredman.SharedCredException;
import com.solbevo.vdi.sharedcredman.SharedCredManager;
import com.solbevo.vdi.sharedkeypairman.SharedKeyPairManager;
import com.solbevo.vdi.ssl.ThumbprintManager;
import com.solbevo.vdi.timingprofiler.TimingProfilerManager;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfilerManager;
import com.solbevo.vdi.timingprofiler.lmv.TimingProfilerLmvClient;
import com.solbevo.vdi.tracker.JoinException;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.jms.JMSUtil;
import com.solbevo.vdi.tracker.jms.JmsManager;

import net.calvero.pae.profile.model.PAEContext;
import com.solbevo.vdi.broker.health.CBHealth;
import com.solbevo.vdi.broker.health.DomainHealth;
import com.solbevo.vdi.common.admin.AdminUtils;

public class BrokerLifecycle {

    private static final Logger logger = Logger.getLogger(BrokerLifecycle.class);

    /**
     * One pool manager per lifecycle object; it is run on the PoolManager thread, and stopBroker
     * stops it and then waits on it.
     */
    final PoolManager poolManager = new PoolManager();
    /**
     * The desktop tracker singleton, started on the DesktopTracker thread and stopped in
     * stopBroker after the pool manager wait returns.
     */
    final DesktopTracker desktopTracker = DesktopTracker.getInstance();

    /**
     * Started on the TaskFramework:MainHandler thread rather than on the caller's thread.
     */
    final TaskControllerImpl taskController = TaskControllerImpl.getInstance();
    /**
     * Stays null if startBroker returns or throws before the message client step, for example
     * after a failed JMS start or an interrupted join.
     */
    MessageClientHealth messageClientHealth = null;
    /**
     * Set only by startPairingAndCaches, so it is null if that method was never called.
     */
    private Thread pairingThread;

    /**
     * Startup order matters: the credential and security steps run before JMS, and everything
     * after the join loop runs only once the node is online. Two cases return normally without
     * starting the remaining steps: a failed JMS publisher/receiver start, and an interrupt during
     * a retry sleep. Exceptions other than those converted below propagate to the caller and leave
     * earlier steps running.
     */
    public final void startBroker() throws LifecycleException {
        // Checked before anything is initialized, so a missing partition leaves nothing to stop.
        if (LdapPartitionUtil.getInstance().getLowercaseApplicationPartition() == null) {
            throw new LifecycleException("Not able to fetch ldap application partition");
        }

        // Starting SharedcredManger and keys
        logger.debug("Start shared credential managers");
        try {
            // cmsInit runs before initAndRegister; only SharedCredException is converted here, and
            // only its message is carried over.
            ClusterKeyManager.cmsInit();
            SharedCredManager.initAndRegister();
        } catch (SharedCredException e) {

            throw new LifecycleException(e.getMessage());
        }
        try {
            // Any Exception from the shared key pair manager becomes a LifecycleException.
            SharedKeyPairManager.initAndRegister();
        } catch (Exception e) {
            throw new LifecycleException(e.getMessage());
        }

        logger.debug("Initialize key derivation manager");
        try {
            KeyDerivationManager.initializeDH();
        } catch (Exception e) {

            throw new LifecycleException(e.getMessage());
        }

        logger.debug("Start message security");
        // The message security handler is registered before the JMS publisher and receiver start
        // below.
        try {
            BrokerMessageSecurity.registerHandler();
        } catch (MessageSecurityException e) {

            throw new LifecycleException(e.getMessage());
        }

        logger.debug("Starting the trackers");
        TrackerManager tm = TrackerManager.getInstance();

        JmsManager manager = JmsManager.getInstance();
        // The listener is set before the publisher and receiver start, so the tracker manager gets
        // connection status changes from the moment they connect.
        manager.setConnectionStatusListener(tm);
        // A false result ends startup quietly: no exception is thrown and no later step runs.
        if (!JMSUtil.startPublisherAndReceiver(tm, manager)) {
            return;
        }

        // There is no retry limit: each JoinException is logged and followed by a 10 second sleep.
        // Any other exception from startManager or waitTillOnline leaves the loop and propagates.
        while (true) {
            try {
                logger.debug("Starting tracker manager");
                tm.startManager();
                // The loop breaks only after waitTillOnline returns, so everything below runs on a
                // node that has joined the cluster.
                tm.waitTillOnline();
                logger.info("Node has joined cluster");
                break;
            } catch (JoinException e) {
                logger.warn("Failed to join cluster, retrying: " + e);
                // The stack trace is logged only at debug level; the warning carries just the
                // exception text.
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to join cluster, retrying: " + e, e);
                }
                try {
                    // An interrupt during this sleep ends startup without an exception.
                    Thread.sleep(10000);
                } catch (InterruptedException ie) {
                    logger.debug("Starting tracker interrupted, exiting");
                    return;
                }
            }
        }

        TimingProfilerManager.getInstance().startManager();
        LaunchTimingProfilerManager.getInstance().startManager(new TimingProfilerLmvClient());
        LogLevelMessageProcessor.getInstance().startManager();

        logger.debug("Creating SSL Certificate Thumbprint Manager");
        // Installed as the default thumbprint manager before the pool manager and desktop tracker
        // threads below are started.
        final LdapThumbprintManager ldapThumbprintManager = new LdapThumbprintManager();
        ThumbprintManager.setDefault(ldapThumbprintManager);


        logger.debug("starting Pool Manager in new Thread");
        // Despite its name, this thread runs poolManager.run() on a daemon thread named
        // PoolManager.
        new PaeContextHolder(this).start();

        logger.debug("starting Desktop Tracker in new Thread");
        // The latch comes from the router thumbprint broadcaster, whose start() is called much
        // later in this method. It is handed over before the DesktopTracker thread starts.
        desktopTracker.setThumbprintReadyLatch(RouterThumbprintBroadcaster.getInstance().getInitialBroadcastLatch());
        new DesktopTrackerThread(this).start();

        logger.debug("starting task framework in new Thread");
        new TaskFrameworkThread(this, "TaskFramework:MainHandler").start();

        logger.debug("starting SendLoadBalanceSettings Task");
        FederatedLoadBalanceSettings.startSendLoadBalancingSettingsTask();

        logger.debug("Pre-loading JDBC drivers.");

        // DB SSL sets the JVM-wide trust store type system property, which affects every later SSL
        // connection in this process. The strict encrypt check that follows is independent of this
        // flag. Both checks only set connection-factory flags.
        if (Utility.isEnableDbSsl()) {
            System.setProperty("javax.net.ssl.trustStoreType", "WINDOWS-ROOT");
            AbstractJDBCConnectionFactory.setSslEnabled(true);
        }
        if (Utility.isDbForceStrictEncrypt()) {
            AbstractJDBCConnectionFactory.setDbForceStrictEncrypt(true);
            AbstractJDBCConnectionFactory.setDbServerCertificatePath(Utility.getDbServerCertificatePath());
        }

        logger.debug("Registering legacy Events Task");
        LegacyEventTaskFactory.registerAndStart();

        logger.debug("Starting per-broker Events Task");
        MultiBrokerEventTaskFactory.registerAndStart();

        MemberValidator.start();

        AgentRegistrationLogger.start();

        BackupFailureLogger.start();

        // A false result is only logged; startup continues. The same holds for the syslog mover,
        // CRL prefetch, AD computer update and SAML monitor tasks below.
        if (!FSPUpdateTask.getInstance().runTask()) {
            logger.error("Failed to start the FSP update task");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Starting Max Daily Session Event Task");
        }
        MaxSessionTaskFactory.createMaxSessionTask();

        if (logger.isDebugEnabled()) {
            logger.debug("Starting jadmin service");
        }
        // Polls the admin service on its own daemon thread, so startup continues without it.
        new JadminThread().start();

        logger.debug("Starting Unrecognized Request Event Task");
        UnrecognizedRequestLoggerTaskFactory.start();
        CEIP.initialize();

        logger.debug("Prepare Linked Mode View");
        VipaServer.getInstance().initialize(LinkedModeUtils.getInstance(), LinkedModeServerUtils.getInstance());

        SystemHealthMonitorTask.startTask();

        // The same monitor instance is fetched again and stopped in stopBroker.
        final MemoryHealthMonitor memoryMonitor = MemoryHealthMonitor.getMemoryHealthMonitor();
        memoryMonitor.start();

        logger.debug("Starting task for syslog event file mover");

        if (!SyslogFileMover.getInstance().runTask()) {
            logger.error("Failed to start the syslog event file mover task");
        }

        logger.debug("starting domain health monitoring thread");
        // Each health thread below is a named daemon that runs a loop from its health class.
        // Anything that escapes the loop is logged, and the thread then ends without being
        // restarted.
        new DomainHealthThread().start();

        logger.debug("registering ScheduledMaintenance task");
        ScheduledMaintenanceTaskImpl.register();

        logger.debug("registering Provisioning task");
        ProvisioningTaskImpl.register();

        logger.debug("starting broker health monitoring thread");
        new BrokerHealthThread("CBHealthUpdate").start();

        logger.debug("starting LDAP Replication Status monitoring thread");
        new LdapReplicationStatusThread("LDAPReplicationStatusUpdate").start();

        logger.debug("starting security server health monitoring task");
        SGHealth.registerFederatedTask();

        logger.debug("starting caching certificate task");
        PutCertificateToCache.start();

        logger.debug("starting application health monitoring task");
        ApplicationHealth.launch();

        logger.debug("starting vc server health monitoring thread");
        new VcHealthThread("VCHealthUpdate").start();

        logger.debug("starting AVM server health monitoring thread");
        new AvmHealthThread("AVMHealthUpdate").start();

        logger.debug("starting SAML server health monitoring thread");
        new SamlAuthenticatorHealthThread("SAMLAuthenticatorHealthUpdate").start();

        logger.debug("starting Linked Mode Certificate (re)generation thread");
        new LinkedModeCertificateGenerationThread("LinkedModeCertificateGeneration").start();

        logger.debug("starting task to remove stale health entries");
        HealthUtil.registerFederatedTask();

        logger.debug("starting task to remove expired rds license entries");
        RdsLicenseReaper.register();

        logger.debug("start listener for domain configuration changes");
        DomainConfig.register();

        logger.debug("starting CertSso");
        // CertSso is set up with the local pod id and NetBIOS computer name before its topology,
        // health thread and request handler start. stopBroker cleans up the handler, stops the
        // health thread and then stops the environment.
        CertSsoEnv.init(CommonConfigUtil.getLocalPodId(), WinAuthUtils.getNetBIOSComputerName());
        CertSsoTopology.start();
        CertSsoHealth.startHealthThread();
        CertificateRequestHandler.init();


        ClusterCertificateGenerationTask.registerAndStart();

        // Starting the broadcaster is what the desktop tracker's thumbprint latch, set earlier,
        // belongs to.
        RouterThumbprintBroadcaster.getInstance().start();

        EnhancedSecurityManager.getInstance().start();

        logger.debug("starting MQ Certificate and Thumbprint managers");
        JmsThumbprintManager.getInstance().start();
        BrokerCertificateGeneration.getInstance().start();
        MQCertificateRefreshManager.registerCertificateRefresher(new BrokerMQCertificateRefresher());

        logger.debug("Starting listener for no-trust domain ldap changes");
        // Both registrations are undone in stopBroker, in the reverse order.
        LdapAdDomainConfig.getInstance().registerForLdapNotifications();
        WinAuthAdAdapter.getInstance().registerForLdapNotifications();

        // Start log collector status watcher
        LogCollectorStatusWatcher.initialize();

        LogCollectorFederatedTask.registerAndStart();
        AgentAutoUpgradeInstallerTracker.initialize();

        // Load Linked Mode configuration cache
        CommonConfigCache.initialize();

        PartitionChangeHandler.getInstance().register();

        // Start Custom Spec Cache
        CustomSpecCache.initialize();

        // Start Server Config Cache
        ServerConfigCache.register();

        // Start syslog configuration cache
        SyslogConfiguration.getInstance().start();

        if (!CrlPrefetchTask.getInstance().runTask()) {
            logger.error("Failed to start the crlPrefetch task");
        }

        if (!BrokerAdComputerUpdateTask.getInstance().runTask()) {
            logger.error("Failed to start the broker AD computer update task");
        }

        // The returned instance is discarded. stopBroker later calls shutdown on the same
        // getInstance().
        AdServiceManager.getInstance();

        AgentAutoUpgradeFederatedTask.registerAndStart();

        AwsWorkspaceFederatedTask.registerAndStart();

        SharedCredManager.registerCredentialClient(AVMCertificatePushClient.getInstance());

        logger.debug("Starting Message Client health tracker in a new Thread");
        // This must be set before the health thread starts. stopBroker skips the stop call when
        // this field is still null.
        messageClientHealth = MessageClientHealth.getInstance();
        // The thread reads messageClientHealth from this object when it runs, which is why the
        // field is assigned just above.
        new MessageClientHealthThread(this, "MessageClient-Health").start();

        logger.debug("Starting MessageClientDeleteTask");
        MessageClientDeleteTask.start();

        logger.debug("Initialize CPA Encryption Key");
        CPAEncryptionKeyManager.initEncryptionKey();

        LmvConfiguration lmvConfig = LmvConfiguration.getLmvConfiguration();
        // The wrapper key pair and its rotation thread start only when both the common and the
        // server flag are on. stopBroker stops the rotation thread unconditionally.
        if (lmvConfig.isCommonEnabled() && lmvConfig.isServerEnabled()) {
            CPAKeyPairUtils.initAndPublishWrapperKeyPair();
            CPAKeyPairRotationManager.getInstance().startCPAKeyPairRotationThread();
        }

        OnRampJWTHandler.initialize();

        logger.debug("Initialize JWT LDAP Config");
        JwtLdapConfig.initialize();

        logger.debug("Start template priming service");
        AgentPairingService.start();

        UEMFederatedTask.registerAndStart();

        ExternalServerHandler externalServerHandler = ExternalServerHandler.getInstance();
        SharedCredManager.registerCredentialClient(externalServerHandler);

        logger.debug("Start External Deployment Federated Task");
        ExternalDeploymentFederatedTask.startTask();

        if (!MonitorSAMLCertificateTask.getInstance().startTask()) {
            logger.error("Failed to start SAML certificate refresh local task");
        }

        // Started unconditionally, with no result checked.
        ManageSAMLCertificateTask.startTask();
    }

    /**
     * Publishes the pairing key pair on a separate thread so the caller does not wait. It then
     * reloads cloud tasks: the cloud-managed thread starts when cloud managed mode is on and the
     * tasks are not yet started, and otherwise tasks that were started move to their pending
     * state. Finally it loads the duplicate request configuration and the SAML caches.
     */
    public final void startPairingAndCaches() {
        // The thread is kept in a field so that stopBroker can interrupt it. A second call
        // overwrites the field.
        pairingThread = new Thread(() -> PairingSignatureManager.getInstance().publishKeyPair(), "PairingSignatureInitializer");
        pairingThread.start();

        CloudBrokerTasksManager.reloadCloudTasks();
        DuplicateRequestChecker.getInstance().loadConfiguration();

        SamlCache.getInstance().initCaches();
    }

    /**
     * Start SAML Key (and responder certificate) generation thread.
     */
    public final void startSamlKeyGeneration() {
        logger.debug("starting SAML key (re)generation thread");
        new SamlKeyGenerationThread("SAMLKeyGeneration").start();

        // Deregistered in stopBroker after the SAML key generation loop is stopped.
        SamlIdentity.registerSamlReconfigExecutor();
    }

    /**
     * No step throws to the caller except the SAML and pool-cache steps, which catch their own
     * exceptions. The message client health stop and the pairing thread interrupt depend on fields
     * set by the start methods. The tracker manager, which startBroker starts first, is stopped
     * near the end, after the pool manager, the desktop tracker and the profilers. LDAP contexts
     * are released last.
     */
    public final void stopBroker() {

        // This calls the pending path: if cloud tasks were started, a daemon thread marks them not
        // started and stops the RCX server asynchronously, so this call does not wait for it.
        CloudBrokerTasksManager.resumeCloudTasks();

        // Stop Linked Mode Configuration Cache
        CommonConfigCache.stop();
        PartitionChangeHandler.getInstance().unregister();

        // Stop Server Configuration Cache
        ServerConfigCache.deregister();

        // Stops both CPA key pair helper threads and the rotation thread, whether or not
        // startBroker started them.
        CPAKeyPairUtils.stopInitializeCPAWrappingKeyPairThread();
        CPAKeyPairUtils.stopPublishToGlobalLdapThread();
        CPAKeyPairRotationManager.getInstance().stopCPAKeyPairRotationThread();
        // timer for bsa computer update task
        BrokerAdComputerUpdateTask.getInstance().cancelTask();
        // timer for Crl prefecth task
        CrlPrefetchTask.getInstance().cancelTask();


        LogCollectorStatusWatcher.stop();

        // Cancel Ldap Notifications.
        WinAuthAdAdapter.getInstance().deRegisterFromLdapNotifications();
        LdapAdDomainConfig.getInstance().deRegisterFromLdapNotifications();

        RouterThumbprintBroadcaster.getInstance().stop();

        // Stop certificate generation and thumbprint manager
        BrokerCertificateGeneration.getInstance().stop();
        JmsThumbprintManager.getInstance().stop();

        EnhancedSecurityManager.getInstance().stop();

        CertificateRequestHandler.cleanup();
        CertSsoHealth.stopHealthThread();
        CertSsoEnv.stop();

        // stop listening to credential changes
        SharedCredManager.deregister();
        SharedKeyPairManager.deregister();

        // Cleanup PAE Context
        PAEContext.cleanup();

        //Stop generating Linked Mode identity certificate
        LinkedModeCertificateGeneration.certificateGenerationStop();

        //Stop Linked Mode
        VipaServer.getInstance().stop();

        //Stop SAML Key generation thread.
        SamlKeyGeneration.samlKeyGenerationStop();

        //Deregister the notification executor.
        SamlIdentity.deregisterSamlReconfigExecutor();

        // Stop memory health monitor
        final MemoryHealthMonitor memoryMonitor = MemoryHealthMonitor.getMemoryHealthMonitor();
        memoryMonitor.stop();
        // Stop VC health monitor
        VCHealth.stop();

        // Stop AVM health monitor
        AVMHealth.stopMonitor();

        // Stop SAML health monitor
        SamlAuthenticatorHealth.stop();

        // timer for fsp update
        FSPUpdateTask.getInstance().cancelTask();

        logger.debug("Stopping listener for domain configuration changes");
        DomainConfig.unregister();

        CapacityProviderConfigManager.getInstance().shutdown();
        // Stop is followed by doWait, so the desktop tracker below is stopped only after the wait
        // on the pool manager returns.
        poolManager.Stop();

        poolManager.doWait();

        // Event listeners are removed before the tracker itself is stopped.
        desktopTracker.removeEventListeners();
        desktopTracker.stop();
        if (messageClientHealth != null) {
            messageClientHealth.stopMonitor();
        }
        ReplicationStatusCollector.getInstance().stopLDAPReplicationStatusUpdate();
        PutCertificateToCache.stop();

        // stop Performance profiler
        TimingProfilerManager.getInstance().stopManager();
        LaunchTimingProfilerManager.getInstance().stopManager();
        // Stop Log Level Manager
        LogLevelMessageProcessor.getInstance().stopManager();

        final TrackerManager tm = TrackerManager.getInstance();
        // Taken as a fresh singleton reference, the same instance that startBroker started.
        tm.stopManager();

        SyslogConfiguration.getInstance().stop();

        // Terminate the AdService manager threads
        AdServiceManager.getInstance().shutdown();

        // Stop CS certificate refresh task
        MonitorSAMLCertificateTask.getInstance().cancelTask();

        // Stop DuplicateRequestChecker cleanup thread
        DuplicateRequestChecker.getInstance().stopCleanupThread();

        // The thread is only interrupted, not joined, so publishKeyPair may still be running when
        // stopBroker returns.
        if (pairingThread != null) {
            pairingThread.interrupt();
        }

        // An IllegalStateException is treated as "already shut down" and logged at trace level.
        // Any other exception propagates and skips the remaining steps.
        try {
            AdminSamlCache.getInstance().shutdown();
        } catch (IllegalStateException e) {
            logger.trace("Admin SAML cache is already shut down: {}", e.getMessage());
        }
        try {
            AdminSamlConfiguration.getInstance().shutdown();
        } catch (IllegalStateException e) {
            logger.trace("Admin SAML configuration is already shut down: {}", e.getMessage());
        }

        CSRestClient.close();

        // Stop any hanging threads or expiration futures from the pool resource cache.
        try {
            PoolResourceCache.stopAllCacheThreads();
        } catch (Exception ex) {
            logger.error("Error stopping pool resource cache threads: {}", ex.getMessage());
        }

        LdapContextManager.release();
        logger.info("Node has left the cluster.");
    }

    /**
     * Carries only a message. Converted causes are not attached, so their stack traces are lost.
     */
    public static class LifecycleException extends Exception {

        private static final long serialVersionUID = 1L;

        public LifecycleException(String message) {
            super(message);
        }
    }

    /**
     * Base of the broker's start-up threads: named, daemon, and logging what escapes the work.
     */
    private abstract static class StartupThread extends Thread {
        /**
         * Daemon status means none of these threads keeps the JVM alive on its own.
         */
        StartupThread(String name) {
            super(name);
            setDaemon(true);
        }

        @Override
        public final void run() {
            // Catches every Throwable, Errors included. The thread then ends for good: work() is
            // never rerun, and the stack trace is logged only at debug level.
            try {
                work();
            } catch (Throwable t) {
                logger.error(getName() + " ended: " + t);
                logger.debug(getName() + " ended", t);
            }
        }

        abstract void work() throws Exception;
    }

    /**
     * Runs the pool manager.
     */
    private static final class PaeContextHolder extends StartupThread {
        private final BrokerLifecycle lifecycle;

        PaeContextHolder(BrokerLifecycle lifecycle) {
            super("PoolManager");
            this.lifecycle = lifecycle;
        }

        @Override
        void work() {
            // Runs on this thread for as long as run() lasts. stopBroker ends it with Stop and
            // doWait.
            lifecycle.poolManager.run();
        }
    }

    /**
     * Starts the desktop tracker with linked mode access.
     */
    private static final class DesktopTrackerThread extends StartupThread {
        private final BrokerLifecycle lifecycle;

        DesktopTrackerThread(BrokerLifecycle lifecycle) {
            super("DesktopTracker");
            this.lifecycle = lifecycle;
        }

        @Override
        void work() {
            // Passes the linked mode utilities singleton as the tracker's linked mode access.
            lifecycle.desktopTracker.start(LinkedModeUtils.getInstance());
        }
    }

    /**
     * Starts the task framework's controller.
     */
    private static final class TaskFrameworkThread extends StartupThread {
        private final BrokerLifecycle lifecycle;

        TaskFrameworkThread(BrokerLifecycle lifecycle, String name) {
            super(name);
            this.lifecycle = lifecycle;
        }

        @Override
        void work() throws Exception {
            lifecycle.taskController.start();
        }
    }

    /**
     * Waits until the local admin service answers, retrying every 10 seconds, and logs when it is
     * available; nothing the broker does needs to wait for it.
     */
    private static final class JadminThread extends StartupThread {
        JadminThread() {
            super("Jadmin");
        }

        @Override
        void work() throws InterruptedException {
            // There is no retry limit. Any Exception from getClusterInfo means not available yet.
            while (true) {
                try {
                    AdminUtils.getClusterInfo();
                    logger.info("Admin service is available");
                    return;
                } catch (Exception e) {
                    logger.debug("Admin service not available yet: " + e.getMessage());
                }
                // The sleep sits outside the try, so an interrupt leaves work() and is logged by
                // run() as the thread ending.
                Thread.sleep(10000);
            }
        }
    }

    /**
     * Runs the domain health update loop on the DomainHealthUpdate daemon thread.
     */
    private static final class DomainHealthThread extends StartupThread {
        DomainHealthThread() {
            super("DomainHealthUpdate");
        }

        @Override
        void work() {
            DomainHealth.runHealthUpdateLoop();
        }
    }

    /**
     * Runs the broker health update loop under the name given by startBroker.
     */
    private static final class BrokerHealthThread extends StartupThread {
        BrokerHealthThread(String name) {
            super(name);
        }

        @Override
        void work() {
            CBHealth.runHealthUpdateLoop();
        }
    }

    /**
     * Runs the replication status update, which stopBroker ends with
     * stopLDAPReplicationStatusUpdate.
     */
    private static final class LdapReplicationStatusThread extends StartupThread {
        LdapReplicationStatusThread(String name) {
            super(name);
        }

        @Override
        void work() {
            ReplicationStatusCollector.getInstance().startLDAPReplicationStatusUpdate();
        }
    }

    /**
     * Runs the VC health loop, which stopBroker ends with VCHealth.stop().
     */
    private static final class VcHealthThread extends StartupThread {
        VcHealthThread(String name) {
            super(name);
        }

        @Override
        void work() {
            VCHealth.runHealthUpdateLoop();
        }
    }

    /**
     * Runs the AVM monitor loop, which stopBroker ends with AVMHealth.stopMonitor().
     */
    private static final class AvmHealthThread extends StartupThread {
        AvmHealthThread(String name) {
            super(name);
        }

        @Override
        void work() {
            AVMHealth.runMonitorLoop();
        }
    }

    /**
     * Runs the SAML authenticator health loop, which stopBroker ends with
     * SamlAuthenticatorHealth.stop().
     */
    private static final class SamlAuthenticatorHealthThread extends StartupThread {
        SamlAuthenticatorHealthThread(String name) {
            super(name);
        }

        @Override
        void work() {
            SamlAuthenticatorHealth.monitorLoop();
        }
    }

    /**
     * Runs the linked mode certificate (re)generation loop until certificateGenerationStop.
     */
    private static final class LinkedModeCertificateGenerationThread extends StartupThread {
        LinkedModeCertificateGenerationThread(String name) {
            super(name);
        }

        @Override
        void work() {
            LinkedModeCertificateGeneration.certificateGenerationStart();
        }
    }

    /**
     * Holds the lifecycle rather than the monitor and reads the field only when the thread runs. A
     * null field at that point ends the thread through run()'s catch.
     */
    private static final class MessageClientHealthThread extends StartupThread {
        private final BrokerLifecycle lifecycle;

        MessageClientHealthThread(BrokerLifecycle lifecycle, String name) {
            super(name);
            this.lifecycle = lifecycle;
        }

        @Override
        void work() {
            lifecycle.messageClientHealth.runMonitorLoop();
        }
    }

    /**
     * Runs the SAML key generation loop until samlKeyGenerationStop.
     */
    private static final class SamlKeyGenerationThread extends StartupThread {
        SamlKeyGenerationThread(String name) {
            super(name);
        }

        @Override
        void work() {
            SamlKeyGeneration.samlKeyGenerationStart();
        }
    }
}
