package com.solbevo.vdi.events.server.forwarders.syslog;

import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * Where events go besides the database, as set in the common global properties: the syslog
 * servers ({@value #ATTR_NETWORK_ADDRESSES}, "host" or "host:port", UDP port 514 by default) and
 * the local event file with its copy to a file share ({@value #ATTR_FILE_ENABLED}: 0 never, 1 when
 * the database cannot take them, 2 always). Re-read when those properties change; the
 * {@link ISyslogFileConfigUpdater}s registered are told after each read.
 */
public class SyslogConfiguration implements IReconfigureNotification {

    private static final Logger log = Logger.getLogger(SyslogConfiguration.class);

    static final String COMMON_PROPERTIES = "cn=common,ou=global,ou=properties";
    static final String ATTR_FILE_ENABLED = "pae-eventSyslogEnabled";
    static final String ATTR_REMOTE_PATH = "pae-eventSyslogRemoteDirPath";
    static final String ATTR_USERNAME = "pae-eventSyslogUsername";
    static final String ATTR_DOMAIN = "pae-eventSyslogDomain";
    static final String ATTR_NETWORK_ADDRESSES = "pae-eventSyslogNetworkAddresses";
    /** Name-value pair: on a database failure, also write events that are not durable. */
    static final String NVP_WRITE_ALL_ON_ERROR = "cs-syslogWriteAllEventsOnError";

    static final int FILE_DISABLED = 0;
    static final int FILE_ON_ERROR = 1;
    static final int FILE_ALWAYS = 2;

    private static final SyslogConfiguration INSTANCE = new SyslogConfiguration();

    private final List<ISyslogFileConfigUpdater> updaters = new CopyOnWriteArrayList<>();
    private volatile int fileMode = FILE_ON_ERROR;
    private volatile String remoteDirPath;
    private volatile String username;
    private volatile String domain;
    private volatile List<String> networkAddresses = Collections.emptyList();
    private volatile boolean started;

    private SyslogConfiguration() {
    }

    public static SyslogConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the settings and follows their changes.
     */
    public synchronized void start() {
        refresh();
        if (!started) {
            TomcatWorkItem.AddClient(this);
            started = true;
        }
    }

    public synchronized void stop() {
        if (started) {
            TomcatWorkItem.RemoveClient(this);
            started = false;
        }
    }

    public void addUpdater(ISyslogFileConfigUpdater updater) {
        updaters.add(updater);
    }

    @Override
    public void onReconfigure(String eventName, PropertyBag parameters) {
        if ("Properties".equalsIgnoreCase(parameters.get("Category", ""))
                && COMMON_PROPERTIES.equalsIgnoreCase(Util.normaliseDN(parameters.get("Target", "")))) {
            refresh();
        }
    }

    /**
     * Reads the settings; when the directory cannot be read the previous ones stay.
     */
    void refresh() {
        LdapContext ctx = null;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            Attributes attrs = ctx.getAttributes(COMMON_PROPERTIES, new String[] { ATTR_FILE_ENABLED,
                    ATTR_REMOTE_PATH, ATTR_USERNAME, ATTR_DOMAIN, ATTR_NETWORK_ADDRESSES });
            apply(attrs);
        } catch (NamingException e) {
            log.warn("Cannot read the syslog settings: " + e.getMessage());
        } finally {
            Util.closeContext(ctx, true);
        }
        for (ISyslogFileConfigUpdater updater : updaters) {
            updater.enforceLogFileConfig();
        }
    }

    void apply(Attributes attrs) throws NamingException {
        fileMode = Util.parseIntAttr(attrs, ATTR_FILE_ENABLED, FILE_ON_ERROR);
        remoteDirPath = Util.parseStringAttr(attrs, ATTR_REMOTE_PATH, null);
        username = Util.parseStringAttr(attrs, ATTR_USERNAME, null);
        domain = Util.parseStringAttr(attrs, ATTR_DOMAIN, null);
        List<String> addresses = Util.processMultiStringAttr(attrs, null, ATTR_NETWORK_ADDRESSES, false);
        networkAddresses = addresses == null ? Collections.emptyList() : new ArrayList<>(addresses);
        log.debug("Syslog settings: file mode {}, share {}, servers {}", fileMode, remoteDirPath, networkAddresses);
    }

    public boolean isEventSyslogFileAlways() {
        return fileMode == FILE_ALWAYS;
    }

    public boolean isEventSyslogFileOnError() {
        return fileMode == FILE_ON_ERROR || fileMode == FILE_ALWAYS;
    }

    public boolean getWriteAllEventsOnError() {
        return CommonConfigCache.getInstance().getBoolNVP(NVP_WRITE_ALL_ON_ERROR, false);
    }

    /**
     * @return the folder (file share) the event files are copied to, or null
     */
    public String getRemoteDirPath() {
        return remoteDirPath;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * @return the syslog servers, "host" or "host:port"
     */
    public List<String> getNetworkAddresses() {
        return networkAddresses;
    }
}
