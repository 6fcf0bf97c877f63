/*
 * Holds remote agent settings as raw strings, read from and written to a UTF-8 properties file.
 * loadFromFile copies only the keys present in the file into the matching fields, and the setters
 * change fields in memory. updateToFile rewrites the whole file from getRemoteConfig and leaves
 * out settings that are null or empty. loadFromFile and updateToFile are synchronized on the
 * instance, while the getters, setters and resetConfig are not. Nothing here parses or validates a
 * value, so numeric and boolean settings stay strings for callers to interpret.
 */
package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class AgentRemoteConfig {
    private static Logger log = Logger.getLogger(AgentRemoteConfig.class);


    /**
     * Property-file keys, which Properties matches case-sensitively, so a file must use exactly
     * these spellings. The first group is upper case and the later ones are mixed case. The
     * private keys reach callers only as entries of getRemoteConfig.
     */
    public static final String RPARAM_CLIENT_CIPHER_SUITES = "CLIENTCIPHERSUITES";
    public static final String RPARAM_NAMED_GRPS = "NAMEDGRPS";
    public static final String RPARAM_THUMBPRINT_ALGOS = "THUMBPRINTALGOS";
    public static final String RPARAM_CLIENT_SIG_SCHEMES = "CLIENTSIGSCHEMES";
    public static final String RPARAM_CERT_SIG_ALGO = "CERTSIGALGO";
    public static final String RPARAM_PREFERRED_THUMBPRINT_ALGO = "PREFERREDTHUMBPRINTALGO";
    public static final String RPARAM_CLIENT_PROTOCOLS="CLIENTPROTOCOLS";
    public static final String RPARAM_NOMANAGED_CERT = "NOMANAGEDCERT";
    public static final String RPARAM_DISCONNECT_TIMEOUT = "disconnectTimeout";
    private static final String RPARAM_EMPTY_SESSION_TIMEOUT = "emptySessionTimeout";
    private static final String RPARAM_EMPTY_SESSION_LOGOFF = "emptySessionLogoff";
    private static final String RPARAM_PRELAUNCH_SESSION_TIMEOUT = "preLaunchSessionTimeout";
    private static final String RPARAM_POOL_DISPLAY_NAME = "poolDisplayName";

    private static final String RPARAM_ESURL = "esurl";
    private static final String RPARAM_PRODUCT_USAGE_SHARING_ENABLED="productUsageSharingEnabled";
    private static final String RPARAM_DEM_NETWORK_PATH = "demNetworkPath";
    private static final String RPARAM_MAX_SESSIONS = "maxSessions";
    /**
     * File entries must use this exact spelling to be read into idleTimeout and are written back
     * under it.
     */
    private static final String RPARAM_IDLE_TIMEOUT = "idelTimeout";

    //=====remote configuration start below================
    
    private String clientCipherSuites;
    /**
     * Each field stays null until it is loaded or set. Null and empty values are treated alike
     * when written: both are left out of the file.
     */
    private String namedGrps;
   
    private String thumbprintAlgos;
    private String clientSigSchemes;
    private String certSigAlgo;
    private String preferredThumbprintAlgo;
    private String clientProtocols;
    private String noManagedCert;
    private String disconnectTimeout;
    private String emptySessionTimeout;
    private String emptySessionLogoff;
    private String preLaunchSessionTimeout;
    private String poolDisplayName;
    private String esurl;
    private String productUsageSharingEnabled;
    private String maxSessions;
    private String idleTimeout;
    
    /**
     * The explicit null matches the default the other fields get.
     */
    private String demNetworkPath = null;

    
    /**
     * Returns true without changing anything when the path is not a regular file, for example when
     * it is missing or is a directory. Returns false when the read or parse fails; a null path
     * also throws inside the try and yields false. Keys absent from the file leave their fields
     * untouched, so loading merges onto current values. For example, a file holding only
     * maxSessions=5 changes maxSessions and keeps every other field as it was.
     */
    public synchronized boolean loadFromFile(String remoteConfigFile) {
        try {
            if (!Paths.get(remoteConfigFile).toFile().isFile()) {
                return true;
            }
            log.info("Load remote common settings from " + remoteConfigFile);
            
            Properties rparameters = new Properties();
            if (log.isDebugEnabled()) {
                log.debug("Reading remote configuration from " + remoteConfigFile);
            }
            // Try-with-resources closes the stream even when load throws. Reading through a UTF-8
            // reader, instead of the ISO-8859-1 that Properties uses for raw streams, keeps
            // non-Latin values such as a pool display name intact.
            try (InputStreamReader in = new InputStreamReader(
                    new FileInputStream(remoteConfigFile), Charset.forName("utf-8"))) {
                rparameters.load(in);
            }

            // Each block below follows the same pattern. A key present with an empty value still
            // overwrites the field with an empty string, and that value is then dropped on the
            // next write.
            if (rparameters.containsKey(RPARAM_CLIENT_CIPHER_SUITES)) {
                clientCipherSuites = rparameters.getProperty(RPARAM_CLIENT_CIPHER_SUITES);               
                if (log.isDebugEnabled()) {
                    log.debug("Load ClientCipherSuites=" + clientCipherSuites);
                }
            }

            if (rparameters.containsKey(RPARAM_NAMED_GRPS)) {
                namedGrps = rparameters.getProperty(RPARAM_NAMED_GRPS);                
                if (log.isDebugEnabled()) {
                    log.debug("Load NamedGroups=" + namedGrps);
                }
            }           

            if (rparameters.containsKey(RPARAM_THUMBPRINT_ALGOS)) {
                thumbprintAlgos = rparameters.getProperty(RPARAM_THUMBPRINT_ALGOS);               
                if (log.isDebugEnabled()) {
                    log.debug("Load ThumbprintAlgos=" + thumbprintAlgos);
                }
            }

            if (rparameters.containsKey(RPARAM_CLIENT_SIG_SCHEMES)) {
                clientSigSchemes = rparameters.getProperty(RPARAM_CLIENT_SIG_SCHEMES);               
                if (log.isDebugEnabled()) {
                    log.debug("Load ClientSigSchemes=" + clientSigSchemes);
                }
            }

            if (rparameters.containsKey(RPARAM_CERT_SIG_ALGO)) {
                certSigAlgo = rparameters.getProperty(RPARAM_CERT_SIG_ALGO);               
                if (log.isDebugEnabled()) {
                    log.debug("Load CertSigAlgo=" + certSigAlgo);
                }
            }

            if (rparameters.containsKey(RPARAM_PREFERRED_THUMBPRINT_ALGO)) {
                preferredThumbprintAlgo = rparameters.getProperty(RPARAM_PREFERRED_THUMBPRINT_ALGO);               
                if (log.isDebugEnabled()) {
                    log.debug("Load preferredThumbprintAlgo=" + preferredThumbprintAlgo);
                }
            }

            if (rparameters.containsKey(RPARAM_CLIENT_PROTOCOLS)) {
            	clientProtocols = rparameters.getProperty(RPARAM_CLIENT_PROTOCOLS);             
                if (log.isDebugEnabled()) {
                    log.debug("Load ClientProtocols=" + clientProtocols);
                }
            }
            
            if (rparameters.containsKey(RPARAM_NOMANAGED_CERT)) {
                noManagedCert = rparameters.getProperty(RPARAM_NOMANAGED_CERT);                
                if (log.isDebugEnabled()) {
                    log.debug("Load noManagedCert=" + noManagedCert);
                }
            }

            if (rparameters.containsKey(RPARAM_DISCONNECT_TIMEOUT)) {
                disconnectTimeout = rparameters.getProperty(RPARAM_DISCONNECT_TIMEOUT);                
                if (log.isDebugEnabled()) {
                    log.debug("Load disconnectTimeout=" + disconnectTimeout);
                }
            }
            
            if (rparameters.containsKey(RPARAM_EMPTY_SESSION_TIMEOUT)) {
            	emptySessionTimeout = rparameters.getProperty(RPARAM_EMPTY_SESSION_TIMEOUT);                
                if (log.isDebugEnabled()) {
                    log.debug("Load emptySessionTimeout=" + emptySessionTimeout);
                }
            }
            
            if (rparameters.containsKey(RPARAM_EMPTY_SESSION_LOGOFF)) {
            	emptySessionLogoff = rparameters.getProperty(RPARAM_EMPTY_SESSION_LOGOFF);               
                if (log.isDebugEnabled()) {
                    log.debug("Load emptySessionLogoff=" + emptySessionLogoff);
                }
            }

            if (rparameters.containsKey(RPARAM_PRELAUNCH_SESSION_TIMEOUT)) {
            	preLaunchSessionTimeout = rparameters.getProperty(RPARAM_PRELAUNCH_SESSION_TIMEOUT);               
                if (log.isDebugEnabled()) {
                    log.debug("Load preLaunchSessionTimeout=" + preLaunchSessionTimeout);
                }
            }
            if (rparameters.containsKey(RPARAM_POOL_DISPLAY_NAME)) {
                poolDisplayName = rparameters.getProperty(RPARAM_POOL_DISPLAY_NAME);               
                if (log.isDebugEnabled()) {
                    log.debug("Load poolDisplayName=" + poolDisplayName);
                }
            } 
            
            if (rparameters.containsKey(RPARAM_ESURL)) {
                esurl = rparameters.getProperty(RPARAM_ESURL);               
                if (log.isDebugEnabled()) {
                    log.debug("Load esurl=" + esurl);
                }
            }
            
            if (rparameters.containsKey(RPARAM_PRODUCT_USAGE_SHARING_ENABLED)) {
            	productUsageSharingEnabled = rparameters.getProperty(RPARAM_PRODUCT_USAGE_SHARING_ENABLED);               
                if (log.isDebugEnabled()) {
                    log.debug("Load productUsageSharingEnabled=" + productUsageSharingEnabled);
                }
            }
             if (rparameters.containsKey(RPARAM_DEM_NETWORK_PATH)) {
            	demNetworkPath = rparameters.getProperty(RPARAM_DEM_NETWORK_PATH);               
                if (log.isDebugEnabled()) {
                    log.debug("Load demConfigPath=" + demNetworkPath);
                }
            }
            
            if (rparameters.containsKey(RPARAM_MAX_SESSIONS)) {
            	maxSessions = rparameters.getProperty(RPARAM_MAX_SESSIONS);               
                if (log.isDebugEnabled()) {
                    log.debug("Load maxSessions=" + maxSessions);
                }
            }
            
            if (rparameters.containsKey(RPARAM_IDLE_TIMEOUT)) {
            	idleTimeout = rparameters.getProperty(RPARAM_IDLE_TIMEOUT);               
                if (log.isDebugEnabled()) {
                    log.debug("Load idleTimeout=" + idleTimeout);
                }
            }
            
        } catch (Exception e) {
            // Fields assigned before the failure keep their new values. The full stack trace is
            // logged only at debug level.
            log.error("Failed to load remote configuration file: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Failed to load customer configuration file: " + Utils.printExceptionStack(e));
            }
            return false;
        }

        return true;
    }

    /**
     * Clears only the eight fields from clientCipherSuites to noManagedCert, then persists.
     * Session, pool, URL, path and limit settings keep their current values and are written back
     * unchanged. The clearing runs without the lock that updateToFile takes, and the result is
     * whatever updateToFile returns.
     */
    public boolean resetConfig(String remoteConfigFile) {
        clientCipherSuites = null;
        namedGrps = null;
        thumbprintAlgos = null;
        clientSigSchemes = null;
        certSigAlgo = null;
        preferredThumbprintAlgo = null;
        clientProtocols = null;
        noManagedCert = null;
 
        return updateToFile(remoteConfigFile);
    }
    
    public synchronized boolean updateToFile(String remoteConfigFile) {
        // isEmpty is true for both null and "", so either one returns false before the file is
        // touched.
        if (StringUtils.isEmpty(remoteConfigFile)) {
            log.error("Faield to update remote config, the path is empty.");
            return false;
        }

        // FileOutputStream truncates the file, so its contents are replaced by the current state
        // rather than merged. For example, if only maxSessions="5" and esurl="x" are set, the file
        // ends up with exactly those two entries.
        try {
            Properties properties =new Properties();
            Map<String, String> configMap = getRemoteConfig();
            // Dropping empty values means a cleared setting disappears from the file. Because
            // loadFromFile skips absent keys, loading that file into an instance still holding an
            // old value will not clear it there.
            for (Map.Entry<String, String> entry: configMap.entrySet()) {
            	if (!StringUtils.isEmpty(entry.getValue())) {
            		properties.put(entry.getKey(), entry.getValue());
            	}
            }

            try (Writer out = new BufferedWriter(new OutputStreamWriter(
						        new FileOutputStream(remoteConfigFile),  Charset.forName("utf-8")))) {
                // With a null comment, store still writes a timestamp comment line before the
                // entries. Entry order is not fixed, since it follows the hash order of the
                // properties.
                properties.store(out, null);  
            }
            // Permissions are narrowed to owner read/write only after the contents are written, so
            // until this line the file has the permissions it was created with. On a filesystem
            // without POSIX attributes this call throws, and the method returns false even though
            // the new contents are already on disk.
            Files.setPosixFilePermissions(Paths.get(remoteConfigFile), PosixFilePermissions.fromString("rw-------"));                        
        } catch (Exception ex) {
            log.error("Failed to write propertes to " + remoteConfigFile + ", error: " + Utils.printExceptionStack(ex));
            return false;
        }
        return true;
    }

    /**
     * The setters change memory only, and nothing reaches the file until updateToFile runs. The
     * getters return the stored string, or null when the value was never loaded or set.
     */
    public void setClientCipherSuites(String clientCipherSuites) {
        this.clientCipherSuites = clientCipherSuites;
    }

    public String getClientCipherSuites() {
        return this.clientCipherSuites;
    }

    /**
     * Stored and returned exactly as given; any list format inside the string is left for callers
     * to split.
     */
    public void setNamedGrps(String namedGrps) {
        this.namedGrps = namedGrps;
    }

    public String getNamedGrps() {
        return this.namedGrps;
    }

    public void setThumbprintAlgos(String thumbprintAlgos) {
        this.thumbprintAlgos = thumbprintAlgos;
    }

    public String getThumbprintAlgos() {
        return this.thumbprintAlgos;
    }

    public void setClientSigSchemes(String clientSigSchemes) {
        this.clientSigSchemes = clientSigSchemes;
    }

    public String getClientSigSchemes() {
        return this.clientSigSchemes;
    }

    public void setCertSigAlgo(String certSigAlgo) {
        this.certSigAlgo = certSigAlgo;
    }

    public String getCertSigAlgo() {
        return this.certSigAlgo;
    }

    public void setPreferredThumbprintAlgo(String preferredThumbprintAlgo) {
        this.preferredThumbprintAlgo = preferredThumbprintAlgo;
    }

    public String getPreferredThumbprintAlgo() {
        return this.preferredThumbprintAlgo;
    }
    
    public void setClientProtocols(String clientProtocols) {
        this.clientProtocols = clientProtocols;
    }

    public String getClientProtocols() {
        return this.clientProtocols;
    }
    
    
    /**
     * Kept as a string rather than a boolean, so "true", "1" or any other text is stored as-is and
     * interpreted elsewhere.
     */
    public void setNoManagedCert(String noManagedCert) {
        this.noManagedCert = noManagedCert;
    }

    public String getNoManagedCert() {
        return this.noManagedCert;
    }
    
    /**
     * Set to null and this path is written as an empty entry by getRemoteConfig and then omitted
     * from the file.
     */
    public void setDemNetworkPath(String demNetworkPath) {
        this.demNetworkPath = demNetworkPath;
    }

    public String getDemNetworkPath() {
        return this.demNetworkPath;
    }
    
    /**
     * Returned unparsed; no unit or range is enforced here.
     */
    public String getDisconnectTimeout(){
    	return disconnectTimeout;
    }
    
    public void setDisconnectTimeout(String timeout){
    	this.disconnectTimeout = timeout;
    }
    
    /**
     * Like the timeouts, this is text exactly as read or set, with no conversion to a boolean.
     */
    public String getEmptySessionLogoff(){
    	return this.emptySessionLogoff;
    }
    
    public void setEmptySessionLogoff(String logoff){
    	this.emptySessionLogoff = logoff;
    }
    
    public String getEmptySessionTimeout(){
    	return this.emptySessionTimeout;
    }
    
    public void setEmptySessionTimeout(String timeout){
    	this.emptySessionTimeout = timeout;
    }
    
    
    
    /**
     * A value read from preLaunchSessionTimeout in the file, or set here, is returned unchanged.
     */
    public String getPreLaunchSessionTimeout(){
    	return this.preLaunchSessionTimeout;
    }
    
    public void setPreLaunchSessionTimeout(String timeout){
    	this.preLaunchSessionTimeout = timeout;
    }
    
    /**
     * Because the file is read and written as UTF-8, non-ASCII display names survive a save and
     * reload.
     */
    public void setPoolDisplayName(String poolDisplayName) {
        this.poolDisplayName = poolDisplayName;
    }

    public String getPoolDisplayName() {
        return this.poolDisplayName;
    }
    
    public void setEsurl(String esurl) {
        this.esurl = esurl;
    }

    public String getEsurl() {
        return this.esurl;
    }

    /**
     * Stored as text; callers decide what counts as enabled.
     */
    public void setProductUsageSharingEnabled(String productUsageSharingEnabled) {
        this.productUsageSharingEnabled = productUsageSharingEnabled;
    }

    public String getProductUsageSharingEnabled() {
        return this.productUsageSharingEnabled;
    }
    
    /**
     * Not converted to a number here, so a non-numeric value is accepted and stored.
     */
    public String getMaxSessions(){
    	return this.maxSessions;
    }
    
    public void setMaxSessions(String maxSession){
    	this.maxSessions = maxSession;
    }
    
    public String getIdleTimeout(){
    	return this.idleTimeout;
    }
    
    /**
     * Saved under the key spelled idelTimeout.
     */
    public void setIdleTimeout(String timeout){
    	this.idleTimeout = timeout;
    }
    
    /**
     * Builds a new map on each call holding all eighteen keys, with each null field mapped to the
     * empty string. Callers therefore never see a missing key or a null value. For example, a null
     * esurl gives esurl="". Changing the returned map does not change the fields.
     */
    public Map<String, String>  getRemoteConfig() {
    	Map<String, String> configMap = new HashMap<String, String>();
    	
        configMap.put(RPARAM_CLIENT_CIPHER_SUITES, clientCipherSuites != null ? clientCipherSuites : "");
        configMap.put(RPARAM_NAMED_GRPS, namedGrps != null ? namedGrps : "");
        configMap.put(RPARAM_THUMBPRINT_ALGOS, thumbprintAlgos != null ? thumbprintAlgos : "");
        configMap.put(RPARAM_CLIENT_SIG_SCHEMES, clientSigSchemes != null ? clientSigSchemes : "");
        configMap.put(RPARAM_CERT_SIG_ALGO, certSigAlgo != null ? certSigAlgo : "");
        configMap.put(RPARAM_PREFERRED_THUMBPRINT_ALGO, preferredThumbprintAlgo != null ? preferredThumbprintAlgo : "");
        configMap.put(RPARAM_CLIENT_PROTOCOLS, clientProtocols != null ? clientProtocols : "");
        configMap.put(RPARAM_NOMANAGED_CERT, noManagedCert != null ? noManagedCert : "");
        configMap.put(RPARAM_DISCONNECT_TIMEOUT, disconnectTimeout != null ? disconnectTimeout : "");
        configMap.put(RPARAM_EMPTY_SESSION_TIMEOUT, emptySessionTimeout != null ? emptySessionTimeout : "");
        configMap.put(RPARAM_EMPTY_SESSION_LOGOFF, emptySessionLogoff != null ? emptySessionLogoff : "");
        configMap.put(RPARAM_PRELAUNCH_SESSION_TIMEOUT, preLaunchSessionTimeout != null ? preLaunchSessionTimeout : "");
        configMap.put(RPARAM_POOL_DISPLAY_NAME, poolDisplayName != null ? poolDisplayName : "");
        configMap.put(RPARAM_ESURL, esurl != null ? esurl : "");
        configMap.put(RPARAM_PRODUCT_USAGE_SHARING_ENABLED, productUsageSharingEnabled != null ? productUsageSharingEnabled : "");
        configMap.put(RPARAM_DEM_NETWORK_PATH, demNetworkPath != null ? demNetworkPath : "");
        configMap.put(RPARAM_MAX_SESSIONS, maxSessions != null ? maxSessions : "");
        configMap.put(RPARAM_IDLE_TIMEOUT, idleTimeout != null ? idleTimeout : "");

        return configMap;
    }
    //===remote configuration end here================
}
