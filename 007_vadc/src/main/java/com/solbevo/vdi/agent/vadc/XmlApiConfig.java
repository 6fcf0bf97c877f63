/*
 * Loads and exposes the vadc settings. The constructor seeds the desktop name from the host name
 * and creates empty default maps. configure() then reads a properties file into validated fields
 * and reads per-user XML settings into userSettingsMap, keyed by user sid. Finally it builds the
 * machine configuration from those values, writes it out and makes agentConfig reload it. Getters
 * return the fields, copies of the maps, or values from agentConfig. The per-user setters replace
 * one section and rewrite the whole XML file while holding the lock on userSettingsMap.
 */
package com.solbevo.vdi.agent.vadc;

import com.solbevo.vdi.agent.common.Machine;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.ManagedAgentManager;
import com.solbevo.vdi.agent.standalone.StandaloneAgentConfig;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Represent the vadc config parameters
 *
 */
public class XmlApiConfig {
    private static Logger log = Logger.getLogger(XmlApiConfig.class);
    /** Configuration from agent */
    private StandaloneAgentConfig agentConfig;
    /** vadc user settings file path **/
    private static final String VADC_USER_SETTINGS_FILE = "/etc/solbevo/vadc/user_settings.xml";
    /** Max Read file size */
    public static final long READ_FILE_SIZE = 16 * 1024;
    /** Default directory of published applications */
    public static final String DEFAULT_PUBLISHED_APPLICATIONS_DIR = "/etc/solbevo/vadc/published_apps";
    /** Certificate Authentication Type */
    public static final int CERT_AUTH_DISABLED = 0;
    /**
     * DISABLED, ALLOWED and REQUIRED form the contiguous range 0..2, and load_vadc_conf uses
     * DISABLED and REQUIRED as the bounds when it rejects an X509CertAuth value.
     */
    public static final int CERT_AUTH_ALLOWED = 1;
    public static final int CERT_AUTH_REQUIRED = 2;
    /** vadc config parameters */
    private static final String VPARAM_CLIENT_CREDENTIAL_CACHE_TIMEOUT = "ClientCredentialCacheTimeout";
    /**
     * Each VPARAM_ name is looked up as an exact, case-sensitive key in the Properties object that
     * load_vadc_conf reads; a key that is absent leaves the matching field at its current value.
     */
    private static final String VPARAM_CLIENT_SESSION_TIMEOUT = "ClientSessionTimeout";
    private static final String VPARAM_CLIENT_ALWAYS_CONNECT = "ClientAlwaysConnect";
    private static final String VPARAM_CLIENT_AUTO_CONNECT = "ClientAutoConnect";
    private static final String VPARAM_CLIENT_SCREEN_SIZE = "ClientScreenSize";
    private static final String VPARAM_CSRF_PROTECTION_ENABLED = "CSRFProtectionEnabled";
    private static final String VPARAM_DEFAULT_PROTOCOL = "DefaultProtocol";
    private static final String VPARAM_DESKTOP_NAME = "DesktopName";
    private static final String VPARAM_DISCLAIMER_FILE = "DisclaimerFile";
    private static final String VPARAM_DOMAIN_NAME = "DomainName";
    private static final String VPARAM_ENTITLE_GROUP = "EntitleGroups";
    private static final String VPARAM_EXTERNAL_BLAST_PORT = "ExternalBlastPort";
    private static final String VPARAM_EXTERNAL_IP_ADDRESS = "ExternalIPAddress";
    private static final String VPARAM_HTTPS_PORT_NUMBER = "HTTPSPortNumber";
    private static final String VPARAM_MAX_SESSIONS = "MaxSessions";
    private static final String VPARAM_RESET_ENABLED = "ResetEnabled";
    private static final String VPARAM_SESSION_TIMEOUT = "SessionTimeout";
    private static final String VPARAM_USB_AUTO_CONNECT = "USBAutoConnect";
    private static final String VPARAM_USER_IDLE_TIMEOUT = "UserIdleTimeout";
    private static final String VPARAM_VADC_APP_ENABLED = "VadcAppEnabled";
    /**
     * The certificate authentication enabled/disabled. @see CERT_AUTH_ALLOWED,
     * CERT_AUTH_DISABLED
     */
    private static final String VPARAM_VADC_X509_CERT_AUTH = "X509CertAuth";
    private static final String VPARAM_VADC_FILE_APP_LAUNCH_ENABLED = "VadcFileAppLaunchEnabled";
    /**
     * Keys with these prefixes are not read one by one. The final loop of load_vadc_conf strips
     * the prefix and stores the rest of the key with its value; for example ClientConfig.x=1
     * becomes entry x to 1 in vadcClientConfiguration.
     */
    private static final String VPARAM_VADC_CLIENT_CONFIGURATION_PREFIX = "ClientConfig.";
    private static final String VPARAM_VADC_DESKTOP_CONFIGURATION_PREFIX = "DesktopConfig.";
    private static final String VPARAM_VADC_GLOBAL_CONFIGURATION_PREFIX = "GlobalConfig.";
    /**
     * The four Agent* values are in minutes and are copied as strings into the machine
     * configuration map by update_machine_conf.
     */
    private static final String VPARAM_VADC_AGENT_DISCONNECT_TIMEOUT = "AgentDisconnectTimeout";
    private static final String VPARAM_VADC_AGENT_EMPTY_SESSION_TIMEOUT = "AgentEmptySessionTimeout";
    private static final String VPARAM_VADC_AGENT_EMPTY_SESSION_LOGOFF = "AgentEmptySessionLogoff";
    private static final String VPARAM_VADC_AGENT_PRELAUNCH_SESSION_TIMEOUT = "AgentPreLaunchSessionTimeout";
    /**
     * Only the existence of this path matters: isVadcAdminEnabled checks for it and never reads
     * its content.
     */
    private static final String ADMIN_ENABLE_FILE_PATH = "/usr/lib/solbevo/viewagent/vadc/adminEnabled";

