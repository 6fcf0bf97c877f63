package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.AgentResponseCodes;
import com.solbevo.vdi.agent.common.AsyncSessionNotifier;
import com.solbevo.vdi.agent.common.BlastProtocolToken;
import com.solbevo.vdi.agent.common.DesktopControlNotificationType;
import com.solbevo.vdi.agent.common.JMSHandler;
import com.solbevo.vdi.agent.common.Machine;
import com.solbevo.vdi.agent.common.Protocol;
import com.solbevo.vdi.agent.common.Session;
import com.solbevo.vdi.agent.common.SessionType;
import com.solbevo.vdi.agent.common.ShadowSession;
import com.solbevo.vdi.agent.common.message.AgentEventFactory;
import com.solbevo.vdi.agent.common.message.AgentMessageFactory;
import com.solbevo.vdi.agent.common.message.AgentMqttMessageFactory;
import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.CommonLBSettings;
import com.solbevo.vdi.agent.common.message.ConfigureSessionRequest;
import com.solbevo.vdi.agent.common.message.DisableRequest;
import com.solbevo.vdi.agent.common.message.DisconnectSessionRequest;
import com.solbevo.vdi.agent.common.message.EnableRequest;
import com.solbevo.vdi.agent.common.message.GetAgentLogLevelRequest;
import com.solbevo.vdi.agent.common.message.GetIconsForFileRequest;
import com.solbevo.vdi.agent.common.message.GetIconsRequest;
import com.solbevo.vdi.agent.common.message.HelpdeskRequest;
import com.solbevo.vdi.agent.common.message.KillSessionRequest;
import com.solbevo.vdi.agent.common.message.ListApplicationsRequest;
import com.solbevo.vdi.agent.common.message.ListSessionsRequest;
import com.solbevo.vdi.agent.common.message.LockAcknowledgeRequest;
import com.solbevo.vdi.agent.common.message.LogoutSessionRequest;
import com.solbevo.vdi.agent.common.message.LookupAccountInfoResponse;
import com.solbevo.vdi.agent.common.message.MessageBoxRequest;
import com.solbevo.vdi.agent.common.message.PushLBSettings;
import com.solbevo.vdi.agent.common.message.ReconfigureRequest;
import com.solbevo.vdi.agent.common.message.SetAgentLogLevelRequest;
import com.solbevo.vdi.agent.common.message.SetProfilerDataRequest;
import com.solbevo.vdi.agent.common.message.ShutDownRequest;
import com.solbevo.vdi.agent.common.message.StartProcessRequest;
import com.solbevo.vdi.agent.common.message.StartSessionRequest;
import com.solbevo.vdi.agent.common.message.StartShadowSessionRequest;
import com.solbevo.vdi.agent.common.message.StoreSessionCertificateRequest;
import com.solbevo.vdi.agent.common.message.VerifyApplicationsRequest;
import com.solbevo.vdi.agent.messageserver.AsyncSessionReportGenerator;
import com.solbevo.vdi.agent.messageserver.ComponentResponse;
import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.solbevo.vdi.agent.standalone.componenttest.AutomationJMSHandler;
import com.solbevo.vdi.agent.standalone.desktopDaemon.DesktopDaemonIPCHandler;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.ipc.IpcServer;
import com.solbevo.vdi.agent.standalone.sessionRecorder.SessionRecorderIPCHandler;
import com.solbevo.vdi.agent.standalone.titan.mqtt.MqttHandler;
import com.solbevo.vdi.agent.standalone.utility.CertificateUtilsForLinuxAgent;
import com.solbevo.vdi.agent.standalone.utility.CustomizeClonedMachineHandler;
import com.solbevo.vdi.agent.standalone.utility.HelpdeskPlugin;
import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.agent.standalone.utility.LoadBalanceHandler;
import com.solbevo.vdi.agent.standalone.utility.LogLevelHandler;
import com.solbevo.vdi.agent.standalone.utility.NetworkMonitor;
import com.solbevo.vdi.agent.standalone.utility.ProgramHandler;
import com.solbevo.vdi.agent.standalone.utility.UpdateMachineIdHandler;
import com.solbevo.vdi.agent.standalone.utility.UserSidUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.commonobjects.InstalledApplication;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.commonutils.Version;
import com.solbevo.vdi.logger.LogLevel;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigType;
import com.solbevo.vdi.logger.config.impl.LoggerConfigMgr;
import com.solbevo.vdi.messagesecurity.swiftmq.FileBasedCertificateManager;
import com.solbevo.vdi.messagesecurity.swiftmq.FileBasedSSLSocketFactory;
import com.solbevo.vdi.mfwj.PropertyBag;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.directory.DirContext;

import org.apache.commons.lang3.StringUtils;

/**
 * The single running agent. It implements callbacks from the JMS handler, the async session
 * notifier, the machine id updater, the network monitor, the IPC handlers and clone customization,
 * so those callbacks run alongside the broker request path on the same fields.
 */
