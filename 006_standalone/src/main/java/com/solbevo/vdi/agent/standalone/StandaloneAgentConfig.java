/*
 * Holds the standalone agent's settings, gathered from several files and read through many
 * getters. configure parses the required static properties file, fixes the stored NAME to match
 * the live host name, and captures the FQDN. load then reads the machine JSON config, the remote
 * overrides file and the optional customer file, in that order. Broker changes arrive through
 * reconfigure and reconfigureToRemote, which update the in-memory objects and write them back to
 * the machine or remote file. configureSSL pushes the chosen TLS settings, with FIPS fallbacks,
 * into SslUtils, and per-desktop DEM adapters live in a concurrent map keyed by desktop id.
 */
package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.Machine;
import com.solbevo.vdi.agent.common.Protocol;
import com.solbevo.vdi.agent.messageserver.AgentJmsConfig;
import com.solbevo.vdi.agent.standalone.uem.UEMMountManager;
import com.solbevo.vdi.agent.standalone.uem.UEMPolicy;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.commonutils.RenderList;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Version;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.swiftmq.FileBasedCertificateManager;
import com.solbevo.vdi.messagesecurity.swiftmq.FileBasedSSLSocketFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Agent configuration that builds on AgentJmsConfig for the JMS pairing hooks
 * (getLegacyPrivateKey, pairOverJmsComplete) and implements the AgentConfig getters. Most fields
 * are plain values written during configure and load and read afterwards without locking. The
 * machine config path and its read and write methods synchronize on this instance. loadConfLock
 * guards the rewrite of the static config file.
 */
public class StandaloneAgentConfig extends AgentJmsConfig implements AgentConfig {
    private static Logger log = Logger.getLogger(StandaloneAgentConfig.class);
    /**
     * 50 << 10 is 51200 (50 × 1024). load_machine_conf passes it to Utils.readTextFile as the size
     * limit for the machine JSON file.
     */
    private static final long MAX_MACHINE_CONFIG_FILE_LENGTH = 50 << 10;
    /**
     * Fixed base DN that getBaseDn returns whenever VADC is installed, in place of the machine
     * config value. getDefaultBaseDn also returns it.
     */
    private static final String BASE_DN = "dc=vdi,dc=horizon,dc=internal";

    // static parameters from configuration file
    private static final String PARAM_NAME = "NAME";
    /**
     * Keys of the static properties file that configure reads, including NAME above. When one of
     * the mandatory keys is absent, configure throws an Exception that names it. The script and
     * program keys read without an else branch are optional, and their fields stay null when the
     * key is missing.
     */
    private static final String PARAM_HOSTNAME = "HOSTNAME";
    private static final String PARAM_RUNONCE = "RUNONCE";
    private static final String PARAM_MANAGED = "MANAGED";
    private static final String PARAM_USBINST = "USBINST";
    private static final String PARAM_BLAST_KEYSTORE_PATH = "BLAST_KEYSTORE_PATH";
    private static final String PARAM_CERTIFICATE_PATH = "CERTIFICATE_PATH";
    private static final String PARAM_DOMAIN_NAME = "DOMAIN";
    private static final String PARAM_JMS_KEYSTORE_DIR = "JMS_KEYSTORE_DIR";
    private static final String PARAM_JMS_KEYSTORE_PASSWORD = "JMS_KEYSTORE_PASSWORD";
    private static final String PARAM_MACHINE_CONFIG_FILE = "MACHINE_CONFIG_FILE";
    private static final String PARAM_REMOTE_CONFIG_FILE = "REMOTE_CONFIG_FILE";
    private static final String PARAM_OS_VERSION_LDAP = "OS_VERSION_LDAP";
    private static final String PARAM_OS_VERSION_MAJOR = "OS_VERSION_MAJOR";
    private static final String PARAM_OS_VERSION_MINOR = "OS_VERSION_MINOR";
    private static final String PARAM_OS_SYSTEM_UUID = "OS_SYSTEM_UUID";
    private static final String PARAM_PLATFORM = "PLATFORM";
    private static final String PARAM_PROTOCOL = "PROTOCOL";
    private static final String PARAM_FIPS_ENABLE = "FIPS_ENABLE";
    private static final String PARAM_PROTOCOL_PORT = "PROTOCOL_PORT";
    private static final String PARAM_IPC_ENABLE = "IPC_ENABLE";
    private static final String PARAM_CDR_INSTALL = "CDRINST";
    private static final String PARAM_CLIPBOARD_INSTALL = "CLIPBOARDINST";
    private static final String PARAM_HTML5MMR_INSTALL = "HTML5MMRINST";
    private static final String PARAM_APP_INSTALL = "APPINST";
    private static final String PARAM_VADC_INSTALL = "VADCINST";
    private static final String PARAM_VGPU_ENABLE = "VGPU_ENABLE";
    private static final String PARAM_PROGRAM_DESKTOPDAEMON = "DESKTOP_DAEMON_PROGRAM";
    private static final String PARAM_PRINTREDIR_INSTALL = "PRINTERREDIRINST";
    private static final String PARAM_PROGRAM_BLASTSERVER = "BLAST_SERVER_PROGRAM";
    private static final String PARAM_COLLABORATION_UI_PATH = "COLLABORATION_UI_PATH";
    private static final String PARAM_SCRIPT_STARTRDESERVER = "START_RDE_SERVER_SCRIPT";
    private static final String PARAM_SCRIPT_RUNAPPSCANNER = "RUN_APPSCANNER_SCRIPT";
    private static final String PARAM_SCRIPT_LAUNCHAPP = "LAUNCH_APP_SCRIPT";
    private static final String PARAM_SCRIPT_CONTROL_EXTENSION = "CONTROL_EXTENSION_SCRIPT";
    private static final String PARAM_SCRIPT_SCREENCAST_KEEPALIVE = "SCREENCAST_KEEPALIVE_SCRIPT";
    private static final String PARAM_SCRIPT_CLOSEAPP = "CLOSE_APP_SCRIPT";
    private static final String PARAM_SCRIPT_PERSISTENTDISK = "PERSISTENTDISK_SCRIPT";
    private static final String PARAM_SCRIPT_POSTLOGIN = "POSTLOGIN_SCRIPT";
    private static final String PARAM_SCRIPT_POSTLOGIN_USER = "POSTLOGIN_USER_SCRIPT";
    private static final String PARAM_SCRIPT_POST_CONNECTION = "POSTCONNECTION_SCRIPT";
    private static final String PARAM_SCRIPT_CONSOLE_MODE = "CONSOLEMODE_SCRIPT";
    private static final String PARAM_SCRIPT_RUN_AUTORANDR = "RUNAUTORANDR_SCRIPT";
    private static final String PARAM_SSO_INSTALL = "SSOINST";
    private static final String PARAM_TRUESSO_INSTALL = "TRUESSOINST";
    private static final String PARAM_MAX_SESSION_THREADS = "MAX_SESSION_THREADS";
    private static final String PARAM_SCRIPT_STARTXSERVER = "START_XSERVER_SCRIPT";
    private static final String PARAM_SCRIPT_STARTBLASTWORKER = "START_BLASTWORKER_SCRIPT";
    private static final String PARAM_SCRIPT_STARTCLIPBOARD = "START_CLIPBOARD_SCRIPT";
    private static final String PARAM_SCRIPT_STARTCDR = "START_CDR_SCRIPT";
    private static final String PARAM_SCRIPT_STARTHTML5MMR = "START_HTML5MMR_SCRIPT";
    private static final String PARAM_SCRIPT_STARTPRINTREDIR = "START_PRINTREDIR_SERVER_SCRIPT";
    private static final String PARAM_SCRIPT_STARTUSBREDIR = "START_USBREDIR_SCRIPT";
    private static final String PARAM_SCRIPT_STOPUSBREDIR = "STOP_USBREDIR_SCRIPT";
    private static final String PARAM_SCRIPT_SSO_CONFIG_DESKTOP_TYPE = "SSO_CONFIG_DESKTOP_TYPE_SCRIPT";
    private static final String PARAM_SCRIPT_CLEANLOG = "CLEANLOG_SCRIPT";

    /**
     * Both mount scripts are mandatory in configure. getUEMMountManager passes them to
     * UEMMountManager the first time it builds the manager.
     */
    private static final String PARAM_SCRIPT_MOUNTFOLDER = "MOUNT_FOLDER_SCRIPT";
    private static final String PARAM_SCRIPT_UMOUNTFOLDER = "UMOUNT_FOLDER_SCRIPT";

    /**
     * CUSTOM_CONFIG_FILE names the customer file that load_customer_conf reads. The _BLAST file is
     * only stored here and returned by getCustomerConfigFileBlast.
     */
    private static final String PARAM_CUSTOM_CONFIG_FILE = "CUSTOM_CONFIG_FILE";
    private static final String PARAM_CUSTOM_CONFIG_FILE_BLAST = "CUSTOM_CONFIG_FILE_BLAST";
    private static final String PARAM_CUSTOMIZATION_STATE = "CUSTOMIZATION_STATE";
    private static final String PARAM_CONSOLE_MODE = "CONSOLE_MODE";
    private static final String PARAM_SINGLETON_MODE = "SINGLETON_MODE";
    private static final String PARAM_USE_IPV6 = "USE_IPV6";
    /**
     * These two keys are optional and default to "true" when absent. VGPU_ENABLE above defaults to
     * "false".
     */
    private static final String PARAM_XSERVER_OMNMEM_ENABLED = "XSERVER_OMNMEM_ENABLED";
    private static final String PARAM_HZNGREETER_ENABLE = "HZNGREETER_ENABLE";
    /**
     * This is the name of a process environment variable, not a file key. configure reads it with
     * System.getenv and keeps "x11" when the variable is unset.
     */
    private static final String PARAM_DISPLAY_ENV = "DISPLAY_ENV";
    /**
     * Optional key, parsed as an int into initialNotificationDelay and returned by
     * getAsyncInitialDelay. A non-numeric value makes configure throw an Exception that names the
     * key.
     */
    private static final String PARAM_INITIAL_NOTIFICATION_DELAY = "INITIAL_NOTIFICATION_DELAY";

    // static Customer parameters from configuration file
    private static final String CPARAM_USB_ENABLE = "USBEnable";
    /**
     * Keys of the optional customer file that load_customer_conf reads. Most boolean flags there
     * are compared with equalsIgnoreCase only against the value that flips the default, so any
     * other text keeps the default. For example, USBEnable=no leaves USB enabled, while
     * USBEnable=FALSE disables it.
     */
    private static final String CPARAM_SSO_ENABLE = "SSOEnable";
    private static final String CPARAM_SSO_USER_FORMAT = "SSOUserFormat";
    private static final String CPARAM_SSO_DESKTOP_TYPE = "SSODesktopType";
    /**
     * Given in seconds and stored in milliseconds: StartBlastServerTimeout=30 becomes 30000 in
     * startBlastServerTimeout.
     */
    private static final String CPARAM_START_BLAST_SERVER_TIMEOUT = "StartBlastServerTimeout";
    /**
     * Given in minutes and clamped into 5..15 by load_customer_conf.
     */
    private static final String CPARAM_PENDING_SESSION_TIMEOUT = "PendingSessionTimeout";
    private static final String CPARAM_SSL_PROTOCOLS = "SSLProtocols";
    private static final String CPARAM_SSL_CIPHERS = "SSLCiphers";
    private static final String CPARAM_TLS_CIPHERS_SUITES = "TLSCipherSuites";
    private static final String CPARAM_SSL_CERT_NAME = "SSLCertName";
    private static final String CPARAM_SSL_KEY_NAME = "SSLKeyName";
    private static final String CPARAM_TSL_CURVES = "TLSCurves";
    private static final String CPARAM_SSL_CIPHER_SERVER_PREFERENCE = "SSLCipherServerPreference";
    private static final String CPARAM_SUBNET = "Subnet";
    private static final String CPARAM_SUBNET6 = "Subnet6";
    /**
     * Parsed with Integer.parseInt and no local catch. A non-numeric value reaches the outer catch
     * of load_customer_conf, which returns false, and the keys handled after it are not applied.
     */
    private static final String CPARAM_RESERVED_LOG_COUNT = "LogCnt";
    private static final String CPARAM_RUN_ONCE_SCRIPT = "RunOnceScript";
    private static final String CPARAM_RUN_ONCE_SCRIPT_TIMER = "RunOnceScriptTimeout";
    private static final String CPARAM_CDR_ENABLE = "CDREnable";
    private static final String CPARAM_BLOCK_SCREEN_CPATURE_ENABLE = "BlockScreenCaptureEnable";
    /**
     * When a key exists under both spellings, load_customer_conf takes the DEM spelling and
     * ignores the UEM one.
     */
    private static final String CPARAM_UEM_ENABLE = "UEMEnable"; // kept for backward compatibility
    private static final String CPARAM_DEM_ENABLE = "DEMEnable"; // new name for UEMEnable
    private static final String CPARAM_UEM_NETWORK_PATH = "UEMNetworkPath"; // kept for backward compatibility
    private static final String CPARAM_DEM_NETWORK_PATH = "DEMNetworkPath"; // new name for UEMNetworkPath
    private static final String CPARAM_UEM_MOUNT_TIMEOUT = "UEMMountTimeout"; // kept for backward compatibility
    private static final String CPARAM_DEM_MOUNT_TIMEOUT = "DEMMountTimeout"; // new name for UEMMountTimeout
    private static final String CPARAM_ENDPOINT_VPN_ENABLE = "EndpointVPNEnable";
    private static final String CPARAM_HELPDESK_ENABLE = "HelpDeskEnable";
    private static final String CPARAM_PRINTREDIR_ENABLE = "PrintRedirEnable";
    /**
     * Parsed like LogCnt with no local catch. A non-numeric value ends load_customer_conf with
     * false before DomainControllerFqdn is read.
     */
    private static final String CPARAM_EMPTY_SESSION_DELAY = "EMPTY_SESSION_DELAY";
    private static final String CPARAM_MAX_SESSIONS_BUFFER = "MaxSessionsBuffer";
    private static final String CPARAM_START_STORM_THROTTLE = "StartStormThrottle";
    private static final String CPARAM_DPI_SYNC_ENABLE = "DPISyncEnable";
    private static final String CPARAM_KEYBOARD_LAYOUT_SYNC_ENABLE = "KeyboardLayoutSync";
    private static final String CPARAM_LOCALE_SYNC_ENABLE = "LocaleSync";
    private static final String CPARAM_NETBIOS_DOMAIN = "NetbiosDomain";
    /**
     * Although it sits among the customer keys, COLLABINST is read from the static file by
     * configure, and it is mandatory there.
     */
    private static final String PARAM_COLLABINST = "COLLABINST";
    private static final String CPARAM_COLLABORATION_ENABLE = "CollaborationEnable";
    private static final String CPARAM_SSO_TIMEOUT = "SsoTimeout";
    private static final String CPARAM_DELETE_FAILED_CLONED_VM = "DeleteFailedClonedVM";
    private static final String CPARAM_VADC_CONFIG_FILE = "VadcConfigFile";
    private static final String CPARAM_APP_ENABLE = "AppEnable";
    private static final String CPARAM_DOMAIN_CONTROLLER_FQDN = "DomainControllerFqdn";

    /**
     * Load-balancing weights. Each is parsed as a double and must be positive, and the four
     * together may not exceed 100. Otherwise load_customer_conf falls back to
     * LB_DEFAULT_WEIGHTAGE.
     */
    private static final String CPARAM_LB_CPU_WEIGHTAGE = "LBCpuWeightage";
    private static final String CPARAM_LB_MEMORY_WEIGHTAGE = "LBMemWeightage";
    private static final String CPARAM_LB_DISK_WEIGHTAGE = "LBDiskWeightage";
    private static final String CPARAM_LB_SESSION_COUNT_WEIGHTAGE = "LBSessionCountWeightage";
    private static final String CPARAM_LB_CUSTOM_SCRIPT = "LBCustomScript";
    private static final String CPARAM_LB_CUSTOM_SCRIPT_RESULT = "LBCustomScriptResult";
    /**
     * Parsed as whole seconds into lbPoolIntervalSeconds. Non-positive values are reset to 30, and
     * non-numeric ones keep the current value.
     */
    private static final String CPARAM_LB_POOL_INTERVAL_SECONDS = "LBPoolInternal";
    private static final String CPARAM_LB_vGPU_MEMORY_USAGE_ENABLE = "LBNvidiaGPUMemoryUsageEnable";

    /**
     * configure fills this from the output of `hostname -f`, trimmed. It stays empty if the lookup
     * fails or is skipped, and getServerDnsName then falls back to name.
     */
    private String fqdn = "";
    /**
     * Optional static keys. When absent, appIconDir and appXmlFile stay null.
     */
    private static final String PARAM_APP_ICON_DIR = "APP_ICON_DIR";
    private static final String PARAM_APP_XML_FILE = "APP_XML_FILE";
    