    /**
     * Cache filled by getHostname; the constructor calls it first, so it is set before any load
     * unless the command gives no output.
     */
    private String vadcHostname;
    /** vadc client credential cache timeout */
    private long vadcClientCredentialCacheTimeout = 0;
    /** vadc client session timeout */
    private long vadcClientSessionTimeout = 600 * 60;
    /** vadc https port number */
    private int vadcHttpsPortNumber = 8443;
    /** vadc session timeout, in seconds */
    private long vadcSessionTimeout = 600 * 60;
    /** vadc user idle timeout, in seconds */
    private long vadcUserIdleTimeout = 15 * 60;
    /** vadc max sessions */
    private int vadcMaxSessions = 50;
    /** vadc reset enabled */
    private boolean vadcResetEnabled = false;
    /** vadc app enabled */
    private boolean vadcAppEnabled = true;
    /**
     * Default true; only the text false (any case) turns it off, and any value other than true or
     * false is logged and ignored.
     */
    private boolean vadcCSRFProtectionEnabled = true;
    /**
     * Default false; only the text true (any case) turns it on.
     */
    private boolean vadcFileAppLaunchEnabled = false;
    /** vadc default protocol */
    private String vadcDefaultProtocol = "Blast";
    /** vadc entitle group. if not set, use the default hznvadc */
    private String vadcEntitleGroup = "hznvadc";
    /**
     * Lazily filled cache of resolved group ids; once it holds at least one id it is never
     * recomputed.
     */
    private List<String> vadcEntitleGroupIds = new ArrayList<String>();
    /** vadc desktop name */
    private String vadcDesktopName;
    /** vadc domain name */
    private String vadcDomainName;
    /** vadc disclaimer file */
    private String vadcDisclaimerFile;
    /**
     * Null until getVadcDisclaimerText reads a non-empty text from vadcDisclaimerFile; from then
     * on that text is returned without rereading the file.
     */
    private String vadcDisclaimerText;
    /** vadc agent terminal disconnect timeout, in minutes*/
    private long vadcAgentDisconnectTimeout = 0;
    /** vadc agent terminal empty session timeout, in minutes*/
    private long vadcAgentEmptySessionTimeout = 1;
    /** vadc agent terminal empty session logoff */
    private boolean vadcAgentEmptySessionLogoff = false;
    /** vadc agent terminal pre-launch session timeout, in minutes*/
    private long vadcAgentPreLaunchSessionTimeout = 10;
    /** vadc x509 certificate authentication */
    private int vadcX509CertAuth = 0;
    /**
     * vadc client always connect, the desktop connects immediately after
     * launch.
     */
    private String vadcClientAlwaysConnect;
    /**
     * vadc client auto connect, the desktop connects immediately after launch,
     * and usb is auto directed to the desktop
     */
    private String vadcClientAutoConnect;
    /** vadc client screen size */
    private String vadcClientScreenSize;
    /** vadc external blast port */
    private String vadcExternalBlastPort;
    /** vadc external IP Address */
    private String vadcExternalIPAddress;
    /** vadc usb auto connect */
    private String vadcUsbAutoConnect;

    /**
     * Filled from ClientConfig.* keys; callers only receive copies through
     * getVadcClientConfiguration.
     */
    private Map<String, String> vadcClientConfiguration = new HashMap<String, String>();
    /**
     * Defaults from DesktopConfig.* and GlobalConfig.* keys; its two maps are created in the
     * constructor so that load_vadc_conf can put entries into them.
     */
    private VadcUserSettings vadcDefaultSettings = new VadcUserSettings();

    /**
     * Per-user settings keyed by user sid. The setters and per-user getters synchronize on this
     * map, and save_user_settings runs inside that lock when a setter calls it.
     */
    private Map<String, VadcUserSettings> userSettingsMap = new HashMap<String, VadcUserSettings>();

    /**
     * Only seeds state; configure() must be called before the getters reflect the config and user
     * settings files. getHostname may run an external command here.
     */
    public XmlApiConfig(StandaloneAgentConfig agentConfig) {
        this.agentConfig = agentConfig;
        this.vadcDesktopName = getHostname();
        this.vadcDefaultSettings.desktopSettings = new HashMap<String, String>();
        this.vadcDefaultSettings.globalSettings = new HashMap<String, String>();
    }
    /**
     * Failures are logged, not thrown. Each step still runs with whatever values the earlier steps
     * left, so the machine configuration is always rebuilt.
     */
    public void configure() {
        if (!this.load_vadc_conf(this.agentConfig.getVadcConfigFile())) {
            log.error("Failed to load the vadc config during initialization");
        }
        if (!this.load_user_settings()) {
            log.error("Failed to load the user settings during initialization");
        }
        // Runs last because it reads the desktop name, the Agent* timeouts and maxSessions that
        // the loads above may have changed.
        this.update_machine_conf();
    }
    
    /**
     * Builds a string map for ManagedAgentManager.createMachine, writes the resulting Machine as
     * JSON to the agentConfig machine config path, then asks agentConfig to reload that file. The
     * broker list is the loopback address and both key entries are empty strings.
     */
    protected void update_machine_conf() {
        // The broker guid is the system UUID from agentConfig; a UUID u gives
        // "cn=u,ou=Servers,dc=vdi,dc=solbevo,dc=int" here and "agent/u" as the identity.
        String dn = "cn=" + this.getVadcBrokerGuid() + ",ou=Servers,dc=vdi,dc=solbevo,dc=int";
        String agentIdentity = "agent/" + this.getVadcBrokerGuid();
        String poolDn = "cn=" + this.getVadcDesktopName() + ",ou=Server groups,dc=vdi,dc=solbevo,dc=int";
        Map<String, String> machineConfMap = new HashMap<String, String> ();
        machineConfMap.put("itemDn", dn);
        machineConfMap.put("agentIdentity", agentIdentity);
        machineConfMap.put("poolDn", poolDn);
        machineConfMap.put("agentPrivateKey", "");
        machineConfMap.put("brokerPublicKey", "");
        machineConfMap.put("brokers", "127.0.0.1");
        machineConfMap.put("disconnecttimeout", String.valueOf(this.getVadcAgentDisconnectTimeout()));
        machineConfMap.put("emptySessionTimeout", String.valueOf(this.getVadcAgentEmptySessionTimeout()));
        // The boolean is encoded as "1" or "0", while the timeouts are decimal minute counts.
        machineConfMap.put("emptySessionLogoff", this.getVadcAgentEmptySessionLogoff() ? "1" : "0");
        machineConfMap.put("preLaunchSessionTimeout", String.valueOf(this.getVadcAgentPreLaunchSessionTimeout()));
        //add maxSessions to the machine configuration
        machineConfMap.put("maxSessions", String.valueOf(this.getVadcMaxSessions()));
        Machine pm = ManagedAgentManager.createMachine(this.getVadcDesktopName(), machineConfMap);
        // When createMachine returns null nothing is written, but the reload below still runs on
        // whatever the file already holds.
        if (pm != null) {
            Utils.writeTextFile(Paths.get(this.agentConfig.getMachineConfigFile()), pm.toGson());
        } else {
            log.error("pm is null.");
        }
        if (!this.agentConfig.load_machine_conf()) {
            log.error("load machine config file error.");
        }
    }

