/*
 * Holds one agent machine's settings: its name and directory names, agent identity and key
 * strings, broker list and key, message security mode, and session-policy values kept as strings.
 * An instance is built either by the constructor or by readFromGson, and toGson writes it back as
 * JSON. Both directions use Gson's default field reflection, so every non-static field takes part
 * in the round trip. Setters change single fields in place; only the security mode and pool DN
 * setters normalize their input.
 */
package com.solbevo.vdi.agent.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;

public class Machine
{
    private static final Logger log = Logger.getLogger(Machine.class);

    /**
     * Public default for the field below, but the constructor always replaces that field with its
     * own argument.
     */
    public static final int DEFAULT_ASYNC_SESSION_INTERVAL = 150;
    public static final int DEFAULT_MAX_SESSIONS = 50;

    private int asyncSessionSeconds = DEFAULT_ASYNC_SESSION_INTERVAL;

    private final String name;
    private String dn;
    private MessageSecurityHandler.MSSecMode messageSecurityMode;
    private String agentIdentity;
    private String agentPrivateKey;
    private String agentPublicKey;
    private String baseDn;
    private String brokers;
    private String brokerPublicKey;
    private String poolDn;
    /**
     * Timeout, logoff, session-count and flag settings are held as decimal strings. Each starts as
     * "0" except maxSessions, which starts as "50" from DEFAULT_MAX_SESSIONS.
     */
    private String disconnectTimeout = "0";
    private String emptySessionTimeout = "0";
    private String emptySessionLogoff = "0";
    private String maxSessions = String.valueOf(DEFAULT_MAX_SESSIONS);
    private String preLaunchSessionTimeout = "0";
    private String useSVI = "0";
    private String useSysprep = "0";

    /**
     * Read the JSON representation of machine into a Machine instance
     * @param machineGson JSON representation of machine
     * @return Machine instance
     */
    public static Machine readFromGson(final String machineGson)
    {
        // Machine has no no-argument constructor, so Gson allocates the instance without running
        // the constructor or field initializers. Any field absent from the JSON therefore comes
        // back null or 0 instead of the defaults above, and a null poolDn is not turned into "".
        return new Gson().fromJson(machineGson, Machine.class);
    }

    public Machine(String name,
                   String dn,
                   String agentIdentity,
                   String agentPrivateKey,
                   String agentPublicKey,
                   String poolDn,
                   String brokerPublicKey,
                   String messageSecurityMode,
                   int asyncSessionSeconds)
    {
        this.name = name;
        this.dn = dn;
        this.agentIdentity = agentIdentity;
        this.agentPrivateKey = agentPrivateKey;
        this.agentPublicKey = agentPublicKey;
        // A null pool DN is stored as "" so getPoolDn returns a string for objects built here; the
        // other arguments are kept as given, null included.
        this.poolDn = poolDn != null ? poolDn : "";
        this.brokerPublicKey = brokerPublicKey;
        this.asyncSessionSeconds = asyncSessionSeconds;

        // valueOf needs the exact, case-sensitive constant name, so "ON" resolves. Null throws
        // NullPointerException and an unknown name throws IllegalArgumentException; both land in
        // the catch, which falls back to ON.
        try
        {
            this.messageSecurityMode = MessageSecurityHandler.MSSecMode.valueOf(messageSecurityMode);
        }
        catch (Exception e)
        {
            log.warn("Failed to set message security mode to " + messageSecurityMode + ", defaulting to ON");
            // The stack trace is logged only at debug level; the warning above carries just the
            // text.
            if (log.isDebugEnabled()) {
                log.debug("Failed to set message security mode to " + messageSecurityMode + ", defaulting to ON", e);
            }
            this.messageSecurityMode = MessageSecurityHandler.MSSecMode.ON;
        }
    }

    public int getAsyncSessionSeconds()
    {
        return this.asyncSessionSeconds;
    }

    /**
     * Decimal text of the interval, e.g. 150 becomes "150".
     */
    public String getAsyncSessionSecondsString()
    {
        return Integer.toString(this.asyncSessionSeconds);
    }

    public String getDn()
    {
        return this.dn;
    }

    public String getName()
    {
        return this.name;
    }

    public MessageSecurityHandler.MSSecMode getMessageSecurityMode()
    {
        return this.messageSecurityMode;
    }