    // static parameters with default values
    private static final int DEFAULT_PORT = 5443;
    private static final Protocol DEFAULT_PROTOCOL = Protocol.BLAST;
    /**
     * Default for maxSessionsBuffer. getMaxSessionsBuffer lowers the stored value whenever it
     * exceeds getMaxSessions.
     */
    private static final int DEFAULT_SESSIONS_BUFFER = 1;
    /**
     * Default for startStormThrottle. load_customer_conf accepts customer values only in
     * 0..getMaxSessions().
     */
    private static final int DEFAULT_STARTSTORM_INTERVAL = 5;
    private static final int STARTSTORM_DELAY_MAX = 10;
    /**
     * Weight given to each load-balancing factor when it is unset or invalid, or when all four
     * together exceed 100. The four defaults add up to 20.
     */
    private static final double LB_DEFAULT_WEIGHTAGE = 5;

    // The SSL ciphers corresponding to the SSL protocols.
    private static final String DEFAULT_BLAST_PROTOCOLS = "TLSv1.3:TLSv1.2";
    private static final String DEFAULT_BLAST_SSL_CIPHERS = "ECDHE+AESGCM";
    /**
     * Replaces DEFAULT_BLAST_SSL_CIPHERS in load_customer_conf when FIPS is on and the customer
     * file exists but has no SSLCiphers key.
     */
    private static final String FIPS_BLAST_SSL_CIPHERS =
            "ECDHE-ECDSA-AES256-GCM-SHA384:" +
            "ECDHE-ECDSA-AES128-GCM-SHA256:" +
            "ECDHE-RSA-AES256-GCM-SHA384:" +
            "ECDHE-RSA-AES128-GCM-SHA256";

    /**
     * Returned by getTlsCipherSuites only while the effective protocol list contains TLSv1.3.
     */
    private static final String DEFAULT_BLAST_TLS_CIPHERS =
            "TLS_AES_256_GCM_SHA384:TLS_AES_128_GCM_SHA256";
    /**
     * Used for tlsCurves under FIPS when the customer file exists but has no TLSCurves key. The
     * text matches the initial value of tlsCurves.
     */
    private static final String FIPS_BLAST_TLS_CURVER =
            "prime256v1:secp384r1:secp521r1";

    // instance parameters from configuration file
    private String name;
    private String hostName;
    private boolean runOnce;
    private boolean managedVM;
    private boolean cdrEnabled = true; // true if CDR is enabled by customer parameter (does not take into account if the CDR is installed)
    private boolean blockScreenCaptureEnabled = false;
    private boolean cdrInstalled = false; //if CDR content redirection feature is installed
    private boolean clipboardInstalled = false;
    private boolean html5mmrInstalled = false;
    private boolean appInstalled = false; 
    private boolean vadcInstalled = false;
    private boolean printerRedirEnabled = true;
    /**
     * The installed flags start true here, but configure replaces printerRedirInstalled and
     * ssoInstalled from mandatory keys. printerRedirEnabled and helpDeskEnabled can only be turned
     * off by the customer file.
     */
    private boolean printerRedirInstalled = true;
    private boolean ssoInstalled = true;
    private boolean trueSsoInstalled = false;
    private boolean helpDeskEnabled = true;
    private boolean usbInst = false;
    /**
     * Local DEM switch from the customer file. getUEMEnable also needs a non-empty network path
     * before it reports DEM as on.
     */
    private boolean uemEnable = true;
    /**
     * Local DEM path from the customer file. getUEMNetworkPath prefers any non-null path held in
     * the remote config.
     */
    private String uemNetworkPath = null;
    /**
     * Milliseconds. The customer value is given in seconds, so DEMMountTimeout=45 becomes 45000.
     */
    private long uemMountTimeout = 60000;
    private double lbCpuWeightage = LB_DEFAULT_WEIGHTAGE;
    private double lbMemWeightage = LB_DEFAULT_WEIGHTAGE;
    private double lbDiskWeightage = LB_DEFAULT_WEIGHTAGE;
    private double lbSessionCountWeightage = LB_DEFAULT_WEIGHTAGE;
    private String lbCustomScript = null;
    private String lbCustomScriptResult = null;
    private boolean appEnable = true;
    /**
     * Seconds. The same value of 30 is restored when the customer value is not positive.
     */
    private int lbPoolIntervalSeconds = 30;
    private boolean lbNvidiaGPUMemoryUsageEnable = true;
    private boolean endpointVPNEnable = false;

    private String blastKeystorePath;
    private String certificatePath;
    private String domainName;
    private String netbiosDomain;
    private String domainController;
    private String jmsKeystoreDirectory;
    /**
     * Wraps the characters of JMS_KEYSTORE_PASSWORD. getJmsKeystorePassword returns this same
     * object.
     */
    private KeyStore.PasswordProtection jmsKeystorePassword;
    private boolean fipsEnable = true;
    /**
     * Set through SetAgentShutDown. While it is true, configure does not write the corrected host
     * name back to the static config file.
     */
    private boolean agentShutDown = false;
    /**
     * While true, getMaxSessions returns 1. configure replaces it from the mandatory
     * SINGLETON_MODE key.
     */
    private boolean singletonMode = true;
    private boolean useIPv6 = false;
    private boolean omnMemEnabled = true;
    private boolean hznGreeterEnabled = true;
    private String displayEnv = "x11";
    private boolean vgpuEnabled = false;

    // instance parameters from configuration file
    private String machineConfigFile;
    private String osVersionLdap;
    private String osVersionMajor;
    private String osVersionMinor;
    /**
     * Taken from OS_SYSTEM_UUID. When that key is absent, configure uses a random UUID, so the
     * value changes on every run.
     */
    private String osSystemUUID;
    private String platform;   
    private String appIconDir;
    private String appXmlFile;
    private Protocol protocol = DEFAULT_PROTOCOL;
    private int protocolPort = DEFAULT_PORT;

    private String customerConfigFile = null;
    private String customerConfigFileBlast = null;
    /**
     * Fixed path. No configuration key in this class changes it, and getVadcConfigFile returns it.
     */
    private String vadcConfigFile = "/etc/solbevo/vadc/viewagent-vadc.conf";
    private String programBlastServer = null;
    private String programDesktopDaemon = null;
    private String collabUIPath = null;
    private String scriptStartXServer = null;
    private String scriptStartBlastWorker = null;
    private String scriptStartClipboard = null;
    private String scriptStartCDR = null;
    private String scriptStartHtml5mmr = null;
    private String scriptStartRDEServer = null;
    private String scriptRunAppScanner = null;
    private String scriptLaunchApp = null;
    private String scriptControlExtension = null;
    private String scriptScreenCastKeepalive = null;
    private String scriptStopApp = null;
    private String scriptPersistentDisk = null;
    private String scriptPostLogin = null;
    private String scriptPostLoginUser = null;
    private String scriptPostConnection = null;
    private String scriptConsoleMode = null;
    private String scriptRunAutorandr = null;
    private String scriptStartUsbRedir = null;
    private String scriptStopUsbRedir = null;
    private String scriptStartPrintRedir = null;
    private String scriptSsoConfigDesktopType = null;
    private String scriptCleanLog = null;
    private String scriptMountFolder = null;
    private String scriptUMountFolder = null;

    // runtime parameters
    private boolean enableUSB = true;
    private boolean enableSSO = !Utils.isMac();  // SSO disabled on Mac
    /**
     * Filled from the mandatory CUSTOMIZATION_STATE key and returned by getSviState.
     */
    private boolean sviState = false;

    
    private String ssoUserFormat = null;
    private String ssoDesktopType = null;

    private int startBlastServerTimeout = 20000; // 20 seconds
    private int pendingSessionTimeout = 15; // 15 minutes
    private boolean delFailedClonedVM = true;
    private int ssoTimeout = 60;
    private String sslProtocols = null; // default value is setup later
    private String sslCiphers = DEFAULT_BLAST_SSL_CIPHERS;
    private String tlsCipherSuites = DEFAULT_BLAST_TLS_CIPHERS;
    private String sslCertName = "hznblast:cert";
    private String sslKeyName = "hznblast:key";
    private boolean keyringsEnabled = false;
    private String tlsCurves = "prime256v1:secp384r1:secp521r1";
    private boolean sslCipherServerPreference = true;
    private String subnet = null;
    private String subnet6 = null;
    /**
     * -1 means LogCnt was not set in the customer file.
     */
    private int logcnt = -1;
    private String runOnceScript = null;
    /**
     * Kept as the raw customer string, without parsing or validation.
     */
    private String runOnceScriptTimeout = null;
    private boolean enableDpiSync = !Utils.isMac(); // DpiSync disabled on Mac
    private boolean enableKeyboardLayoutSync = true;
    private boolean enableLocaleSync = false;
    private boolean ipcEnabled = true;
    private boolean collaborationInst = false;
    private boolean collaborationEnabled = true;
    private int maxSessionsBuffer = DEFAULT_SESSIONS_BUFFER;
    private int startStormThrottle = DEFAULT_STARTSTORM_INTERVAL;
    /**
     * Default of 1 used when MAX_SESSION_THREADS is absent. A present but non-numeric value makes
     * configure throw.
     */
    private int maxSessionThreads = 1;
    private int emptySessionDelay = 1;
    private int initialNotificationDelay = 5000; // ms
    /**
     * Set to true by pairOverJmsComplete, or to any value through SetPaired.
     */
    private boolean isPaired;
    private boolean enableConsoleMode = false;

    /**
     * Parsed pairing keys, set by load_machine_conf or update_machine_keypair. Only
     * update_machine_keypair sets the String forms below. getPrivateKeyAsString falls back to the
     * machine config while the private key string is empty.
     */
    private PrivateKey agentPairedPrivateKey;
    private PublicKey agentPairedPublicKey;
    private String agentPairedPrivateKeyString;
    private String agentPairedPublicKeyString;

    /**
     * Both thumbprints start as "" and change only through their setters.
     */
    private String brokerSSLCertificateThumbprint = "";
    private String agentSSLCertificateThumbprint = "";

    /**
     * Parsed machine config, null until load_machine_conf succeeds. Many getters return a fallback
     * while it is null. getMsMode, setMsMode, setBrokers, pairOverJmsComplete,
     * syncDisconnectTimeoutToFile and the machine part of reconfigure use it directly, so they
     * need it loaded first.
     */
    private Machine agentVM = null;
    /**
     * Held by configure while it rewrites the static config file. getLoadConfLock hands the same
     * lock to other code that needs to coordinate with that rewrite.
     */
    private Lock loadConfLock = new ReentrantLock();
    /**
     * Filled by loadKeyboardMapping from classpath resources. A map stays null when its resource
     * is missing or fails to load before the map is created.
     */
    private Map<Long, String> keyboardLayoutMap = null;
    private Map<String, String> keyboardLanguageMap = null;

    // FIPS parameters
    private static final String[] FIPS_SERVER_PROTOCOLS = {
            "TLSv1.2",
    };

    /**
     * Server-side cipher suites, and the server protocol list above, that configureSSL applies
     * only when FIPS is on and VADC is installed.
     */
    private static final String[] FIPS_SERVER_CIPHERSUITES = {
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
    };

    /**
     * Client cipher suites that setClientCipherSuites uses under FIPS when the remote config
     * supplies none.
     */
    private static final String[] FIPS_CIPHERSUITES = {
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
    };

    /**
     * FIPS client protocol list. setClientSslProtocols uses it as the last fallback, and its first
     * entry is also getSslProtocols' default under FIPS.
     */
    private static final String[] FIPS_SECURE_PROTOCOLS = 
    {
        "TLSv1.2",
    };

    /**
     * FIPS fallbacks that setThumbprintAlgorithms, setSignatureSchemes and setNamedGroups use when
     * the remote config list is null or empty.
     */
    private static final String[] FIPS_THUMBPRINT_ALGORITHMS = 
    {
        "SHA_512",
        "SHA_384",
        "SHA_256",
        "SHA_1",
    };

    private static final String[] FIPS_CLIENT_SIGNATURE_SCHEMES =
    {
        "rsa_pss_rsae_sha512",
        "rsa_pss_rsae_sha256",
        "rsa_pss_rsae_sha384",
        "rsa_pkcs1_sha512",
        "rsa_pkcs1_sha256",
        "rsa_pkcs1_sha384",
        "ecdsa_secp521r1_sha512",
        "ecdsa_secp384r1_sha384",
        "ecdsa_secp256r1_sha256",
    };

    private static final String[] FIPS_NAMED_GROUPS =
    {
        "secp384r1",
        "secp256r1",
        "secp521r1",
    };

    /**
     * Single-value FIPS fallbacks. FIPS_Options is split on commas before
     * JMSMessageSecurity.setOptions gets it, which gives one option here.
     */
    private static final String FIPS_CERTIFICATE_SIGNATURE_ALGORITHM = "RSA_SHA384RSA";
    private static final String FIPS_PREFERRED_THUMBPRINT_ALGORITHM = "SHA_256";
    private static final String FIPS_Options = "keySize=2048";

    // UEM support
    public static final String UEM_MOUNT_POINT = "/var/solbevo/UEM/";
    /**
     * Per-desktop DEM adapters keyed by desktop id. initUEMPolicy fills the map, and the
     * isXxxEnable(desktopId) methods read it. It is a ConcurrentHashMap because these calls may
     * come from different threads.
     */
    private ConcurrentMap<Long, UEMBlastAdapter> uemAdapterCollection = new ConcurrentHashMap<Long, UEMBlastAdapter>();
    /**
     * Built lazily by getUEMMountManager from the values current at that moment. Later path
     * changes reach it only through updateDemNetworkPath.
     */
    private UEMMountManager mountManager = null;

    // Remote Config file and configurations
    private String remoteConfigFile = null;
    /**
     * Overrides pushed by the broker and saved to remoteConfigFile. load fills it from the file,
     * and reconfigure and reconfigureToRemote change it and write it back. Timeout and DEM getters
     * read it before the machine config.
     */
    private AgentRemoteConfig remoteConfig = new AgentRemoteConfig();

    /**
     * Set once by the static block below. readProductTxt and getProductTxtFileName read it.
     */
    private static String PRODUCT_TXT = "";
    static {
        // Product.txt location depends on the OS
        if (Utils.isMac()) {
            PRODUCT_TXT = "/Library/Solbevo/horizonagent/Product.txt";
        } else {
            PRODUCT_TXT = "/usr/lib/solbevo/viewagent/Product.txt";
        }
    }
    /**
     * Caches filled by readProductTxt. While they are empty, each getter call reads the file
     * again.
     */
    private String agentBuildVersion = "";
    private String agentBuildNum = "";
    private KeyPair encryptionKeyPair = null;
    private boolean useSSOKey = true;

    /**
     * Parses the static properties file into fields, then corrects NAME to the live host name and
     * records the FQDN. It throws an Exception when the file cannot be read, when a mandatory key
     * is absent, or when an optional integer key is malformed. A failure to run the hostname
     * commands is logged, and configure then returns normally.
     */
    @Override
    public void configure(String configFile) throws Exception {
        // Keyboard maps are loaded before the file is parsed, so they are available even if
        // configure throws later for a missing key.
        loadKeyboardMapping();

        Properties parameters = new Properties();
        try (FileInputStream configIn = new FileInputStream(configFile)) {
            parameters.load(configIn);
        } catch (Exception e) {
            log.error("Failed to load configuration file: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to load configuration file: " + e.getMessage(), e);
            }
            // Any read or parse failure is wrapped with the original as cause, so the caller sees
            // one Exception type for an unreadable file.
            throw new Exception("Failed to load configuration file: " + e.getMessage(), e);
        }

