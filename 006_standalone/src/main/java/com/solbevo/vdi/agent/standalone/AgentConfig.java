/*
 * Declares the agent's settings contract, with no implementation here. configure takes a config
 * file path and load_machine_conf reports a boolean, while the getters expose identity, broker,
 * certificate, protocol, session, load-balancing, DEM and feature values. Two reconfigure methods
 * take broker-sent values, and setHelpDeskFlag, setEncryptionKey and the UEM adapter methods
 * change settings at run time.
 */
package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.Protocol;

import java.security.KeyPair;
import java.security.KeyStore;
import java.util.Map;

/**
 * The agent's own settings on top of its JMS settings: what the agent reads from its config and
 * machine config files (identity, brokers, certificates, protocol, session limits and timeouts,
 * load balancing, DEM and feature switches) and how they are changed by the broker.
 */
public interface AgentConfig {
    void configure(String configFile) throws Exception;
    boolean load_machine_conf();
    String getBrokerPublicKeyAsString();
    String getBrokersAsString();
    String getBlastKeystorePath();
    String getCertificatePath();
    String getDisconnectTimeout();
    int getEmptySessionTimeout();
    boolean getEmptySessionLogoff();
    int getPreLaunchSessionTimeout();
    boolean isIPCEnabled();
    String getDomain();
    String getHostName();
    String getDomainController();
    boolean getRunonce();
    boolean getFIPSEnable();
    boolean getUEMEnable();
    String getUEMNetworkPath();
    long getUEMMountTimeout();
    double getLbCpuWeightage();
    double getLbMemWeightage();
    double getLbDiskWeightage();
    double getLbSessionCountWeightage();
    String getLbCustomScript();
    String getLbCustomScriptResult();
    int getLbPoolInterval();
    boolean getLbNvidiaGPUMemoryUsageEnable();
    boolean getAppEnable();
    boolean getEndpointVPNEnable();
    String getJmsKeystoreDirectory();
    /**
     * The keystore password is handed out as a KeyStore.PasswordProtection, which can be destroyed
     * after use, rather than as a String.
     */
    KeyStore.PasswordProtection getJmsKeystorePassword();
    String getName();
    String getOsVersionMajor();
    String getOsVersionMinor();
    String getPlatform();
    String getPrivateKeyAsString();
    Protocol getProtocol();
    int getProtocolPort();
    String getTlsCipherSuites();
    boolean isCDRLocalEnable();
    boolean isHelpDeskEnabled();
    void setHelpDeskFlag(boolean enabled);
    boolean isKeyboardLayoutSyncEnable();
    boolean isLocaleSyncEnabled();
    boolean isEnableSSO();
    /**
     * Every value arrives as a string, so parsing them and handling empty or null ones is up to
     * the implementation; unlike reconfigure, this returns nothing.
     */
    void reconfigureToRemote(String disconnnectTimeout, String emptySessionTimeout, String emptySessionLogoff, String preLaunchSessionTimeout, String maxSessions, String poolDisplayName, String esurl, String productUsageSharingEnabled, String demNetworkPath, String idleTimeout);
    /**
     * Besides the session limits, reconfigure carries the broker key and list, the message
     * security mode, a new pool DN and the TLS choices, and returns a boolean for the caller.
     */
    boolean reconfigure(String asyncSessionSeconds, String brokerPublicKey, String messageSecurityMode, String newPoolDn, String brokers, String disconnnectTimeout, String emptySessionTimeout, String emptySessionLogoff, String preLaunchSessionTimeout, String maxSessions, String clientCipherSuites, String namedGrps, String thumbprintAlgos, String clientSigSchemes, String certSigAlgo, String preferredThumbprintAlgo, String clientProtocols, String noManagedCert);
    /**
     * UEM adapters are addressed by a long desktop id, the same key removeUEMAdapter takes.
     */
    UEMBlastAdapter getUemAdapter(long desktopid);
    void removeUEMAdapter(long desktopid);
    int getMaxSessions();
    int getMaxSessionsBuffer();
    int getStartStormThrottle();
    String getAgentBuildVersion();
    String getAgentBuildNum();
    String getVadcConfigFile();
    String getSystemUUID();
    /**
     * The key pair comes in as a KeyPair object, while getPrivateKeyAsString and
     * getBrokerPublicKeyAsString hand keys out as text.
     */
    void setEncryptionKey(KeyPair kp);
    Map<String,String> getRemoteConfig();
    void configureSSL();
}