    /**
     * Returns false for an empty path or any exception, and true when the file is missing or the
     * path is not a regular file, leaving defaults in place. Each key is handled on its own: a bad
     * value is logged and the field keeps its previous value, so one bad line never stops the
     * rest.
     */
    protected boolean load_vadc_conf(String vadcConfigFile) {
        if (StringUtils.isEmpty(vadcConfigFile)) {
            log.debug("The parameter vadcConfigFile is empty");
            return false;
        }
        Path path = Paths.get(vadcConfigFile);
        // A missing config file is not an error; all fields keep their defaults.
        if (Files.notExists(path)) {
            log.debug("No vadc config file defined");
            return true;
        }
        
        try {
            // A path that exists but is not a regular file, such as a directory, is skipped and
            // still counts as success.
            if (path.toFile().isFile()) {
                log.debug("Reading vadc configuration from " + vadcConfigFile);
                Properties cparameters = new Properties();
                // try-with-resources closes the stream once Properties has read it; every later
                // step works only on cparameters.
                try (FileInputStream in = new FileInputStream(vadcConfigFile)) {
                    cparameters.load(in);
                }
                //ClientCredentialCacheTimeout
                if (cparameters.containsKey(VPARAM_CLIENT_CREDENTIAL_CACHE_TIMEOUT)) {
                    String valueStr = cparameters.getProperty(VPARAM_CLIENT_CREDENTIAL_CACHE_TIMEOUT);
                    try {
                        // No range check here, so any long, including a negative one, is kept.
                        this.vadcClientCredentialCacheTimeout = Long.parseLong(valueStr);
                        log.debug("Set vadc client credential cache timeout " + valueStr);
                    } catch (NumberFormatException e) {
                        log.debug("Set vadc client credential cache timeout as invalid format: " +
                                valueStr + ", using the default value: " + this.vadcClientCredentialCacheTimeout);
                    }
                }
                //ClientSessionTimeout
                if (cparameters.containsKey(VPARAM_CLIENT_SESSION_TIMEOUT)) {
                    String valueStr = cparameters.getProperty(VPARAM_CLIENT_SESSION_TIMEOUT);
                    try {
                        this.vadcClientSessionTimeout = Long.parseLong(valueStr);
                        // Floor of 5 * 60 = 300: a value of "120" becomes 300, while "600" stays
                        // 600.
                        if (this.vadcClientSessionTimeout < 5 * 60) {
                            this.vadcClientSessionTimeout = 5 * 60;
                        }
                        log.debug("Set vadc client session timeout " + this.vadcClientSessionTimeout);
                    } catch (NumberFormatException e) {
                        log.debug("Set vadc client session timeout as invalid format: " +
                                valueStr + ", using the default value: " + this.vadcClientSessionTimeout);
                    }
                }
                //ClientAlwaysConnect
                if (cparameters.containsKey(VPARAM_CLIENT_ALWAYS_CONNECT)) {
                    String valueStr = cparameters.getProperty(VPARAM_CLIENT_ALWAYS_CONNECT);
                    // Only true or false in any case is accepted, and it is stored upper-cased, so
                    // "True" becomes "TRUE"; any other text leaves the field unchanged.
                    if (valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("false")) {
                        this.vadcClientAlwaysConnect = valueStr.toUpperCase();
                        log.debug("Set vadc client always connect as " + valueStr);
                    } else {
                        log.warn("No set vadc client always connect due to invalid format " + valueStr);
                    }
                }
                //ClientAutoConnect
                if (cparameters.containsKey(VPARAM_CLIENT_AUTO_CONNECT)) {
                    String valueStr = cparameters.getProperty(VPARAM_CLIENT_AUTO_CONNECT);
                    if (valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("false")) {
                        this.vadcClientAutoConnect = valueStr.toUpperCase();
                        log.debug("Set vadc client auto connect as " + valueStr);
                    } else {
                        log.warn("No set vadc client auto connect due to invalid format " + valueStr);
                    }
                }
                //ClientScreenSize
                if (cparameters.containsKey(VPARAM_CLIENT_SCREEN_SIZE)) {
                    // Taken verbatim with no validation; an empty value is stored as "".
                    this.vadcClientScreenSize = cparameters.getProperty(VPARAM_CLIENT_SCREEN_SIZE);
                    log.debug("Set vadc client screen size " + this.vadcClientScreenSize);
                }
                //DefaultProtocol
                if (cparameters.containsKey(VPARAM_DEFAULT_PROTOCOL)) {
                    this.vadcDefaultProtocol = cparameters.getProperty(VPARAM_DEFAULT_PROTOCOL);
                    // The match ignores case, so "blast" is kept as written; any other protocol is
                    // replaced with "Blast".
                    if (!this.vadcDefaultProtocol.equalsIgnoreCase("Blast")) {
                        log.debug("Set vadc default protocol invalid format: " +
                                this.vadcDefaultProtocol + ", using the default value Blast");
                        this.vadcDefaultProtocol = "Blast";
                    }
                }
                //ExternalBlastPort
                if (cparameters.containsKey(VPARAM_EXTERNAL_BLAST_PORT)) {
                    String valueStr = cparameters.getProperty(VPARAM_EXTERNAL_BLAST_PORT);
                    // An empty value leaves the port unset, and the getter then returns -1.
                    if (!StringUtils.isEmpty(valueStr)) {
                        valueStr = valueStr.strip();
                        int i;
                        try {
                            // With a '+', everything from the '+' on is kept unparsed, so "10+5"
                            // stores "+5". Otherwise the text must parse as an int and is
                            // normalized, so "0080" becomes "80".
                            if ((i = valueStr.indexOf('+')) != -1) {
                                this.vadcExternalBlastPort = valueStr.substring(i);
                            } else {
                                int valueInt = Integer.parseInt(valueStr);
                                this.vadcExternalBlastPort = Integer.toString(valueInt);
                            }
                            log.debug("Set vadc external blast port: " + valueStr);
                        } catch (NumberFormatException e) {
                            log.debug("No set vadc external blast port due to invalid format: " + valueStr);
                        }
                    }
                }
                //ExternalIPAddress
                if (cparameters.containsKey(VPARAM_EXTERNAL_IP_ADDRESS)) {
                    this.vadcExternalIPAddress = cparameters.getProperty(VPARAM_EXTERNAL_IP_ADDRESS);
                    log.debug("Set vadc external ip address " + this.vadcExternalIPAddress);
                }
                //HTTPSPortNumber
                if (cparameters.containsKey(VPARAM_HTTPS_PORT_NUMBER)) {
                    String valueStr = cparameters.getProperty(VPARAM_HTTPS_PORT_NUMBER);
                    try {
                        // The port number is not range-checked.
                        this.vadcHttpsPortNumber = Integer.parseInt(valueStr);
                        log.debug("Set vadc https port number " + valueStr);
                    } catch (NumberFormatException e) {
                        log.debug("Set vadc https port number as invalid format: " +
                                valueStr + ", using the default value " + this.vadcHttpsPortNumber);
                    }
                }
                //ResetEnabled
                if (cparameters.containsKey(VPARAM_RESET_ENABLED)) {
                    String valueStr = cparameters.getProperty(VPARAM_RESET_ENABLED);
                    // Only true changes the field; false matches the default and is accepted
                    // silently, and any other text is logged.
                    if (valueStr.equalsIgnoreCase("true")) {
                        this.vadcResetEnabled = true;
                        log.debug("Set vadc reset enabled " + valueStr);
                    } else if (!valueStr.equalsIgnoreCase("false")) {
                        log.debug("Set vadc reset enabled as invalid format " + valueStr +
                                ", using the default value false");
                    }
                }
                //SessionTimeout
                if (cparameters.containsKey(VPARAM_SESSION_TIMEOUT)) {
                    String valueStr = cparameters.getProperty(VPARAM_SESSION_TIMEOUT);
                    try {
                        long value = Long.parseLong(valueStr);
                        // Minutes are turned into seconds: "30" gives 1800, and "0" or "-5" give
                        // -1.
                        this.vadcSessionTimeout = ((value *= 60) > 0) ? value : -1;
                        log.debug("Set vadc session timeout " + valueStr + " minutes");
                    } catch (NumberFormatException e) {
                        log.debug("Set vadc session timeout as invalid format: " +
                                valueStr + ", using the default value " +
                                (this.vadcSessionTimeout / 60) + " minutes");
                    }
                }
                //USBAutoConnect
                if (cparameters.containsKey(VPARAM_USB_AUTO_CONNECT)) {
                    String valueStr = cparameters.getProperty(VPARAM_USB_AUTO_CONNECT);
                    if (valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("false")) {
                        this.vadcUsbAutoConnect = valueStr.toUpperCase();
                        log.debug("Set vadc usb auto connect as " + valueStr);
                    } else {
                        log.warn("No set vadc usb auto connect due to invalid format " + valueStr);
                    }
                }
                //UserIdleTimeout
                if (cparameters.containsKey(VPARAM_USER_IDLE_TIMEOUT)) {
                    String valueStr = cparameters.getProperty(VPARAM_USER_IDLE_TIMEOUT);
                    try {
                        // Stored as given; unlike SessionTimeout it is not multiplied by 60.
                        this.vadcUserIdleTimeout = Long.parseLong(valueStr);
                        log.debug("Set vadc user idle timeout " + valueStr);
                    } catch (NumberFormatException e) {
                        log.debug("Set vadc user idle timeout as invalid format: " +
                                valueStr + ", using the default value " + this.vadcUserIdleTimeout);
                    }
                }
                //EntitleGroups
                if (cparameters.containsKey(VPARAM_ENTITLE_GROUP)) {
                    String valueStr = cparameters.getProperty(VPARAM_ENTITLE_GROUP);
                    // An empty value keeps the default group.
                    if (!StringUtils.isEmpty(valueStr)) {
                        this.vadcEntitleGroup = valueStr;
                        log.debug("Set vadc entitle group " + this.vadcEntitleGroup);
                    } else {
                        log.debug("Use default vadc entitle group " + this.vadcEntitleGroup);
                    }
                }
                //MaxSessions
                if (cparameters.containsKey(VPARAM_MAX_SESSIONS)) {
                    String valueStr = cparameters.getProperty(VPARAM_MAX_SESSIONS);
                    try {
                        // Not range-checked; singleton mode overrides it in the getter.
                        this.vadcMaxSessions = Integer.parseInt(valueStr);
                        log.debug("Set vadc max sessions " + valueStr);
                    } catch (NumberFormatException e) {
                        log.debug("Set vadc max sessions as invalid format: " +
                                valueStr + ", using the default value " + this.vadcMaxSessions);
                    }
                }
                //DesktopName
                if (cparameters.containsKey(VPARAM_DESKTOP_NAME)) {
                    String valueStr = cparameters.getProperty(VPARAM_DESKTOP_NAME);
                    // An empty value keeps the host name set by the constructor.
                    if (!StringUtils.isEmpty(valueStr)) {
                        this.vadcDesktopName = valueStr;
                        log.debug("Set vadc desktop name " + this.vadcDesktopName);
                    } else {
                        log.debug("Use default vadc desktop name " + this.vadcDesktopName);
                    }
                }
                //DomainName
                if (cparameters.containsKey(VPARAM_DOMAIN_NAME)) {
                    String valueStr = cparameters.getProperty(VPARAM_DOMAIN_NAME);
                    if (!StringUtils.isEmpty(valueStr)) {
                        this.vadcDomainName = valueStr;
                        log.debug("Set vadc domain name " + this.vadcDomainName);
                    }
                }
                //DisclaimerFile
                if (cparameters.containsKey(VPARAM_DISCLAIMER_FILE)) {
                    // A key present with an empty value stores "", and the getter then reads no
                    // file, just as when the key is absent.
                    this.vadcDisclaimerFile = cparameters.getProperty(VPARAM_DISCLAIMER_FILE);
                    log.debug("Set vadc disclaimer file " + this.vadcDisclaimerFile);
                } else {
                    this.vadcDisclaimerFile = "";
                }
                //VadcAppEnabled
                if (cparameters.containsKey(VPARAM_VADC_APP_ENABLED)) {
                    String valueStr = cparameters.getProperty(VPARAM_VADC_APP_ENABLED);
                    // Only false changes the field, since the default is already true; any other
                    // text except true is logged.
                    if (valueStr.equalsIgnoreCase("false")) {
                        this.vadcAppEnabled = false;
                        log.debug("Set vadc app enabled " + valueStr);
                    } else if (!valueStr.equalsIgnoreCase("true")) {
                        log.debug("Set vadc app enabled as invalid format " + valueStr + ", using the default value true");
                    }
                }
                //VadcFileAppLaunchEnabled
                if (cparameters.containsKey(VPARAM_VADC_FILE_APP_LAUNCH_ENABLED)) {
                    String valueStr = cparameters.getProperty(VPARAM_VADC_FILE_APP_LAUNCH_ENABLED);
                    if (valueStr.equalsIgnoreCase("true")) {
                        this.vadcFileAppLaunchEnabled = true;
                        log.debug("Set vadc file app launch enabled " + valueStr);
                    } else if (!valueStr.equalsIgnoreCase("false")) {
                        log.debug("Set vadc file app launch enabled as invalid format " + valueStr + ", using the default value false");
                    }
                }
                //CSRFProtectionEnabled
                if (cparameters.containsKey(VPARAM_CSRF_PROTECTION_ENABLED)) {
                    String valueStr = cparameters.getProperty(VPARAM_CSRF_PROTECTION_ENABLED);
                    // Same pattern as VadcAppEnabled: false disables protection, true is accepted
                    // silently, and anything else is logged.
                    if (valueStr.equalsIgnoreCase("false")) {
                        this.vadcCSRFProtectionEnabled = false;
                        log.debug("Set CSRF protection disabled " + valueStr);
                    } else if (!valueStr.equalsIgnoreCase("true")) {
                        log.debug("Set CSRF protection disabled as invalid format " + valueStr + ", using the default value true");
                    }
                }
                //AgentDisconnectTimeout
                if (cparameters.containsKey(VPARAM_VADC_AGENT_DISCONNECT_TIMEOUT)) {
                    String valueStr = cparameters.getProperty(VPARAM_VADC_AGENT_DISCONNECT_TIMEOUT);
                    try {
                        this.vadcAgentDisconnectTimeout = Long.parseLong(valueStr);
                        log.debug("Set vadc agent disconnect timeout " + valueStr);
                    } catch (NumberFormatException e) {
                        log.debug("Set vadc agent disconnect timeout as invalid format: " +
                                valueStr + ", using the default value " + this.vadcAgentDisconnectTimeout);
                    }
                }
                //AgentEmptySessionTimeout
                if (cparameters.containsKey(VPARAM_VADC_AGENT_EMPTY_SESSION_TIMEOUT)) {
                    String valueStr = cparameters.getProperty(VPARAM_VADC_AGENT_EMPTY_SESSION_TIMEOUT);
                    try {
                        // No floor or range check is applied, unlike ClientSessionTimeout.
                        this.vadcAgentEmptySessionTimeout = Long.parseLong(valueStr);
                        log.debug("Set vadc agent empty session timeout " + valueStr);
                    } catch (NumberFormatException e) {
                        log.debug("Set vadc agent empty session timeout as invalid format: " +
                                valueStr + ", using the default value " + this.vadcAgentEmptySessionTimeout);
                    }
                }
                //AgentEmptySessionLogoff
                if (cparameters.containsKey(VPARAM_VADC_AGENT_EMPTY_SESSION_LOGOFF)) {
                    String valueStr = cparameters.getProperty(VPARAM_VADC_AGENT_EMPTY_SESSION_LOGOFF);
                    if (valueStr.equalsIgnoreCase("true")) {
                        this.vadcAgentEmptySessionLogoff = true;
                        log.debug("Set vadc agent empty session logoff " + valueStr);
                    } else if (!valueStr.equalsIgnoreCase("false")) {
                        log.debug("Set vadc agent empty session logoff as invalid format " +
                                valueStr + ", using the default value false");
                    }
                }
                //AgentPreLaunchSessionTimeout
                if (cparameters.containsKey(VPARAM_VADC_AGENT_PRELAUNCH_SESSION_TIMEOUT)) {
                    String valueStr = cparameters.getProperty(VPARAM_VADC_AGENT_PRELAUNCH_SESSION_TIMEOUT);
                    try {
                        this.vadcAgentPreLaunchSessionTimeout = Long.parseLong(valueStr);
                        log.debug("Set vadc agent pre-launch session timeout " + valueStr);
                    } catch (NumberFormatException e) {
                        log.debug("Set vadc agent pre-launch session timeout as invalid format: " +
                                valueStr + ", using the default value " + this.vadcAgentPreLaunchSessionTimeout);
                    }
                }
                //X509CertAuth
                if (cparameters.containsKey(VPARAM_VADC_X509_CERT_AUTH)) {
                    String valueStr = cparameters.getProperty(VPARAM_VADC_X509_CERT_AUTH);
                    try {
                        // Range check: "2" is kept, while "3" or "-1" become 0
                        // (CERT_AUTH_DISABLED). Non-numeric text leaves the previous value.
                        this.vadcX509CertAuth = Integer.parseInt(valueStr);
                        if (this.vadcX509CertAuth < CERT_AUTH_DISABLED ||
                                this.vadcX509CertAuth > CERT_AUTH_REQUIRED) {
                            this.vadcX509CertAuth = CERT_AUTH_DISABLED;
                            log.debug("Invalied certificate authentication type: " + valueStr +
                                    ", use default value " + this.vadcX509CertAuth);
                        } else {
                            log.debug("Set certificate authentication type: " + valueStr);
                        }
                    } catch (NumberFormatException e) {
                        log.debug("Set vadc certificate authentication type as invalid format: " +
                                valueStr + ", using the default value " + this.vadcX509CertAuth);
                    }
                }
                /* parse the parameters with the following prefixes:
                 * VPARAM_VADC_CLIENT_CONFIGURATION_PREFIX
                 * VPARAM_VADC_DESKTOP_CONFIGURATION_PREFIX
                 * VPARAM_VADC_GLOBAL_CONFIGURATION_PREFIX
                 */
                for (String keyName : cparameters.stringPropertyNames()) {
                    if (keyName.startsWith(VPARAM_VADC_CLIENT_CONFIGURATION_PREFIX)) {
                        this.vadcClientConfiguration.put(keyName.substring(VPARAM_VADC_CLIENT_CONFIGURATION_PREFIX.length()),
                                cparameters.getProperty(keyName));
                    }
                    if (keyName.startsWith(VPARAM_VADC_DESKTOP_CONFIGURATION_PREFIX)) {
                        this.vadcDefaultSettings.desktopSettings.put(keyName.substring(VPARAM_VADC_DESKTOP_CONFIGURATION_PREFIX.length()),
                                cparameters.getProperty(keyName));
                    }
                    if (keyName.startsWith(VPARAM_VADC_GLOBAL_CONFIGURATION_PREFIX)) {
                        this.vadcDefaultSettings.globalSettings.put(keyName.substring(VPARAM_VADC_GLOBAL_CONFIGURATION_PREFIX.length()),
                                cparameters.getProperty(keyName));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            log.error("Failed to load customer configuration file: " + Utils.printExceptionStack(e));
            return false;
        }
    }

    /**
     * Load VADC user settings.
     * @return return true, if success. Or false, failed to load user settings
     */
    protected boolean load_user_settings() {
        Path path = Paths.get(VADC_USER_SETTINGS_FILE);
        if (Files.notExists(path)) {
            log.debug("No vadc user settings file defined");
            return true;
        }
        
        try {
            /* read the xml user settings file to xml message */
            String content = Utils.readTextFile(path, READ_FILE_SIZE);
            // An existing but empty file is an error, unlike a missing file.
            if (StringUtils.isEmpty(content)) {
                log.error("The user settings file is empty");
                return false;
            }
            Element root = XmlUtils.getRootElementFromXmlString(content);
            //return all the child elements with name UserSettingEntry
            List<Element> userEntrys = root.elements("UserSettingEntry");
            for (Element entry : userEntrys) {
                // The usersid attribute becomes the map key, and a later entry with the same sid
                // replaces an earlier one.
                String userSid = XmlUtils.getElementAttribute(entry, "usersid");
                Map<String, String> globalSettingMap = null;
                Map<String, String> desktopSettingMap = null;
                Element globalSettings = XmlUtils.getChildElement(entry, "GlobalSettings");
                // A missing section leaves that map null; the per-user getters treat null as empty
                // and save_user_settings leaves the section out.
                if (globalSettings != null) {
                    globalSettingMap = XmlUtils.getAttributeAndElementValueMap(globalSettings, "GlobalSetting", "name");
                }
                Element desktopSettings = XmlUtils.getChildElement(entry, "DesktopSettings");
                if (desktopSettings != null) {
                    desktopSettingMap = XmlUtils.getAttributeAndElementValueMap(desktopSettings, "DesktopSetting", "name");
                }
                VadcUserSettings settings = new VadcUserSettings();
                settings.desktopSettings = desktopSettingMap;
                settings.globalSettings = globalSettingMap;
                // Entries are merged into the map, not swapped in as a whole set; on failure, the
                // entries already put stay.
                userSettingsMap.put(userSid, settings);
            }
            return true;
        } catch (XmlUtils.XmlUtilsException e) {
            log.error("Failed to parse xml message for exception: " + Utils.printExceptionStack(e));
        } catch (Exception e) {
            log.error("Failed to load the user settings, error: " + Utils.printExceptionStack(e));
        }
        return false;
    }


    /**
     * Save the current user settings to the user settings file
     */
    protected void save_user_settings() {
        // With an empty map nothing is written, and the file on disk is left as it is.
        if (userSettingsMap.isEmpty()) {
            return;
        }
        String xmlSettings = "<?xml version=\"1.0\"?>";
        xmlSettings += "<VADCUserSettings>";
        for (Map.Entry<String, VadcUserSettings> userSettings: userSettingsMap.entrySet()) {
            VadcUserSettings settings = userSettings.getValue();
            // A null entry is skipped, so that sid disappears from the rewritten file.
            if (settings == null) {
                continue;
            }
            xmlSettings += "<UserSettingEntry usersid=\"" + StringEscapeUtils.escapeXml10(userSettings.getKey()) + "\">";
            if (settings.globalSettings != null) {
                xmlSettings += "<GlobalSettings>";
                for (Map.Entry<String, String> entry : settings.globalSettings.entrySet()) {
                    xmlSettings += "<GlobalSetting name=\"" + StringEscapeUtils.escapeXml10(entry.getKey()) + "\">";
                    xmlSettings += StringEscapeUtils.escapeXml10(entry.getValue());
                    xmlSettings += "</GlobalSetting>";
                }
                xmlSettings += "</GlobalSettings>";
            }
            if (settings.desktopSettings != null) {
                xmlSettings += "<DesktopSettings>";
                for (Map.Entry<String, String> entry : settings.desktopSettings.entrySet()) {
                    xmlSettings += "<DesktopSetting name=\"" + StringEscapeUtils.escapeXml10(entry.getKey()) + "\">";
                    xmlSettings += StringEscapeUtils.escapeXml10(entry.getValue());
                    xmlSettings += "</DesktopSetting>";
                }
                xmlSettings += "</DesktopSettings>";
            }
            xmlSettings += "</UserSettingEntry>";
        }
        xmlSettings += "</VADCUserSettings>";
        // Overwrites the file with the full content, replacing every earlier entry.
        Utils.writeTextFile(Paths.get(VADC_USER_SETTINGS_FILE), xmlSettings);
    }

    /**
     * @return vadc client credential cache timeout
     */
    public long getVadcClientCredentialCacheTimeout() {
        return vadcClientCredentialCacheTimeout;
    }

    /**
     * @return vadc client session timeout
     */
    public long getVadcClientSessionTimeout() {
        return vadcClientSessionTimeout;
    }

    /**
     * @return vadc client always connect
     */
    public String getVadcClientAlwaysConnect() {
        // Returns "" for null or empty; otherwise the value is "TRUE" or "FALSE" as normalized by
        // load_vadc_conf.
        return (!StringUtils.isEmpty(vadcClientAlwaysConnect)) ? vadcClientAlwaysConnect : "";
    }

    /**
     * @return vadc client auto connect
     */
    public String getVadcClientAutoConnect() {
        return (!StringUtils.isEmpty(vadcClientAutoConnect)) ? vadcClientAutoConnect : "";
    }

    /**
     * @return vadc client screen size
     */
    public String getVadcClientScreenSize() {
        return (!StringUtils.isEmpty(vadcClientScreenSize)) ? vadcClientScreenSize : "";
    }

    /**
     * @return vadc default protocol
     */
    public String getVadcDefaultProtocol() {
        // Always some spelling of Blast, because load_vadc_conf replaces every other value.
        return vadcDefaultProtocol;
    }


    /**
     * @param host the vadc host and agent listen port, if not define the 
     * external agent listen port, it will be used to set the external agent listen port
     * @return the external blast port number. it is valid when get positive port
     */
    public int getVadcExternalBlastPort(String host) {
        int externalHTTPSPort = 443;
        int portNumber = -1;
        if (!StringUtils.isEmpty(host)) {
            int i;
            if ((i = host.indexOf(':')) != -1) {
                try {
                    // Unparsable port text is logged and 443 is kept.
                    externalHTTPSPort = Integer.parseInt(host.substring(i + 1));
                } catch (NumberFormatException e) {
                    log.error("Invalid VADC host " + host);
                }
            }
        }
        
        if (!StringUtils.isEmpty(this.vadcExternalBlastPort)) {
            log.debug("External Blast port = " + this.vadcExternalBlastPort);
            /* handle a Blast secure tunnel port number specified as a + to the externalHTTPSPort. */
            int i;
            try {
                if ((i = this.vadcExternalBlastPort.indexOf('+')) != -1) {
                    // Parses the text after the '+', so "+100" yields 100 before the HTTPS port is
                    // added.
                    portNumber = Integer.parseInt(this.vadcExternalBlastPort.substring(i + 1));
                    portNumber = portNumber + externalHTTPSPort;
                    log.debug("Modified External Blast port = " + portNumber);
                } else {
                    portNumber = Integer.parseInt(this.vadcExternalBlastPort);
                }
            } catch (NumberFormatException e) {
                log.error("Invalid VADC external blast port " + this.vadcExternalBlastPort);
            }
        }
        return portNumber;
    }

    /**
     * @return vadc external IP address
     */
    public String getVadcExternalIPAddress() {
        return (!StringUtils.isEmpty(this.vadcExternalIPAddress)) ? this.vadcExternalIPAddress : "";
    }

    /**
     * @return Return https port number
     */
    public int getVadcHTTPSPortNumber() {
        return vadcHttpsPortNumber;
    }

    /**
     * @return Vadc reset enabled
     */
    public boolean getVadcResetEnabled() {
        return vadcResetEnabled;
    }

    /**
     * @return Vadc session timeout in seconds
     */
    public long getVadcSessionTimeout() {
        return vadcSessionTimeout;
    }

    /**
     * @return The key value map of the client configuration parameters
     */
    public Map<String, String> getVadcClientConfiguration() {
        // Returns a fresh copy, so callers cannot change the stored configuration.
        Map<String, String> clientConf = new HashMap<String, String>();
        if (vadcClientConfiguration != null && !vadcClientConfiguration.isEmpty()) {
            clientConf.putAll(vadcClientConfiguration);
        }
        return clientConf;
    }

    /**
     * @return vadc usb auto connect
     */
    public String getVadcUSBAutoConnect() {
        return (!StringUtils.isEmpty(this.vadcUsbAutoConnect)) ? this.vadcUsbAutoConnect : "";
    }

    /**
     * @return vadc user idle timeout in seconds
     */
    public long getVadcUserIdleTimeout() {
        return vadcUserIdleTimeout;
    }

    /**
     * @return vadc entitled group ids
     */
    public List<String> getVadcEntitleGroupIds() {
        // Resolved only while the cache is empty. "a:b" is split into a and b, and each name is
        // passed to XmlApiUtils.GroupNameToGid; names with no gid are logged and skipped. If none
        // resolve, the list stays empty and the next call tries again. The cached list itself is
        // returned.
        if (vadcEntitleGroupIds.isEmpty() && !StringUtils.isEmpty(vadcEntitleGroup)) {
            String[] groups = vadcEntitleGroup.split(":");
            for (String group : groups) {
                String gid = XmlApiUtils.GroupNameToGid(group);
                if (!StringUtils.isEmpty(gid)) {
                    vadcEntitleGroupIds.add(gid);
                } else {
                    log.warn("Entitle group " + group + " is invalid.");
                }
            }
        }
        return vadcEntitleGroupIds;
    }

    /**
     * @return vadc max sessions
     */
    public int getVadcMaxSessions() {
        // Singleton mode caps sessions at 1.
        return this.agentConfig.isSingletonMode() ? 1 : vadcMaxSessions;
    }

    /**
     * @return vadc desktop name
     */
    public String getVadcDesktopName() {
        return vadcDesktopName;
    }

    /**
     * @return Vadc domain name
     */
    public String getVadcDomainName() {
        return vadcDomainName;
    }



    /**
     * @return vadc app enabled
     */
    public boolean isVadcAppEnabled() {
        return vadcAppEnabled;
    }



    /**
     * @return vadc file app launch enabled
     */
    public boolean isVadcFileAppLaunchEnabled() {
        return vadcFileAppLaunchEnabled;
    }

    public boolean isVadcCSRFProtectionEnabled() {
        return vadcCSRFProtectionEnabled;
    }



    /**
     * @return Return vadcBrokerGuid
     */
    public String getVadcBrokerGuid() {
        // Read from agentConfig on each call; update_machine_conf uses it in both the item DN and
        // the agent identity.
        return this.agentConfig.getSystemUUID();
    }

    /**
     * @return vadc agent disconnect timeout in minutes
     */
    public long getVadcAgentDisconnectTimeout() {
        return vadcAgentDisconnectTimeout;
    }

    /**
     * @return vadc agent empty session logoff
     */
    public boolean getVadcAgentEmptySessionLogoff() {
        return vadcAgentEmptySessionLogoff;
    }

    /**
     * @return vadc agent empty session timeout in minutes
     */
    public long getVadcAgentEmptySessionTimeout() {
        return vadcAgentEmptySessionTimeout;
    }

    /**
     * @return vadc agent pre-launch session timeout in minutes
     */
    public long getVadcAgentPreLaunchSessionTimeout() {
        return vadcAgentPreLaunchSessionTimeout;
    }



    /**
     * @return @see CERT_AUTH_DISABLED, CERT_AUTH_ALLOWED, CERT_AUTH_REQUIRED
     */
    public int getVadcX509CertAuth() {
        return vadcX509CertAuth;
    }

    /**
     * @return If the apps feature enabled.
     */
    public boolean isVadcAppsEnabled() {
        // Depends only on singleton mode, not on vadcAppEnabled.
        return !this.agentConfig.isSingletonMode();
    }

    /**
     * @return Vadc disclaimer text
     */
    public String getVadcDisclaimerText() {
        // Reads the file only while no text is cached and a file name is set. A failed or empty
        // read leaves the text empty, so a later call tries again; with no file it returns null or
        // "".
        if (StringUtils.isEmpty(vadcDisclaimerText) && !StringUtils.isEmpty(vadcDisclaimerFile)) {
            File file = new File(vadcDisclaimerFile);
            if (file.exists() && file.isFile()) {
                try {
                    vadcDisclaimerText = Utils.readTextFile(file.toPath(), READ_FILE_SIZE);
                } catch (Exception e) {
                    log.error("Failed to read " + vadcDisclaimerFile +
                            ", error: " + Utils.printExceptionStack(e));
                }
            }
        }
        return vadcDisclaimerText;
    }



    /**
     * Replaces the user's whole desktop section with the caller's map, without merging, and keeps
     * any global section. It then rewrites the settings file while still holding the lock. The
     * caller's map object itself is stored.
     */
    public void setVadcUserDesktopSettings(String userSid, Map<String, String> userPrefs) {
        synchronized(userSettingsMap) {
            VadcUserSettings userSettings = userSettingsMap.get(userSid);
            if (userSettings == null) {
                userSettings = new VadcUserSettings();
            }
            userSettings.desktopSettings = userPrefs;
            userSettingsMap.put(userSid, userSettings);
            this.save_user_settings();
        }
    }


    /**
     * Same as the desktop setter but for the global section; the desktop section of an existing
     * entry is kept.
     */
    public void setVadcUserglobalSettings(String userSid, Map<String, String> userPrefs) {
        synchronized(userSettingsMap) {
            VadcUserSettings userSettings = userSettingsMap.get(userSid);
            if (userSettings == null) {
                userSettings = new VadcUserSettings();
            }
            userSettings.globalSettings = userPrefs;
            userSettingsMap.put(userSid, userSettings);
            this.save_user_settings();
        }
    }



    /**
     * Returns a fresh copy of the defaults taken from DesktopConfig.* keys, or an empty map.
     */
    public Map<String, String> getVadcDefaultDesktopSettings() {
        Map<String, String> defaultDesktopSettings = new HashMap<String, String>();
        if (vadcDefaultSettings.desktopSettings != null && !vadcDefaultSettings.desktopSettings.isEmpty()) {
            defaultDesktopSettings.putAll(vadcDefaultSettings.desktopSettings);
        }
        return defaultDesktopSettings;
    }
    
    
    /**
     * Copies under the lock, so the caller gets a snapshot; an unknown sid or a null section gives
     * an empty map.
     */
    public Map<String, String> getVadcUserDesktopSettings(String userSid) {
        Map<String, String> settingMap = new HashMap<String, String>();
        synchronized (userSettingsMap) {
            VadcUserSettings userSettings = userSettingsMap.get(userSid);
            if (userSettings != null && userSettings.desktopSettings != null) {
                settingMap.putAll(userSettings.desktopSettings);
            }
        }
        return settingMap;
    }
    
    /**
     * Fresh copy of the defaults taken from GlobalConfig.* keys, or an empty map.
     */
    public Map<String, String> getVadcDefaultGlobalSettings() {
        Map<String, String> defaultGlobalSettings = new HashMap<String, String>();
        if (vadcDefaultSettings.globalSettings != null && !vadcDefaultSettings.globalSettings.isEmpty()) {
            defaultGlobalSettings.putAll(vadcDefaultSettings.globalSettings);
        }
        return defaultGlobalSettings;
    }
    
    /**
     * Snapshot taken under the lock, like getVadcUserDesktopSettings.
     */
    public Map<String, String> getVadcUserGlobalSettings(String userSid) {
        Map<String, String> settingMap = new HashMap<String, String>();
        synchronized (userSettingsMap) {
            VadcUserSettings userSettings = userSettingsMap.get(userSid);
            if (userSettings != null && userSettings.globalSettings != null) {
                settingMap.putAll(userSettings.globalSettings);
            }
        }
        return settingMap;
    }
    
    /**
     * Runs the hostname command once and caches the first output line. No output, which gives null
     * from readLine, or an empty line leaves the cache unset, so the next call runs the command
     * again. The process is destroyed after the read.
     */
    public String getHostname() {
        if (StringUtils.isEmpty(this.vadcHostname)) {
            String hostname;
            try {
                Process process = Runtime.getRuntime().exec("hostname");
                try (BufferedReader input =
                        new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                    hostname = input.readLine();
                } finally {
                    process.destroy();
                }
                if (!StringUtils.isEmpty(hostname)) {
                    this.vadcHostname = hostname;
                    log.info("Current host name is " + hostname);
                }
            } catch (IOException e) {
                log.warn("Failed to get the hostname. " + e.getMessage());
                // Only an IOException falls back to the host name held by agentConfig.
                this.vadcHostname = this.agentConfig.getHostName();
            }
        }
        return this.vadcHostname;
    }

    /**
     * @return true, the USB supporting can be turned on. Otherwise, false
     */
    public boolean isUSBLocalEnable() {
        // This and the getters that follow pass agentConfig values through unchanged.
        return this.agentConfig.isUSBLocalEnable();
    }

    /**
     * @return true, the singleton mode is started. Otherwise, false
     */
    public boolean isSingletonMode() {
        return this.agentConfig.isSingletonMode();
    }
    
    public boolean isCollaborationEnabled() {
        return this.agentConfig.isCollaborationEnabled();
    }
    
    public KeyStore.PasswordProtection getJmsKeystorePassword() {
        return this.agentConfig.getJmsKeystorePassword();
    }
    
    public String getSslProtocols() {
        return this.agentConfig.getSslProtocols();
    }
    
    public String getSslCiphers() {
        return this.agentConfig.getSslCiphers();
    }
    
    /**
     * Checked on every call, so creating or removing the file takes effect without reloading the
     * configuration.
     */
    public boolean isVadcAdminEnabled() {
        return Files.exists(Paths.get(ADMIN_ENABLE_FILE_PATH));
    }
}