        // For mandatory string keys, presence is what counts: a key with an empty value is
        // accepted as "". An empty NAME also disables the host name correction below.
        if (parameters.containsKey(PARAM_NAME)) {
            name = parameters.getProperty(PARAM_NAME);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_NAME);
        }

        if (parameters.containsKey(PARAM_HOSTNAME)) {
            hostName = parameters.getProperty(PARAM_HOSTNAME);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_HOSTNAME);
        }

        // Boolean.parseBoolean returns true only for "true" in any letter case. "yes", "1" or an
        // empty value give false rather than an error.
        if (parameters.containsKey(PARAM_FIPS_ENABLE)) {
            fipsEnable = Boolean.parseBoolean(parameters.getProperty(PARAM_FIPS_ENABLE));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_FIPS_ENABLE);
        }


        if (parameters.containsKey(PARAM_RUNONCE)) {
            runOnce = Boolean.parseBoolean(parameters.getProperty(PARAM_RUNONCE));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_RUNONCE);
        }

        if (parameters.containsKey(PARAM_IPC_ENABLE)) {
            ipcEnabled = Boolean.parseBoolean(parameters.getProperty(PARAM_IPC_ENABLE));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_IPC_ENABLE);
        }

        if (parameters.containsKey(PARAM_BLAST_KEYSTORE_PATH)) {
            blastKeystorePath = parameters.getProperty(PARAM_BLAST_KEYSTORE_PATH);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_BLAST_KEYSTORE_PATH);
        }

        if (parameters.containsKey(PARAM_CERTIFICATE_PATH)) {
            certificatePath = parameters.getProperty(PARAM_CERTIFICATE_PATH);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_CERTIFICATE_PATH);
        }

        if (parameters.containsKey(PARAM_MANAGED)) {
            managedVM = Boolean.parseBoolean(parameters.getProperty(PARAM_MANAGED));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_MANAGED);
        }

        if (parameters.containsKey(PARAM_CDR_INSTALL)) {
            cdrInstalled = Boolean.parseBoolean(parameters.getProperty(PARAM_CDR_INSTALL));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_CDR_INSTALL);
        }

        if (parameters.containsKey(PARAM_CLIPBOARD_INSTALL)) {
            clipboardInstalled = Boolean.parseBoolean(parameters.getProperty(PARAM_CLIPBOARD_INSTALL));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_CLIPBOARD_INSTALL);
        }
        
        if (parameters.containsKey(PARAM_APP_INSTALL)) {
            appInstalled = Boolean.parseBoolean(parameters.getProperty(PARAM_APP_INSTALL));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_APP_INSTALL);
        }
        
        // Optional key. When absent, programBlastServer stays null and getProgramBlastServer
        // returns null.
        if (parameters.containsKey(PARAM_PROGRAM_BLASTSERVER)) {
            programBlastServer = parameters.getProperty(PARAM_PROGRAM_BLASTSERVER);
            log.info("Blast server program set to: " + programBlastServer);
        }

        if (parameters.containsKey(PARAM_PRINTREDIR_INSTALL)) {
            printerRedirInstalled = Boolean.parseBoolean(parameters.getProperty(PARAM_PRINTREDIR_INSTALL));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_PRINTREDIR_INSTALL);
        }
        
        if (parameters.containsKey(PARAM_VADC_INSTALL)) {
            vadcInstalled = Boolean.parseBoolean(parameters.getProperty(PARAM_VADC_INSTALL));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_VADC_INSTALL);
        }

        if (parameters.containsKey(PARAM_PROGRAM_DESKTOPDAEMON)) {
            programDesktopDaemon = parameters.getProperty(PARAM_PROGRAM_DESKTOPDAEMON);
            log.info("Desktop daemon program set to: " + programDesktopDaemon);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_PROGRAM_DESKTOPDAEMON);
        }

        if (parameters.containsKey(PARAM_SCRIPT_STARTPRINTREDIR)) {
            scriptStartPrintRedir = parameters.getProperty(PARAM_SCRIPT_STARTPRINTREDIR);
            log.info("Start Printer redirection script set to: " + scriptStartPrintRedir);
        }

        // rdeSvc
        if(parameters.containsKey(PARAM_SCRIPT_STARTRDESERVER)) {
            scriptStartRDEServer = parameters.getProperty(PARAM_SCRIPT_STARTRDESERVER);
            log.info("Start rdeSvc script set to: " + scriptStartRDEServer);
        }

        if(parameters.containsKey(PARAM_SCRIPT_RUNAPPSCANNER)) {
            scriptRunAppScanner = parameters.getProperty(PARAM_SCRIPT_RUNAPPSCANNER);
            log.info("Run appScanner script set to: " + scriptRunAppScanner);
        }

        if(parameters.containsKey(PARAM_APP_ICON_DIR)) {
            appIconDir = parameters.getProperty(PARAM_APP_ICON_DIR);
            log.info("App icon dir set to: " + appIconDir);
        }

        if(parameters.containsKey(PARAM_APP_XML_FILE)) {
            appXmlFile = parameters.getProperty(PARAM_APP_XML_FILE);
            log.info("App xml file set to: " + appXmlFile);
        }
        
        if(parameters.containsKey(PARAM_SCRIPT_LAUNCHAPP)) {
            scriptLaunchApp = parameters.getProperty(PARAM_SCRIPT_LAUNCHAPP);
            log.info("Launch App script set to: " + scriptLaunchApp);
        }       
 
        if(parameters.containsKey(PARAM_SCRIPT_CONTROL_EXTENSION)) {
            scriptControlExtension = parameters.getProperty(PARAM_SCRIPT_CONTROL_EXTENSION);
            log.info("Control extension script set to: " + scriptControlExtension);

        }

        if(parameters.containsKey(PARAM_SCRIPT_SCREENCAST_KEEPALIVE)) {
            scriptScreenCastKeepalive = parameters.getProperty(PARAM_SCRIPT_SCREENCAST_KEEPALIVE);
            log.info("ScreenCast keepalive script set to: " + scriptScreenCastKeepalive);

        }
        
        if(parameters.containsKey(PARAM_SCRIPT_CLOSEAPP)) {
            scriptStopApp = parameters.getProperty(PARAM_SCRIPT_CLOSEAPP);
            log.info("Stop App script set to: " + scriptStopApp);
        }       

        if(parameters.containsKey(PARAM_SCRIPT_PERSISTENTDISK)) {
            scriptPersistentDisk = parameters.getProperty(PARAM_SCRIPT_PERSISTENTDISK);
            log.info("Persistent Disk script set to: " + scriptPersistentDisk);
        }       

        if(parameters.containsKey(PARAM_SCRIPT_POSTLOGIN)) {
            scriptPostLogin = parameters.getProperty(PARAM_SCRIPT_POSTLOGIN);
            log.info("Post Login script set to: " + scriptPostLogin);
        }       

        if(parameters.containsKey(PARAM_SCRIPT_POSTLOGIN_USER)) {
            scriptPostLoginUser = parameters.getProperty(PARAM_SCRIPT_POSTLOGIN_USER);
            log.info("Post Login User script set to: " + scriptPostLoginUser);
        }       

        if(parameters.containsKey(PARAM_SCRIPT_POST_CONNECTION)) {
            scriptPostConnection = parameters.getProperty(PARAM_SCRIPT_POST_CONNECTION);
            log.info("Post Connection script set to: " + scriptPostConnection);
        }

        if(parameters.containsKey(PARAM_SCRIPT_CONSOLE_MODE)) {
            scriptConsoleMode = parameters.getProperty(PARAM_SCRIPT_CONSOLE_MODE);
            log.info("Console Mode script set to: " + scriptConsoleMode);
        }

        if(parameters.containsKey(PARAM_SCRIPT_RUN_AUTORANDR)) {
            scriptRunAutorandr = parameters.getProperty(PARAM_SCRIPT_RUN_AUTORANDR);
            log.info("RunAutorandr script set to: " + scriptRunAutorandr);
        } 

        if (parameters.containsKey(PARAM_SSO_INSTALL)) {
            ssoInstalled = Boolean.parseBoolean(parameters.getProperty(PARAM_SSO_INSTALL));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_SSO_INSTALL);
        }

        if (parameters.containsKey(PARAM_TRUESSO_INSTALL)) {
            trueSsoInstalled = Boolean.parseBoolean(parameters.getProperty(PARAM_TRUESSO_INSTALL));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_TRUESSO_INSTALL);
        }

        if( parameters.containsKey(PARAM_CUSTOMIZATION_STATE)) {
            sviState = Boolean.parseBoolean(parameters.getProperty(PARAM_CUSTOMIZATION_STATE));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_CUSTOMIZATION_STATE);
        }

        if (parameters.containsKey(PARAM_CONSOLE_MODE)) {
            enableConsoleMode = Boolean.parseBoolean(parameters.getProperty(PARAM_CONSOLE_MODE));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_CONSOLE_MODE);
        }

        if (parameters.containsKey(PARAM_SINGLETON_MODE)) {
            singletonMode = Boolean.parseBoolean(parameters.getProperty(PARAM_SINGLETON_MODE));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_SINGLETON_MODE);
        }

        if (parameters.containsKey(PARAM_USE_IPV6)) {
            useIPv6 = Boolean.parseBoolean(parameters.getProperty(PARAM_USE_IPV6));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_USE_IPV6);
        }

        // Optional, defaulting to false. With vGPU on, the buffer is forced to 1 here.
        // load_customer_conf can still replace it with an in-range MaxSessionsBuffer value, so the
        // final value depends on which runs last.
        vgpuEnabled = Boolean.parseBoolean(parameters.getProperty(PARAM_VGPU_ENABLE, "false"));
        if (vgpuEnabled) {
            maxSessionsBuffer = 1; // set max session buffer to 1 if vGPU is enabled
        }

        omnMemEnabled = Boolean.parseBoolean(parameters.getProperty(PARAM_XSERVER_OMNMEM_ENABLED, "true"));

        hznGreeterEnabled = Boolean.parseBoolean(parameters.getProperty(PARAM_HZNGREETER_ENABLE, "true"));

        // Default is "x11" if not defined in the environment
        String envDisplay = System.getenv(PARAM_DISPLAY_ENV);
        if (envDisplay != null) {
            displayEnv = envDisplay;
        }

        if (parameters.containsKey(PARAM_USBINST)) {
            usbInst = Boolean.parseBoolean(parameters.getProperty(PARAM_USBINST));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_USBINST);
        }

        if (parameters.containsKey(PARAM_COLLABINST)) {
            collaborationInst = Boolean.parseBoolean(parameters.getProperty(PARAM_COLLABINST));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_COLLABINST);
        }

        if(parameters.containsKey(PARAM_HTML5MMR_INSTALL)) {
            html5mmrInstalled = Boolean.parseBoolean(parameters.getProperty(PARAM_HTML5MMR_INSTALL));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_HTML5MMR_INSTALL);
        }
        
        if (parameters.containsKey(PARAM_DOMAIN_NAME)) {
            domainName = parameters.getProperty(PARAM_DOMAIN_NAME);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_DOMAIN_NAME);
        }

        if (parameters.containsKey(PARAM_JMS_KEYSTORE_DIR)) {
            jmsKeystoreDirectory = parameters.getProperty(PARAM_JMS_KEYSTORE_DIR);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_JMS_KEYSTORE_DIR);
        }

        if (parameters.containsKey(PARAM_JMS_KEYSTORE_PASSWORD)) {
            String s = parameters.getProperty(PARAM_JMS_KEYSTORE_PASSWORD);
            // The password is kept only as a char array inside KeyStore.PasswordProtection, which
            // getJmsKeystorePassword returns.
            jmsKeystorePassword = new KeyStore.PasswordProtection(s.toCharArray());
        } else {
            throw new Exception("config is missing parameter: " + PARAM_JMS_KEYSTORE_PASSWORD);
        }

        if (parameters.containsKey(PARAM_MACHINE_CONFIG_FILE)) {
            // Assigned under the instance monitor, so the synchronized load_machine_conf and
            // updateMachineConfigfile never see this path change partway through their work.
            synchronized (this) {
                machineConfigFile = parameters.getProperty(PARAM_MACHINE_CONFIG_FILE);
            }
        } else {
            throw new Exception("config is missing parameter: " + PARAM_MACHINE_CONFIG_FILE);
        }

        if (parameters.containsKey(PARAM_REMOTE_CONFIG_FILE)) {
            remoteConfigFile = parameters.getProperty(PARAM_REMOTE_CONFIG_FILE);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_REMOTE_CONFIG_FILE);
        }

        if (parameters.containsKey(PARAM_OS_VERSION_LDAP)) {
            osVersionLdap = parameters.getProperty(PARAM_OS_VERSION_LDAP);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_OS_VERSION_LDAP);
        }

        if (parameters.containsKey(PARAM_OS_VERSION_MAJOR)) {
            osVersionMajor = parameters.getProperty(PARAM_OS_VERSION_MAJOR);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_OS_VERSION_MAJOR);
        }

        if (parameters.containsKey(PARAM_OS_VERSION_MINOR)) {
            osVersionMinor = parameters.getProperty(PARAM_OS_VERSION_MINOR);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_OS_VERSION_MINOR);
        }

        if (parameters.containsKey(PARAM_OS_SYSTEM_UUID)) {
            osSystemUUID = parameters.getProperty(PARAM_OS_SYSTEM_UUID);
        } else {
            log.debug("config is missing parameter: " + PARAM_OS_SYSTEM_UUID);
            // With no UUID in the file, a fresh random one is made on each configure, so
            // getSystemUUID differs between runs.
            osSystemUUID = UUID.randomUUID().toString();
        }

        if (parameters.containsKey(PARAM_PLATFORM)) {
            platform = parameters.getProperty(PARAM_PLATFORM);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_PLATFORM);
        }
        
        if (parameters.containsKey(PARAM_PROTOCOL)) {
            protocol = Protocol.fromString(parameters.getProperty(PARAM_PROTOCOL));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_PROTOCOL);
        }

        if (parameters.containsKey(PARAM_PROTOCOL_PORT)) {
            // Unlike the optional integer keys below, a malformed port is not wrapped.
            // Integer.parseInt's NumberFormatException escapes configure as it is.
            protocolPort = Integer.parseInt(parameters.getProperty(PARAM_PROTOCOL_PORT));
        } else {
            throw new Exception("config is missing parameter: " + PARAM_PROTOCOL_PORT);
        }

        // Optional. When absent, the default of 1 stays. When present but not an integer,
        // configure throws with the key name.
        if (parameters.containsKey(PARAM_MAX_SESSION_THREADS)) {
            try {
                maxSessionThreads = Integer.parseInt(parameters.getProperty(PARAM_MAX_SESSION_THREADS));
            } catch (Exception e) {
                throw new Exception("config for parameter: " + PARAM_MAX_SESSION_THREADS + " is invalid");
            }
        }

        // The X server, worker, SSO desktop type, clean log, mount and config file keys that
        // follow are mandatory, unlike the optional script keys above.
        if(parameters.containsKey(PARAM_SCRIPT_STARTXSERVER)) {
            scriptStartXServer = parameters.getProperty(PARAM_SCRIPT_STARTXSERVER);
            log.info("Start XServer script set to: " + scriptStartXServer);
        } else  {
            throw new Exception("config is missing parameter: " + PARAM_SCRIPT_STARTXSERVER);
        }

        if(parameters.containsKey(PARAM_SCRIPT_STARTBLASTWORKER)) {
            scriptStartBlastWorker = parameters.getProperty(PARAM_SCRIPT_STARTBLASTWORKER);
            log.info("Start Session script set to: " + scriptStartBlastWorker);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_SCRIPT_STARTBLASTWORKER);
        }

        if(parameters.containsKey(PARAM_SCRIPT_SSO_CONFIG_DESKTOP_TYPE)) {
            scriptSsoConfigDesktopType = parameters.getProperty(PARAM_SCRIPT_SSO_CONFIG_DESKTOP_TYPE);
            log.info("SSO ConfigDesktopType script set to: " + scriptSsoConfigDesktopType);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_SCRIPT_SSO_CONFIG_DESKTOP_TYPE);
        }

        if(parameters.containsKey(PARAM_SCRIPT_CLEANLOG)) {
            scriptCleanLog = parameters.getProperty(PARAM_SCRIPT_CLEANLOG);
            log.info("Clean log script set to: " + scriptCleanLog);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_SCRIPT_CLEANLOG);
        }

        if(parameters.containsKey(PARAM_SCRIPT_MOUNTFOLDER)) {
            scriptMountFolder = parameters.getProperty(PARAM_SCRIPT_MOUNTFOLDER);
            log.info("Mount folder script set to: " + scriptMountFolder);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_SCRIPT_MOUNTFOLDER);
        }

        if(parameters.containsKey(PARAM_SCRIPT_UMOUNTFOLDER)) {
            scriptUMountFolder = parameters.getProperty(PARAM_SCRIPT_UMOUNTFOLDER);
            log.info("UMount folder script set to: " + scriptUMountFolder);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_SCRIPT_UMOUNTFOLDER);
        }

        if(parameters.containsKey(PARAM_CUSTOM_CONFIG_FILE)) {
            customerConfigFile = parameters.getProperty(PARAM_CUSTOM_CONFIG_FILE);
            log.info("Customer config file set to: " + customerConfigFile);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_CUSTOM_CONFIG_FILE);
        }

        if(parameters.containsKey(PARAM_CUSTOM_CONFIG_FILE_BLAST)) {
            customerConfigFileBlast = parameters.getProperty(PARAM_CUSTOM_CONFIG_FILE_BLAST);
            log.info("Blast customer config file set to: " + customerConfigFileBlast);
        } else {
            throw new Exception("config is missing parameter: " + PARAM_CUSTOM_CONFIG_FILE_BLAST);
        }

        if(parameters.containsKey(PARAM_SCRIPT_STARTCLIPBOARD)) {
            scriptStartClipboard = parameters.getProperty(PARAM_SCRIPT_STARTCLIPBOARD);
            log.info("Start Clipboard script set to: " + scriptStartClipboard);
        } 

        if(parameters.containsKey(PARAM_SCRIPT_STARTCDR)) {
            scriptStartCDR = parameters.getProperty(PARAM_SCRIPT_STARTCDR);
            log.info("Start CDR script set to: " + scriptStartCDR);
        }

        if(parameters.containsKey(PARAM_SCRIPT_STARTHTML5MMR)) {
            scriptStartHtml5mmr = parameters.getProperty(PARAM_SCRIPT_STARTHTML5MMR);
            log.info("Start HTML5MMR script set to: " + scriptStartHtml5mmr);
        } 

        if(parameters.containsKey(PARAM_COLLABORATION_UI_PATH)) {
            collabUIPath = parameters.getProperty(PARAM_COLLABORATION_UI_PATH);
            log.info("Start collaboration UI path: " + collabUIPath);
        }

        if(parameters.containsKey(PARAM_SCRIPT_STARTUSBREDIR)) {
            scriptStartUsbRedir = parameters.getProperty(PARAM_SCRIPT_STARTUSBREDIR);
            log.info("Start UsbRedir script set to: " + scriptStartUsbRedir);
        } 

        if(parameters.containsKey(PARAM_SCRIPT_STOPUSBREDIR)) {
            scriptStopUsbRedir = parameters.getProperty(PARAM_SCRIPT_STOPUSBREDIR);
            log.info("Stop UsbRedir script set to: " + scriptStopUsbRedir);
        }

        if(parameters.containsKey(PARAM_INITIAL_NOTIFICATION_DELAY)) {
            try {
                initialNotificationDelay = Integer.parseInt(parameters.getProperty(PARAM_INITIAL_NOTIFICATION_DELAY));
            } catch (Exception e) {
                throw new Exception("config for parameter: " + PARAM_INITIAL_NOTIFICATION_DELAY + " is invalid");
            }
        } 

        // Reads the output of the `hostname` command into currentHostName, chunk by chunk. It is
        // compared with NAME further down.
        String currentHostName = "";
        try {
            Runtime run = Runtime.getRuntime();
            Process proc = run.exec("hostname");
            try (BufferedInputStream host = new BufferedInputStream(proc.getInputStream())) {
                byte contents[] = new byte[1024];
                int bytesRead = 0;
                // the last byte read (trailing newline) is dropped
                while ((bytesRead = host.read(contents)) != -1) {
                    currentHostName += new String(contents, 0, bytesRead - 1,
                        StandardCharsets.UTF_8);
                }
            } finally {
                // Destroying the process in finally ends the child even when reading its output
                // throws.
                proc.destroy();
            }
            log.info("current host name is " + currentHostName);
        } catch (UnknownHostException e) {
            log.error("Failed to resolve current host name." + e.getMessage());
            return;
        } catch (IOException e) {
            // Both failures are logged and configure returns without throwing. The host name
            // correction and the FQDN lookup below are skipped, so fqdn stays empty.
            log.error("Failed to get the hostname. " + e.getMessage());
            return;
        }

        try {
            // Example: NAME=oldbox with the host reporting newbox makes name newbox and rewrites
            // the file. NAME=NewBox with the host reporting newbox matches ignoring case, so
            // nothing changes. An empty host name result is also left alone.
            if (!name.isEmpty() && 
                (currentHostName != null && !currentHostName.isEmpty()) &&
            	!(name.equalsIgnoreCase(currentHostName))) {
                if (log.isDebugEnabled()) {
                    log.debug("update current host name to " + currentHostName);
                }

                this.name = currentHostName;

                // The new name goes into the same Properties object that was loaded, so the store
                // below writes back every key configure read, plus the corrected NAME.
                parameters.setProperty(PARAM_NAME, this.name);

                if (loadConfLock != null) {
                    // The lock is taken only on this path, where the file is rewritten. The
                    // finally block releases it only if this thread holds it.
                    loadConfLock.lock();
                    if (log.isDebugEnabled()) {
                        log.debug("Getting the load configure lock.");
                    }
                }
		
		// After SetAgentShutDown(true), the in-memory name is still updated, but the file on disk
		// keeps the old NAME.
		if (!agentShutDown) {
                    try (FileOutputStream fos = new FileOutputStream(configFile)) {
                        // Properties.store writes the whole file again from the map. Comments and
                        // key order from the original file are not kept, and "update host name"
                        // becomes the header comment.
                        parameters.store(fos, "update host name");
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Successfully updated the host name.");
                    }
		}	
            }
        } catch (Exception e) {
            log.error("Failed to update the host name." + e.getMessage(), e);
        } finally {
            // isHeldByCurrentThread keeps unlock from running when the lock was never taken, which
            // avoids the IllegalMonitorStateException that unlock would otherwise throw.
            if (loadConfLock != null && ((ReentrantLock) loadConfLock).isHeldByCurrentThread()) {
                if (log.isDebugEnabled()) {
                    log.debug("unlocking the load configure lock.");
                }
                loadConfLock.unlock();
            }
        }

        try {
            Runtime run = Runtime.getRuntime();
            // Unlike the loop above, this read keeps every byte. trim() then removes the trailing
            // newline, so output "host.example.lan\n" becomes "host.example.lan".
            Process proc = run.exec("hostname -f");
            BufferedInputStream host = new BufferedInputStream(proc.getInputStream());
            byte contents[] = new byte[1024];
            int bytesRead = 0;
            String currentFqdn = "";
            while ((bytesRead = host.read(contents)) != -1) {
                currentFqdn += new String(contents, 0, bytesRead,
                    StandardCharsets.UTF_8);
            }
            fqdn = currentFqdn.trim();
            log.debug("Current fqdn is " + fqdn);
        }  catch (IOException e) {
            log.error("Failed to get the fqdn. " + e.getMessage());
            // An IOException here leaves fqdn as it was, which is "" on first use, so
            // getServerDnsName falls back to name.
            return;
        }
    }

    /**
     * Loads two classpath property resources into keyboardLayoutMap and keyboardLanguageMap. It
     * logs, rather than throws, when a resource is missing, unreadable or empty, so callers must
     * allow either map to be null or empty.
     */
    protected void loadKeyboardMapping() {
        log.info("Load Keyboard Mapping file..");
        InputStream layoutIn = StandaloneAgentConfig.class.getResourceAsStream("/KeyboardLayoutMapping.properties");
        InputStream languageIn = StandaloneAgentConfig.class.getResourceAsStream("/KeyboardLanguageMapping.properties");

        if (layoutIn != null) {
            try {
                Properties prop = new Properties();
                prop.load(layoutIn);
                keyboardLayoutMap = new HashMap<Long, String>();
                for (String key : prop.stringPropertyNames()) {
                    // Layout keys are parsed as hexadecimal, so the key 0409 becomes 1033. A key
                    // that is not valid hex throws. The catch below then logs it and leaves the
                    // map holding only the entries added before that key.
                    keyboardLayoutMap.put(Long.valueOf(key, 16), prop.getProperty(key));
                }
                layoutIn.close();
            } catch (Exception e) {
                log.error("Failed to load Keyboard Layout Mapping file. " + Utils.printExceptionStack(e));
            }
        } else {
            log.error("Fail to load KeyboardLayoutMapping");
        }

        // Distinguishes a resource that loaded but had no entries (empty map) from one that failed
        // before the map was made (null).
        if (keyboardLayoutMap != null && keyboardLayoutMap.isEmpty()) {
            log.error("Keyboard Layout Mapping file is empty.");
        }
        
        if (languageIn != null) {
            try {
                Properties prop = new Properties();
                prop.load(languageIn);
                // The raw Map cast copies every Properties entry into a String-to-String map
                // without checking types. Entries loaded from a properties file are Strings.
                keyboardLanguageMap = new HashMap<String, String>((Map) prop);
                languageIn.close();
            } catch (IOException e) {
                log.error("Failed to load Keyboard Language Mapping file. " + Utils.printExceptionStack(e));
            }
        } else{
            log.error("Fail to load KeyboardLanguageMapping.");
        }
        
        if (keyboardLanguageMap != null && keyboardLanguageMap.isEmpty()) {
            log.error("Keyboard Language Mapping file is empty.");
        }
    }

    //Check update or not
    public boolean update_machine_keypair(String privateKey, String publicKey) {
        
        // parse the given private/public keys
        PrivateKey pvk = stringToPrivateKey(privateKey);
        // Both strings are parsed, but only the private key decides. If it parses, both strings
        // and both key objects replace the stored ones, even when the public key object is null,
        // and true is returned. Otherwise nothing changes and false is returned.
        PublicKey pbk  = stringToPublicKey(publicKey);
        if (pvk != null) {
            agentPairedPrivateKeyString = privateKey;
            agentPairedPublicKeyString = publicKey;

            agentPairedPrivateKey = pvk;
            agentPairedPublicKey = pbk;
            return true;
        } else {
            log.info("Skip update, no paired keys present");
            return false;
        }
    }

    /**
     * Reads and parses the machine JSON file into agentVM, then loads the paired keys it contains.
     * It returns false on read or parse failure, on an empty file, or when parsing yields null. A
     * managed VM whose file does not exist yet returns true with agentVM still null.
     */
    @Override
    public synchronized boolean load_machine_conf() {
        String gson = null;
        try {
            Path machineConfigPath = Paths.get(machineConfigFile);
            // For a managed VM, a missing file is treated as "not configured yet" rather than as
            // an error. Callers must therefore not assume agentVM is set after a true result.
            if (managedVM && !machineConfigPath.toFile().exists()) {
                log.info("file " + machineConfigPath.toString() + " does not exist");
                return true;
            }
            if (log.isDebugEnabled()) {
                log.debug("Reading machine configuration from " + machineConfigFile);
            }

            // read the machine config file
            gson = Utils.readTextFile(machineConfigPath, MAX_MACHINE_CONFIG_FILE_LENGTH);
            // An empty file returns false without attempting to parse it.
            if (gson.isEmpty()) {
                log.debug("machine config file is empty");
                return false;
            }
        } catch (Exception e) {
            log.error("Failed to read from machine configuration " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to read from machine configuration " + e.getMessage(), e);
            }
            return false;
        }
        
        log.debug("Found machine configuration");
        
        try {
            if (log.isDebugEnabled()) {
                // strip the private key from the logged configuration
                String gsonLog = gson;
                // With text like {"agentPrivateKey":"…","agentPublicKey":"…"}, the cut starts one
                // character before the private key name and ends one before the public key name.
                // The whole private key entry is replaced by a space, and the public key stays in
                // the log.
                int begin = gsonLog.indexOf("agentPrivateKey");
                int end = gsonLog.indexOf("agentPublicKey");
                if (begin != -1 && end != -1 ) {
                    String sub = gson.substring(begin - 1, end - 1);
                    gsonLog = gsonLog.replace(sub, " ");
                }
                log.debug("machine configuration: " + gsonLog);
            }
            
            // parse the machine object
            agentVM = Machine.readFromGson(gson);
            if (agentVM == null) {
                log.debug("Failed to initialize machine object from machine config file.");
                return false;
            }
        } catch (Throwable t) {
            log.error("Failed to parse machine configuration " + t.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to read from machine configuration " + t.getMessage(), t);
            }
            return false;
        }
        
        // load existing private/public keys
        PrivateKey pvk = stringToPrivateKey(agentVM.getAgentPrivateKey());
        PublicKey  pbk = stringToPublicKey(agentVM.getAgentPublicKey());
        // A private key that does not parse leaves any previously held pair untouched, for example
        // one set by update_machine_keypair.
        if (pvk != null) {
            agentPairedPrivateKey = pvk;
            agentPairedPublicKey  = pbk;
        } else {
            log.info("No paired keys present");
        }

        log.debug("Machine configuration loaded");
        return true;
    }

    /**
     * Applies the optional customer file on top of the defaults. It returns true when the file
     * does not exist, with nothing applied, or when every key is processed. An exception that
     * escapes a key returns false, leaving the earlier keys applied and the later ones untouched.
     * Range checks call getMaxSessions, so the machine config should already be loaded, as load
     * does.
     */
    protected boolean load_customer_conf() {
        try {
            if (Paths.get(customerConfigFile).toFile().isFile()) {
                Properties cparameters = new Properties();
            
                if (log.isDebugEnabled()) {
                    log.debug("Reading customer configuration from " + customerConfigFile);
                }

                try (FileInputStream customerIn = new FileInputStream(customerConfigFile)) {
                    cparameters.load(customerIn);
                }

                if (cparameters.containsKey(CPARAM_MAX_SESSIONS_BUFFER)) {
                    String maxSessionsBufferSetting = cparameters.getProperty(CPARAM_MAX_SESSIONS_BUFFER);
                    try {
                        int maxSessionsBufferNumber = Integer.parseInt(maxSessionsBufferSetting);
                        // The upper bound comes from getMaxSessions. With singleton mode only 1 is
                        // accepted. Otherwise, with a machine MaxSessions of 20, "3" is kept while
                        // "0" and "25" are ignored, and the current value stays.
                        if (maxSessionsBufferNumber > 0 && maxSessionsBufferNumber <= getMaxSessions()) {
                            maxSessionsBuffer = maxSessionsBufferNumber;
                            if (log.isDebugEnabled()) {
                                log.debug("Set max sessions buffer as " + maxSessionsBuffer);
                            }
                        } else {
                            log.debug("Set max sessions buffer as a non-positive value: " + maxSessionsBufferNumber + ", use the default value: " + maxSessionsBuffer);
                        }
                    } catch (NumberFormatException e) {
                        if (log.isDebugEnabled()) {
                            log.debug("Set max sessions buffer as invalid format: " + maxSessionsBufferSetting + ", using the default value: " + maxSessionsBuffer);
                        }
                    }
                }

                if (cparameters.containsKey(CPARAM_START_STORM_THROTTLE)) {
                    String startStormThrottleSetting = cparameters.getProperty(CPARAM_START_STORM_THROTTLE);
                    try {
                        int startStormThrottleNumber = Integer.parseInt(startStormThrottleSetting);
                        // Unlike the buffer, 0 is accepted here, so the accepted range is
                        // 0..getMaxSessions().
                        if (startStormThrottleNumber >= 0 && startStormThrottleNumber <= getMaxSessions()) {
                            startStormThrottle = startStormThrottleNumber;
                            if (log.isDebugEnabled()) {
                                log.debug("Set start storm throttle as " + startStormThrottle);
                            }
                        } else {
                            log.debug("Set start storm throttle out of range: " + startStormThrottleNumber + ", use the default value: " + startStormThrottle);
                        }
                    } catch (NumberFormatException e) {
                        if (log.isDebugEnabled()) {
                            log.debug("Set start storm throttle as invalid format: " + startStormThrottleSetting + ", using the default value: " + startStormThrottle);
                        }
                    }
                }

                if (cparameters.containsKey(CPARAM_USB_ENABLE)) {
                    String usbFlag = cparameters.getProperty(CPARAM_USB_ENABLE);
                    if (usbFlag.equalsIgnoreCase("false")) {
                        enableUSB = false;
                    }
                }

                if (cparameters.containsKey(CPARAM_SSO_ENABLE)) {
                    String ssoFlag = cparameters.getProperty(CPARAM_SSO_ENABLE);
                    if (ssoFlag.equalsIgnoreCase("false")) {
                        enableSSO = false;
                    }
                }

                if (cparameters.containsKey(CPARAM_CDR_ENABLE)) {
                    String cdrFlag = cparameters.getProperty(CPARAM_CDR_ENABLE);
                    if (cdrFlag.equalsIgnoreCase("false")) {
                        cdrEnabled = false;
                    }
                }
                // This flag is inverted compared with the ones above: it starts false and only the
                // text "true" (any case) turns it on.
                if (cparameters.containsKey(CPARAM_BLOCK_SCREEN_CPATURE_ENABLE)) {
                    String blockScreenCaptureFlag = cparameters
                            .getProperty(CPARAM_BLOCK_SCREEN_CPATURE_ENABLE);
                    if (blockScreenCaptureFlag.equalsIgnoreCase("true")) {
                        blockScreenCaptureEnabled = true;
                    }
                }

                if (cparameters.containsKey(CPARAM_DELETE_FAILED_CLONED_VM)) {
                    String delFlag = cparameters.getProperty(CPARAM_DELETE_FAILED_CLONED_VM);
                    if (delFlag.equalsIgnoreCase("false")) {
                        delFailedClonedVM = false;
                    }
                }

                // An explicit DEMEnable wins even when it parses as false. UEMEnable is read only
                // when DEMEnable is absent.
                if (cparameters.containsKey(CPARAM_DEM_ENABLE)) {
                    uemEnable = Boolean.parseBoolean(cparameters.getProperty(CPARAM_DEM_ENABLE));
                } else if (cparameters.containsKey(CPARAM_UEM_ENABLE)) {
                    uemEnable = Boolean.parseBoolean(cparameters.getProperty(CPARAM_UEM_ENABLE));
                }

                if (cparameters.containsKey(CPARAM_DEM_NETWORK_PATH)
                        || cparameters.containsKey(CPARAM_UEM_NETWORK_PATH)) {
                    if (cparameters.containsKey(CPARAM_DEM_NETWORK_PATH)) {
                        // An empty value is stored as "". getUEMEnable then reports DEM off unless
                        // the remote config supplies a path.
                        uemNetworkPath = cparameters.getProperty(CPARAM_DEM_NETWORK_PATH);
                    } else {
                        uemNetworkPath = cparameters.getProperty(CPARAM_UEM_NETWORK_PATH);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("DEM network path: "
                                + (uemNetworkPath != null && !uemNetworkPath.isEmpty() ? uemNetworkPath : "empty"));
                    }
                }

                String mountTimeout;
                if (cparameters.containsKey(CPARAM_DEM_MOUNT_TIMEOUT)
                        || cparameters.containsKey(CPARAM_UEM_MOUNT_TIMEOUT)) {
                    if (cparameters.containsKey(CPARAM_DEM_MOUNT_TIMEOUT)) {
                        mountTimeout = cparameters.getProperty(CPARAM_DEM_MOUNT_TIMEOUT);
                    } else {
                        mountTimeout = cparameters.getProperty(CPARAM_UEM_MOUNT_TIMEOUT);
                    }
                    if (mountTimeout == null || mountTimeout.isEmpty()) {
                        if (log.isDebugEnabled())
                            log.debug("Set DEM mount timeout as empty, using the default value: " + uemMountTimeout);
                    } else {
                        try {
                            long timeoutSecs = Long.parseLong(mountTimeout);
                            if (timeoutSecs > 0) {
                                // Seconds are turned into milliseconds, so 45 becomes 45000. Zero,
                                // negative, empty or non-numeric text keeps the current value,
                                // which is 60000 by default.
                                uemMountTimeout = timeoutSecs * 1000;
                                if (log.isDebugEnabled())
                                    log.debug("Set DEM mount timeout as " + uemMountTimeout);
                            } else {
                                if (log.isDebugEnabled())
                                    log.debug("Set DEM mount timeout as a non-positive value: " + mountTimeout
                                            + ", using the default value: " + uemMountTimeout);
                            }
                        } catch (NumberFormatException e) {
                            if (log.isDebugEnabled())
                                log.debug("Set DEM mount timeout as invalid format: " + mountTimeout
                                        + ", using the default value: " + uemMountTimeout);
                        }
                    }
                }

                if (cparameters.containsKey(CPARAM_LB_CUSTOM_SCRIPT)) {
                    lbCustomScript = cparameters.getProperty(CPARAM_LB_CUSTOM_SCRIPT);
                    if (lbCustomScript != null && !lbCustomScript.isEmpty()) {
                        log.debug("Set load balance custom script to " + lbCustomScript);

                        // The script needs a result key that is present and non-empty. If the
                        // result key is present but empty, the script is cleared to null. If the
                        // result key is absent, the script is kept and lbCustomScriptResult stays
                        // null.
                        if (cparameters.containsKey(CPARAM_LB_CUSTOM_SCRIPT_RESULT)) {
                            lbCustomScriptResult = cparameters.getProperty(CPARAM_LB_CUSTOM_SCRIPT_RESULT);
                            if (lbCustomScriptResult != null && !lbCustomScriptResult.isEmpty()) {
                                log.debug("Set load balance custom script result to " + lbCustomScriptResult);
                            } else {
                                log.error("Missing load balance custom script result");
                                lbCustomScript = null;
                            }
                        }
                    }
                }

                if (cparameters.containsKey(CPARAM_LB_vGPU_MEMORY_USAGE_ENABLE)) {
                    String value = cparameters.getProperty(CPARAM_LB_vGPU_MEMORY_USAGE_ENABLE);
                    if (value.equalsIgnoreCase("false")) {
                        lbNvidiaGPUMemoryUsageEnable = false;
                    }
                }

                if (cparameters.containsKey(CPARAM_APP_ENABLE)) {
                    String value = cparameters.getProperty(CPARAM_APP_ENABLE);
                    if (value.equalsIgnoreCase("false")) {
                        // AppEnable=false goes through disableApp, which also makes
                        // supportRemoteApp false.
                        disableApp();
                    }
                }

                if (cparameters.containsKey(CPARAM_LB_POOL_INTERVAL_SECONDS)) {
                    try {
                        // On a NumberFormatException the assignment never happens, so the previous
                        // value, 30 by default, stays.
                        lbPoolIntervalSeconds = Integer.parseInt(cparameters.getProperty(CPARAM_LB_POOL_INTERVAL_SECONDS));
                        if (lbPoolIntervalSeconds <= 0) {
                            log.error("Invalid LB pool interval " + Integer.toString(lbPoolIntervalSeconds) + ", using the default value");
                            lbPoolIntervalSeconds = 30;
                        }
                    } catch (NumberFormatException e) {
                        if (log.isDebugEnabled())
                            log.debug("Invalid format for LB pool interval, using the default value");
                    }
                }
                if (cparameters.containsKey(CPARAM_LB_CPU_WEIGHTAGE)) {
                    String weightage = cparameters.getProperty(CPARAM_LB_CPU_WEIGHTAGE);
                    if (weightage != null && !weightage.isEmpty()) {
                        try {
                            // A value that is not a number throws before the assignment, keeping
                            // the previous weight. A value of zero or less is first stored and
                            // then replaced by LB_DEFAULT_WEIGHTAGE.
                            lbCpuWeightage = Double.parseDouble(weightage);
                            if (lbCpuWeightage > 0) {
                                if (log.isDebugEnabled())
                                    log.debug("Set load balance cpu weightage to " + weightage);
                            } else {
                                if (log.isDebugEnabled())
                                    log.debug("Invalid non-positive cpu weightage value " + weightage + ", using the default value");
                                lbCpuWeightage = LB_DEFAULT_WEIGHTAGE;
                            }
                        } catch (NumberFormatException e) {
                            if (log.isDebugEnabled())
                                log.debug("Invalid format for cpu weightage " + weightage + ", using the default value");
                        }
                    }
                }

                if (cparameters.containsKey(CPARAM_LB_MEMORY_WEIGHTAGE)) {
                    String weightage = cparameters.getProperty(CPARAM_LB_MEMORY_WEIGHTAGE);
                    if (weightage != null && !weightage.isEmpty()) {
                        try {
                            lbMemWeightage = Double.parseDouble(weightage);
                            if (lbMemWeightage > 0) {
                                if (log.isDebugEnabled())
                                    log.debug("Set load balance memory weightage to " + weightage);
                            } else {
                                if (log.isDebugEnabled())
                                    log.debug("Invalid non-positive memory weightage value " + weightage + ", using the default value");
                                lbMemWeightage = LB_DEFAULT_WEIGHTAGE;
                            }
                        } catch (NumberFormatException e) {
                            if (log.isDebugEnabled())
                                log.debug("Invalid format for memory weightage " + weightage + ", using the default value");
                        }
                    }
                }

                if (cparameters.containsKey(CPARAM_LB_DISK_WEIGHTAGE)) {
                    String weightage = cparameters.getProperty(CPARAM_LB_DISK_WEIGHTAGE);
                    if (weightage != null && !weightage.isEmpty()) {
                        try {
                            lbDiskWeightage = Double.parseDouble(weightage);
                            if (lbDiskWeightage > 0) {
                                if (log.isDebugEnabled())
                                    log.debug("Set load balance disk weightage to " + weightage);
                            } else {
                                if (log.isDebugEnabled())
                                    log.debug("Invalid non-positive disk weightage value " + weightage + ", using the default value");
                                lbDiskWeightage = LB_DEFAULT_WEIGHTAGE;
                            }
                        } catch (NumberFormatException e) {
                            if (log.isDebugEnabled())
                                log.debug("Invalid format for disk weightage " + weightage + ", using the default value");
                        }
                    }
                }

                if (cparameters.containsKey(CPARAM_LB_SESSION_COUNT_WEIGHTAGE)) {
                    String weightage = cparameters.getProperty(CPARAM_LB_SESSION_COUNT_WEIGHTAGE);
                    if (weightage != null && !weightage.isEmpty()) {
                        try {
                            lbSessionCountWeightage = Double.parseDouble(weightage);
                            if (lbSessionCountWeightage > 0) {
                                if (log.isDebugEnabled())
                                    log.debug("Set load balance session count weightage to " + weightage);
                            } else {
                                if (log.isDebugEnabled())
                                    log.debug("Invalid non-positive session count weightage value " + weightage + ", using the default value");
                                lbSessionCountWeightage = LB_DEFAULT_WEIGHTAGE;
                            }
                        } catch (NumberFormatException e) {
                            if (log.isDebugEnabled())
                                log.debug("Invalid format for session count weightage " + weightage + ", using the default value");
                        }
                    }
                }

                // The sum is checked after each weight is validated. For example, 40 + 30 + 20 +
                // 20 = 110 exceeds 100, so all four go back to 5, not just the one that pushed it
                // over.
                double totalWeightage = lbCpuWeightage + lbMemWeightage + lbDiskWeightage + lbSessionCountWeightage;
                if (totalWeightage > 100) {
                    log.error("The total weightage " + Double.toString(totalWeightage) + " is invalid, using default value for each of them");
                    lbSessionCountWeightage = LB_DEFAULT_WEIGHTAGE;
                    lbDiskWeightage = LB_DEFAULT_WEIGHTAGE;
                    lbMemWeightage = LB_DEFAULT_WEIGHTAGE;
                    lbCpuWeightage = LB_DEFAULT_WEIGHTAGE;
                }

                if (cparameters.containsKey(CPARAM_ENDPOINT_VPN_ENABLE)) {
                    // Any value other than "true" (any case) sets this false. This differs from
                    // the flags that change only on one exact value.
                    endpointVPNEnable = Boolean.parseBoolean(cparameters.getProperty(CPARAM_ENDPOINT_VPN_ENABLE));
                }
                if (cparameters.containsKey(CPARAM_HELPDESK_ENABLE)) {
                    String helpDeskFlag = cparameters.getProperty(CPARAM_HELPDESK_ENABLE);
                    if (helpDeskFlag.equalsIgnoreCase("false")) {
                        helpDeskEnabled = false;
                    }
                }
                
                if (cparameters.containsKey(CPARAM_PRINTREDIR_ENABLE)) {
                    String printerFlag = cparameters.getProperty(CPARAM_PRINTREDIR_ENABLE);
                    if (printerFlag.equalsIgnoreCase("false")) {
                        printerRedirEnabled = false;
                    }
                }
                
                if (cparameters.containsKey(CPARAM_SSO_USER_FORMAT)) {
                    ssoUserFormat = cparameters.getProperty(CPARAM_SSO_USER_FORMAT);
                    if (log.isDebugEnabled()) {
                        log.debug("Set SSO user format: " + ssoUserFormat);
                    }
                }

                if (cparameters.containsKey(CPARAM_SSO_DESKTOP_TYPE)) {
                    ssoDesktopType = cparameters.getProperty(CPARAM_SSO_DESKTOP_TYPE);
                    if (log.isDebugEnabled()) {
                        log.debug("Set SSO desktop type: " + ssoDesktopType);
                    }
                }

                if (cparameters.containsKey(CPARAM_START_BLAST_SERVER_TIMEOUT)) {
                    String startTimeout = cparameters.getProperty(CPARAM_START_BLAST_SERVER_TIMEOUT);
                    if(startTimeout != null && !startTimeout.isEmpty()) {
                        try {
                            int timeoutSecs = Integer.parseInt(startTimeout);
                            if (timeoutSecs > 0) {
                                // Seconds are turned into milliseconds: 30 becomes 30000.
                                // Non-positive, empty or non-numeric values keep 20000.
                                startBlastServerTimeout = timeoutSecs * 1000;
                                if (log.isDebugEnabled()) {
                                    log.debug("Set start blast server timeout as " + startBlastServerTimeout);
                                }
                            } else {
                                if (log.isDebugEnabled()) {
                                    log.debug("Set start blast server timeout as a non-positive value: " + startTimeout + ", use the default value: " + startBlastServerTimeout);
                                }
                            }
                        } catch (NumberFormatException e) {
                            if (log.isDebugEnabled()) {
                                log.debug("Set start blast server timeout as invalid format: " + startTimeout + ", use the default value: " + startBlastServerTimeout);
                            }
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Set start blast server timeout as empty, use the default value: "
                                    + startBlastServerTimeout);
                        }
                    }
                }

                if (cparameters.containsKey(CPARAM_PENDING_SESSION_TIMEOUT)) {
                    String customPendingSessionTimeout = cparameters.getProperty(CPARAM_PENDING_SESSION_TIMEOUT);
                    if(customPendingSessionTimeout != null && !customPendingSessionTimeout.isEmpty()) {
                        try {
                            int timeoutMins = Integer.parseInt(customPendingSessionTimeout);
                            if (timeoutMins > 0) {
                                pendingSessionTimeout = timeoutMins;
                                // Clamping example: 3 becomes 5, 30 becomes 15, and 10 stays 10.
                                // Zero or negative values are rejected before clamping, so the
                                // current 15 stays.
                                if (pendingSessionTimeout < 5) {
                                    pendingSessionTimeout = 5;
                                } else if (pendingSessionTimeout > 15) {
                                    pendingSessionTimeout = 15;
                                }
                                if (log.isDebugEnabled()) {
                                    log.debug("Set pending session timeout as " + pendingSessionTimeout);
                                }
                            } else {
                                if (log.isDebugEnabled()) {
                                    log.debug("Set pending session timeout as a non-positive value: " + customPendingSessionTimeout + ", use the default value: " + pendingSessionTimeout);
                                }
                            }
                        } catch (NumberFormatException e) {
                            if (log.isDebugEnabled()) {
                                log.debug("Set pending session timeout as invalid format: " + customPendingSessionTimeout + ", use the default value: " + pendingSessionTimeout);
                            }
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Set pending session timeout as empty, use the default value: "
                                    + pendingSessionTimeout);
                        }
                    }
                }

                // When SsoTimeout is absent, the default passed here is the current value, so the
                // parse below just keeps 60. The same code therefore handles both the present and
                // the absent key.
                String timeout = cparameters.getProperty(CPARAM_SSO_TIMEOUT, Integer.toString(ssoTimeout));
                try {
                    int timeoutSec = Integer.parseInt(timeout);
                    if (timeoutSec > 0) {
                        ssoTimeout = timeoutSec;
                        if (log.isDebugEnabled()) {
                            log.debug("Set SSO timeout as " + timeoutSec);
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Set SSO timeout as a non-positive value: " + timeoutSec + ", use the default value: " + ssoTimeout);
                        }
                    }
                } catch (NumberFormatException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Set SSO timeout as invalid format: " + timeout + ", use the default value: " + ssoTimeout);
                    }
                }

                if (cparameters.containsKey(CPARAM_SSL_PROTOCOLS)) {
                    String value = cparameters.getProperty(CPARAM_SSL_PROTOCOLS);

                    // parseSslProtocols keeps only known TLS names, in canonical spelling and
                    // without duplicates. For example, "tlsv1.3:TLSv1.2:SSLv3" becomes
                    // "TLSv1.3:TLSv1.2". If nothing valid remains, the previous value stays and
                    // the raw string is logged.
                    String[] protocols = parseSslProtocols(value);
                    if(protocols != null) {
                        sslProtocols = StringUtils.join(protocols, ":");
                        if (log.isDebugEnabled()) {
                            log.debug("Set SSL protocols: " + sslProtocols);
                        }
                    } else {
                        log.error("Invalid ssl protocols string: " + value);
                    }
                }

                // Precedence for ciphers, and for TLSCurves below: a customer value first, then
                // the FIPS list when FIPS is on, else the field default. These fallbacks run only
                // inside this branch, when the customer file exists.
                if(cparameters.containsKey(CPARAM_SSL_CIPHERS)) {
                    sslCiphers = cparameters.getProperty(CPARAM_SSL_CIPHERS);
                    if (log.isDebugEnabled()) {
                        log.debug("Set SSL ciphers: " + sslCiphers);
                    }
                } else if (fipsEnable) {
                    sslCiphers = FIPS_BLAST_SSL_CIPHERS;
                    if (log.isDebugEnabled()) {
                        log.debug("Set SSL ciphers: " + sslCiphers);
                    }
                }

                if(cparameters.containsKey(CPARAM_TLS_CIPHERS_SUITES)) {
                    tlsCipherSuites = cparameters.getProperty(CPARAM_TLS_CIPHERS_SUITES);
                    if (log.isDebugEnabled()) {
                        log.debug("Set TLS cipher suites: " + tlsCipherSuites);
                    }
                }

                if(cparameters.containsKey(CPARAM_SSL_CERT_NAME)) {
                    sslCertName = cparameters.getProperty(CPARAM_SSL_CERT_NAME);
                    if (log.isDebugEnabled()) {
                        log.debug("Set SSL certificate name: " + sslCertName);
                    }
                }

                if(cparameters.containsKey(CPARAM_SSL_KEY_NAME)) {
                    sslKeyName = cparameters.getProperty(CPARAM_SSL_KEY_NAME);
                    if (log.isDebugEnabled()) {
                        log.debug("Set SSL private key name: " + sslKeyName);
                    }
                }

                if(cparameters.containsKey(CPARAM_TSL_CURVES)) {
                    tlsCurves = cparameters.getProperty(CPARAM_TSL_CURVES);
                    if (log.isDebugEnabled()) {
                        log.debug("Set TLS curves: " + tlsCurves);
                    }
                } else if (fipsEnable) {
                    tlsCurves = FIPS_BLAST_TLS_CURVER;
                    if (log.isDebugEnabled()) {
                        log.debug("Set TSL curves: " + tlsCurves);
                    }
                }

                if(cparameters.containsKey(CPARAM_SSL_CIPHER_SERVER_PREFERENCE)) {
                    String sslFlag = cparameters.getProperty(CPARAM_SSL_CIPHER_SERVER_PREFERENCE);
                    if (sslFlag.equalsIgnoreCase("false")) {
                        sslCipherServerPreference = false;
                    }
                }

                if(cparameters.containsKey(CPARAM_SUBNET)) {
                    subnet = cparameters.getProperty(CPARAM_SUBNET);
                    if (log.isDebugEnabled()) {
                        log.debug("Set subnet: " + subnet);
                    }
                }

                if(cparameters.containsKey(CPARAM_SUBNET6)) {
                    subnet6 = cparameters.getProperty(CPARAM_SUBNET6);
                    if (log.isDebugEnabled()) {
                        log.debug("Set subnet6: " + subnet6);
                    }
                }

                if(cparameters.containsKey(CPARAM_RESERVED_LOG_COUNT)) {
                    // Stored directly with no range check. A non-numeric value throws to the outer
                    // catch and ends the method with false.
                    logcnt = Integer.parseInt(cparameters.getProperty(CPARAM_RESERVED_LOG_COUNT));
                    if (log.isDebugEnabled()) {
                        log.debug("Set reserved log count: " + logcnt);
                    }
                }

                if(cparameters.containsKey(CPARAM_RUN_ONCE_SCRIPT)) {
                    runOnceScript = cparameters.getProperty(CPARAM_RUN_ONCE_SCRIPT);
                    if (log.isDebugEnabled()) {
                        log.debug("Set run once script after hostname changed: " + runOnceScript);
                    }
                }

                if (cparameters.containsKey(CPARAM_DPI_SYNC_ENABLE)) {
                    String flag = cparameters.getProperty(CPARAM_DPI_SYNC_ENABLE);
                    if (flag.equalsIgnoreCase("false")) {
                        enableDpiSync = false;
                    }
                }

                if (cparameters.containsKey(CPARAM_KEYBOARD_LAYOUT_SYNC_ENABLE)) {
                    String flag = cparameters.getProperty(CPARAM_KEYBOARD_LAYOUT_SYNC_ENABLE);
                    if (flag.equalsIgnoreCase("false")) {
                        enableKeyboardLayoutSync = false;
                    }
                }

                // This one is off by default, and only "true" (any case) turns it on.
                if (cparameters.containsKey(CPARAM_LOCALE_SYNC_ENABLE)) {
                    String flag = cparameters.getProperty(CPARAM_LOCALE_SYNC_ENABLE);
                    if (flag.equalsIgnoreCase("true")) {
                        enableLocaleSync = true;
                    }
                }

                if(cparameters.containsKey(CPARAM_RUN_ONCE_SCRIPT_TIMER)) {
                    runOnceScriptTimeout = cparameters.getProperty(CPARAM_RUN_ONCE_SCRIPT_TIMER);
                    if (log.isDebugEnabled()) {
                        log.debug("Set run once script after hostname timeout changed: " + runOnceScriptTimeout);
                    }
                }

                if (cparameters.containsKey(CPARAM_NETBIOS_DOMAIN)) {
                    // Once set and non-empty, getDomain returns this NetBIOS name instead of the
                    // DOMAIN value from the static file.
                    netbiosDomain = cparameters.getProperty(CPARAM_NETBIOS_DOMAIN);
                    if (log.isDebugEnabled()) {
                        log.debug("Set netbios domain name: " + netbiosDomain);
                    }
                }

                if (cparameters.containsKey(CPARAM_COLLABORATION_ENABLE)) {
                    String flag = cparameters.getProperty(CPARAM_COLLABORATION_ENABLE);
                    if (flag.equalsIgnoreCase("false")) {
                        collaborationEnabled = false;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Set collaborationEnabled: " + collaborationEnabled);
                    }
                }

                if(cparameters.containsKey(CPARAM_EMPTY_SESSION_DELAY)) {
                    emptySessionDelay = Integer.parseInt(cparameters.getProperty(CPARAM_EMPTY_SESSION_DELAY));
                    if (log.isDebugEnabled()) {
                        log.debug("Empty session delay set to: " + emptySessionDelay);
                    }
                }

                if(cparameters.containsKey(CPARAM_DOMAIN_CONTROLLER_FQDN)) {
                    domainController = cparameters.getProperty(CPARAM_DOMAIN_CONTROLLER_FQDN);
                    if (log.isDebugEnabled()) {
                        log.debug("Set domain controller FQDN: " + domainController);
                    }
                }
            }

            return true;
        } catch (Exception e) {
            log.error("Failed to load customer configuration file: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to load customer configuration file: " + e.getMessage(), e);
            }
        }

        return false;
    }

    /**
     * Loads the three dynamic sources in a fixed order. The machine config comes first because
     * load_customer_conf validates values against getMaxSessions, which reads agentVM. Its failure
     * is only logged, and the result is that of the customer config alone.
     */
    public boolean load() {
        if (!load_machine_conf()) {
            log.info("Failed to load the machine config during initialization, will attempt to load it again once the machine id is updated.");
        }
        this.remoteConfig.loadFromFile(this.remoteConfigFile);
        return load_customer_conf();
    }
    
    public int getAsyncInitialDelay() {
        return this.initialNotificationDelay;
    }

    public void init() {
    }
    
    @Override
    public int getAsyncSessionSeconds() {
        // Without a machine config, the default is 2 minutes plus 30 seconds, which is 150
        // seconds.
        return agentVM == null ? ((int)TimeUnit.MINUTES.toSeconds(2) + (int)TimeUnit.SECONDS.toSeconds(30)) : agentVM.getAsyncSessionSeconds();
    }

    @Override
    public java.security.PublicKey getBrokerPublicKey() {
        try {
            // A null agentVM or a key that cannot be parsed both end up as the same
            // RuntimeException. The original exception is not attached.
            return JMSMessageSecurity.stringToPublicKey(agentVM.getBrokerPublicKey());
        } catch (Exception e) {
            throw new RuntimeException("Broker public key not valid");
        }
    }

    @Override
    public String getBrokerPublicKeyAsString() {
        return agentVM == null ? "" : agentVM.getBrokerPublicKey();
    }

    @Override
    public String getBrokerSSLCertificateThumbprint() {
        return brokerSSLCertificateThumbprint;
    }

    @Override
    public Collection<String> getBrokers() {
        // Splits the machine broker list on spaces and trims each entry. StringUtils.split merges
        // runs of separators, so "hostA  hostB" gives [hostA, hostB]. It returns null, not an
        // empty list, when there is no machine config or no broker string.
        List<String> brokers = null;
        if (agentVM != null) {
            String b = agentVM.getBrokers();
            if (b != null) {
                brokers = new ArrayList<String>();
                String[] sa = StringUtils.split(b, ' ');
                for (String s : sa) {
                    brokers.add(s.trim());
                }
            }
        }
        return brokers;
    }

    /**
     * Empty or null input is ignored. Otherwise the machine object is changed and the whole
     * machine file is rewritten, which requires agentVM to be loaded.
     */
    public void setBrokers(String brokersParam) {
        if (StringUtils.isEmpty(brokersParam)) {
            log.info("Broker list is empty.");
            return;
        }
        agentVM.setBrokers(brokersParam);
        updateMachineConfigfile(agentVM.toGson());
    }

    @Override
    public String getBrokersAsString() {
        return agentVM == null ? "" : agentVM.getBrokers();
    }

    @Override
    public String getBlastKeystorePath() {
        return blastKeystorePath;
    }

    @Override
    public String getCertificatePath() {
        return certificatePath;
    }

    @Override
    public String getDisconnectTimeout() {
        // A non-empty remote value wins, then the machine value, then "" when there is no machine
        // config.
        return StringUtils.isNotEmpty(remoteConfig.getDisconnectTimeout()) ?
            remoteConfig.getDisconnectTimeout() : 
            (agentVM == null ? "" : agentVM.getDisconnectTimeout());
    }

    @Override
    public int getEmptySessionTimeout() {
        // Same precedence as getDisconnectTimeout, but the text is converted with Integer.valueOf.
        // A non-numeric stored value throws NumberFormatException to the caller, and a missing
        // value gives 0.
        if (StringUtils.isNotEmpty(remoteConfig.getEmptySessionTimeout())) {
            return Integer.valueOf(remoteConfig.getEmptySessionTimeout());
        } else {
            return (agentVM == null || StringUtils.isEmpty(agentVM.getEmptySessionTimeout())) ? 0 : Integer.valueOf(agentVM.getEmptySessionTimeout());
        }
    }

    @Override
    public boolean getEmptySessionLogoff() {
        if (StringUtils.isNotEmpty(remoteConfig.getEmptySessionLogoff())) {
            // Only the exact text "1" means true. Any other non-empty remote value is false and
            // does not fall through to the machine config.
            return remoteConfig.getEmptySessionLogoff().equals("1");
        } else {
            return (agentVM == null || StringUtils.isEmpty(agentVM.getEmptySessionLogoff())) ? false : agentVM.getEmptySessionLogoff().equals("1");
        }
    }

    @Override
    public int getPreLaunchSessionTimeout() {
        if (StringUtils.isNotEmpty(remoteConfig.getPreLaunchSessionTimeout())) {
            return Integer.valueOf(remoteConfig.getPreLaunchSessionTimeout());
        } else {
            return (agentVM == null || StringUtils.isEmpty(agentVM.getPreLaunchSessionTimeout())) ? 0 : Integer.valueOf(agentVM.getPreLaunchSessionTimeout());
        }
    }

    @Override
    public boolean isIPCEnabled() {
        return ipcEnabled;
    }

    public boolean isCollaborationEnabled() {
        return this.collaborationEnabled;
    }

    @Override
    public String getDomain() {
        // The NetBIOS name from the customer file takes precedence over the DOMAIN value from the
        // static file. getFqdnDomain always returns the latter.
        if (!StringUtils.isEmpty(netbiosDomain)) {
            return netbiosDomain;
        } else {
            return domainName;
        }
    }

    public String getFqdnDomain() {
        return domainName;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public String getDomainController() {
        return domainController;
    }

    @Override
    public boolean getRunonce() {
        return runOnce;
    }

    @Override
    public boolean getFIPSEnable() {
        return fipsEnable;
    }

    @Override
    public boolean getUEMEnable() {
        // Both conditions are needed: the local or customer switch, and a non-empty effective
        // path. With DEMEnable=true and no path anywhere, DEM is reported off.
        return uemEnable && !StringUtils.isEmpty(getUEMNetworkPath());
    }

    @Override
    public String getUEMNetworkPath() {
        // Any non-null remote path wins, even "". An empty remote path therefore hides a local
        // path and makes getUEMEnable false.
        return Optional.ofNullable(remoteConfig.getDemNetworkPath()).orElse(uemNetworkPath);
    }

    @Override
    public long getUEMMountTimeout() {
        return uemMountTimeout;
    }

    @Override
    public double getLbCpuWeightage() {
        return lbCpuWeightage;
    }

    @Override
    public double getLbMemWeightage() {
        return lbMemWeightage;
    }

    @Override
    public double getLbDiskWeightage() {
        return lbDiskWeightage;
    }

    @Override
    public double getLbSessionCountWeightage() {
        return lbSessionCountWeightage;
    }

    @Override
    public String getLbCustomScript() {
        return lbCustomScript;
    }

    @Override
    public String getLbCustomScriptResult() {
        return lbCustomScriptResult;
    }

    @Override
    public int getLbPoolInterval() {
        return lbPoolIntervalSeconds;
    }

    @Override
    public boolean getLbNvidiaGPUMemoryUsageEnable() {
        return lbNvidiaGPUMemoryUsageEnable;
    }

    @Override
    public boolean getAppEnable() {
        return appEnable;
    }

    @Override
    public boolean getEndpointVPNEnable() {
        return this.endpointVPNEnable;
    }

    @Override
    public Identity getIdentity() {
        try {
            return new Identity(agentVM.getAgentIdentity());
        } catch (Exception e) {
            throw new RuntimeException("Agent identity not valid");
        }
    }

    @Override
    public String getInfrastructureZone() {
        // No infrastructure zone exists in this configuration, so callers get null.
        return null;
    }

    @Override
    protected PrivateKey getLegacyPrivateKey() {
        log.info("No legacy private key");
        return null;
    }

    @Override
    public String getJmsKeystoreDirectory() {
        return jmsKeystoreDirectory;
    }

    @Override
    public KeyStore.PasswordProtection getJmsKeystorePassword() {
        return jmsKeystorePassword;
    }

    @Override
    public MessageSecurityHandler.MSSecMode getMsMode() {
        return agentVM.getMessageSecurityMode();
    }

    public void setMsMode(MessageSecurityHandler.MSSecMode mode) {
        this.agentVM.setMessageSecurityMode(mode.toString());
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isSingletonMode() {
        return this.singletonMode;
    }

    public boolean useIPv6() {
        return this.useIPv6;
    }

    public boolean isOmnMemEnabled() {
        return this.omnMemEnabled;
    }

    public boolean isHznGreeterEnabled() {
        return this.hznGreeterEnabled;
    }

    public String getDisplayEnv() {
        return this.displayEnv;
    }

    public boolean isVgpuEnabled() {
        return this.vgpuEnabled;
    }

    @Override
    public String getOsVersionMajor() {
        return osVersionMajor;
    }

    @Override
    public String getOsVersionMinor() {
        return osVersionMinor;
    }

    @Override
    public String getPlatform() {
        return platform;
    }

    @Override
    public java.security.PrivateKey getPrivateKey() {
        return agentPairedPrivateKey;
    }

    @Override
    public String getPrivateKeyAsString() {
        // Prefers the string stored by update_machine_keypair, then the raw key in the machine
        // config, then "".
        if (!StringUtils.isEmpty(agentPairedPrivateKeyString)) {
            return agentPairedPrivateKeyString;
        } else {
            return agentVM == null ? "" : agentVM.getAgentPrivateKey();
        }
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public int getProtocolPort() {
        return protocolPort;
    }

    @Override
    public java.security.PublicKey getPublicKey() {
        return agentPairedPublicKey;
    }

    @Override
    public String getAgentSSLCertificateThumbprint() {
        return agentSSLCertificateThumbprint;
    }

    @Override
    public void setAgentSSLCertificateThumbprint(String thumbprint) {
        this.agentSSLCertificateThumbprint = thumbprint;
    }

    public String getProgramBlastServer() {
        return programBlastServer;
    }

    public String getProgramDesktopDaemon() {
        return programDesktopDaemon;
    }
    
    public String getCollabUIPath() {
        return collabUIPath;
    }

    public String getScriptStartRdeServer() {
        return scriptStartRDEServer;
    }

    public String getScriptRunAppScanner() {
        return scriptRunAppScanner;   
    }

    public String getScriptControlExtension() {
        return scriptControlExtension;
    }

    public String getScriptScreenCastKeepalive() {
        return scriptScreenCastKeepalive;
    }


    public String getAppIconDir() {
        return appIconDir;   
    }

    public String getAppXmlFile() {
        return appXmlFile;
    }

    public String getScriptLaunchApp() {
        return scriptLaunchApp;   
    }


    public String getScriptPersistentDisk() {
        return scriptPersistentDisk;   
    }

    public String getScriptPostLogin() {
        return scriptPostLogin;   
    }

    public String getScriptPostLoginUser() {
        return scriptPostLoginUser;
    }

    public String getScriptPostConnection() {
        return scriptPostConnection;   
    }
    
    public String getScriptConsoleMode() {
        return scriptConsoleMode;   
    }

    public String getScriptRunAutorandr() {
        return scriptRunAutorandr;   
    }

    public String getScriptStartXServer() {  
        return scriptStartXServer;
    }
        
    public String getScriptStartBlastWorker() {  
        return scriptStartBlastWorker;
    }

    public String getScriptStartClipboard() {
        return scriptStartClipboard;
    }

    public String getScriptStartCDR() {
        return scriptStartCDR;
    }

    public String getScriptStartHtml5mmr() {
        return scriptStartHtml5mmr;
    }
    
    public String getScriptStartUsbRedir() {
        return scriptStartUsbRedir;
    }

    public String getScriptStopUsbRedir() {
        return scriptStopUsbRedir;
    }

    public String getScriptStartPrintRedir() {
        return scriptStartPrintRedir;
    }

    public String getScriptSsoConfigDesktopType() {
        return scriptSsoConfigDesktopType;
    }

    public String getScriptCleanLog() {
        return scriptCleanLog;
    }

    public String getScriptMountFolder() {
        return scriptMountFolder;
    }

    public String getScriptUMountFolder() {
        return scriptUMountFolder;
    }

    public String getCustomerConfigFileBlast() {
        return customerConfigFileBlast;
    }

    @Override
    public String getServerDn() {
        // The machine DN is returned in lower case. It is "" when there is no machine config.
        return agentVM == null ? "" : agentVM.getDn().toLowerCase();
    }

    @Override
    public String getServerDnsName() {
        // Prefers the FQDN captured by configure and falls back to the static-file NAME, possibly
        // corrected to the host name.
        return !fqdn.isEmpty() ? fqdn : getName();
    }

    @Override
    public String getServerPoolDn() {
        // Lower-cased pool DN, or "" when there is no machine config or it has no pool DN.
        if (agentVM == null) {
            return "";
        }

        if(null != agentVM.getPoolDn()) {
            return agentVM.getPoolDn().toLowerCase();
        }
        return "";
    }
    
    public boolean getUseSVI() {
        boolean useSVI = false;
        if (agentVM != null) {
            // The machine config stores this flag as text, and only "1" counts as true.
            // getUseSysprep below follows the same rule.
            useSVI = "1".equals(agentVM.getUseSVI());
        }
        return useSVI;
    }

    public boolean getUseSysprep() {
        boolean useSysprep = false;
        if (agentVM != null) {
            useSysprep = "1".equals(agentVM.getUseSysprep());
        }
        return useSysprep;
    }

    public String getSsoUserFormat() {
        return ssoUserFormat;
    }

    public String getSsoDesktopType() {
        return ssoDesktopType;
    }

    public int getStartBlastServerTimeout() {
        return startBlastServerTimeout;
    }

    public int getCustomPendingSessionTimeout() {
        return pendingSessionTimeout;
    }

    public int getCustomSsoTimeout() {
        return ssoTimeout;
    }

    public String getSslProtocols() {
        // A customer SSLProtocols value wins. Otherwise the default is "TLSv1.2" under FIPS, or
        // "TLSv1.3:TLSv1.2" without FIPS.
        if (StringUtils.isNotEmpty(sslProtocols)) {
            return sslProtocols;
        }
        return fipsEnable ? FIPS_SECURE_PROTOCOLS[0] : DEFAULT_BLAST_PROTOCOLS;
    }

    public String getSslCiphers() {
        return sslCiphers;
    }

    @Override
    public String getTlsCipherSuites() {
        String protocols = getSslProtocols();

        // TLS 1.3 suites are offered only when the effective list mentions TLSv1.3, ignoring case.
        // Under FIPS with no customer protocols, the list is "TLSv1.2", so this returns null.
        if(StringUtils.containsIgnoreCase(protocols, "TLSv1.3")) {
            return tlsCipherSuites;
        }
        return null;
    }
    
    public String getSslCertName() {
        return sslCertName;
    }

    public String getSslKeyName() {
        return sslKeyName;
    }

    public boolean isKeyringsEnabled() {
        return keyringsEnabled;
    }

    public void setKeyringsFlag(boolean enabled) {
        this.keyringsEnabled = enabled;
    }

    public String getTlsCurves() {
        return tlsCurves;
    }

    public String getSubnet() {
        return subnet;
    }

    public String getSubnet6() {
        return subnet6;
    }

    public int getLogCnt() {
        return logcnt;
    }

    public String getRunOnceScript() {
        return runOnceScript;
    }

    public Lock getLoadConfLock() {
        return loadConfLock;
    }

    public String getRunOnceScriptTimeout() {
        return runOnceScriptTimeout;
    }

    public String getBaseDn() {
        // With VADC installed, the fixed BASE_DN is used no matter what the machine config says.
        if (isVADCInstalled()) {
            return BASE_DN;
        }
        
        if (agentVM != null) {
            return agentVM.getBaseDn();
        }
        
        return "";
    }

    public boolean isSslCipherServerPreference() {
        return sslCipherServerPreference;
    }

    public boolean isUsbInst() {
        return usbInst;
    }

    public boolean isCollabInst() {
        return collaborationInst;
    }

    public boolean isManaged() {
        return managedVM;
    }

    @Override
    public boolean isCDRLocalEnable() {
        return cdrEnabled;
    }

    public boolean isBlockScreenCaptureLocalEnable() {
        return blockScreenCaptureEnabled;
    }

    @Override
    public boolean isHelpDeskEnabled() {
        // The customer flag is ignored on Mac and when VADC is installed, where help desk is
        // always reported off.
        return !Utils.isMac() && !isVADCInstalled() && helpDeskEnabled;
    }

    @Override
    public void setHelpDeskFlag(boolean enabled) {
        this.helpDeskEnabled = enabled;
    }
    
    public boolean isDpiSyncEnable() {
        return enableDpiSync;
    }
    
    @Override
    public boolean isKeyboardLayoutSyncEnable() {
        return enableKeyboardLayoutSync;
    }

    @Override
    public boolean isLocaleSyncEnabled() {
        return enableLocaleSync;
    }

    public boolean isCDRInstalled() {
        return cdrInstalled;
    }
    
    public boolean isClipboardInstalled() {
        return clipboardInstalled;
    }

    public boolean isHtml5mmrInstalled() {
        return html5mmrInstalled;
    }
    
    public boolean isAppInstalled() {
        return appInstalled;
    }
    public boolean supportRemoteApp() {
        // Remote apps need both the install flag from the static file and the enable flag, which
        // AppEnable=false can clear.
        return getAppEnable() && isAppInstalled();
    }

    public boolean isVADCInstalled() {
        return vadcInstalled;
    }
    
    public boolean isPrinterRedirInstalled() {
        return printerRedirInstalled;
    }

    public boolean isPrinterRedirEnabled(long desktopId) {
        // The desktop id is accepted but not used, so every desktop gets the same customer-file
        // answer.
        return printerRedirEnabled;
    }

    public boolean isDelFailedClonedVM() {
        return this.delFailedClonedVM;
    }

    public boolean isPaired() {
        return isPaired;
    }

    public void SetPaired(boolean isPaired) {
        this.isPaired = isPaired;
    }

    public boolean isUSBLocalEnable() {
        return enableUSB;
    }

    public boolean isSsoInstalled() {
        return ssoInstalled;
    }

    public boolean isTrueSsoInstalled() {
        return trueSsoInstalled;
    }

    @Override
    public boolean isEnableSSO() {
        return enableSSO;
    }

    public boolean isConsoleMode() {
        return enableConsoleMode;
    }
    
    @Override
    protected void pairOverJmsComplete() {
        log.info("Agent pairing complete: " + agentVM.getName());
        // mark as paired
        isPaired = true;
        
        // write the JMS keystore to JMS_KEYSTORE_DIR after pairing is
        // complete.
        try {
            FileBasedCertificateManager.getInstance().writeToDirectory(getJmsKeystoreDirectory());
        } catch (Exception e) {
            log.error("Failed to write to JMS Keystore directory");
            if (log.isDebugEnabled()) {
                log.debug("Failed to write to JMS Keystore directory", e);
            }
        }
    }

    /**
     * Overwrites the machine JSON file and then limits it to owner read and write. It shares the
     * instance monitor with load_machine_conf, so a read never overlaps a write. Failures are
     * logged and not thrown, including setPosixFilePermissions on a file system without POSIX
     * attributes.
     */
    synchronized public void updateMachineConfigfile(String context) {
        try {
            Utils.writeTextFile(Paths.get(machineConfigFile), context);
            Files.setPosixFilePermissions(Paths.get(machineConfigFile), PosixFilePermissions.fromString("rw-------"));
        } catch (Exception e) {
            log.error("Failed to update machine config file, " + Utils.printExceptionStack(e));
        }
    }

    /**
     * Stores each non-null broker value in the remote config and writes the remote file once if
     * anything changed. A null argument means "leave as is", while an empty string is stored.
     */
    @Override
    public void reconfigureToRemote(
        String disconnnectTimeout, 
        String emptySessionTimeout, 
        String emptySessionLogoff,
        String preLaunchSessionTimeout, 
        String maxSessions,
        String poolDisplayName,
        String esurl,
        String productUsageSharingEnabled,
        String demNetworkPath,
        String idleTimeout) {
    
        boolean needUpdate = false;
    
        if (disconnnectTimeout != null) {
            this.remoteConfig.setDisconnectTimeout(disconnnectTimeout);
            needUpdate = true;
        }
    
        if (emptySessionTimeout != null) {
            this.remoteConfig.setEmptySessionTimeout(emptySessionTimeout);
            needUpdate = true;
        }

        if (emptySessionLogoff != null) {
            this.remoteConfig.setEmptySessionLogoff(emptySessionLogoff);
            needUpdate = true;
        }
    
        if (preLaunchSessionTimeout != null) {
            this.remoteConfig.setPreLaunchSessionTimeout(preLaunchSessionTimeout);
            needUpdate = true;
        }
    
        if (maxSessions != null) {
            this.remoteConfig.setMaxSessions(maxSessions);
            needUpdate = true;
        }

        if (poolDisplayName != null) {
            this.remoteConfig.setPoolDisplayName(poolDisplayName);
            needUpdate = true;
        }

        if (esurl != null) {
            this.remoteConfig.setEsurl(esurl);
            needUpdate = true;
        }

        if (productUsageSharingEnabled != null) {
            this.remoteConfig.setProductUsageSharingEnabled(productUsageSharingEnabled);
            needUpdate = true;
        }

        if (idleTimeout != null) {
            this.remoteConfig.setIdleTimeout(idleTimeout);
            needUpdate = true;
        }

        if (demNetworkPath != null) {
            // The path is applied before it is stored, because updateDemNetworkPath compares
            // against getUEMNetworkPath, which still returns the old remote value at this point.
            updateDemNetworkPath(demNetworkPath);
            this.remoteConfig.setDemNetworkPath(demNetworkPath);
            needUpdate = true;
        }

        if (needUpdate) {
            this.remoteConfig.updateToFile(this.remoteConfigFile);
        }
    }
    
    /**
     * Applies broker changes. The TLS-related arguments go to the remote config, and the session
     * and broker arguments go to the machine config, each file being written only if one of its
     * fields changed. It returns true only when the machine config changed, so a call that changes
     * only remote settings returns false.
     */
    @Override
    public boolean reconfigure(String asyncSessionSeconds, 
        String brokerPublicKey,
        String messageSecurityMode,
        String newPoolDn,
        String brokers,
        String disconnnectTimeout, 
        String emptySessionTimeout, 
        String emptySessionLogoff,
        String preLaunchSessionTimeout, 
        String maxSessions,
        String clientCipherSuites,
        String namedGrps,
        String thumbprintAlgos,
        String clientSigSchemes,
        String certSigAlgo,
        String preferredThumbprintAlgo,
        String clientProtocols,
        String noManagedCert) {

        boolean needUpdateMachine = false;
        boolean needUpdateRemote = false;

        // Remoted config
        if (clientCipherSuites != null) {
            this.remoteConfig.setClientCipherSuites(clientCipherSuites);
            needUpdateRemote = true;
        }

        if (namedGrps != null) {
            this.remoteConfig.setNamedGrps(namedGrps);
            needUpdateRemote = true;
        }

        if (thumbprintAlgos != null) {
            this.remoteConfig.setThumbprintAlgos(thumbprintAlgos);
            needUpdateRemote = true;
        }

        if (clientSigSchemes != null) {
            this.remoteConfig.setClientSigSchemes(clientSigSchemes);
            needUpdateRemote = true;
        }

        if (certSigAlgo != null) {
            this.remoteConfig.setCertSigAlgo(certSigAlgo);
            needUpdateRemote = true;
        }

        if (preferredThumbprintAlgo != null) {
            this.remoteConfig.setPreferredThumbprintAlgo(preferredThumbprintAlgo);
            needUpdateRemote = true;
        }

        if (clientProtocols != null) {
            this.remoteConfig.setClientProtocols(clientProtocols);
            needUpdateRemote = true;
        }
         
        if (noManagedCert != null) {
            this.remoteConfig.setNoManagedCert(noManagedCert);
            needUpdateRemote = true;
        }
        
        // Machine config
        if (!StringUtils.isEmpty(asyncSessionSeconds)) {
            this.agentVM.setAsyncSessionSeconds(Integer.parseInt(asyncSessionSeconds));
            needUpdateMachine = true;
        }

        if (brokerPublicKey != null) {
            this.agentVM.setBrokerPublicKey(brokerPublicKey);
            needUpdateMachine = true;
        }

        if (messageSecurityMode != null) {
            this.agentVM.setMessageSecurityMode(messageSecurityMode);
            needUpdateMachine = true;
        }
    
        if (newPoolDn != null) {
            this.agentVM.setPoolDn(newPoolDn);
            needUpdateMachine = true; 
        }
            
        if (brokers != null) {
            this.agentVM.setBrokers(brokers);
            needUpdateMachine = true;
        }
    
        if (disconnnectTimeout != null) {
            this.agentVM.setDisconnectTimeout(disconnnectTimeout);
            needUpdateMachine = true;
        }
    
        if (emptySessionTimeout != null) {
            this.agentVM.setEmptySessionTimeout(emptySessionTimeout);
            needUpdateMachine = true;
        }

        if (emptySessionLogoff != null) {
            this.agentVM.setEmptySessionLogoff(emptySessionLogoff);
            needUpdateMachine = true;
        }
    
        if (preLaunchSessionTimeout != null) {
            this.agentVM.setPreLaunchSessionTimeout(preLaunchSessionTimeout);
            needUpdateMachine = true;
        }
    
        if (maxSessions != null) {
            this.agentVM.setMaxSessions(maxSessions);
            needUpdateMachine = true;
        }

        // The machine fields above write to agentVM directly, so any non-null machine argument
        // needs the machine config loaded.
        if (needUpdateMachine) {
            updateMachineConfigfile(agentVM.toGson());
        }

        if (needUpdateRemote) {
            this.remoteConfig.updateToFile(this.remoteConfigFile);
        }
                    
        return needUpdateMachine;
    }

    /**
     * Changes only the disconnect timeout in the machine config and rewrites the file right away.
     */
    void syncDisconnectTimeoutToFile(String disconnnectTimeout) {
        this.agentVM.setDisconnectTimeout(disconnnectTimeout);
        updateMachineConfigfile(agentVM.toGson());
    }



    @Override
    public void setBrokerSSLCertificateThumbprint(String thumbprint) {
        brokerSSLCertificateThumbprint = thumbprint;
        // Also passes the thumbprint to FileBasedSSLSocketFactory through its static setter, so
        // new TLS connections made through that factory use it.
        FileBasedSSLSocketFactory.setThumbprint(thumbprint);
    }    

    public synchronized String getMachineConfigFile() {
        return machineConfigFile;
    }

    /**
     * Either map may be null when its resource failed to load, so callers must check before use.
     */
    public Map<Long, String> GetKeyboardLayoutMapping() {
        return keyboardLayoutMap;
    }

    public Map<String, String> GetKeyboardLanguageMapping() {
        return keyboardLanguageMap;
    }

    public void SetAgentShutDown(boolean shutDown) {
        agentShutDown = shutDown;
    }

    public boolean getSviState() {
        return this.sviState;
    }

    /**
     * Loads the DEM settings for one desktop and stores an adapter for it. If the first load
     * fails, the share is remounted (unmount, then mount) and the load is tried once more. It
     * returns false when the mount or the second load fails. A new adapter replaces any earlier
     * one for the same desktop id.
     */
    public synchronized boolean initUEMPolicy(String clientIP, String clientLocation, String clientPlatform, long desktopid) {
        UEMPolicy uem = new UEMPolicy(UEM_MOUNT_POINT, clientIP, clientLocation, clientPlatform);
        boolean result = uem.getDEMSettings();
        if (result == false) {
            log.info("Load DEM settings failed");
            if (mountUEMFolder() == false) {
                return false;
            }
            
            result = uem.getDEMSettings();
            if (result == false) {
                return false;
            }
        }
 
        UEMBlastAdapter uemBlastAdapter = new UEMBlastAdapter(uem);
        uemAdapterCollection.put(new Long(desktopid), uemBlastAdapter);
        return true;    
    }

    public boolean canLaunchUSBServer() {
        // USB can start when DEM is on, because DEM policy may enable it per desktop, or when the
        // local customer flag allows it.
        return getUEMEnable() || isUSBLocalEnable();
    }

    public boolean isCDREnable(long desktopId) {
        // With DEM on, a desktop that has no adapter is denied (false). An adapter whose policy
        // leaves the value unset (null) falls back to the customer-file flag. With DEM off, the
        // customer-file flag is used directly.
        if (getUEMEnable()) {
            UEMBlastAdapter uemBlastAdapter = uemAdapterCollection.get(new Long(desktopId));
            Boolean cdrEnable = null;
            if (uemBlastAdapter == null) {
                log.error("Exception uemBlastAdapter is null");
                return false;
            }
            if ((cdrEnable = uemBlastAdapter.getCDREnable()) != null) {
                return cdrEnable.booleanValue();
            }
        }

        return isCDRLocalEnable();
    }

    public boolean isBlockScreenCaptureEnable(long desktopId) {
        // Same lookup as isCDREnable. A missing adapter gives false, and an unset policy value
        // falls back to the customer-file flag, which is off by default.
        if (getUEMEnable()) {
            UEMBlastAdapter uemBlastAdapter = uemAdapterCollection.get(new Long(desktopId));
            Boolean blockScreenCaptureEnable = null;
            if (uemBlastAdapter == null) {
                log.error("Exception uemBlastAdapter is null");
                return false;
            }
            if ((blockScreenCaptureEnable = uemBlastAdapter.getBlockScreenCaptureEnable()) != null) {
                return blockScreenCaptureEnable.booleanValue();
            }
        }

        return isBlockScreenCaptureLocalEnable();
    }

    public boolean isClipboardEnable(long desktopId) {
        // Same lookup as isCDREnable, but with no local clipboard flag, so an unset policy value,
        // or DEM being off, gives true.
        if (getUEMEnable()) {
            UEMBlastAdapter uemBlastAdapter = uemAdapterCollection.get(new Long(desktopId));
            Boolean clipboardEnable = null;
            if (uemBlastAdapter == null) {
                log.error("Exception uemBlastAdapter is null");
                return false;
            }
            if ((clipboardEnable = uemBlastAdapter.getClipboardEnable()) != null) {
                return clipboardEnable.booleanValue();
            }
        }
 
        return true;
    }

    private UEMMountManager getUEMMountManager() {
        // Built on first use with the mount scripts, path, mount point and timeout current at that
        // moment. Later changes to the path reach it only through setDemNetworkPath in
        // updateDemNetworkPath.
        if (this.mountManager == null) {
            this.mountManager = new UEMMountManager(getScriptMountFolder(), getScriptUMountFolder(), getUEMNetworkPath(), UEM_MOUNT_POINT, getUEMMountTimeout());
        }
        return mountManager;
    }

    public boolean mountUEMFolder() {
        // Unmounting first means a remount starts from a clean mount point, even if an earlier
        // mount is stale.
        unmountUEMFolder();
        if (getUEMMountManager().mount()) {
            log.info("Succeed to mount DEM network path");
            return true;
        }
        log.error("Failed to mount DEM network path");
        return false;
    }

    public void unmountUEMFolder() {
        if (getUEMMountManager().umount()) {
            log.info("Succeed to umount DEM network path");
        } else {
            log.error("Failed to umount DEM network path");
        }
    }

    /**
     * Runs only while DEM is reported on. It drops every per-desktop adapter and then asks
     * UEMNonPersistentConfig to clean its folder.
     */
    synchronized public void cleanUEMPolicy() {
        if (getUEMEnable() == true) {
            log.info("Cleaning the DEM policy and restoring the local blast config file");
            for (Long desktopid : uemAdapterCollection.keySet()) {
                uemAdapterCollection.remove(new Long(desktopid));
            }

            UEMNonPersistentConfig.cleanUEMConfigFolder();
        }
    }

    @Override
    public UEMBlastAdapter getUemAdapter(long desktopid) {
        return uemAdapterCollection.get(new Long(desktopid));
    }

    @Override
    public void removeUEMAdapter(long desktopid) {
        uemAdapterCollection.remove(new Long(desktopid));
    }

    @Override
    public int getMaxSessions() {
        int ms = 1;
        if (!isSingletonMode()) {
            ms = 50;

            // override with machine config if valid and within reason
            if (agentVM != null && !StringUtils.isEmpty(agentVM.getMaxSessions())) {
                try {
                    int i = Integer.valueOf(agentVM.getMaxSessions());

                    if (i <= 0 || i >= 50) {
                        return ms;
                    }
                    ms = i;
                } catch (NumberFormatException ignored) {
                    log.warn("Max session in connection-sever is invalid (" + agentVM.getMaxSessions() + "), use default value: " + 50);
                }
            }
        }

        return ms;
    }

    @Override
    public int getMaxSessionsBuffer() {
        // The stored buffer is lowered to the current session limit. Because getMaxSessions can
        // shrink after a reconfigure, this check runs on every call and not only at load time.
        if (maxSessionsBuffer > getMaxSessions()) {
            maxSessionsBuffer = getMaxSessions();
        }
        return maxSessionsBuffer;
    }

    @Override
    public int getStartStormThrottle() {
        return startStormThrottle;
    }

    public int getMaxSessionThreads() {
        return maxSessionThreads;
    }

    public int getEmptySessionDelay() {
        return emptySessionDelay;
    }

    @Override
    public long getCmsMessageTtl() {
        // Fixed lifetimes: 5 minutes is 300000 ms. The change-key values below are 10 s (10000 ms)
        // and 15 s (15000 ms).
        return TimeUnit.MINUTES.toMillis(5);
    }

    @Override
    public long getChangeKeyMessageTtl() {
        return TimeUnit.SECONDS.toMillis(10);
    }

    @Override
    public long getChangeKeyResponseTimeout() {
        return TimeUnit.SECONDS.toMillis(15);
    }

    @Override
    public String getAgentBuildVersion() {
        // Returns the cached version, or reads Product.txt. If that file yields nothing, it falls
        // back to Version.getVersion(). getAgentBuildNum does the same with Version.getBuild().
        if (!StringUtils.isEmpty(agentBuildVersion)) {
            return agentBuildVersion;
        } else {
            readProductTxt();
            return StringUtils.isEmpty(agentBuildVersion) ? Version.getVersion() : agentBuildVersion;
        }
    }

    @Override
    public String getAgentBuildNum() {
        if (!StringUtils.isEmpty(agentBuildNum)) {
            return agentBuildNum;
        } else {
            readProductTxt();
            return StringUtils.isEmpty(agentBuildNum) ? Version.getBuild() : agentBuildNum;
        }
    }

    @Override
    public String getVadcConfigFile() {
        return vadcConfigFile;
    }

    @Override
    public String getSystemUUID() {
        return osSystemUUID;
    }

    private void readProductTxt() {
        // Reads only the first line of Product.txt. An unreadable file is logged and leaves both
        // cached fields empty.
        String tempString = null;
        try (Stream<String> lines = Files.lines(Paths.get(PRODUCT_TXT))) {
            tempString = lines.findFirst().orElse(null);
        } catch (IOException e) {
            log.error("Error reading PRODUCT_TXT " + PRODUCT_TXT + " :" + e.getMessage());
        }
        if (!StringUtils.isEmpty(tempString)) {
            // the last two '-' separated fields are the version and the build number
            Pattern p = Pattern.compile(".*-(.*)-(\\d*)$");
            // Because the first .* is greedy, the two groups are the last two dash-separated
            // fields. For example, "Agent-x-8.9.0-456" gives version "8.9.0" and build "456". A
            // line without two dashes leaves both fields unchanged.
            Matcher m = p.matcher(tempString);
            if (m.find()) {
                agentBuildVersion = m.group(1).trim();
                agentBuildNum = m.group(2).trim();
            }
        }
    }

    public static String getProductTxtFileName() {
        return PRODUCT_TXT;
    }

    @Override
    public int getManagedCertificateAdvanceRollOver() {
        return 0;
    }

    @Override
    public void setIcaParameter(String name, String value) {
    }

    @Override
    public KeyPair getEncryptionKey() {
        return this.encryptionKeyPair;
    }

    @Override
    public void setEncryptionKey(KeyPair kp) {
        this.encryptionKeyPair = kp;
    }


    @Override
    public Map<String,String> getRemoteConfig() {
        return this.remoteConfig.getRemoteConfig();
    }

    /**
     * Converts backslashes to forward slashes, so \\srv\share becomes //srv/share. If the
     * converted path differs from the current effective path, the mount manager gets the new path.
     * It then unmounts when the new path is "" or remounts otherwise.
     */
    private void updateDemNetworkPath(String demConfigPath) {
        String networkPath = demConfigPath;
        if (StringUtils.contains(demConfigPath, "\\")) {
            networkPath = StringUtils.replace(demConfigPath, "\\", "/");
        }
        if (!StringUtils.equals(networkPath, getUEMNetworkPath())) {
            log.info("Update dem network path {} to {}...", new Object[]{getUEMNetworkPath(), networkPath});
            getUEMMountManager().setDemNetworkPath(networkPath);
            if ("".equals(networkPath)) {
                unmountUEMFolder();
            } else {
                mountUEMFolder();
            }
        }
    }

    /**
     * Keeps TLSv1.1, TLSv1.2 and TLSv1.3 in input order and canonical spelling, dropping repeats
     * and logging everything else. Under FIPS, TLSv1.1 is refused. It returns null when the input
     * is empty or nothing valid remains, never an empty array.
     */
    private String[] parseSslProtocols(String strProtocls) {
        List<String> list = new ArrayList<String>();

        if (StringUtils.isNotEmpty(strProtocls)) {
            String[] array = strProtocls.split(":");
            if (array != null) {
                for (int i = 0; i < array.length; i++) {
                    if (array[i].equalsIgnoreCase("TLSv1.1") && !list.contains("TLSv1.1")) {
                        if (!fipsEnable) {
                            list.add("TLSv1.1");
                        } else {
                            log.error("Unsupport TLSv1.1 in FIPS mode");
                        }
                    } else if (array[i].equalsIgnoreCase("TLSv1.2") && !list.contains("TLSv1.2")) {
                        list.add("TLSv1.2");
                    } else if (array[i].equalsIgnoreCase("TLSv1.3") && !list.contains("TLSv1.3")) {
                        list.add("TLSv1.3");
                    } else {
                        log.error("Unsupport ssl protocol: " + array[i]);
                    }
                }
            }
        }

        return list != null && !list.isEmpty() ? list.toArray(new String[list.size()]) : null;
    }

    private void setClientCipherSuites() {
        String[] suites = RenderList.stringToArray(this.remoteConfig.getClientCipherSuites());
        // With no remote list, FIPS mode gets the FIPS client suites and turns off honoring of the
        // peer's cipher order. Without FIPS, null is passed, which resets the client suites.
        if (suites == null) {
            if (fipsEnable) {
                suites = FIPS_CIPHERSUITES;
                SslUtils.setServerHonorsClientOrder(false);
                log.info("Resetting SSL client enabled cipherSuites with fips mode: " + Arrays.toString(suites));
            }
            log.info("Resetting SSL client enabled cipherSuites");
        } else {
            log.info("Overriding SSL client enabled cipherSuites: " + Arrays.toString(suites));
        }

        SslUtils.setCipherSuites(SslUtils.sslRole.CLIENT, suites);
    }

    private void setClientSslProtocols() {
        // Precedence for client protocols: the remote config, then the customer SSLProtocols
        // string, then the FIPS list under FIPS, else null. The preferred protocol is the first
        // entry, so "TLSv1.3:TLSv1.2" prefers TLSv1.3.
        String[] protocols = RenderList.stringToArray(this.remoteConfig.getClientProtocols());
        if(protocols == null) {
            protocols = parseSslProtocols(sslProtocols);
        }

        if(protocols == null) {
            protocols = fipsEnable ? FIPS_SECURE_PROTOCOLS : null;
            log.info("Resetting SSL client enabled protocols" + (fipsEnable ? " with fips mode" : ""));
        } else {
            log.info("Overriding SSL client enabled protocols: " + Arrays.toString(protocols));
        }

        SslUtils.setSecureProtocols(SslUtils.sslRole.CLIENT, protocols);
        SslUtils.setPreferredProtocol(SslUtils.sslRole.CLIENT, protocols != null ? protocols[0] : null);
    }

    private void setNamedGroups() {
        List<String> namedGroups = RenderList.stringToList(this.remoteConfig.getNamedGrps());

        // The FIPS groups are used only when the remote list is null or empty and FIPS is on.
        // Otherwise the remote value, possibly null, is passed as it is. The signature scheme and
        // thumbprint setters below follow the same rule.
        if((namedGroups == null || namedGroups.isEmpty()) && fipsEnable) {
            namedGroups = Arrays.asList(FIPS_NAMED_GROUPS);
        }

        SslUtils.setNamedGroups(namedGroups);
    }

    private void setSignatureSchemes() {
        List<String> clientSignatureSchemes = RenderList.stringToList(this.remoteConfig.getClientSigSchemes());
        if((clientSignatureSchemes == null || clientSignatureSchemes.isEmpty()) && fipsEnable) {
            clientSignatureSchemes = Arrays.asList(FIPS_CLIENT_SIGNATURE_SCHEMES);
        }
        SslUtils.setSignatureSchemes(SslUtils.sslRole.CLIENT, clientSignatureSchemes);
    }

    private void setPreferredThumbprintAlgorithm() {
        String preferredThumbprintAlgorithm = this.remoteConfig.getPreferredThumbprintAlgo();
        // An empty remote value becomes the FIPS default under FIPS, and null otherwise.
        // setCertificateSignatureAlgorithm below uses the same rule.
        if(StringUtils.isEmpty(preferredThumbprintAlgorithm)) {
            preferredThumbprintAlgorithm = fipsEnable ? FIPS_PREFERRED_THUMBPRINT_ALGORITHM : null;
        }
        SslUtils.setPreferredThumbprintAlgorithm(preferredThumbprintAlgorithm);
    }

    private void setThumbprintAlgorithms() {
        List<String> thumbprintAlgorithms = RenderList.stringToList(this.remoteConfig.getThumbprintAlgos());
        if((thumbprintAlgorithms == null || thumbprintAlgorithms.isEmpty()) && fipsEnable) {
            thumbprintAlgorithms = Arrays.asList(FIPS_THUMBPRINT_ALGORITHMS);
        }
        SslUtils.setThumbprintAlgorithms(thumbprintAlgorithms);
    }

    private void setCertificateSignatureAlgorithm() {
        String certificateSignatureAlgorithm = this.remoteConfig.getCertSigAlgo();
        if(StringUtils.isEmpty(certificateSignatureAlgorithm)) {
            certificateSignatureAlgorithm = fipsEnable ? FIPS_CERTIFICATE_SIGNATURE_ALGORITHM : null;
        }
        SslUtils.setCertificateSignatureAlgorithm(certificateSignatureAlgorithm);
    }

    private void setNoManagedCertificate() {
        Boolean noManagedCertificate = null;
        String strNoManagedCert = this.remoteConfig.getNoManagedCert();
        // Three states: "1" gives true, "0" gives false, and an empty or unrecognized value gives
        // null, which is passed on as it is.
        if(!StringUtils.isEmpty(strNoManagedCert)) {
            if(strNoManagedCert.equals("1")) {
                noManagedCertificate = true;
            } else if(strNoManagedCert.equals("0")) {
                noManagedCertificate = false;
            } else {
                log.error("Unknown noManagedCertificate flag: " + strNoManagedCert);
            }
        }
        SslUtils.setNoManagedCertificate(noManagedCertificate);
    }

    /**
     * Pushes every client-side TLS choice into SslUtils, from the remote config, the customer
     * values and the FIPS fallbacks. Under FIPS it also sets the JMS key options, and when VADC is
     * installed it fixes the server-side suites and protocols as well. Calling it again after
     * reconfigure reapplies the new remote values.
     */
    @Override
    public void configureSSL() {
        log.info("Agent SSL configured");

        setClientSslProtocols();
        setClientCipherSuites();
        setNamedGroups();
        setSignatureSchemes();
        setPreferredThumbprintAlgorithm();
        setThumbprintAlgorithms();
        setCertificateSignatureAlgorithm();
        setNoManagedCertificate();

        if (fipsEnable) {
            JMSMessageSecurity.setOptions(FIPS_Options.split(","));
            if (isVADCInstalled()) {
                // Server settings are fixed only for VADC under FIPS: the server picks its own
                // cipher order, and the single FIPS protocol, TLSv1.2, is also the preferred one.
                SslUtils.setServerHonorsClientOrder(false);
                SslUtils.setCipherSuites(SslUtils.sslRole.SERVER, FIPS_SERVER_CIPHERSUITES);
                SslUtils.setSecureProtocols(SslUtils.sslRole.SERVER, FIPS_SERVER_PROTOCOLS);
                SslUtils.setPreferredProtocol(SslUtils.sslRole.SERVER, FIPS_SERVER_PROTOCOLS != null ? FIPS_SERVER_PROTOCOLS[0] : null);
            }    
        }
    }

    public boolean resetRemoteConfig() {
        // Delegates to AgentRemoteConfig.resetConfig with the remote file path and returns its
        // result.
        return this.remoteConfig.resetConfig(this.remoteConfigFile);
    }
    
    public void setUseSSOKeyForEncryption(String useSSOKeyForEncryption) {
        log.debug("Setting use SSO keys: " + useSSOKeyForEncryption);
        // Boolean.valueOf gives true only for "true" in any case, so null, "" or "yes" turn SSO
        // key use off.
        useSSOKey = Boolean.valueOf(useSSOKeyForEncryption);
    }
    
    public boolean getUseSSOKeyForEncryption() {
        return useSSOKey;
    }

    /**
     * One-way switch: nothing in this class sets appEnable back to true.
     */
    public void disableApp() {
        appEnable = false;
    }

    public static String getDefaultBaseDn() {
        return BASE_DN;
    }

    /**
     * These re-pairing hooks return null or false and ignore their input, so this configuration
     * never supplies or keeps a golden image or re-pairing key pair.
     */
    public KeyPair getGoldenImageKeypair() {
        return null;
    }

    public void setRePairingKey(KeyPair rePairingKeyPair) {
    }

    public boolean shouldCreateRePairingKeyPair() {
        return false;
    }

    public KeyPair createRePairingKeyPair() {
        return null;
    }

    public KeyPair getRePairingKey() {
        return null;
    }
}