public class StandaloneAgent implements JMSHandler.JMSHandlerAgent,
		AsyncSessionNotifier.AsyncNotificationSender,
		UpdateMachineIdHandler.UpdateMachineIdEventHandler,
        NetworkMonitor.NetworkMonitorEventHandler,
		BlastIPCHandler.BlastIPCHandlerAgent,
		DesktopDaemonIPCHandler.DesktopDaemonIPCHandlerAgent,
        SessionRecorderIPCHandler.SessionRecorderIPCHandlerAgent,
		CustomizeClonedMachineHandler.CustomizeClonedMachineEventHandler {
	private static Logger log = Logger.getLogger(StandaloneAgent.class);

	/**
	 * Taken once per instance. main builds a new instance for each start attempt, so reports carry
	 * the time of the latest attempt, not of process launch.
	 */
	private final long startTime = System.currentTimeMillis();
	/**
	 * Constant true, passed into list-sessions responses and async notifications.
	 */
	private final boolean terminalServicesSupported = true;

    /**
     * Name of the system property that start() sets to "1" after the JMS certificate manager is
     * initialised.
     */
    private static final String SIMULATED_AGENT_PROPERTY = "VLS_SIMULATOR_BROKER";
	private static final String VADC_JAR_PATH = "/usr/lib/solbevo/viewagent/java/agent-vadc.jar";

    /**
     * Agent type markers sent to the broker. Messages built from config send "1" when
     * config.isManaged() is true and "0" otherwise.
     */
    private static final String UNMANAGED_AGENT = "0";
    private static final String MANAGED_AGENT = "1";
    /**
     * Passed to FileBasedSSLSocketFactory.setSocketTimeout in main, before any agent instance
     * exists.
     */
    private static final int JMS_SOCKET_TIMEOUT = 180;

    /**
     * Set by -c. It is required in normal mode and rejected together with -r.
     */
    private static String paramConfigFile = null;
	/**
	 * Set by -s. When it is empty, filterIPAddress stores the configured subnet here, so the later
	 * networkMonitor.start call receives the resolved value.
	 */
	private static String paramSubnet = null;
	/**
	 * Never set from the command line. filterIPAddress fills it from config.getSubnet6() in IPv6
	 * mode.
	 */
	private static String paramSubnet6 = null;

    /**
     * Executed by handleShutDownVM through Runtime.exec, after the reply has been sent.
     */
    private static String shutdownCommand = "halt -p";
	/**
	 * Non-null only when -r was parsed. main then runs registerAgent and exits instead of starting
	 * an agent.
	 */
	private static MachineRegistrationParameters machineRegistrationParameters;
	/**
	 * The current agent. main replaces it on every start attempt, and the shutdown hook stops
	 * whichever instance is current. The static getters below dereference it without a check, so
	 * they throw NullPointerException if called before main assigns it.
	 */
	private static StandaloneAgent instance;
	/**
	 * Shared addresses. filterIPAddress sets them only while they are empty, and
	 * networkChangedNotify updates them. Because they are static they outlive a failed start
	 * attempt, and the next attempt reuses them instead of searching again.
	 */
	public static String localIpAddress;
	public static String localIp6Address;

	/**
	 * Registered at most once per process. Its thread calls shutdown(), which stops the current
	 * instance.
	 */
	static Thread shutdownHook = null;
	/**
	 * Hex thumbprints of the blast certificate, one per digest. Any of them stays null when
	 * SslUtils does not enable that algorithm or its computation fails. generateBlastServerToken
	 * copies all four into each session token.
	 */
	String thumbprint;
	String thumbprint256;
	String thumbprint384;
	String thumbprint512;

    /**
     * Null whenever JMS is not running. startJms installs it under synchronized(this) and stopJms
     * clears it; volatile lets the unsynchronized send methods see each change.
     */
    protected volatile JMSHandler jmsHandler = null;
	protected StandaloneAgentConfig config;
	protected DesktopManager desktopManager;
    protected NetworkMonitor networkMonitor;
	protected InstalledAppManager appMgr = InstalledAppManager.getInstance();

    private boolean isCustomizeClonedMachineFailed = false;
    /**
     * Created by the first startJms that gets past installing its handler when SVI is in use, and
     * reused by later JMS restarts.
     */
    private CustomizeClonedMachineHandler customizeClonedMachineHandler = null;
    /**
     * Child process started by startMonitorMachineIdProcess for managed agents and destroyed by
     * stopMonitorMachineIdProcess.
     */
    private Process monitorMachineIdProcess = null;
    private Process monitorHostName = null;
    /**
     * Machine id watcher for managed agents. It is created in start(), and startJms(true) consults
     * it to decide which thread may keep a new handler.
     */
    protected UpdateMachineIdHandler updateMachineIdHandler;
	/**
	 * Set true by main ten seconds after start() returns true, and cleared by stop().
	 * processRequest and handleReconfigure check it before acting on JMS requests.
	 */
	private AtomicBoolean startDone = new AtomicBoolean(false);
    /**
     * Set by any DisableRequest that is not a suspend, and cleared by EnableRequest.
     * sendAsyncNotification reports it as AGENT_ERR_DISABLED, and a suspend is refused while it is
     * set.
     */
    private AtomicBoolean agentDisabled = new AtomicBoolean(false);
    /**
     * True from the start of start() until stop(). The loops that wait for an IP address or retry
     * JMS startup end once it turns false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Last machine id accepted by UpdateMachineId. A repeat of it is ignored while a JMS handler
     * exists.
     */
    private String preMachineId = null;

	private String sviState = UNMANAGED_AGENT;

	/**
	 * One timer shared by the load balance handler and both program handlers. stop() cancels it,
	 * and a cancelled java.util.Timer rejects new tasks, so those handlers cannot be started again
	 * on this instance.
	 */
	private Timer serviceSharedTimer = new Timer("Service Shared Timer");
	/**
	 * Supervisors for the two child processes. They are built on the first start call and reused
	 * afterwards, so their argument lists are fixed when first built.
	 */
	private ProgramHandler blastServerHandler = null;
	private ProgramHandler desktopDaemonHandler = null;

	/**
	 * Created when the first load-balance settings are accepted; stop() stops and clears it.
	 */
	private LoadBalanceHandler lbHandler = null;
	private LogLevelHandler logLevelHandler = null;

	/**
	 * Created near the end of start(). volatile because the send methods read it from other
	 * threads without locking.
	 */
	private volatile MqttHandler mqttHandler = null;
	/**
	 * One-way transport choice. It starts as "none", and setTransport lets it change only once, to
	 * "jms" or "mqtt".
	 */
	private String transport = "none";

	/**
	 * Background JMS starter, used only by console-mode unmanaged agents, so start() returns
	 * without waiting for an address or a broker connection.
	 */
	private AsyncStartJmsHandler asyncStartJmsHandler = null;

	/**
	 * Last disconnect timeout received in a reconfigure request; it is echoed back in the
	 * reconfigure-done message.
	 */
	private String reconfigDisconnectTimeout = null;
	/** True once this start has read the JMS key store directory, which stop() then writes back. */
	private volatile boolean jmsKeystoreRead = false;
	/**
	 * Fallback logging settings. configureLogging uses them only when log4j2.xml is absent from
	 * the classpath.
	 */
	private static final String DEFAULT_LOG_PATTERN = "%d{yyyy-MM-dd'T'HH:mm:ss.SSS'Z'} %-5p <%t> [%c] %m %n";
	private static final String DEFAULT_LOG_FILE = "/var/log/solbevo/viewagent-debug.log";

	/**
	 * Each latch is counted down when the desktop daemon or blast server connects over IPC. For
	 * managed agents, startJms waits up to 10 seconds on each before sending STARTUP. Once a latch
	 * is open, later waits return at once.
	 */
	private final CountDownLatch desktopDaemonReadyLatch = new CountDownLatch(1);
	private final CountDownLatch blastServerReadyLatch = new CountDownLatch(1);

	/**
	 * Leaves logging to the log4j2.xml resource when it is present. Otherwise it logs at DEBUG to
	 * the default file, appending across restarts.
	 */
	private static void configureLogging() throws Exception {
		URL cpProps = StandaloneAgent.class.getResource("/log4j2.xml");
		if (cpProps == null) {
			Map<ConfigAttributes, String> configProperties = new HashMap<>();
            configProperties.put(ConfigAttributes.LOGGER_LEVEL, LogLevel.DEBUG.name());
            configProperties.put(ConfigAttributes.CONVERSION_PATTERN, DEFAULT_LOG_PATTERN);
			configProperties.put(ConfigAttributes.LOG_FILE_NAME, DEFAULT_LOG_FILE);
			configProperties.put(ConfigAttributes.APPEND_TO_FILE, Boolean.TRUE.toString());
			LoggerConfigMgr.configure(ConfigType.FILE, configProperties);
			log.info("Using the default configuration as the log4j2.xml is not available in classpath");
		}
	}

    /**
     * Prints the two documented forms: a normal start with a config file and optional subnet, or
     * -r registration with broker, credentials and machine details.
     */
    private static void displayHelp()
	{
		System.out.println("Syntax: [-c config file] [-s <subnet>]");
        System.out.println("or");
        System.out.println("Syntax: -r [-b broker] [-u username] [-p password] [-n machine name] " +
                "[-v machine version] [-m machine config file]");
	}

	/**
	 * MQTT sends go out only when the handler exists and reports a live connection; otherwise
	 * callers log and drop the message.
	 */
	private boolean isMqttConnected() {
		return mqttHandler != null && mqttHandler.isConnected;
	}

	/**
	 * Exits with 2 if logging cannot be set up and 1 on bad arguments. In registration mode it
	 * exits with 0 or 1 according to the result. In normal mode it loops until one start attempt
	 * succeeds.
	 */
	public static void main(String[] args)
	{
		try {
			configureLogging();
		} catch (Exception ex) {
			System.out.println("Failed to configure logging");
			ex.printStackTrace();
			System.exit(2);
		}

		if (shutdownHook == null) {
			shutdownHook = new Thread() {
				@Override
		        public void run() {
					StandaloneAgent.shutdown();
		        }
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}

		if (!parseArguments(args)) {
            displayHelp();
            System.exit(1);
        }

		// Registration mode never builds an agent, so instance stays null and the shutdown hook
		// has nothing to stop.
		if (machineRegistrationParameters != null) {
			if (StandaloneAgent.registerAgent()) {
				System.exit(0);
			} else {
                System.exit(1);
            }
		}

		// Installed once, before any start attempt, so every JMS handler's certificate manager and
		// SSL sockets use the Linux certificate utilities and this socket timeout.
		FileBasedCertificateManager.ICertificateUtils certificateUtiles = CertificateUtilsForLinuxAgent.getInstance();
		FileBasedCertificateManager.getInstance().setCertificateUtils(certificateUtiles);
		FileBasedSSLSocketFactory.setSocketTimeout(JMS_SOCKET_TIMEOUT);

        boolean done = false;
        while (!done)
        {
            try {
                // Each attempt gets a new agent and a new configuration, so flags, handlers and
                // timers from a failed attempt do not carry over; only the static fields do.
                instance = new StandaloneAgent();
                instance.configure(paramConfigFile);
				instance.startDone.set(false);
				// A true result ends the loop. A false result or an exception, including the
				// RuntimeException from MQTT setup, leads to stop() on the partly started instance
				// and a new attempt 5 seconds later.
				if (instance.start()) {
                    log.info("Agent started");
                    done = true;
					
					// startDone stays false for ten more seconds. During this window
					// processRequest makes JMS start-session and reconfigure requests wait, and
					// drops other JMS requests.
					try {
						Thread.sleep(10000);
					} catch(InterruptedException e) {
						log.debug("Interrupted while sleeping for start done");
					}
					
					instance.startDone.set(true);
					log.info("Agent started done");
                } else {
					log.error("Failed to start agent");
					System.err.println("Failed to start agent");
				}
			} catch (Exception ex) {
				log.error("Failed to start agent");
                if (log.isDebugEnabled()) {
                    log.debug("Failed to start agent", ex);
                }
                System.err.println("Failed to start agent");
            }
            if (!done)
            {
                // stop() skips the components that were never created, so it can run on an
                // instance whose start failed part way.
                if (instance != null) {
                    instance.stop();
                }

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    log.debug("Interrupted while sleeping between start attempts");
                }
            }
        }
	}

	/**
	 * Parses the first certificate in the file and returns it; with trace logging on, it also
	 * decodes and logs any further certificates. Returns null for an empty file, a missing X.509
	 * factory, or undecodable content. An IOException from reading the file itself propagates to
	 * the caller.
	 */
	public static X509Certificate readCertificateFromFile(Path path) throws IOException {
		byte[] data = Files.readAllBytes(path);
		CertificateFactory cf = null;

		try {
			cf = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			log.error("Cannot construct x509 certificate factory");
			log.debug("Cannot construct x509 certificate factory", e);
			return null;
		}

		X509Certificate cert = null;
		ByteArrayInputStream bas = new ByteArrayInputStream(data);
		BufferedInputStream bis = new BufferedInputStream(bas);
		// The stream wraps an in-memory array, so available() is the number of unread bytes, and
		// the trace loop uses it to stop after the last certificate.
		try {
			if (bis.available() > 0) {
				cert = (X509Certificate) cf.generateCertificate(bis);
				if (log.isTraceEnabled()) {
					X509Certificate cert_temp = null;
					log.trace("Decoded certificate :" + cert.toString());
					while (bis.available() > 0) {
						cert_temp = (X509Certificate) cf.generateCertificate(bis);
						log.trace("Decoded certificate :" + cert_temp.toString());
					}
				}
			}
		} catch (CertificateException e) {
			log.error("Cannot construct x509 certificate: " + e);
			log.debug("Cannot construct x509 certificate", e);
			return null;
		} catch (IOException e) {
			log.error("Cannot construct x509 certificate: " + e);
			log.debug("Cannot construct x509 certificate", e);
			return null;
		} finally {
			try {
				bis.close();
			} catch (Exception e) {}
		}

		return cert;
	}

	/**
	 * Registers the machine with the broker and writes the returned Machine as JSON to the machine
	 * config file. It uses KDC authentication when a KDC was given, and otherwise an LDAP context
	 * built from the user name and password. Returns false when no machine comes back or anything
	 * throws. The LDAP context, if one was opened, is closed in the finally block.
	 */
	public static boolean registerAgent() {
		DirContext ctx = null;
		try {
			String msg = "Registering new machine with name " + machineRegistrationParameters.machineName +
					" with broker " + machineRegistrationParameters.broker;
			log.info(msg);
			System.out.println(msg);
			Machine unmanagedVM = null;

			// An empty -k value counts as absent and selects the LDAP path.
			if (machineRegistrationParameters.kdc != null && !machineRegistrationParameters.kdc.isEmpty()) {
				log.info("auth kdc...");
				unmanagedVM = UnmanagedAgentManager.registerAgentViaKDC(machineRegistrationParameters.broker,
						machineRegistrationParameters.kdc, machineRegistrationParameters.domain,
						machineRegistrationParameters.ldapUsername, machineRegistrationParameters.ldapPassword,
						machineRegistrationParameters.machineName, machineRegistrationParameters.machineOsVersion,
						machineRegistrationParameters.brokerKdc, machineRegistrationParameters.brokerDomain,
						machineRegistrationParameters.isSingletonMode);
			} else {
				log.info("auth ldap...");
				ctx = UnmanagedAgentManager.getLdapContext(machineRegistrationParameters.broker,
						machineRegistrationParameters.ldapUsername, machineRegistrationParameters.ldapPassword);

				unmanagedVM = UnmanagedAgentManager.createLdapEntry(ctx, machineRegistrationParameters.machineName,
						machineRegistrationParameters.machineOsVersion,
						machineRegistrationParameters.broker, machineRegistrationParameters.isSingletonMode);
			}
			if (unmanagedVM == null) {
				log.error("Registered new machine with name " + machineRegistrationParameters.machineName + " failed.");
				return false;
			}

			Utils.writeTextFile(Paths.get(machineRegistrationParameters.machineConfigFile), unmanagedVM.toGson());
			msg = "Registered new machine with name " + machineRegistrationParameters.machineName
					+ ", machine config file:" + machineRegistrationParameters.machineConfigFile;
			log.info(msg);
			System.out.println(msg);

			return true;
		} catch (Exception ex) {
			String msg = "Failed to register new machine: " + ex.getMessage();
			log.error(msg);
			if (log.isDebugEnabled()) {
				log.debug(msg, ex);
			}
			System.err.println(msg);
			ex.printStackTrace(System.err);
			System.err.println("Please ensure View administrator account " +
					machineRegistrationParameters.ldapUsername + " is configured with reversible encryption");
			return false;
		} finally {
			if (ctx != null) {
				UnmanagedAgentManager.closeContext(ctx, false);
			}
		}
	}

	/**
	 * Static and synchronized, so callers of shutdown(), such as the shutdown hook, run stop() on
	 * the current instance one at a time.
	 */
	public static synchronized void shutdown() {
		if (instance != null) {
			instance.stop();
		}
	}

	/**
	 * Returns false, and main prints help, on an unknown option, on missing registration fields,
	 * or when the two modes are mixed. Example: "-r -b broker -u user -p secret -n vm1 -v 8 -m
	 * machine.conf" gives registration parameters in singleton mode; adding --multiple-session
	 * turns singleton mode off; "-c agent.conf" alone selects normal mode.
	 */
	private static boolean parseArguments(String[] args) {
        String broker = null;
		String kdc = null;
		String domain = null;
		String ldapUsername = null;
		String ldapPassword = null;
		String machineName = null;
		String machineOsVersion = null;
		String machineConfigFile = null;
		String brokerDomain = null;
		String brokerKdc = null;
		boolean registerMachine = false;
		boolean isSingletonMode = true;

		// The long option returns 0x02, a value no option letter produces, so the switch can tell
		// it apart.
		LongOpt[] longopts = new LongOpt[1];
		longopts[0] = new LongOpt("multiple-session", LongOpt.NO_ARGUMENT, null, 0x02);

		// Letters followed by a colon take an argument; r is the only bare flag.
		Getopt g = new Getopt("Agent", args, "rb:u:p:n:v:m:c:s:k:d:K:B:", longopts);
	    int option;
	    while ((option = g.getopt()) != -1) {
	      switch(option) {
	      case 'r':
	        registerMachine = true;
	        break;
	      case 0x02:
	        isSingletonMode = false;
	        break;
	      case 'b':
				broker = g.getOptarg();
				break;
	      case 'c':
	        paramConfigFile = g.getOptarg();
	        break;
		  case 'k':
				kdc = g.getOptarg();
				break;
		  case 'd':
				domain = g.getOptarg();
				break;
		  case 'B':
				brokerDomain = g.getOptarg();
				break;
		  case 'K':
				brokerKdc = g.getOptarg();
				break;
	      case 'u':
	        ldapUsername = g.getOptarg();
	        break;
	      case 'p':
	        ldapPassword = g.getOptarg();
	        break;
	      case 'n':
	        machineName = g.getOptarg();
	        break;
	      case 'v':
	        machineOsVersion = g.getOptarg();
	        break;
	      case 'm':
	    	machineConfigFile = g.getOptarg();
	    	break;
	      case 's':
	        paramSubnet = g.getOptarg();
	        break;
	      // Getopt returns '?' for an unknown option or a missing argument, which lands here.
	      default:
	        return false;
	      }
	    }

		// The KDC, domain, broker KDC and broker domain options are optional and are checked in
		// neither mode.
		if (registerMachine) {
			log.debug("Registering machine");
			if (broker == null || ldapUsername == null || ldapPassword == null ||
					machineName == null || machineOsVersion == null || machineConfigFile == null) {
				return false;
			}
			// -c and -s belong to normal mode only. They are stored in static fields during
			// parsing, so the conflict is checked after the whole list has been read.
			if (paramConfigFile != null || paramSubnet != null) {
				return false;
			}

			log.info("mode: " + (isSingletonMode ? "Singleton" : "Multiple-Session")
					+ " broker: " + broker
					+ " ldapUser: " + ldapUsername + " machine name: " + machineName
					+ " machineOsVersion: " + machineOsVersion
					+ " machineConfigFile: " + machineConfigFile
					+ " kdc: " + kdc
					+ " domain: " + domain
					+ " brokerKdc: " + brokerKdc
					+ " brokerDomain: " + brokerDomain);

			machineRegistrationParameters = new MachineRegistrationParameters(broker, ldapUsername, ldapPassword,
					machineName, machineOsVersion, machineConfigFile, kdc, domain, brokerDomain, brokerKdc,
					isSingletonMode);
		} else {
	        // Normal mode requires -c and rejects the broker, credential, machine name, version
	        // and machine config options.
	        log.debug("Configuring machine");
	        if (paramConfigFile == null) {
	            return false;
	        }
	        if (broker != null || ldapUsername != null || ldapPassword != null ||
	                machineName != null || machineOsVersion != null || machineConfigFile != null) {
	            return false;
	        }
	    }
	    return true;
	}

	/**
	 * Sends session launch timing over JMS only. With MQTT as the transport, or with no JMS
	 * handler, it is dropped. timingRoot is nested under "timing" in a LaunchTimingProfiler bag
	 * keyed by the session GUID.
	 */
	public void sendLogonTimingProfiler(Session session, PropertyBag timingRoot) {
		if (mqttEnabled()) {
			log.debug("Skip send logon timing profiler to MQTT server");
			return;
		}

        if (jmsHandler == null) {
            log.warn("Failed to send logon timing profiler, JMS connection doesn't exist");
            return;
        }
		
		PropertyBag timingBag = new PropertyBag();
		timingBag.add("type", "LaunchTimingProfiler");
		timingBag.add("sessionGuid", session.getGuid());
		timingBag.addBool("reconnect", true);
		timingBag.addBag("timing", timingRoot);
		
		log.trace("Logon timing profiler: " + timingBag.toString());
		jmsHandler.sendMessage(2, timingBag);
	}
	
	private void configure(String configFile) throws Exception {
		log.info("Configuring agent");
		config = new StandaloneAgentConfig();
		config.configure(configFile);
	}

	/**
	 * Only the BLAST protocol has a token format here: it bundles all four thumbprints with the
	 * per-session auth token. Any other protocol logs an error and yields null, which callers pass
	 * on as the server token.
	 */
	protected String generateBlastServerToken(String vAuthToken) {
		String token = null;
		switch (config.getProtocol()) {
		case BLAST:
			BlastProtocolToken blastToken = new BlastProtocolToken();
			blastToken.setThumbprint(thumbprint);
			blastToken.setThumbprint256(thumbprint256);
			blastToken.setThumbprint384(thumbprint384);
			blastToken.setThumbprint512(thumbprint512);
			blastToken.setAuthToken(vAuthToken);
			token = blastToken.toString();
			break;
		default:
			log.error("Unsupported protocol: " + config.getProtocol());
		}
		return token;
	}
	
	public String getName() {
		return config.getName();
	}

	private int getProtocolPort() throws Exception {
		return config.getProtocolPort();
	}

	/**
	 * Static accessors for the current instance. They read instance without a null check and
	 * return fields of whichever attempt main created last.
	 */
	public static StandaloneAgent GetInstance() {
		return instance;
	}

	public static JMSHandler getJmsHandler() {
		return instance.jmsHandler;
	}

	public static StandaloneAgentConfig getConfig() {
		return instance.config;
	}

	/**
	 * Returns the shared static IPv4 address. It can be null before filterIPAddress runs, or in
	 * console mode until the asynchronous JMS starter has resolved it.
	 */
	public static String getLocalIpAddress() {
		StandaloneAgent instance = StandaloneAgent.instance;
		return StandaloneAgent.localIpAddress;
	}

	public static String getLocalIp6Address() {
		StandaloneAgent instance = StandaloneAgent.instance;
		return StandaloneAgent.localIp6Address;
	}

	public static String getThumbprint() {
		return instance.thumbprint;
	}

	public static String getThumbprint256() {
		return instance.thumbprint256;
	}

	public static String getThumbprint384() {
		return instance.thumbprint384;
	}

	public static String getThumbprint512() {
		return instance.thumbprint512;
	}

	public static DesktopManager getDesktopManager() {
		return instance.desktopManager;
	}

	/**
	 * Answers a broker listing with identity, addresses, start time, protocol and port, the
	 * desktop manager's current sessions, capacity, and the current load index and preference.
	 */
	protected void handleListSessions(ListSessionsRequest lsr) throws Exception {
        ComponentResponse cr;

		cr = AgentMessageFactory.listSessionsResponse(lsr.jmsMessageId, lsr.id, config.getServerDn(),
				config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address,
				startTime, config.getProtocol().toString(),
				config.getProtocolPort(), config.getDomain(), desktopManager.getSessions(), config.getMaxSessions(),
				terminalServicesSupported, Version.getVersion(), LoadBalanceHandler.loadIndex.get(),
				LoadBalanceHandler.getLbPreference());
        jmsHandler.sendMessage(0, cr);
    }

	/**
	 * The broker receives its reply before the agent waits for startDone. The actual change, the
	 * reconfigure-done message and the AGENT_RECONFIGURED event follow once startup is complete.
	 */
	private void handleReconfigure(ReconfigureRequest rr) throws Exception {
		ComponentResponse cr;

		if (rr.isMqttRequest) {
			handleMqttReconfigure(rr);
			return;
		}

		log.info("Reconfiguring agent: " + config.getName() + " with new Pool dn: " + rr.newPoolDn + " and brokers: "
				+ rr.brokers);

		cr = AgentMessageFactory.reconfigureResponse(rr.jmsMessageId, rr.id, config.getServerDn(),
				config.getServerDnsName(), config.getServerPoolDn());
		jmsHandler.sendMessage(0, cr);
		
		// Waits without a limit, unlike the 20-second wait in processRequest.
		while (!startDone.get()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log.debug("Interrupted while sleeping for process reconfigure");
			}
		}

		// A non-null, empty serverDn means the broker unregistered this machine. A managed agent
		// ignores the rest of the request; an unmanaged one exits with 0, which runs the shutdown
		// hook and stop(). A null serverDn is treated as a normal reconfigure.
		if ((rr.serverDn != null) && rr.serverDn.isEmpty()) {
			log.info("Received unregister message from broker, shutting down");
			if (config.isManaged()) {
				log.info("handle reconfigure event for managed agent.");
				return;
			}
			System.exit(0);
		}
		reconfigDisconnectTimeout = rr.disconnectTimeout;
		log.info("reconfig disconnect timeout " + reconfigDisconnectTimeout);

		// config.reconfigure stores the new settings and reports whether the JMS connection must
		// change. A restart is attempted only when a handler exists and serverDn is non-empty.
		boolean needRestartJms = config.reconfigure(rr.asyncSessionSeconds, rr.brokerPublicKey, rr.msMode,
				rr.newPoolDn, rr.brokers, rr.disconnectTimeout, rr.emptySessionTimeout, rr.emptySessionLogoff,
				rr.preLaunchSessionTimeout, rr.maxSessions,
				rr.clientCipherSuites, rr.namedGrps, rr.thumbprintAlgos, rr.clientSigSchemes,
				rr.certSigAlgo, rr.preferredThumbprintAlgo, rr.clientProtocols, rr.noManagedCert);

		if (jmsHandler != null) {
			if (StringUtils.isEmpty(rr.serverDn) == false && needRestartJms) {
				// Fields missing from the request fall back to the stored config, so a partial
				// request does not blank msMode, the broker key or the async interval.
				String msMode = rr.msMode;
				if (msMode == null) {
					msMode = config.getMsMode().name();
				}
				String brokerPublicKey = rr.brokerPublicKey;
				if (brokerPublicKey == null) {
					brokerPublicKey = config.getBrokerPublicKeyAsString();
				}
				String asyncSessionSeconds = rr.asyncSessionSeconds;
				if (asyncSessionSeconds == null) {
					asyncSessionSeconds = String.valueOf(config.getAsyncSessionSeconds());
				}
				// The handler first tries to apply the change in place; only a false result tears
				// JMS down and builds it again.
				if (jmsHandler.reconfigure(config.getServerDn(), null, config.getServerPoolDn(), null, msMode,
						config.getIdentity().toString(), config.getPrivateKeyAsString(), brokerPublicKey,
						config.isManaged()?MANAGED_AGENT:UNMANAGED_AGENT, asyncSessionSeconds) == false) {
					log.info("Re-starting JMS Handling for " + config.getName());
					try {
						stopJms();
					} catch (Exception e) {
						log.error("Error shutting down JMS for desktop " + config.getName());
						if (log.isDebugEnabled()) {
							log.debug("Error shutting down JMS for desktop " + config.getName(), e);
						}
					}
					// Clears any pending interrupt on this thread before startJms, whose latch
					// awaits would otherwise throw InterruptedException at once.
					Thread.interrupted();

					try {
						startJms();
					} catch (Exception e) {
						log.error("Error starting JMS for " + config.getName());
						if (log.isDebugEnabled()) {
							log.debug("Error starting JMS for " + config.getName(), e);
						}
					}
				}
			}
		}

		// The done message is built after JMS may have been restarted, so jmsHandler is checked
		// again; if the restart failed it is null and nothing is sent.
		cr = AgentMessageFactory.reconfigureDoneMessage(localIpAddress, localIp6Address,
				config.getServerPoolDn(), rr.msMode, reconfigDisconnectTimeout, rr.brokerPublicKey,
				config.getBrokersAsString(), UNMANAGED_AGENT, config.getRemoteConfig());
		if (jmsHandler == null) {
			log.error("Failed to send message, JMS connection doesn't exist");
			return;
		}
		jmsHandler.sendMessage(1, cr);

		try {
			jmsHandler.sendEvent(AgentEventFactory.AgentEventType.AGENT_RECONFIGURED, config.getName(),
					config.getServerPoolDn(), config.getServerDn(), null);
		} catch (Exception e) {
			log.error("Failed to send AGENT_RECONFIGURED event", e);
		}
    }
	
	/**
	 * MQTT form of reconfigure. There is no startDone wait, no unregister handling and no
	 * transport restart. It applies load-balance settings when present, stores the remote
	 * settings, replies with a common response and publishes AGENT_RECONFIGURED.
	 */
	private void handleMqttReconfigure(ReconfigureRequest rr) {
		log.info("Reconfiguring agent: " + config.getName() + " with id: " + rr.id);
	
		reconfigDisconnectTimeout = rr.disconnectTimeout;
		log.info("Mqtt reconfig disconnect timeout " + reconfigDisconnectTimeout);

		// Load-balance settings are optional in an MQTT reconfigure and carry the request's own
		// change threshold.
		Optional.ofNullable(rr.lbs).ifPresent(lbs -> handleLbSettings(lbs, rr.changeThreshold));

		config.reconfigureToRemote(rr.disconnectTimeout, rr.emptySessionTimeout, rr.emptySessionLogoff,
				rr.preLaunchSessionTimeout, rr.maxSessions, rr.poolDisplayName, rr.eSURL,
				rr.productUsageSharingEnabled, rr.demConfigPath, rr.idleTimeout);
		
		if (isMqttConnected()) {
			mqttHandler.publishSessionResponse(AgentMqttMessageFactory.commonResponse(rr.id));
		} else {
			log.error("Failed to publish response, Mqtt connection doesn't exist");
		}

		sendMqttAgentEvent(AgentEventFactory.AgentEventType.AGENT_RECONFIGURED, null);
	}
	
	/**
	 * Replies first, then sleeps one second before running the power-off command, so the reply is
	 * handed to JMS before the halt starts. Failures of exec are only logged.
	 */
	private void handleShutDownVM(ShutDownRequest sdr) throws Exception {

		log.info("Received ShutDown Request:" + sdr);

        ComponentResponse cr;
        cr = AgentMessageFactory.shutDownResponse(sdr.jmsMessageId, sdr.id, config.getServerDn(),
        		config.getServerDnsName(), config.getServerPoolDn());
        jmsHandler.sendMessage(0, cr);

        try {
            Thread.sleep(1000);
            Runtime.getRuntime().exec(shutdownCommand);
        }
        catch(Throwable t) {
			log.error("Error starting monitor login user process." + t.getMessage());
        }
    }
	
	/**
	 * Sessions in the ConnectPending or Connected state make the machine busy, and the request is
	 * refused unless reset is true. A suspend leaves agentDisabled untouched and is refused if the
	 * agent is already disabled; any other request sets agentDisabled. Example: suspend=false,
	 * reset=false, no active sessions: agentDisabled becomes true and a disable response is sent.
	 */
	private void handleDisableRequest(DisableRequest dr) throws Exception {

		boolean forSuspend = Boolean.parseBoolean(dr.suspend);
		boolean reset = Boolean.parseBoolean(dr.reset);
		boolean hasActiveSessions = false;
		log.info("Received DisableRequest:" + dr);

		if (desktopManager != null) {
			List<Session> sessions = desktopManager.getSessions();
			for (Session session : sessions) {
				if (session.getState().equalsIgnoreCase("ConnectPending") ||
					session.getState().equalsIgnoreCase("Connected")) {
					hasActiveSessions = true;
					break;
				}
			}
		}

		if (!reset && hasActiveSessions) {
			log.info("Skip disable request, machine is busy");
			sendErrorResponse(dr.jmsMessageId, dr.id, "Machine is busy");
			return;
		}

		if (forSuspend && agentDisabled.get()) {
			log.info("Agent is already disabled, may not be resumed");
			sendErrorResponse(dr.jmsMessageId, dr.id, "Agent is already disabled, may not be resumed");
			return;
		}

		if (!forSuspend) {
			agentDisabled.set(true);
		}

		// With reset, the response is sent here only when there are no desktops or the request is
		// a suspend. A suspend reaching this point always has agentDisabled false, because a
		// disabled agent refused it above. The request then goes to
		// desktopManager.handleDisableRequest in every reset case.
		if (reset) {
			log.info("Logout to handle the disable request with reset true");
			if ((desktopManager.getDesktopCount() == 0) || (agentDisabled.get() == false)) {
				sendDisableResponse(dr.jmsMessageId, dr.id);
			}
			desktopManager.handleDisableRequest(dr);
			return;
		}

		sendDisableResponse(dr.jmsMessageId, dr.id);
	}

	/**
	 * Only clears the disabled flag, and no reply is sent. The next async notification then
	 * reports OK, or CUSTOMIZING while clone customization runs.
	 */
	private void handleEnableRequest(EnableRequest er) throws Exception {

		log.info("Received Enable Request:" + er);
		agentDisabled.set(false);
	}

	/**
	 * Settings pushed without a change threshold pass -1.
	 */
	private void handleLbSettings(CommonLBSettings lbs) {
		int changeThreshold = -1;
		handleLbSettings(lbs, changeThreshold);
	}

	/**
	 * Load balancing is skipped when isVADCInstalled() or singleton mode holds, unless the
	 * componentTest.enable property is true. The first accepted settings start the helpdesk
	 * plugin, and the GPU memory collector when configured, then create a LoadBalanceHandler on
	 * the shared timer at the configured interval. Later calls only update its thresholds.
	 */
	private void handleLbSettings(CommonLBSettings lbs, int changeThreshold) {
		if ((config.isVADCInstalled() || config.isSingletonMode()) &&
			!Boolean.parseBoolean(System.getProperty("componentTest.enable", "false"))) {
			return;
		}
		if (lbHandler == null) {
			if (HelpdeskPlugin.isStarted() == false) {
				HelpdeskPlugin.start();
			}
			if (config.getLbNvidiaGPUMemoryUsageEnable()) {
				HelpdeskPlugin.startvGPUMemoryCollector();
			}
			
			lbHandler = new LoadBalanceHandler(this, config);
			lbHandler.start(serviceSharedTimer,
					config.getLbPoolInterval());
		}

		lbHandler.setLbSettings(lbs.useCustomScript,
				lbs.includeSessionCount, lbs.cpuThreshold,
				lbs.memThreshold, lbs.diskReadLatencyThreshold,
				lbs.diskWriteLatencyThreshold, lbs.diskQueueLenThreshold, changeThreshold);
	}

	/**
	 * Both log-level requests use LogLevelHandler and share one reply path. logLevelHandler is
	 * assigned late in start(), so these rely on processRequest dropping JMS requests until
	 * startDone is set.
	 */
	private void handleGetAgentLogLevelRequest(GetAgentLogLevelRequest request) throws Exception {

		log.info("Received GetAgentLogLevelRequest: " + request);
		String response = logLevelHandler.getFeatureLogLevels();
		handleAgentLogLevelResponse(request.jmsMessageId, request.id, response);
	}

	private void handleSetAgentLogLevelRequest(SetAgentLogLevelRequest request) throws Exception {

		log.info("Received SetAgentLogLevelRequest: " + request);
		String response = logLevelHandler.setFeatureLogLevels(request.reset, request.feature, request.logLevel);
		handleAgentLogLevelResponse(request.jmsMessageId, request.id, response);
	}

	/**
	 * A result beginning with <lastModifiedTime> is sent as feature data. Any other text,
	 * including null, is sent as the message of a fundamental error response, which itself goes
	 * over MQTT when that is the transport.
	 */
	private void handleAgentLogLevelResponse(String jmsMessageId, String requestId, String response) throws Exception {

		ComponentResponse cr;

		if (StringUtils.startsWith(response, "<lastModifiedTime>") == false) {
			log.debug("Send error response: " + response + ", jmsMessageId " + jmsMessageId + ", requestId " + requestId);
			sendErrorResponse(jmsMessageId, requestId, response);
			return;
		}

		cr = AgentMessageFactory.featureDataResponse(jmsMessageId, requestId, config.getServerDn(),
				config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address, response);
		jmsHandler.sendMessage(0, cr);
	}

	/**
	 * Errors go back inside a normal helpdesk response as <ERROR> text, not as an error response.
	 * This happens when helpdesk is disabled, or when no desktop or helpdesk handler is found for
	 * the SESSIONID parameter.
	 */
	private void handleHelpdeskRequest(HelpdeskRequest hdr) throws Exception {

		log.info("Received Helpdesk Request:" + hdr);

		ComponentResponse cr;
		String response = null;
		HelpdeskHandler helpdeskHandler = null;
		if (!config.isHelpDeskEnabled()) {
			log.info("No support helpdesk operation");
			response = "<ERROR>Not enable helpdesk feature</ERROR>";
		} else {
			String sessionId = hdr.params.get("SESSIONID");
			DesktopHandler desktopHandler = desktopManager.findDesktopBySessionId(sessionId);
			if (desktopHandler != null) {
				helpdeskHandler = desktopHandler.getHelpdeskHandler();
			}
			if (helpdeskHandler == null) {
				log.warn("Failed to get helpdeskHandler for sessionId " + sessionId);
				response = "<ERROR>Failed to get helpdeskHandler for sessionId " + sessionId + "</ERROR>";
			} else {
				response = helpdeskHandler.handleRequest(hdr.params);
			}
		}

		cr = AgentMessageFactory.helpdeskResponse(hdr.jmsMessageId, hdr.id, config.getServerDn(),
				config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address, response);
		jmsHandler.sendMessage(0, cr);
	}

    /**
     * Entry point for broker requests from both transports. Load-balance pushes are applied at
     * once. JMS requests are otherwise gated on startDone, while MQTT requests skip that check.
     * The rest are matched by type in the order below and handed to the desktop manager or a local
     * handler; unknown types are logged and ignored.
     */
    public void processRequest(BrokerAgentRequest request) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug(config.getName() + " received: " + request);
		}

		if (request instanceof PushLBSettings) {
			PushLBSettings pushLBSettings = (PushLBSettings)request;
			handleLbSettings(pushLBSettings.lbs);
			return;
		}

		// JMS start-session and reconfigure requests wait up to 20 one-second sleeps for startDone
		// (count runs from 0 to 19). Any JMS request still facing an incomplete startup is dropped
		// without a reply.
		if (!request.isMqttRequest) {
			if (request instanceof StartSessionRequest || request instanceof ReconfigureRequest) {
				int count = 0;
				while (!startDone.get() && count++ < 20) {
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						log.debug("Interrupted while sleeping for agent startup");
					}
				}
			}

			if (!startDone.get()) {
				log.error("=== CRITICAL: Agent startup incomplete - startDone flag is still false ===");
				log.error("Failed to handle jms request - agent initialization did not complete in time");
				log.error("This indicates the agent startup thread is stuck or failed to complete");
				log.error("Agent is stopping now - check logs above for initialization errors");
				return;
			}
		}

		if (request instanceof StartSessionRequest) {
			StartSessionRequest ssr = (StartSessionRequest) request;
			desktopManager.handleStartSession(ssr);
		} else if (request instanceof DisconnectSessionRequest) {
        	DisconnectSessionRequest dsr = (DisconnectSessionRequest)request;
        	desktopManager.handleDisconnectSession(dsr);
		} else if (request instanceof ReconfigureRequest) {
			ReconfigureRequest rr = (ReconfigureRequest) request;
			handleReconfigure(rr);
		} else if (request instanceof LogoutSessionRequest) {
			LogoutSessionRequest lsr = (LogoutSessionRequest) request;
			desktopManager.handleLogoutSession(lsr);
		} else if (request instanceof KillSessionRequest) {
			KillSessionRequest lsr = (KillSessionRequest) request;
			desktopManager.handleKillSession(lsr);
		}  else if (request instanceof ListSessionsRequest) {
			ListSessionsRequest lsr = (ListSessionsRequest) request;
			handleListSessions(lsr);
		} else if (request instanceof MessageBoxRequest) {
			MessageBoxRequest messageBoxRequest = (MessageBoxRequest) request;
			desktopManager.handleMessageBox(messageBoxRequest);
		} else if (request instanceof LockAcknowledgeRequest) {
			LockAcknowledgeRequest lar = (LockAcknowledgeRequest) request;
			desktopManager.handleLockAcknowledge(lar);
		} else if (request instanceof ShutDownRequest) {
			ShutDownRequest sdr = (ShutDownRequest) request;
			handleShutDownVM(sdr);
		} else if (request instanceof DisableRequest) {
        	DisableRequest dr = (DisableRequest) request;
			handleDisableRequest(dr);
		} else if (request instanceof EnableRequest) {
        	EnableRequest er = (EnableRequest) request;
			handleEnableRequest(er);
		} else if (request instanceof ListApplicationsRequest) {
			// Listing and verifying run the app scanner synchronously, with a 20-second limit, so
			// each runs on its own thread. Both handlers synchronize on the agent, so two such
			// requests are served one after another. Their exceptions are only logged at debug
			// level.
			final ListApplicationsRequest lar = (ListApplicationsRequest) request;
			Thread handleListApplications = new Thread() {
				@Override
				public void run() {
					try {
						handleListApplications(lar);
					} catch (Exception ex) {
						log.debug("Caught Exception:" + ex);
					}
				}
			};
			handleListApplications.start();
		} else if (request instanceof VerifyApplicationsRequest) {
			final VerifyApplicationsRequest var = (VerifyApplicationsRequest) request;
			Thread handleVerifyApplications = new Thread() {
				@Override
				public void run() {
					try {
						handleVerifyApplications(var);
					} catch (Exception ex) {
						log.debug("Caught Exception:" + ex);
					}
				}
			};
			handleVerifyApplications.start();
		} else if (request instanceof GetIconsRequest) {
			GetIconsRequest gir = (GetIconsRequest) request;
			handleGetIcon(gir);
		} else if (request instanceof GetIconsForFileRequest) {
			GetIconsForFileRequest giffr = (GetIconsForFileRequest) request;
			handleGetIconsForFile(giffr);
		} else if (request instanceof StartProcessRequest) {
			StartProcessRequest spr = (StartProcessRequest) request;
			desktopManager.handleStartProcess(spr);
		} else if (request instanceof ConfigureSessionRequest) {
			ConfigureSessionRequest csr = (ConfigureSessionRequest) request;
			desktopManager.handleConfigureSession(csr);
		} else if (request instanceof HelpdeskRequest) {
			HelpdeskRequest hdr = (HelpdeskRequest) request;
			StandaloneAgent.this.handleHelpdeskRequest(hdr);
		} else if (request instanceof SetProfilerDataRequest) {
			// Set up profiler data - Not supported
        	return;
		} else if (request instanceof StoreSessionCertificateRequest) {
			StoreSessionCertificateRequest scr = (StoreSessionCertificateRequest) request;
			desktopManager.handleStoreSessionCertificateRequest(scr);
		} else if (request instanceof LookupAccountInfoResponse) {
			LookupAccountInfoResponse lkr = (LookupAccountInfoResponse) request;
			desktopManager.handleLookupAccountResponse(lkr);
		} else if (request instanceof StartShadowSessionRequest) {
			StartShadowSessionRequest sssr = (StartShadowSessionRequest) request;
			desktopManager.handleStartShadowSessionRequest(sssr);
		} else if (request instanceof GetAgentLogLevelRequest) {
			GetAgentLogLevelRequest req = (GetAgentLogLevelRequest) request;
			handleGetAgentLogLevelRequest(req);
		} else if (request instanceof SetAgentLogLevelRequest) {
			SetAgentLogLevelRequest req = (SetAgentLogLevelRequest)request;
			handleSetAgentLogLevelRequest(req);
		} else {
			log.error("Unsupported message type received:" + request);
		}
    }

    /**
     * Called when clone customization finishes. A failure sends the cloned-machine deletion
     * messages; success re-sends the async notification, which no longer reports CUSTOMIZING once
     * the handler has stopped running.
     */
    @Override
	public void CustomizeClonedMachineCompletedNotify(boolean isCustomizeClonedMachineFailed) throws Exception {
		if (isCustomizeClonedMachineFailed) {
			deleteClonedMachine();
		} else {
			sendAsyncNotification();
		}
	}

    /**
     * The old address is kept when the new one is null or empty. The comparison ignores case, so
     * the same IPv6 address in different letter case is not a change. Child processes already
     * launched keep the addresses they were given.
     */
    @Override
	public void networkChangedNotify(String newIpAddr, String newIpV6Addr) {
		if (newIpAddr != null && !newIpAddr.isEmpty() && !newIpAddr.equalsIgnoreCase(StandaloneAgent.localIpAddress)) {
			log.info("Handling network changed event, change the local ip from "
					+ StandaloneAgent.localIpAddress + " to " + newIpAddr);
			StandaloneAgent.localIpAddress = newIpAddr;
		}
		if (StringUtils.isNotEmpty(newIpV6Addr) && !newIpV6Addr.equalsIgnoreCase(StandaloneAgent.localIp6Address)) {
			log.info("Handling network changed event, change the local ipv6 from "
					+ StandaloneAgent.localIp6Address + " to " + newIpV6Addr);
			StandaloneAgent.localIp6Address = newIpV6Addr;
		}
	}

	/**
	 * Lock notifications carry the full current session list, or null when no desktop manager
	 * exists yet.
	 */
	public void sendLockNotification(Session session, String lockId) {
		if (jmsHandler == null) {
			log.warn("Failed to send lock notification message, JMS connection doesn't exist");
			return;
		}

		log.info("Send lock notification message with lock id: " + lockId);
		List<Session> sessions = (desktopManager == null) ? null : desktopManager.getSessions();
		ComponentResponse cr = AgentMessageFactory.sessionLockedMessage(
				localIpAddress, localIp6Address, config.getServerPoolDn(),
				session, sessions, UNMANAGED_AGENT, lockId);
		jmsHandler.sendMessage(1, cr);
	}

	/**
	 * Sends a collaboration account lookup tagged with msgId and the session id. It is dropped
	 * with a warning when JMS is down and has no MQTT form here.
	 */
	public void sendLookupAccountInfo(Session session, String account, String msgId) {
		if (jmsHandler == null) {
			log.warn("Failed to send LookupAccountInfo message, JMS connection doesn't exist");
			return;
		}

		log.info("Send LookupAccountInfo message for: " + account + " No." + msgId);
		ComponentResponse cr = AgentMessageFactory.lookupAccountInfoMessage("Collab_LookupAccountInfo",
				config.getServerDn(), config.getServerDnsName(), config.getServerPoolDn(),
				localIpAddress, localIp6Address, UNMANAGED_AGENT,
				session, msgId, session.getSessionID(), "20", account);

		jmsHandler.sendMessage(1, cr);
	}

	/**
	 * The owner's user name is left out once the session has ended. The shadow connection count
	 * passed in is sent alongside the session's own count.
	 */
	public void sendCollaborationStateChange(Session session, String shadowSessionConnectCnt, boolean sessionEnded) {
		if (jmsHandler == null) {
			log.warn("Failed to send CollaborationStateChange message, JMS connection doesn't exist");
			return;
		}

		log.info("Send CollaborationStateChange message");
		String ownerFullName = sessionEnded == true ? null : session.getUsername();
		ComponentResponse cr = AgentMessageFactory.collaborationStateChangeMessage(localIpAddress, localIp6Address,
				config.getServerPoolDn(), session, session.getShadowSessionConnectedCount(),
				ownerFullName, UNMANAGED_AGENT, session.getSessionID(),
				session.getShadowSessionId(), shadowSessionConnectCnt, session.getShadowSessionAllowedUserSids());

		jmsHandler.sendMessage(1, cr);
	}

	/**
	 * Reuses the start-session reply for a shadow session, wrapping its auth token the same way as
	 * a normal session token.
	 */
	public void sendStartShadowSessionResponse(ShadowSession session,
											   String jmsMsgId, String sssrId, String sessionGuid) {
		log.info("Send sendStartShadowSessionResponse message");
		ComponentResponse cr = AgentMessageFactory.startSessionResponse(jmsMsgId,
				config.getServerDn(), config.getServerDnsName(), config.getServerPoolDn(), sssrId, localIpAddress, localIp6Address,
				config.getProtocolPort(), config.getProtocol().toString(), config.getName(),
				generateBlastServerToken(session.getvAuthToken()), sessionGuid);
		jmsHandler.sendMessage(0, cr);
	}

	/**
	 * Returns null when the file cannot be read or parsed.
	 */
	private X509Certificate readX509CertFromFile(String certPath) {
		X509Certificate cert = null;
		Path path = Paths.get(certPath);
		try {
			cert = StandaloneAgent.readCertificateFromFile(path);
			return cert;
		} catch (IOException e) {
			log.error("Failed to read certificate: " + config.getCertificatePath());
			if (log.isDebugEnabled()) {
				log.debug("Failed to read certificate: " + config.getCertificatePath(), e);
			}
		}
		return null;
	}

	/**
	 * Loads the key pair stored under alias "blast" in the keystore file, copies the certificate
	 * and private key into the user keyring under the configured names with the permission mask
	 * above, and returns the certificate. Returns null when the file is missing, the keyrings
	 * cannot be initialised, or the alias has no certificate. Any exception in the keyring steps
	 * revokes both entries, so no half-installed pair remains.
	 */
	private X509Certificate LoadBlastX509CertFromKeystore() {
		// KEY_USR_ALL permissions for the keys added to the keyrings
		long keyMask = 0x003f0000L;
		String keystorePath = config.getBlastKeystorePath();
		String alias = "blast";
		X509Certificate cert = null;
		File keyStoreFile = new File(keystorePath);
		if (keyStoreFile.exists() && keyStoreFile.isFile()) {
			// Initialize the keyrings
			if (!LinuxUtilities.init_keyrings()) {
				log.error("Faild to init keyrings");
				return null;
			}

			try {
				FileBasedCertificateManager.ICertificateUtils certificateUtiles = CertificateUtilsForLinuxAgent.getInstance();

				KeyStore ks = certificateUtiles.readKeyStoreFromFile(keyStoreFile.toPath(), config.getJmsKeystorePassword());
				if (ks == null || !certificateUtiles.hasCertificate(ks, alias)) {
					log.error("The Blast keystore " + keystorePath+" doesn't exist or have certificate");
					return null;
				}

				KeyPair kp = certificateUtiles.getKeyPairFromKeyStore(ks, alias, config.getJmsKeystorePassword());
				PrivateKey key = kp.getPrivate();
				Certificate[] certs = certificateUtiles.getCertificatesFromKeystore(ks, alias);

				// Each value is first converted to its string form and then Base64-encoded once
				// more before it is stored.
				String encodedKey = Utils.privateKeyToString(key);
				encodedKey = Base64.getEncoder().encodeToString(encodedKey.getBytes());

				// Only the first certificate of the alias chain is stored and returned.
				String encodedCert = Utils.certToString(certs[0]);
				encodedCert = Base64.getEncoder().encodeToString(encodedCert.getBytes());

				if (!LinuxUtilities.add_key("user", config.getSslCertName(), encodedCert)) {
					throw new Exception("Faild to add blast certificate to keyrings");
				}
				if (!LinuxUtilities.keyctl_setperm("user", config.getSslCertName(), keyMask)) {
					throw new Exception("Faild to set blast certificate permission to keyrings");
				}

				if (!LinuxUtilities.add_key("user", config.getSslKeyName(), encodedKey)) {
					throw new Exception("Faild to add blast key to keyrings");
				}
				if (!LinuxUtilities.keyctl_setperm("user", config.getSslKeyName(), keyMask)) {
					throw new Exception("Faild to set blast key permission to keyrings");
				}

				cert = (X509Certificate)certs[0];
				log.info("Success to load blast ssl certificate from linux keyrings");
			} catch(Exception e) {
				log.error("Failed to load blast ssl certificate from linux keyrings: " + e.getMessage());
				LinuxUtilities.keyctl_revoke("user", config.getSslCertName());
				LinuxUtilities.keyctl_revoke("user", config.getSslKeyName());
			}
			return cert;
		} else {
			if (log.isTraceEnabled()) {
				log.trace("The Blast keystore " + keystorePath+" doesn't exist");
			}
		}
		return null;
	}

	/**
	 * Returns null, after logging, when the digest cannot be computed.
	 */
	private String readThumbprint(X509Certificate cert, Thumbprint.Algorithm algorithm) {
		Thumbprint tp = null;
		try {
			tp = SslUtils.generateThumbprint(cert, algorithm);
			if (log.isDebugEnabled()) {
				log.debug("Read thumbprint: " + tp);
			}

			return tp.getThumbprint();
		} catch (Exception ex) {
			log.error("Failed to generate Thumbprint: " + ex.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("Failed to generate Thumbprint: " + ex.getMessage(), ex);
			}
		}
		return null;
	}

	/**
	 * Prefers the keystore-and-keyring source and falls back to the certificate file. The keyrings
	 * flag is true only when the keystore produced a certificate.
	 */
	private boolean prepareBlastCertificate() {
		X509Certificate cert = null;
		cert = LoadBlastX509CertFromKeystore();
		if (cert == null) {
			cert = readX509CertFromFile(config.getCertificatePath());
			config.setKeyringsFlag(false);
		} else {
			config.setKeyringsFlag(true);
		}

		return prepareThumbprints(cert);
	}

	/**
	 * Computes a thumbprint for each digest SslUtils currently enables, and succeeds if at least
	 * one is non-empty. Example: with only SHA-256 and SHA-384 enabled and SHA-384 failing,
	 * thumbprint256 is set, the others stay null, and the method returns true. A null certificate
	 * fails at once.
	 */
	private boolean prepareThumbprints(X509Certificate cert) {

		if (cert == null) {
			log.error("Failed to read certificate " + config.getCertificatePath());
			return false;
		}
		if (SslUtils.getThumbprintAlgorithms().contains(Thumbprint.Algorithm.SHA_1)) {
			thumbprint = readThumbprint(cert, Thumbprint.Algorithm.SHA_1);
			if (thumbprint == null) {
				log.error("Failed to generate thumbprint for certificate " + config.getCertificatePath());
			}
		}
		if (SslUtils.getThumbprintAlgorithms().contains(Thumbprint.Algorithm.SHA_256)) {
			thumbprint256 = readThumbprint(cert, Thumbprint.Algorithm.SHA_256);
			if (thumbprint256 == null) {
				log.error("Failed to generate thumbprint256 for certificate " + config.getCertificatePath());
			}
		}
		if (SslUtils.getThumbprintAlgorithms().contains(Thumbprint.Algorithm.SHA_384)) {
			thumbprint384 = readThumbprint(cert, Thumbprint.Algorithm.SHA_384);
			if (thumbprint384 == null) {
				log.error("Failed to generate thumbprint384 for certificate " + config.getCertificatePath());
			}
		}
		if (SslUtils.getThumbprintAlgorithms().contains(Thumbprint.Algorithm.SHA_512)) {
			thumbprint512 = readThumbprint(cert, Thumbprint.Algorithm.SHA_512);
			if (thumbprint512 == null) {
				log.error("Failed to generate thumbprint512 for certificate " + config.getCertificatePath());
			}
		}

		if (StringUtils.isEmpty(thumbprint) && StringUtils.isEmpty(thumbprint256) &&
				StringUtils.isEmpty(thumbprint384) && StringUtils.isEmpty(thumbprint512)) {
			log.error("All the thumbprints of " + config.getCertificatePath() + "is invalid.");
			return false;
		}

		return true;
	}

	/**
	 * True only when USB is installed and either UEM or local USB is enabled; the value is
	 * reported in async notifications.
	 */
	public boolean isUsbOverVirtualChannel() {
		return config.isUsbInst() && (config.getUEMEnable() || config.isUSBLocalEnable());
	}

	public boolean isAgentDisabled() {
		return agentDisabled.get();
	}

	/**
	 * Builds the agent status report: one protocol-to-port entry; an XML fragment carrying the USB
	 * virtual channel flag and, in singleton mode, remote app support; and an error code in which
	 * DISABLED beats CUSTOMIZING, which beats OK. Under MQTT it publishes the text as a session
	 * report; otherwise it wraps the text in a JMS notification. Throws if the protocol port
	 * cannot be read.
	 */
	public void sendAsyncNotification() throws Exception {
		HashMap<String, Integer> protoMap = new HashMap<String, Integer>();
		protoMap.put(config.getProtocol().toString(), getProtocolPort());

		String agentType = config.isManaged() ? MANAGED_AGENT : UNMANAGED_AGENT;
		StringBuilder additionalXml = new StringBuilder("   <USBVIRTUALCHANNELENABLED>");
		additionalXml.append(isUsbOverVirtualChannel());
		additionalXml.append("</USBVIRTUALCHANNELENABLED>");
		if (config.isSingletonMode()) {
			additionalXml.append("<VDIAPPMODESUPPORTED>" + config.supportRemoteApp() + "</VDIAPPMODESUPPORTED>");
		}

		AgentResponseCodes.AgentErrorCode errorCode = AgentResponseCodes.AgentErrorCode.AGENT_ERR_OK;
		if (agentDisabled.get()) {
			errorCode = AgentResponseCodes.AgentErrorCode.AGENT_ERR_DISABLED;
		} else if (config.getUseSVI() && customizeClonedMachineHandler != null &&
				customizeClonedMachineHandler.IsRunning()) {
			errorCode = AgentResponseCodes.AgentErrorCode.AGENT_ERR_CUSTOMIZING;
		}

		if (mqttEnabled()) {
			String message = AgentMqttMessageFactory.asyncNotificationMessage(startTime,
					config.getServerDnsName(), protoMap, config.getDomain(),
					desktopManager.getSessions(), config.getMaxSessions(),
					terminalServicesSupported, config.getAgentBuildVersion(),
					config.getAgentBuildNum(), config.getPlatform(),
					config.getOsVersionMajor(), config.getOsVersionMinor(),
					LoadBalanceHandler.loadIndex.get(), LoadBalanceHandler.getLbPreference(),
					errorCode, additionalXml);
			if (StringUtils.isNotEmpty(message)) {
				if (isMqttConnected()) {
					mqttHandler.publishSessionReport(message);
				} else {
					log.error("Failed to publish report, Mqtt connection doesn't exist");
				}
			}
			return;
		}

		StringBuilder sb = AgentMessageFactory.asynchronousNotificationMessageText(config.getServerDn(),
				config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address,
				startTime, protoMap, config.getDomain(), desktopManager.getSessions(), agentType,
				config.getMaxSessions(), terminalServicesSupported, config.getAgentBuildVersion(),
				config.getAgentBuildNum(), config.getPlatform(), config.getOsVersionMajor(),
				config.getOsVersionMinor(), LoadBalanceHandler.loadIndex.get(), LoadBalanceHandler.getLbPreference(),
				errorCode, additionalXml);
		if (log.isDebugEnabled()) {
			log.debug("The asynchronousNotification message is: " + sb);
		}
		ComponentResponse cr = AgentMessageFactory.asynchronousNotificationMessage(config.getServerPoolDn(),
				localIpAddress, localIp6Address, agentType, sb.toString());

		if (jmsHandler != null) {
			jmsHandler.sendMessage(1, cr);
		} else {
			log.error("Failed to send message, JMS connection doesn't exist");
		}
	}

	/**
	 * Turns a desktop event into the matching broker message; under MQTT it delegates and returns.
	 * The session list is the desktop manager's full list, or null before one exists. An unknown
	 * type throws before anything is sent, and a missing JMS handler only logs.
	 */
	public void sendDesktopControlNotification(DesktopControlNotificationType t, Session session) throws Exception {
		if (mqttEnabled()) {
			sendMqttDesktopControlNotification(t, session);
			return;
		}

		String agentType = MANAGED_AGENT;
		if (config != null) {
			agentType = config.isManaged() ? MANAGED_AGENT : UNMANAGED_AGENT;
		} else {
			log.info("config is null.");
		}

		List<Session> sessions = (desktopManager == null) ? null : desktopManager.getSessions();
		ComponentResponse cr;
		log.info("-----SVI State: " + config.getSviState() + " USE SVI: " + config.getUseSVI());
		switch (t) {
			// For CONNECTED and STARTUP, an SVI state of true is sent as "0" and false as "1".
			case CONNECTED:
				cr = AgentMessageFactory.sessionConnectedMessage(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), session, sessions, agentType,
						config.getSviState() ? "0" : "1",
						config.getUseSVI());
				break;
			case DISCONNECTED:
				cr = AgentMessageFactory.sessionDisconnectedMessage(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), session, sessions, agentType);
				break;
			case SESSION_ENDED:
				cr = AgentMessageFactory.sessionEndedMessage(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), session, sessions, agentType);
				break;
			case SESSION_EXPIRED:
				cr = AgentMessageFactory.sessionExpiredMessage(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), session, sessions, agentType);
				break;
			case SESSION_PENDING:
				cr = AgentMessageFactory.sessionPendingMessage(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), session, sessions, agentType);
				break;
			case LB_EFFECTIVE_LOAD:
				cr = AgentMessageFactory.effectiveLoadMessage(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), agentType,
						Integer.toString(LoadBalanceHandler.loadIndex.get()));
				break;
			case SHUTDOWN:
				cr = AgentMessageFactory.shutdownMessage(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), agentType);
				break;
			case STARTUP:
				// A pool member with no stored disconnect timeout first writes "0" to the config
				// file, before the startup message reads the timeout.
				if (config.getServerPoolDn() != null && !config.getServerPoolDn().isEmpty() &&
						config.getDisconnectTimeout() == null) {
					config.syncDisconnectTimeoutToFile("0");
				}
				cr = AgentMessageFactory.startupMessage(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), config.getMsMode().toString(),
						config.getDisconnectTimeout(),
						config.getBrokerPublicKeyAsString(),
						config.getBrokersAsString(), agentType,
						config.getSviState() ? "0" : "1",
						config.getUseSVI(), !config.isSingletonMode(), config.getRemoteConfig());
				break;
			default:
				throw new Exception("Unknown Desktop Control Notification type:" + t);
		}
		if (jmsHandler != null) {
			jmsHandler.sendMessage(1, cr);
		} else {
			log.error("Failed to send message, JMS connection doesn't exist");
		}
	}

	/**
	 * MQTT form of the notifications. Session events go out through publishSessionStatus and the
	 * load index through publishDesktopNotify. SHUTDOWN and STARTUP have no case here and reach
	 * the default branch, which throws.
	 */
	public void sendMqttDesktopControlNotification(DesktopControlNotificationType t, Session session) throws Exception {
		String message = null;
		String status = null;

		List<Session> sessions = (desktopManager == null) ? null : desktopManager.getSessions();
		switch (t) {
			case CONNECTED:
				status = AgentMqttMessageFactory.sessionConnectedResponse(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), session, sessions);
				break;
			case DISCONNECTED:
				status = AgentMqttMessageFactory.sessionDisconnectedMessage(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), session, sessions);
				break;
			case SESSION_ENDED:
				status = AgentMqttMessageFactory.sessionEndedMessage(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), session, sessions);
				break;
			case SESSION_EXPIRED:
				status = AgentMqttMessageFactory.sessionExpiredMessage(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), session, sessions);
				break;
			case SESSION_PENDING:
				status = AgentMqttMessageFactory.sessionPendingMessage(
						localIpAddress, localIp6Address,
						config.getServerPoolDn(), session, sessions);
				break;
			case LB_EFFECTIVE_LOAD:
				message = AgentMqttMessageFactory.lbLoadIndexMessage(
						Integer.toString(LoadBalanceHandler.loadIndex.get()));
				if (isMqttConnected()) {
					mqttHandler.publishDesktopNotify(message);
				} else {
					log.error("Failed to publish notify, Mqtt connection doesn't exist");
				}
				return;
			default:
				throw new Exception("Unknown Desktop Control Notification type:" + t);
		}
		if (isMqttConnected()) {
			mqttHandler.publishSessionStatus(status);
		} else {
			log.error("Failed to publish status, Mqtt connection doesn't exist");
		}
	}

	/**
	 * The JMS reply helpers below share one pattern: build the ComponentResponse from config
	 * identity and the current addresses, send it with 0 when a handler exists, or log and drop
	 * it. Their MQTT counterparts publish a string through publishSessionResponse only while
	 * connected.
	 */
	public void sendDisconnectSessionResponse(String jmsMsgId, String id) {
        ComponentResponse cr = AgentMessageFactory.disconnectSessionResponse(jmsMsgId, id,
        		config.getServerDn(), config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address);
        if (jmsHandler != null) {
            jmsHandler.sendMessage(0, cr);
        } else {
            log.error("Failed to send message, JMS connection doesn't exist");
        }
    }

	public void sendMqttDisconnectSessionResponse(String id, String dSpecId) {
		String cr = AgentMqttMessageFactory.disconnectSessionResponse(id, dSpecId);
		if (isMqttConnected()) {
			mqttHandler.publishSessionResponse(cr);
		} else {
			log.error("Failed to publish response, Mqtt connection doesn't exist");
		}
	}

    /**
     * Routes by transport. Under MQTT the JMS message id is ignored, and only the request id and
     * the text are published.
     */
    public void sendErrorResponse(String jmsMsgId, String id, String errorMessage) {
		if (mqttEnabled()) {
			sendMqttErrorResponse(id, errorMessage);
			return;
		}

		ComponentResponse cr = AgentMessageFactory.fundamentalErrorResponse(jmsMsgId, id, errorMessage);
        if (jmsHandler != null) {
            jmsHandler.sendMessage(0, cr);
        } else {
            log.error("Failed to send message, JMS connection doesn't exist");
        }
    }

	public void sendMqttErrorResponse(String id, String errorMessage) {
		String er = AgentMqttMessageFactory.fundamentalErrorResponse(id, errorMessage);
		if (isMqttConnected()) {
			mqttHandler.publishSessionResponse(er);
		} else {
			log.error("Failed to publish response, Mqtt connection doesn't exist");
		}
	}

	public void sendMqttDisconnectErrorResponse(String id, String dSpecId, String errorText) {
		String er = AgentMqttMessageFactory.disconnectErrorResponse(id, dSpecId, errorText);
		if (isMqttConnected()) {
			mqttHandler.publishSessionResponse(er);
		} else {
			log.error("Failed to publish response, Mqtt connection doesn't exist");
		}
	}
	
	public void sendSessionLockedErrorResponse(String jmsMsgId, String id, String errorMessage) {
        ComponentResponse cr = AgentMessageFactory.sessionLockedErrorResponse(jmsMsgId, id, errorMessage);

        if (jmsHandler != null) {
            jmsHandler.sendMessage(0, cr);
        } else {
            log.error("Failed to send message, JMS connection doesn't exist");
        }
    }

	public void sendMqttSessionLockedErrorResponse(String id, String errorMessage) {
		String er = AgentMqttMessageFactory.sessionLockedErrorResponse(id, errorMessage);
		if (isMqttConnected()) {
			mqttHandler.publishSessionResponse(er);
		} else {
			log.error("Failed to publish response, Mqtt connection doesn't exist");
		}
	}

    /**
     * Error reply with a typed error code. Unlike the string overload, it goes to JMS whatever the
     * transport is.
     */
    public void sendErrorResponse(String jmsMsgId, String id, AgentResponseCodes.AgentErrorCode errorCode) {
        ComponentResponse cr = AgentMessageFactory.errorResponse(jmsMsgId, id,
        		config.getServerDn(), config.getServerDnsName(), config.getServerPoolDn(), errorCode);
        if (jmsHandler != null) {
            jmsHandler.sendMessage(0, cr);
        } else {
            log.error("Failed to send message, JMS connection doesn't exist");
        }
    }
    
    public void sendLogoutSessionResponse(String jmsMsgId, String id) {
        ComponentResponse cr = AgentMessageFactory.logoutSessionResponse(jmsMsgId, id,
        		config.getServerDn(), config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address);
        if (jmsHandler != null) {
            jmsHandler.sendMessage(0, cr);
        } else {
            log.error("Failed to send message, JMS connection doesn't exist");
        }
    }

    public void sendKillSessionResponse(String jmsMsgId, String id) {
        ComponentResponse cr = AgentMessageFactory.killSessionResponse(jmsMsgId, id,
        		config.getServerDn(), config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address);
        if (jmsHandler != null) {
            jmsHandler.sendMessage(0, cr);
        } else {
            log.error("Failed to send message, JMS connection doesn't exist");
        }
    }

	public void sendMqttKillSessionResponse(String id, String userDN, String dSpecId) {
		String cr = AgentMqttMessageFactory.killSessionResponse(id, userDN, dSpecId);
		if (isMqttConnected()) {
			mqttHandler.publishSessionResponse(cr);
		} else {
			log.error("Failed to publish response, Mqtt connection doesn't exist");
		}
	}

    public void sendDisableResponse(String jmsMsgId, String id) {
        ComponentResponse cr = AgentMessageFactory.disableResponse(jmsMsgId, id,
        		config.getServerDn(), config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address);
        if (jmsHandler != null) {
            jmsHandler.sendMessage(0, cr);
        } else {
            log.error("Failed to send message, JMS connection doesn't exist");
        }
    }

	/**
	 * Variant whose caller supplies every field, including an already formed server token. The
	 * other overload takes them from config and wraps the token with generateBlastServerToken.
	 */
	public void sendStartSessionResponse(String jmsMsgId, String serverDn, String dnsName, String poolDn,  String id, String ipAddress, String ip6Address,
			int protocolPort, String protocolName, String vmName, String serverToken, String sessionGuid) {

        ComponentResponse cr = AgentMessageFactory.startSessionResponse(jmsMsgId,
        		serverDn, dnsName, poolDn, id, ipAddress, ip6Address,
                protocolPort, protocolName, vmName, serverToken, sessionGuid);
		if (jmsHandler != null) {
			jmsHandler.sendMessage(0, cr);
		} else {
			log.error("Failed to send message, JMS connection doesn't exist");
		}
	}

	public void sendStartSessionResponse(String jmsMsgId, String id, String serverToken, String sessionGuid, Map<String, String> certData) {

		ComponentResponse cr = AgentMessageFactory.startSessionResponse(jmsMsgId,
				config.getServerDn(), config.getServerDnsName(), config.getServerPoolDn(), id, localIpAddress, localIp6Address,
				config.getProtocolPort(), config.getProtocol().toString(), config.getName(),
				generateBlastServerToken(serverToken), sessionGuid, null, null, certData);
		if (jmsHandler != null) {
            jmsHandler.sendMessage(0, cr);
        } else {
            log.error("Failed to send message, JMS connection doesn't exist");
        }
    }

	/**
	 * The MQTT reply carries both the raw server token and the wrapped token from
	 * generateBlastServerToken, together with the certificate and session context maps.
	 */
	public void sendMqttStartSessionResponse(String id, String serverToken, String sessionGuid,
			Map<String, String> certData, Map<String, String> sessionCtx) {

		String cr = AgentMqttMessageFactory.startSessionResponse(id,
				serverToken, sessionGuid, localIpAddress, config.getProtocolPort(),
				config.getProtocol().toString(), generateBlastServerToken(serverToken),
				certData, sessionCtx);
		if (isMqttConnected()) {
			mqttHandler.publishSessionResponse(cr);
		} else {
			log.error("Failed to publish response, Mqtt connection doesn't exist");
		}
	}

    public void sendMessageBoxResponse(String jmsMsgId, String id) {
        ComponentResponse cr = AgentMessageFactory.messageBoxResponse(jmsMsgId, id,
        		config.getServerDn(), config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address);
		if (jmsHandler != null) {
			jmsHandler.sendMessage(0, cr);
		} else {
			log.error("Failed to send message, JMS connection doesn't exist");
		}
	}

	public void sendMqttMessageBoxResponse(String id) {
		String cr = AgentMqttMessageFactory.commonResponse(id);
		if (isMqttConnected()) {
			mqttHandler.publishSessionResponse(cr);
		} else {
			log.error("Failed to publish response, Mqtt connection doesn't exist");
		}
	}

    public void sendStartProcessResponse(String jmsMsgId, String id) {
        ComponentResponse cr = AgentMessageFactory.startProcessResponse(jmsMsgId, config.getServerDn(),
        		config.getServerDnsName(), config.getServerPoolDn(), id, localIpAddress, localIp6Address, AgentResponseCodes.AgentErrorCode.AGENT_ERR_OK);
		if (jmsHandler != null) {
			jmsHandler.sendMessage(0, cr);
		} else {
			log.error("Failed to send message, JMS connection doesn't exist");
		}
	}

	public void sendSessionCommandsMqttResponse(String id, String command) {
		if (isMqttConnected()) {
			mqttHandler.publishSessionResponse(AgentMqttMessageFactory.sessionCommandsResponse(id, command));
		} else {
			log.error("Failed to publish response, Mqtt connection doesn't exist");
		}
	}

	public void sendConfigureSessionResponse(String jmsMsgId, String id) {
		ComponentResponse cr = AgentMessageFactory.configureSessionResponse(jmsMsgId, config.getServerDn(),
				config.getServerDnsName(), config.getServerPoolDn(), id, localIpAddress, localIp6Address, AgentResponseCodes.AgentErrorCode.AGENT_ERR_OK);
		if (jmsHandler != null) {
			jmsHandler.sendMessage(0, cr);
		} else {
			log.error("Failed to send message, JMS connection doesn't exist");
		}
	}

	public void sendStoreSessionCertificateResponse(String jmsMsgId) {
		ComponentResponse cr = AgentMessageFactory.storeSessionCertificateResponse(jmsMsgId,
				config.getServerDn(), config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address, true);
		if (jmsHandler != null) {
			jmsHandler.sendMessage(0, cr);
		} else {
			log.error("Failed to send message, JMS connection doesn't exist");
		}
	}

	public void sendMqttStoreSessionCertificateResponse(String id) {
		String cr = AgentMqttMessageFactory.commonResponse(id);
		if (isMqttConnected()) {
			mqttHandler.publishSessionResponse(cr);
		} else {
			log.error("Failed to publish response, Mqtt connection doesn't exist");
		}
	}

	/**
	 * Routes by transport. Under JMS the event names the agent, pool and server DN, and a send
	 * failure is logged with its stack instead of being thrown.
	 */
	public void sendAgentEvent(AgentEventFactory.AgentEventType eventType, Session session) {
		if (mqttEnabled()) {
			sendMqttAgentEvent(eventType, session);
			return;
		}

		if (jmsHandler == null) {
			log.warn("Failed to send event, JMS connection doesn't exist");
			return;
		}

		try {
			jmsHandler.sendEvent(eventType, config.getName(), config.getServerPoolDn(),
					config.getServerDn(), session);
		} catch (Exception e) {
			log.error("Failed to send agent event, " + Utils.printExceptionStack(e));
		}
	}

	/**
	 * Builds the event string from the agent name and session. It returns with a warning while
	 * disconnected.
	 */
	public void sendMqttAgentEvent(AgentEventFactory.AgentEventType eventType, Session session) {
		if (isMqttConnected() == false) {
			log.warn("Failed to send event, Mqtt connection doesn't exist");
			return;
		}

		try {
			String evStr = AgentEventFactory.eventStr(eventType, config.getName(), session);
			mqttHandler.publishEvent(evStr);
		} catch (Exception e) {
			log.error("Failed to send agent event to Mqtt, " + Utils.printExceptionStack(e));
		}
	}

	public void sendMqttAgentStartUpEvent() {
		sendMqttAgentEvent(AgentEventFactory.AgentEventType.AGENT_STARTUP, null);
	}

	/**
	 * Accepts a value equal to the current one, ignoring case, or any value while the transport is
	 * still "none"; a switch between two set transports is refused. Example: once startJms has set
	 * "jms", setTransportToMqtt fails and leaves JMS running.
	 */
	public boolean setTransport(String value) {
		if (StringUtils.equalsIgnoreCase(transport, value)) {
			return true;
		}

		if (StringUtils.equalsIgnoreCase(transport, "none")) {
			transport = value;
			return true;
		}

		log.error("Failed to set transport to " + value);
		return false;
	}

	public String getTransport() {
		return transport;
	}

	public boolean mqttEnabled() {
		return StringUtils.equalsIgnoreCase(transport, "mqtt");
	}

	/**
	 * Claims MQTT as the transport, then retires the JMS side: the machine id monitor for managed
	 * agents, the asynchronous JMS starter, and the JMS handler itself.
	 */
	public boolean setTransportToMqtt() {
		if (!setTransport("mqtt")) {
			return false;
		}

		if (config.isManaged()) {
			stopMonitorMachineIdProcess();
		}

		if (asyncStartJmsHandler != null) {
			asyncStartJmsHandler.stop();
		}
		stopJms();

		return true;
	}

	/**
	 * Called by startJms after the STARTUP notification; it shuts down any MQTT handler that
	 * exists at that moment.
	 */
	public boolean setTransportToJMS() {
		if (!setTransport("jms")) {
			return false;
		}

		stopMqtt();

		return true;
	}

	/**
	 * With IPC enabled, starts the server and polls isActive every 500 ms for up to 120 tries,
	 * about 60 seconds, and returns whether it became active. With IPC disabled there is nothing
	 * to wait for, and it returns true.
	 */
	private boolean startIpcServer() {
		if (config.isIPCEnabled()) {
			IpcServer.getInstance().startService();
			int retry = 120;
			int intervalMSec = 500;
			while (retry-- > 0) {
				if (IpcServer.getInstance().isActive()) {
					return true;
				}

				try {
					Thread.sleep(intervalMSec);
				}catch (InterruptedException e) {
					log.debug("sleep interrupted when start IPC server.");
				}
			}

			if (!IpcServer.getInstance().isActive()) {
				log.error("Start IPC server timeout.");
			}
			return IpcServer.getInstance().isActive();
		}

		return true;
	}

	private void stopIpcServer() {
		IpcServer server = IpcServer.getInstance();
		if (config.isIPCEnabled()) {
			server.stopService();
		}
	}

	/**
	 * An address already held in the static field is returned without searching. Otherwise it asks
	 * Utils for an address in the subnet until one is found or running turns false, so it can
	 * return null or empty during stop. Each failed try adds the current interval to waitTimeCnt;
	 * while waitTimeCnt is below 60000 the interval stays 1000 ms. Example: after 60 failures the
	 * count is 60000, so the 61st failure raises the interval to 3000 and the count to 63000, and
	 * the 62nd to 5000 and 68000. Growth stops once the interval reaches 60000.
	 */
	private String getLocalFilteredIPAddress(String subnet) {
		final int WAITTIME_LIMIT = 60000; // 1 min
		int waitTimeInterval = 1000; // 1 sec
		int waitTimeCnt = 0; // 0 sec

		String ip = (config.useIPv6() ? StandaloneAgent.localIp6Address : StandaloneAgent.localIpAddress);

		while (StringUtils.isEmpty(ip) && running.get()) {
			ip = Utils.getFilteredIPAddress(subnet, config.useIPv6());
			if (StringUtils.isEmpty(ip)) {
				log.error("Failed to get IP address.");
				if (waitTimeInterval < WAITTIME_LIMIT) {
					waitTimeInterval += ((waitTimeCnt / WAITTIME_LIMIT) * 2000); // increase the interval once the total wait passes 1 min
					waitTimeCnt += waitTimeInterval;
				}

				try {
					Thread.sleep(waitTimeInterval);
				} catch (InterruptedException e) {
					if (log.isDebugEnabled()) {
						log.debug("Interrupted while sleeping for get IP address.");
					}
				}
			}
		}

		return ip;
	}

	/**
	 * Resolves only the address family the config selects. A command-line subnet wins over the
	 * configured one, and an address already found is kept, so a retry or the async starter does
	 * not search again.
	 */
	private void filterIPAddress() {
		if (config.useIPv6()) {
			if (StringUtils.isEmpty(paramSubnet6)) {
				paramSubnet6 = config.getSubnet6();
			}
			if (StringUtils.isEmpty(StandaloneAgent.localIp6Address)) {
				StandaloneAgent.localIp6Address = getLocalFilteredIPAddress(paramSubnet6);
			}
		} else {
			if (StringUtils.isEmpty(paramSubnet)) {
				paramSubnet = config.getSubnet();
			}
			if (StringUtils.isEmpty(StandaloneAgent.localIpAddress)) {
				StandaloneAgent.localIpAddress = getLocalFilteredIPAddress(paramSubnet);
			}
		}
		
		if (StringUtils.isNotEmpty(StandaloneAgent.localIpAddress)) {
			log.info("Using address ipv4:" + StandaloneAgent.localIpAddress);
		}
		if (StringUtils.isNotEmpty(StandaloneAgent.localIp6Address)) {
			log.info("Using address ipv6:" + StandaloneAgent.localIp6Address);
		}
	}
    /**
     * Brings the agent up in dependency order. Returns false when config loading fails, the
     * certificate manager cannot be initialised, a synchronous JMS start fails for a non-console
     * unmanaged agent, the blast certificate is unusable, or the IPC server does not start. Other
     * failures, such as the UEM mount, SSO, helpdesk, or the managed JMS start in test or
     * isVADCInstalled mode, are only logged. MQTT setup failure throws, and main treats that like
     * a failed start.
     */
    private boolean start()
    {
    	log.info("Starting agent version " + Version.getVersion() + " build " + Version.getBuild());

		// Set first, so the address search and the asynchronous JMS retry loop below keep running.
		running.set(true);
		if (!config.load()) {
			log.error("Failed to load agent configuration");
			return false;
		}

    	Utils.printSecurityProviderInfo();
    	config.configureSSL();

		// The machine id script runs only for managed agents outside component tests and without
		// isVADCInstalled.
		if (config.isManaged() && 
			!Boolean.parseBoolean(System.getProperty("componentTest.enable", "false")) &&
			config.isVADCInstalled() == false) {
			log.info("Starting monitor machine id");
			startMonitorMachineIdProcess();
		}

		// The UEM folder is cleaned on every start and mounted only when UEM is enabled; a failed
		// mount does not stop startup.
		UEMNonPersistentConfig.cleanUEMConfigFolder();
		if (config.getUEMEnable()) {
			if (!config.mountUEMFolder()) {
				log.error("Fail to mount UEM folder.");
			}
		}

		// Console mode resolves the address on the asynchronous JMS thread instead, so start()
		// does not block here.
		if (!config.isConsoleMode()) {
			filterIPAddress();
		}

		if (config.isSsoInstalled() == false) {
			log.info("SSO isn't installed");
		}
    	// Load the JMS certificates from the keystore directory
		if (log.isDebugEnabled()) {
			log.debug("Initialising JMS Certificate Manager from directory " + config.getJmsKeystoreDirectory());
		}

		try {
			// Reset before reading, so a failed read leaves it false and stop() does not write
			// back a store it never read.
			jmsKeystoreRead = false;
			FileBasedCertificateManager.getInstance().initialise(config.getJmsKeystorePassword());
			FileBasedCertificateManager.getInstance().readFromDirectory(config.getJmsKeystoreDirectory());
			jmsKeystoreRead = true;
		} catch (Exception e) {
			log.error("Failed to initialise JMS Certificate Manager: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("Failed to initialise JMS Certificate Manager: " + e.getMessage(), e);
			}

			return false;
		}
		
		System.setProperty(SIMULATED_AGENT_PROPERTY, "1");
		if (config.isConsoleMode()) {
			UserSidUtils.getInstance().initialize(config.getName(), config.getFqdnDomain(), config.getDomainController(),
				config.getBaseDn());
		}

		// For managed agents, the host name monitor is launched when the run-once script has not
		// yet run and both a script and the original host name are configured. In test or
		// isVADCInstalled mode, JMS starts here and a failure is only logged. Otherwise JMS is
		// left to UpdateMachineId, and UpdateMachineIdHandler is started and run on its own
		// thread.
		if (config.isManaged()) {
			String runOnceScript = config.getRunOnceScript();
			String originHostName = config.getHostName();
			String runOnceScriptTimeout = config.getRunOnceScriptTimeout();
			if (!config.getRunonce() && runOnceScript != null && !runOnceScript.isEmpty() &&
				originHostName != null && !originHostName.isEmpty()) {
				startMonitorHostNameProcess(runOnceScript, originHostName, runOnceScriptTimeout);
			}
			if (Boolean.parseBoolean(System.getProperty("componentTest.enable", "false")) ||
				config.isVADCInstalled()) {
				try {
					startJms();
				} catch(Exception e) {
					if(config.isVADCInstalled()) {
						log.error("Failed to start VADC JMS.");
					} else {
						log.error("Failed to start Automation Test JMS.");
					}
				}
			} else {
				updateMachineIdHandler = new UpdateMachineIdHandler();
				updateMachineIdHandler.start(this);
				new Thread(updateMachineIdHandler, "updateMachineIdHandler-startup").start();
			}
		} else {
			// Unmanaged agents with no brokers start without JMS and wait for an update. Console
			// mode starts JMS on a background thread. Otherwise a JMS start failure fails the
			// whole start.
			log.info("unmanaged agent start jms during standalone startup");
			String brokers = config.getBrokersAsString();
			if (brokers == null || brokers.isEmpty()) {
				log.info("brokers is empty, don't start jms, waiting for updating.");
			} else {
				log.info("Starting JMS");
				if (config.isConsoleMode()) {
					asyncStartJmsHandler = new AsyncStartJmsHandler();
					asyncStartJmsHandler.start(this);
				} else if (!startJms()) {
					log.error("Failed to start JMS");
					return false;
				}
			}
		}

		// Checked after JMS may already be up. A failure here still fails the attempt, and main
		// then stops the instance, JMS included.
		if (prepareBlastCertificate() == false) {
			return false;
		}

		desktopManager = new DesktopManager(this);
		desktopManager.start();

        if (config.isSsoInstalled() && config.isEnableSSO()) {
			SsoHandler ssoHandler = SsoHandler.GetInstance();
			try {
				ssoHandler.start(config.getPlatform(), config.getOsVersionMajor(), config.getOsVersionMinor(),
					config.isTrueSsoInstalled(), config.getSsoUserFormat(), config.getScriptSsoConfigDesktopType());
			} catch (Exception e) {
				log.error("Failed to start sso handler. " + e.getMessage());
			}
        }

        // Started with the addresses known now; later changes arrive through networkChangedNotify.
        log.info("Starting monitor network");
        networkMonitor = new NetworkMonitor();
        networkMonitor.start(config, paramSubnet, localIpAddress, localIp6Address, this);

		if (config.isHelpDeskEnabled() && HelpdeskPlugin.start() == false) {
			log.warn("Start Helpdesk feature failed, disable it.");
			config.setHelpDeskFlag(false);
		}

		logLevelHandler = LogLevelHandler.getInstance();

		if (startIpcServer() == false) {
			log.error("Failed to start IPC Server");
			return false;
		}
		// The desktop daemon is not launched on macOS; the blast server is launched on every
		// platform.
		if (!Utils.isMac()) {
			startDesktopDaemonProcess();
		}
		startBlastServerProcess();

		// The MQTT handler comes last. Catching Throwable turns even an Error into a
		// RuntimeException that ends this attempt in main.
		try {
			mqttHandler = new MqttHandler(this);
			mqttHandler.startup();
		} catch (Throwable t) {
			log.error("Failed to initialize MQTT handler. Agent startup will fail.", t);
			throw new RuntimeException("MQTT initialization failed", t);
		}

		log.info("Agent started successfully");
		return true;
    }

	/**
	 * For a failed clone with SVI in use and failed-clone deletion configured, builds a root
	 * console session on LOCALHOST, marks it connected, then reports it as connected and then
	 * ended, sending a notification and an event for each step.
	 */
	private void deleteClonedMachine() {
		if (config.getUseSVI() && config.isDelFailedClonedVM()) {
			Session session = new Session("", "", "root", "LOCALHOST", "", "", config.getServerDn(),
					Protocol.CONSOLE, SessionType.DESKTOP, 0, "", "", null, null);
			session.setStateConnected();
			log.error("Destroy cloned VM");
			try {
				sendDesktopControlNotification(DesktopControlNotificationType.CONNECTED, session);
				sendAgentEvent(AgentEventFactory.AgentEventType.AGENT_CONNECTED, session);
				//send sessionEnd message
				sendDesktopControlNotification(DesktopControlNotificationType.SESSION_ENDED, session);
				sendAgentEvent(AgentEventFactory.AgentEventType.AGENT_ENDED, session);
			} catch (Exception ex) {
				log.error("Failed to send AGENT_END event", ex);
			}
		} else {
			log.debug("Skip delete cloned machine.");
		}
	}

	private boolean startJms() {
		return startJms(false);
	}

	/**
	 * Builds the JMS handler for the current mode, starts it, and installs it if none is installed
	 * yet. It then announces the agent: STARTUP notification, transport set to JMS, AGENT_STARTUP
	 * event, and clone customization status. Returns false if the handler cannot be built or
	 * started, if another thread installed one first, or if the STARTUP message fails.
	 */
	private boolean startJms(boolean isUpdateMachineId) {
		// SSL settings are reapplied on every start, because reconfigure requests can change
		// cipher and protocol settings in config.
		config.configureSSL();
		JMSHandler handler = null;
		if (Boolean.parseBoolean(System.getProperty("componentTest.enable", "false"))) {
			AgentMessageFactory.setMockJms(true);
			handler = new AutomationJMSHandler(this);
		} else if (config.isVADCInstalled()) {
			File fileJar = new File(VADC_JAR_PATH);
			if (!fileJar.exists()) {
				log.error(VADC_JAR_PATH + " doesn't exist.");
				return false;
			}

			AgentMessageFactory.setMockJms(true);
			try {
				URL vadcUrl = new URL("file:" + VADC_JAR_PATH);
				URLClassLoader vadcClassLoader = new URLClassLoader(new URL[] {vadcUrl}, Thread.currentThread().getContextClassLoader());
				Class<?> vadcClass = vadcClassLoader.loadClass("com.solbevo.vdi.agent.vadc.XmlApiJmsHandler");
				handler = (JMSHandler)vadcClass.getDeclaredConstructor(JMSHandler.JMSHandlerAgent.class).newInstance(this);
				if (config.supportRemoteApp()) {
					runAppScanner(false);
				}
			} catch(Exception e) {
				log.error("Failed to load " + VADC_JAR_PATH +", error: " + Utils.printExceptionStack(e));
				return false;
			}
		} else {
			AgentMessageFactory.setMockJms(false);
			handler = new JMSHandler(this);
		}

		AsyncSessionReportGenerator generator = new AsyncSessionNotifier(this, config.getAsyncInitialDelay());
		config.setEncryptionKey(handler.getSecKeyPair());
		log.debug("Starting jmsHandler.");

		try {

            handler.startup(config.getPrivateKeyAsString(), config.getBrokerPublicKeyAsString(), config, generator);
            // On the machine id path, only the thread that UpdateMachineIdHandler reports as its
            // monitor thread may keep the connection. Any other thread shuts its new handler down
            // and returns false.
            if (isUpdateMachineId && updateMachineIdHandler != null) {
                long threadId = Thread.currentThread().getId();
                if (updateMachineIdHandler.getUpdateMachineIdMonitorThreadId() != threadId) {
                    log.debug("Failed to start JMS, UpdateMachineIdMonitorThread timeout.");
                    handler.shutdown();
                    return false;
                }
            }
		} catch (Exception e) {
			log.error("Failed to start JMS");
			if (log.isDebugEnabled()) {
				log.debug("Failed to start JMS", e);
			}
			return false;
		}
		// Synchronized with stopJms, so installing and removing the handler cannot interleave. If
		// another start won the race, this handler is shut down and discarded.
		synchronized(this) {
			if (jmsHandler != null) {
				log.debug("the jms handler already exist.");
                handler.shutdown();
				return false;
			}
			jmsHandler = handler;
		}

		if(config.getUseSVI() && (customizeClonedMachineHandler == null)) {
			customizeClonedMachineHandler = new CustomizeClonedMachineHandler();
			customizeClonedMachineHandler.start(this, null, 300L);
		}

		// Managed deployments wait up to 10 seconds each for the desktop daemon and the blast
		// server to connect over IPC. A timeout is only logged, and startup continues.
		if (config.isManaged() &&
			!Boolean.parseBoolean(System.getProperty("componentTest.enable", "false")) &&
			config.isVADCInstalled() == false) {
			try {
				boolean componentsReady = true;
				if (!desktopDaemonReadyLatch.await(10, TimeUnit.SECONDS)) {
					log.error("Desktop daemon launch is timeout.");
					componentsReady = false;
				}

				if (!blastServerReadyLatch.await(10, TimeUnit.SECONDS)) {
					log.error("Blast server launch is timeout.");
					componentsReady = false;
				}

				if (componentsReady) {
					log.info("Both desktopDaemon and blastServer are connected.");
				}
			} catch (InterruptedException e) {
				log.error("Failed to wait the desktopDaemon and blastServer ready.", e);
			}
		}

		try {
			sendDesktopControlNotification(DesktopControlNotificationType.STARTUP, null);
		} catch (Exception e) {
			log.error("Failed to create STARTUP message");
			if (log.isDebugEnabled()) {
				log.debug("Failed to create STARTUP message", e);
			}
			return false;
		}

		// The transport is claimed for JMS only after the STARTUP message has been handed to the
		// handler.
		setTransportToJMS();
		try {
			jmsHandler.sendEvent(AgentEventFactory.AgentEventType.AGENT_STARTUP, config.getName(),
					config.getServerPoolDn(), config.getServerDn(), null);
		} catch (Exception e) {
			log.error("Failed to send AGENT_STARTUP event", e);
		}

        // Syncs clone customization state: a running customization is reported through an async
        // notification, and a failed one triggers deleteClonedMachine.
        if (customizeClonedMachineHandler != null) {
            try {
                if (customizeClonedMachineHandler.IsRunning()) {
                    sendAsyncNotification();
                } else if (customizeClonedMachineHandler.IsCustomizeClonedMachineFailed()) {
					deleteClonedMachine();
				}
            } catch (Exception e) {
                log.error("Failed to sync update customize status to connection server: "
                        + Utils.printExceptionStack(e));
            }
        }

		return true;
	}

    /**
     * Tears the agent down roughly in reverse of start(). The config load lock is taken if it is
     * free; if another thread holds it, stop waits 2 seconds and continues without it. JMS and
     * MQTT stop after the child processes, and the JMS certificates are written back only when
     * this start read them.
     */
    private void stop()
    {
    	log.info("Stopping agent");
		running.set(false);
		Lock loadConfLock = config.getLoadConfLock();
		try {
			// tryLock does not block. The lock is released at the end only if this thread acquired
			// it.
			if (loadConfLock != null && loadConfLock.tryLock() == false) {
				// this thread has not got the lock yet, so sleep 2s to wait for other threads to change the config.
				Thread.sleep(2000);
			}
		} catch (Exception e) {
			log.error("Failed to the load config lock. " + e.getMessage());
		}

    	// With startDone cleared, processRequest drops JMS requests that arrive during shutdown,
    	// after the start-session and reconfigure wait runs out.
    	startDone.set(false);

		if (config.getUEMEnable()) {
			config.unmountUEMFolder();
		}

		if (desktopManager != null) {
			desktopManager.stop();
		}

		if (networkMonitor != null) {
			networkMonitor.stop();
		}

		if (config.getUseSVI()) {
			if (customizeClonedMachineHandler != null) {
				customizeClonedMachineHandler.stop();
			}
		}

		if (config.isManaged()) {
			stopMonitorMachineIdProcess();
		}

		if (asyncStartJmsHandler != null) {
			asyncStartJmsHandler.stop();
		}

		if (lbHandler != null) {
			lbHandler.stop();
			lbHandler = null;
		}

		// Each child process gets an IPC exit request before its supervisor stops it; the session
		// recorder only gets the IPC request.
		stopBlastServerProcess();
		if (!Utils.isMac()) {
			stopDesktopDaemonProcess();
		}
		stopSessionRecorderProcess();
		stopMonitorHostNameProcess();
		serviceSharedTimer.cancel();

		stopJms();
		stopMqtt();
		stopIpcServer();
		if (config.isConsoleMode()) {
			UserSidUtils.getInstance().uninitialize();
		}

		if (HelpdeskPlugin.isStarted()) {
			HelpdeskPlugin.stop();
		}

		if (config.getUEMEnable()) {
			config.cleanUEMPolicy();
		}

		// Write out certificates to keystore directory, unless this start could not read them
		try {
			if (jmsKeystoreRead) {
				FileBasedCertificateManager.getInstance().writeToDirectory(config.getJmsKeystoreDirectory());
			}
		} catch (Exception e) {
			log.error("Failed to write to JMS Keystore directory");
			if (log.isDebugEnabled()) {
				log.debug("Failed to write to JMS Keystore directory", e);
			}
		}

		// The cast requires the config lock to be a ReentrantLock. The shutdown flag is set only
		// while this thread holds the lock, and the lock is released right after.
		try {
			if (loadConfLock != null &&
				((ReentrantLock)loadConfLock).isLocked() &&
				((ReentrantLock)loadConfLock).isHeldByCurrentThread()) {
				if (config != null) {
					config.SetAgentShutDown(true);
					log.info("Setting the agent to stopped status.");
				}

				loadConfLock.unlock();
			}
		} catch (IllegalMonitorStateException e) {
			// if this thread does not hold the lock, it will throw the exception
			log.error("Current thread does not hold the load config lock.");
		}

		log.info("Agent Stopped.");
    }

	/**
	 * Synchronized on the agent, so scans started from list requests, verify requests and startJms
	 * do not overlap. Does nothing unless remote apps are supported, a scanner script is set, and
	 * both the icon directory and the XML file are configured. Synchronous mode runs the script
	 * with -d and -f under a 20-second limit; asynchronous mode asks the desktop daemon over IPC
	 * to start it.
	 */
	private synchronized void runAppScanner(boolean async) {
		String scriptRunAppScanner = config.getScriptRunAppScanner();
		String iconDir = config.getAppIconDir();
		String xmlPath = config.getAppXmlFile();
		if (config.supportRemoteApp() == false) {
			return;
		}

		if (scriptRunAppScanner == null || scriptRunAppScanner.isEmpty()) {
			log.warn("No run appScanner script configured.");
			return;
		}

		if (iconDir == null || iconDir.isEmpty() ||
			xmlPath == null || xmlPath.isEmpty()) {
			log.error("Failed to run appScanner for in-correct icon or xml para.");
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Start appScanner");
		}
		List<String> params = new ArrayList<>();
		params.add("-d");
		params.add(iconDir);
		params.add("-f");
		params.add(xmlPath);
		if (async == false) {
			try {
				List<String> commandLine = new ArrayList<>();
				commandLine.add(scriptRunAppScanner);
				commandLine.addAll(params);
				boolean runScriptFinish = LinuxUtilities.runScript(commandLine, "appScanner", true, 20000L);
				if (runScriptFinish) {
					log.info("Run appScanner script finish");
				} else {
					log.error("Run appScanner script timeout");
				}
			} catch (Exception e) {
				log.error("Failed to run appScanner script, error: " + Utils.printExceptionStack(e));
			}
		} else {
			DesktopDaemonIPCHandler.sendStartProcessRequest(0, -1, 0, "appScanner", scriptRunAppScanner, params, null, false);
		}
	}

	/**
	 * Refreshes the scan, then reads the applications and icons from InstalledAppManager. MQTT
	 * requests get a published response, or an error when the response text is empty; JMS requests
	 * get a listApplications reply.
	 */
	private synchronized void handleListApplications(ListApplicationsRequest lar) throws Exception {
		List<InstalledApplication> appList = new ArrayList<>();
		Map<String, Icon> iconList = new HashMap<>();

		runAppScanner(false);

		appMgr.GetApplicationList(appList, iconList);

		if (lar.isMqttRequest) {
			String response = AgentMqttMessageFactory.listApplicationResponse(lar.id, appList, iconList);
			if (StringUtils.isNotEmpty(response)) {
				if (isMqttConnected()) {
					mqttHandler.publishSessionResponse(response);
				} else {
					log.error("Failed to publish response, Mqtt connection doesn't exist");
				}
			} else {
				sendMqttErrorResponse(lar.id, "Failed to list applications");
			}
		} else {
			ComponentResponse cr;
			cr = AgentMessageFactory.listApplicationsResponse(lar.jmsMessageId, config.getServerDn(),
					config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address, appList, iconList);
			jmsHandler.sendMessage(0, cr);
		}
	}

	/**
	 * JMS-only. Rescans, then replies with the verification result for the requested executables.
	 */
	private synchronized void handleVerifyApplications(final VerifyApplicationsRequest var) throws Exception {
		ComponentResponse cr;
		List<InstalledApplication> appList;
		runAppScanner(false);

		appList = appMgr.verifyApplications(var.applicationExecutables);
		cr = AgentMessageFactory.verifyApplicationsResponse(var.jmsMessageId, config.getServerDn(),
				config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address, appList,
				var.applicationExecutables);
		jmsHandler.sendMessage(0, cr);
	}

	/**
	 * Looks up icons by the hashes in the request and replies on the request's transport, with an
	 * MQTT error when the response text is empty.
	 */
	private void handleGetIcon(GetIconsRequest gir) throws Exception {
		List<Icon> iconList = appMgr.getIcons(gir.iconHashes);
		if (gir.isMqttRequest) {
			String response = AgentMqttMessageFactory.getIconsResponse(gir.id, iconList);
			if (StringUtils.isNotEmpty(response)) {
				if (isMqttConnected()) {
					mqttHandler.publishSessionResponse(response);
				} else {
					log.error("Failed to send message, Mqtt connection doesn't exist");
				}
			} else {
				sendMqttErrorResponse(gir.id, "Failed to get icons");
			}
		} else {
			ComponentResponse cr = AgentMessageFactory.getIconsResponse(gir.jmsMessageId, config.getServerDn(),
					config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address, iconList, null);
			jmsHandler.sendMessage(0, cr);
		}
	}

	/**
	 * JMS-only. Collects the icons for the given path and replies with them.
	 */
	private void handleGetIconsForFile(GetIconsForFileRequest ssr) throws Exception {
		List<Icon> iconList = appMgr.getIconsForFile(ssr.path);

		ComponentResponse cr = AgentMessageFactory.getIconsForFileResponse(ssr.jmsMessageId, config.getServerDn(),
				config.getServerDnsName(), config.getServerPoolDn(), localIpAddress, localIp6Address, iconList, null);
		jmsHandler.sendMessage(0, cr);
	}

	/**
	 * Runs the host name monitor script with -p for the script, -h for the host name and -t for
	 * the timeout, skipping blank values. The timeout defaults to 120 when null or blank, and
	 * times 1000 it is also the run limit in milliseconds. Example: " 300 " is trimmed to 300 and
	 * allows 300000 ms. A non-numeric timeout throws NumberFormatException, which the catch logs.
	 */
	private void startMonitorHostNameProcess(String scriptPath, String hostName, String runOnceScriptTimeout) {
		try {
			log.info("Starting Monitor Host name Process");
			List<String> params = new ArrayList<String>();
			params.add("/usr/lib/solbevo/viewagent/bin/MonitorHostname.sh");
			if (scriptPath != null) {
				scriptPath = scriptPath.trim();
				if (!scriptPath.isEmpty()) {
					params.add("-p");
					params.add(scriptPath);
				}
			}
			if (hostName !=null) {
				hostName = hostName.trim();
				if (!hostName.isEmpty()) {
					params.add("-h");
					params.add(hostName);
				}
			}
			String timeout = "120";
			if (runOnceScriptTimeout == null) {
				runOnceScriptTimeout = timeout;
			} else {
				runOnceScriptTimeout = runOnceScriptTimeout.trim();
				if (runOnceScriptTimeout.isEmpty()) {
					runOnceScriptTimeout = timeout;
				}
			}
			params.add("-t");
			params.add(runOnceScriptTimeout);
			long interval = Long.parseLong(runOnceScriptTimeout);
			boolean ret = LinuxUtilities.runScript(params, " Monitor Host name Process", true, interval * 1000);
			if (!ret) {
				log.info("Runonce script timeout in " + runOnceScriptTimeout);
			}
		} catch(Throwable t) {
			log.error("Error starting monitor Host name process." + t.getMessage());
		}
	}

	/**
	 * Does nothing while monitorHostName is null.
	 */
	private void stopMonitorHostNameProcess() {
		log.debug("Stopping Monitor Host name Process");
		if (monitorHostName != null) {
			monitorHostName.destroy();
			monitorHostName = null;
			log.info("Destroy the monitor host name sub process.");
		}
	}

	/**
	 * Builds the blast server command line once and restarts the cached ProgramHandler on later
	 * calls. Multi-session mode adds the proxy path, protocol port, cipher, curve and protocol
	 * lists, keyring names when keyrings are enabled, and TLS cipher suites when set. IPv6 mode
	 * adds -i, and each known local address is passed with -s or -S. A missing program path is
	 * only logged.
	 */
	private void startBlastServerProcess() {
		log.info("Start Blast Server Process");
		String programPath = config.getProgramBlastServer();
		if (programPath == null || programPath.isEmpty()) {
			log.error("Failed to start blast server, miss program path");
			return;
		}
		try {
			if (blastServerHandler == null) {
				List<String> params = new ArrayList<>();
				params.add(programPath);
				if (!config.isSingletonMode()) {
					params.add("-p");
					params.add("/usr/lib/solbevo/viewagent/blast/BlastProxy");
					params.add("-t");
					params.add(String.valueOf(config.getProtocolPort()));
					params.add("-m");
					params.add("-C");
					params.add(config.getSslCiphers());
					params.add("-c");
					params.add(config.getTlsCurves());
					params.add("-P");
					params.add(config.getSslProtocols());
					if (config.isKeyringsEnabled()) {
						params.add("-k");
						params.add(config.getSslCertName());
						params.add("-K");
						params.add(config.getSslKeyName());
					}

					String tlsCipherSuites = config.getTlsCipherSuites();
					if (StringUtils.isNotEmpty(tlsCipherSuites)) {
						params.add("-T");
						params.add(tlsCipherSuites);
					}
				}

				if (config.useIPv6()) {
					params.add("-i");
				}
				if(StringUtils.isNotEmpty(StandaloneAgent.localIpAddress)) {
					log.info("Passing to bpfProxy ipv4: " + StandaloneAgent.localIpAddress);
					params.add("-s");
					params.add(StandaloneAgent.localIpAddress);
				}

				if(StringUtils.isNotEmpty(StandaloneAgent.localIp6Address)) {
					log.info("Passing to bpfProxy ipv6: " + StandaloneAgent.localIp6Address);
					params.add("-S");
					params.add(StandaloneAgent.localIp6Address);
				}

				blastServerHandler = new ProgramHandler("BlastServer", params, true);
			}
			blastServerHandler.start(serviceSharedTimer, 60, 10);
		} catch (Throwable t) {
			log.error("Failed to start blast server process." + t.getMessage());
		}
	}

	private void stopBlastServerProcess() {
		log.debug("Stopping Blast Server Process");

		BlastIPCHandler.sendExitServerRequest(0);
		if (blastServerHandler != null) {
			blastServerHandler.stop(30);
		}
	}

	/**
	 * Desktop daemon flags: -e when omnMem is off, -g when the greeter is off, -m buffer:max in
	 * multi-session mode, and -s unless SSO is both installed and enabled. Example: a buffer of 2
	 * and 50 maximum sessions give "-m 2:50". As with the blast server, the argument list is built
	 * only on the first call.
	 */
	private void startDesktopDaemonProcess() {
		log.info("Start Desktop Daemon Process");
		String programPath = config.getProgramDesktopDaemon();
		if (programPath == null || programPath.isEmpty()) {
			log.error("Failed to start desktop daemon, miss program path");
			return;
		}
		try {
			if (desktopDaemonHandler == null) {
				List<String> params = new ArrayList<>();
				params.add(programPath);
				if (config.isOmnMemEnabled() == false) {
					params.add("-e");
				}
				if (config.isHznGreeterEnabled() == false) {
					params.add("-g");
				}
				if (!config.isSingletonMode()) {
					params.add("-m");
					params.add(config.getMaxSessionsBuffer() + ":" + config.getMaxSessions());
				}
				if (!config.isSsoInstalled() || !config.isEnableSSO()) {
					params.add("-s");
				}

				desktopDaemonHandler = new ProgramHandler("DesktopDaemon", params, true);
			}
			desktopDaemonHandler.start(serviceSharedTimer, 60, 10);
		} catch (Throwable t) {
			log.error("Failed to start desktop daemon process." + t.getMessage());
		}
	}

	private void stopSessionRecorderProcess() {
		log.debug("Stopping Session Recorder Process.");

		SessionRecorderIPCHandler.sendExitRecorderRequest(0);
	}

	private void stopDesktopDaemonProcess() {
		log.debug("Stopping Desktop Daemon Process");
		DesktopDaemonIPCHandler.sendExitServerRequest(0);
		if (desktopDaemonHandler != null) {
			desktopDaemonHandler.stop(30);
		}
	}

    /**
     * Keeps the Process so that stopMonitorMachineIdProcess can destroy it; start errors are only
     * logged.
     */
    private void startMonitorMachineIdProcess()
    {
    	try {
			log.info("Starting Monitor Machine id Process");
			monitorMachineIdProcess = Runtime.getRuntime().exec("/usr/lib/solbevo/viewagent/bin/GetMachineId.sh");
		}
		catch(Throwable t) {
			log.error("Error starting monitor login user process." + t.getMessage());
		}
    }

    /**
     * Besides destroying the script process, this also stops the UpdateMachineIdHandler when one
     * exists.
     */
    private void stopMonitorMachineIdProcess()
    {
        log.debug("Stopping Monitor machine id Process");
    	if(monitorMachineIdProcess != null)
    	{
    		monitorMachineIdProcess.destroy();
    		monitorMachineIdProcess = null;
    		log.info("Destroy the monitor login user sub process.");
        }
        if(updateMachineIdHandler != null) {
            updateMachineIdHandler.stop();
        }
	}

    /**
     * Synchronized with the install block of startJms. Before the handler shuts down, it sends the
     * SHUTDOWN notification and the AGENT_SHUTDOWN event through it. Failures there are logged and
     * do not prevent the shutdown, and the field is cleared even if shutdown throws.
     */
    private synchronized void stopJms()
    {
    	if(jmsHandler != null) {
			log.debug("Stopping jmsHandler.");
    		try {
    			sendDesktopControlNotification(DesktopControlNotificationType.SHUTDOWN, null);
    		} catch (Exception e) {
    			log.error("Failed to send SHUTDOWN message");
    			if (log.isDebugEnabled()) {
    				log.debug("Failed to send SHUTDOWN message", e);
    			}
    		}

			try {
				jmsHandler.sendEvent(AgentEventFactory.AgentEventType.AGENT_SHUTDOWN,
						config.getName(), config.getServerPoolDn(), config.getServerDn(), null);
			} catch (Exception e) {
				log.error("Failed to send AGENT_SHUTDOWN event", e);
			}

    		try {
    			jmsHandler.shutdown();
    		} catch (Exception e) {
    			log.error("Failed to shut down jmsHandler", e);
    		}
    		jmsHandler = null;
    	}
    }

	/**
	 * Announces unavailability and AGENT_SHUTDOWN only while connected, then shuts the handler
	 * down and clears the field whatever the outcome.
	 */
	private synchronized void stopMqtt() {
		if (mqttHandler != null) {
			log.debug("Stopping mqttHandler.");

			if (mqttHandler.isConnected) {
				mqttHandler.publishUnavailableStatus();
				sendMqttAgentEvent(AgentEventFactory.AgentEventType.AGENT_SHUTDOWN, null);
			}
			
			try {
				mqttHandler.shutdown();
			} catch (Exception e) {
				log.error("Failed to shut down mqttHandler", e);
			}
			mqttHandler = null;
		}
	}

	/**
	 * Both counts come from the desktop manager, so they are only valid after start() has created
	 * it.
	 */
	public long getLogonDesktopCount() {
		return desktopManager.getLogonDesktopCount();
	}

	public long getActiveDesktopCount() {
		return desktopManager.getActiveDesktopCount();
	}

    @Override
    public void InterruptUpdatingMachineId() {
        log.info("The update machine id thread has been interruptted.");

        stopJms();
    }

    /**
     * Handles a new machine id for a managed agent. A repeat of the last id is ignored while a JMS
     * handler exists. Otherwise the id is parsed, the machine config file is rewritten and
     * reloaded, and JMS is started, reconfigured, restarted or stopped, depending on whether the
     * JMS settings changed and whether brokers are configured.
     */
    @Override
    public void UpdateMachineId(String machineId) {

        if (preMachineId != null && preMachineId.equals(machineId) && jmsHandler != null) {
            log.info("Machine id has not changed, update rejected.");
            return;
        }

        preMachineId = machineId;
        log.info("update the machine id");
        Map<String, String> newConfigMap = ManagedAgentManager.extractMachineId(machineId);
        // Computed before the key pair is blanked below, so it compares the values delivered with
        // the id.
        boolean needUpdateJms = ManagedAgentManager.needUpdateConfig(config, newConfigMap);
        if (config.getFIPSEnable() && config.update_machine_keypair(newConfigMap.get("agentPrivateKey"), newConfigMap.get("agentPublicKey"))) {
            // Clear the key pair so it is not stored in plain text in the machine config
            newConfigMap.put("agentPrivateKey", "");
            newConfigMap.put("agentPublicKey", "");
        }
        Machine machine = ManagedAgentManager.createMachine(config.getName(), newConfigMap);
        config.updateMachineConfigfile(machine.toGson());
        if (!config.load_machine_conf()) {
            log.error("load machine config file error.");
            return ;
        }

        // Cases: with unchanged settings and no handler, or changed settings and no handler, JMS
        // starts if brokers exist. With changed settings and a handler, JMS stops if brokers are
        // now empty; otherwise the handler is reconfigured in place and rebuilt if that fails.
        // Unchanged settings with a handler need nothing.
        if (needUpdateJms == false) {
            log.info("Don't need to update jms config.");

			if (jmsHandler == null) {
				String brokers = config.getBrokersAsString();
				if (brokers == null || brokers.isEmpty()) {
					log.info("brokers is empty, waiting for machine id updating.");
					return;
				}
				
				log.info("Starting JMS for start agent.");
				if (startJms(true) == false) {
					log.error("Failed to start JMS.");
				}
			}
        } else {
			if (jmsHandler == null) {
				String brokers = config.getBrokersAsString();
				if (brokers == null || brokers.isEmpty()) {
					log.info("broker is empty, don't start jms");
					return;
				}
	
				log.info("Starting JMS");
				if (startJms(true) == false) {
					log.error("Failed to start JMS");
					return;
				}
			} else {
				String brokers = config.getBrokersAsString();
				if (brokers == null || brokers.isEmpty()) {
					log.info("new jms don't config, don't need to restart jms.");
					try {
						stopJms();
					} catch (Exception e) {
						log.error("Error shutting down JMS for desktop " + config.getName());
						if (log.isDebugEnabled()) {
							log.debug("Error shutting down JMS for desktop " + config.getName(), e);
						}
					}
					return;
				}
	
				log.info("Re-starting JMS");
				if (jmsHandler.reconfigure(config.getServerDn(), null, config.getServerPoolDn(), null,
						newConfigMap.get("msMode"), config.getIdentity().toString(),
						config.getPrivateKeyAsString(), config.getBrokerPublicKeyAsString(),
						config.isManaged()?MANAGED_AGENT:UNMANAGED_AGENT,
						newConfigMap.get("asyncSessionSeconds")) == false) {
					log.info("Re-starting JMS Handling for " + config.getName());
					try {
						stopJms();
					} catch (Exception e) {
						log.error("Error shutting down JMS for desktop " + config.getName());
						if (log.isDebugEnabled()) {
							log.debug("Error shutting down JMS for desktop " + config.getName(), e);
						}
					}
					// Clears this thread's interrupt status, so that startJms(true) waits normally
					// on its latches.
					Thread.interrupted();
	
					try {
						startJms(true);
					} catch (Exception e) {
						log.error("Error starting JMS for " + config.getName());
						if (log.isDebugEnabled()) {
							log.debug("Error starting JMS for " + config.getName(), e);
						}
					}
				}
				log.info("restart jms done.");
			}
        }
    }

	/**
	 * Immutable holder for the -r options, whose fields registerAgent reads directly. kdc, domain,
	 * brokerDomain and brokerKdc may be null.
	 */
	public static class MachineRegistrationParameters {
		final boolean isSingletonMode;
		final String broker;
		final String ldapUsername;
		final String ldapPassword;
		final String machineName;
		final String machineOsVersion;
		final String machineConfigFile;
		final String kdc;
		final String domain;
		final String brokerDomain;
		final String brokerKdc;

		public MachineRegistrationParameters(String broker, String ldapUsername, String ldapPassword, String machineName,
											 String machineOsVersion, String machineConfigFile, String kdc,
											 String domain, String brokerDomain, String brokerKdc,
											 boolean isSingletonMode)
		{
			this.broker = broker;
			this.ldapUsername = ldapUsername;
			this.ldapPassword = ldapPassword;
			this.machineName = machineName;
			this.machineOsVersion = machineOsVersion;
            this.machineConfigFile = machineConfigFile;
            this.kdc = kdc;
            this.domain = domain;
			this.brokerDomain = brokerDomain;
			this.brokerKdc = brokerKdc;
			this.isSingletonMode = isSingletonMode;
		}
	}

	/**
	 * Losing the desktop daemon is passed to the desktop manager, and its supervisor is marked
	 * unavailable.
	 */
	@Override
	public void handleDesktopDaemonLost() {
		if (desktopManager != null) {
			desktopManager.handleDesktopDaemonLost();
		}

		if (desktopDaemonHandler != null) {
			desktopDaemonHandler.setAvailable(false);
		}
	}

	/**
	 * Releases startJms's wait for the daemon and marks the supervisor available before notifying
	 * the desktop manager. A later reconnect counts down an already open latch, which has no
	 * effect.
	 */
	@Override
	public void handleDesktopDaemonConnected() {
		desktopDaemonReadyLatch.countDown();
		if (desktopDaemonHandler != null) {
			desktopDaemonHandler.setAvailable(true);
		}

		if (desktopManager != null) {
			desktopManager.handleDesktopDaemonConnected();
		}
	}

	@Override
	public void handleIPCEvent(DesktopEventTask event) {
		if (desktopManager != null) {
			desktopManager.handleIPCEvent(event);
		}
	}

	@Override
	public void handleBlastServerLost() {

		if (desktopManager != null) {
			desktopManager.handleBlastServerLost();
		}

		if (blastServerHandler != null) {
			blastServerHandler.setAvailable(false);
		}
	}

	/**
	 * Releases startJms's wait for the blast server and marks its supervisor available. Unlike the
	 * daemon callback, it does not notify the desktop manager.
	 */
	@Override
	public void handleBlastServerConnected() {
		blastServerReadyLatch.countDown();
		if (blastServerHandler != null) {
			blastServerHandler.setAvailable(true);
		}
	}

	/**
	 * Session recorder IPC events go to the desktop manager once it exists; the recorder's lost
	 * and connected callbacks below only log.
	 */
	@Override
	public void handleSessionRecorderIPCEvent(DesktopEventTask event) {
		log.info("Handle session recorder ipc event.");
		if (desktopManager != null) {
			desktopManager.handleSessionRecorderIPCEvent(event);
		}
	}

	public void sendGetSessionListResponse(long requestId, List<String> sessionList) {
		SessionRecorderIPCHandler.SendGetSessionListResponse(0, sessionList);
	}

	public void sendGetProductVersionResponse() {
		SessionRecorderIPCHandler.SendGetProductVersionResponse(0, config.getAgentBuildVersion(), config.getAgentBuildNum());
	}

	public void sendSessionRecorderErrorResponse(long responseId, String name, long errorCode) {
		SessionRecorderIPCHandler.sendErrorResponse(responseId, name, errorCode);
	}

	public void setSessionRecorderInitStatusToIPCHandler(boolean initialized) {
		SessionRecorderIPCHandler.setSessionRecorderInitStatus(initialized);
	}

	@Override
	public void handleSessionRecorderLost() {
		log.info("Handle session recorder session lost.");
	}

	@Override
	public void handleSessionRecorderConnected() {
		log.info("Handle session recorder session connected.");
	}

	/**
	 * Retries JMS startup in the background for console-mode agents. start launches a single
	 * thread and throws if one is already running. stop interrupts and joins the thread, up to
	 * three rounds of 20 seconds each while it is alive. run first resolves the local address,
	 * which start() skipped in console mode, then calls startJms every 5 seconds until it succeeds
	 * or running turns false.
	 */
	class AsyncStartJmsHandler implements Runnable {
		private StandaloneAgent agent = null;
		private Thread asyncStartJmsThread = null;

		public synchronized void start(StandaloneAgent agent) {
			if (asyncStartJmsThread != null) {
				throw new RuntimeException("AsyncStartJmsHandler is already running");
			}

			log.info("Starting JMS asynchronous thread");

			this.agent = agent;
			asyncStartJmsThread = new Thread(this, "Starting JMS Asynchronous");
			asyncStartJmsThread.start();
		}

		public synchronized void stop() {
			int retry = 3;
			if (asyncStartJmsThread != null) {
				log.info("Stopping JMS asynchronous thread");

				while (retry-- > 0 && asyncStartJmsThread.isAlive()) {
					asyncStartJmsThread.interrupt();
					try {
						asyncStartJmsThread.join(20000);
					} catch (InterruptedException e) {
						log.error("Asynchronous start jms thread interrupted: " + e.getMessage());
					}
				}
				asyncStartJmsThread = null;
			}
		}

		@Override
		public void run() {
			if (agent == null) {
				log.error("Failed to start jms asynchronous, agent is empty");
				return;
			}

			agent.filterIPAddress();
			while (agent.running.get()
					&& (agent.startJms() == false)) {
				try {
					// An interrupt while waiting ends the loop and restores the thread's interrupt
					// flag before returning.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					log.debug("Interrupted while sleeping between start attempts");
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