    public String getAgentIdentity()
    {
        return this.agentIdentity;
    }

    public String getAgentPrivateKey()
    {
        return this.agentPrivateKey;
    }

    public void setAgentIdentity(String identity)
    {
        this.agentIdentity = identity;
    }

    public String getAgentPublicKey()
    {
        return this.agentPublicKey;
    }

    public String getBrokers()
    {
        return this.brokers;
    }

    public String getBrokerPublicKey()
    {
        return this.brokerPublicKey;
    }

    public String getPoolDn()
    {
        return this.poolDn;
    }

    public String getEmptySessionTimeout()
    {
        return this.emptySessionTimeout;
    }

    public void setEmptySessionTimeout(String timeout)
    {
        this.emptySessionTimeout = timeout;
    }

    public String getPreLaunchSessionTimeout()
    {
        return this.preLaunchSessionTimeout;
    }

    public void setPreLaunchSessionTimeout(String timeout)
    {
        this.preLaunchSessionTimeout = timeout;
    }

    public String getEmptySessionLogoff()
    {
        return this.emptySessionLogoff;
    }

    public void setEmptySessionLogoff(String logoff)
    {
        this.emptySessionLogoff = logoff;
    }

    public String getDisconnectTimeout()
    {
        return this.disconnectTimeout;
    }

    public void setDisconnectTimeout(String timeout)
    {
        this.disconnectTimeout = timeout;
    }

    public String getMaxSessions()
    {
        return this.maxSessions;
    }

    public void setMaxSessions(String maxSessions)
    {
        this.maxSessions = maxSessions;
    }

    public void setAsyncSessionSeconds(int asyncSessionSeconds)
    {
        this.asyncSessionSeconds = asyncSessionSeconds;
    }

    public void setBrokers(String brokers)
    {
        this.brokers = brokers;
    }

    public void setBrokerPublicKey(String key)
    {
        this.brokerPublicKey = key;
    }

    public void setMessageSecurityMode(String modeString)
    {
        // Same rule as the constructor: an exact constant name is kept, and anything else, null
        // included, is logged and replaced by ON, so this method never leaves the field null.
        try
        {
            this.messageSecurityMode = MessageSecurityHandler.MSSecMode.valueOf(modeString);
        }
        catch (Exception e)
        {
            log.warn("Failed to set message security mode to " + modeString + ", defaulting to ON");
            if (log.isDebugEnabled()) {
                log.debug("Failed to set message security mode to " + modeString + ", defaulting to ON", e);
            }
            this.messageSecurityMode = MessageSecurityHandler.MSSecMode.ON;
        }
    }

    /**
     * @param dn The machine object dn.
     */
    public void setDn(String dn)
    {
        this.dn = dn;
    }

    public void setPoolDn(String poolDn)
    {
        // Null and empty input both clear the pool DN to "", log it, and skip the change check
        // below.
        if ((poolDn == null) || (poolDn.isEmpty()))
        {
            log.info("Set poolDn as empty");

            this.poolDn = "";

            return;
        }

        // The comparison ignores case, so setting "OU=Pool" over a stored "ou=pool" keeps the
        // stored casing and logs nothing. Only a real change is stored and logged with the machine
        // name.
        if (!(poolDn.equalsIgnoreCase(getPoolDn())))
        {
            log.info(name + " poolDn Changed: " + poolDn);

            this.poolDn = poolDn;
        }
    }

    public void setAgentPrivateKey(String privateKey)
    {
        this.agentPrivateKey = privateKey;
    }

    public String getUseSVI()
    {
        return this.useSVI;
    }

    public void setUseSVI(String useSVI)
    {
        this.useSVI = useSVI;
    }

    public String getUseSysprep()
    {
        return useSysprep;
    }

    public void setUseSysprep(String useSysprep)
    {
        this.useSysprep = useSysprep;
    }

    public String getBaseDn()
    {
        return this.baseDn;
    }

    public void setBaseDn(String baseDn)
    {
        this.baseDn = baseDn;
    }

    public String toGson()
    {
        // Gson's default builder leaves out null fields and static ones such as log, so the output
        // carries every other field, key strings included, in a form readFromGson reads back.
        return new GsonBuilder().create().toJson(this);
    }
}
