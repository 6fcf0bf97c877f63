/*
 * Maps the connection-server entries of the pod (object class pae-VDMProperties, one level below
 * the context's connection broker base DN) to ConnectionBroker objects and back. AdamEntityManager
 * does the searching and writing. deserialize builds a broker from the CN and each pae- attribute,
 * and serialize writes the same attributes back, leaving the CN to the DN that getDN builds from
 * getEntityId. getAllBrokersNamesInLocalPod opens a default context, reads every entry through
 * getAll, collects the ids and releases the context. The one instance is held by the nested
 * Factory because the constructor is private.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.ConnectionBroker;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Maps the connection servers of the pod (pae-VDMProperties entries under the server container of
 * the properties).
 */
public class ADAMConnectionBrokerManager extends AdamEntityManager<ConnectionBroker> {

    /**
     * Used only by getAllBrokersNamesInLocalPod to report a failed read.
     */
    private static final Logger log = Logger.getLogger(ADAMConnectionBrokerManager.class);

    /**
     * Each name is used by both deserialize and serialize, so changing one constant changes what
     * is read and what is written.
     */
    public static final String ATTR_DISABLED = "pae-Disabled";
    public static final String ATTR_SECUREIDENABLED = "pae-SecurIDEnabled";
    public static final String ATTR_CONNECTIONSERVERTYPE = "pae-VDMServerType";
    public static final String ATTR_NAMEMAPPING = "pae-SecurIDNameMapping";
    public static final String ATTR_ALLOWBYPASSTUNNEL = "pae-BypassTunnel";
    public static final String ATTR_ALLOWBYPASSPCOIPGATEWAY = "pae-BypassPCoIPSecureGateway";
    public static final String ATTR_ALLOWBYPASSAPPBLASTGATEWAY = "pae-BypassAppBlastSecureGateway";
    public static final String ATTR_SMARTCARDSETTING = "pae-CertAuth";
    public static final String ATTR_ADMINSMARTCARDSETTING = "pae-CertAuthAdmin";
    public static final String ATTR_LOGOFFWHENREMOVESMARTCARD = "pae-SmartCardRemovePolicy";
    public static final String ATTR_SMARTCARDHINTFEATUREENABLED = "pae-SmartCardHintsEnabled";
    public static final String ATTR_LDAPBACKUPUNITS = "pae-LDAPBUUnits";
    public static final String ATTR_LDAPBACKUPFREQUENCY = "pae-LDAPBUFrequency";
    public static final String ATTR_LDAPBACKUPTIME = "pae-LDAPBUTime";
    public static final String ATTR_LDAPBACKUPMAXNUMBER = "pae-LDAPBUMaxNumber";
    public static final String ATTR_LDAPBACKUPLASTTIME = "pae-LDAPBULastTime";
    public static final String ATTR_LDAPBACKUPLASTSTATUS = "pae-LDAPBULastStatus";
    public static final String ATTR_LDAPBACKUPIMMEDIATE = "pae-LDAPBUImmediate";
    public static final String ATTR_MVDISETTINGS = "pae-mVDIOffline";
    public static final String ATTR_PAIRINGMECHANISM = "pae-SecurityServerPairingMechanism";
    public static final String ATTR_PAIRINGPASSWORDDURATION = "pae-SecurityServerPairingPasswordTimeout";
    public static final String ATTR_CONNECTIONSERVERVERSIONNUMBER = "pae-ViewVersionNumber";
    public static final String ATTR_CONNECTIONSERVERVERSIONNUMBERSTRING = "pae-Version";
    public static final String ATTR_AUTORECONNECTION = "pae-AllowAutoReconnect";
    public static final String ATTR_CLIENTPROTOCOL = "pae-ClientProtVersion";
    public static final String ATTR_SERVERPROTOCOL = "pae-ServerProtVersion";
    public static final String ATTR_RADIUSENABLED = "pae-RADIUSEnabled";
    public static final String ATTR_SAMLSTATE = "pae-SAMLEnabled";

    /**
     * Private, so callers reach the manager through Factory.getInstance.
     */
    private ADAMConnectionBrokerManager() {
    }

    @Override
    protected List<String> getObjectClass() {
        // A single class, so searches use the filter "(&(objectClass=pae-VDMProperties))" and
        // create writes this class on the new entry.
        return Utility.makeStringList("pae-VDMProperties");
    }

    @Override
    protected String getRootDir(VDIContext ctx) {
        // getAll searches one level below this DN, and getDN builds "CN=<escaped id>," followed by
        // this DN.
        return ctx.getConnectionBrokerBaseDN();
    }

    @Override
    protected String getEntityId(ConnectionBroker broker) {
        // The id is the CN value read in deserialize, so getDN(ctx, broker) points back to the
        // entry the broker was read from.
        return broker.getId();
    }

    /**
     * getEntityAttributes is not overridden, so the search asks for every attribute of the entry.
     * A missing boolean reads as false, a missing integer as 0 and a missing string as null. For
     * example, a pae-Disabled value of "1" gives setDisabled(true).
     */
    @Override
    protected ConnectionBroker deserialize(Attributes attrs) throws ADAMServerException {
        ConnectionBroker broker = new ConnectionBroker(getAttribute(attrs, "CN"));
        broker.setDisabled(getBoolAttr(attrs, ATTR_DISABLED));
        broker.setSecureIdEnabled(getBoolAttr(attrs, ATTR_SECUREIDENABLED));
        broker.setConnectionServerType(getIntAttr(attrs, ATTR_CONNECTIONSERVERTYPE));
        broker.setNameMapping(getBoolAttr(attrs, ATTR_NAMEMAPPING));
        broker.setAllowBypassTunnel(getBoolAttr(attrs, ATTR_ALLOWBYPASSTUNNEL));
        broker.setAllowBypassPCoIPGateway(getBoolAttr(attrs, ATTR_ALLOWBYPASSPCOIPGATEWAY));
        broker.setAllowBypassAppBlastGateway(getBoolAttr(attrs, ATTR_ALLOWBYPASSAPPBLASTGATEWAY));
        broker.setSmartCardSetting(getIntAttr(attrs, ATTR_SMARTCARDSETTING));
        broker.setAdminSmartCardSetting(getIntAttr(attrs, ATTR_ADMINSMARTCARDSETTING));
        broker.setLogoffWhenRemoveSmartCard(getBoolAttr(attrs, ATTR_LOGOFFWHENREMOVESMARTCARD));
        broker.setSmartCardHintFeatureEnabled(getBoolAttr(attrs, ATTR_SMARTCARDHINTFEATUREENABLED));
        broker.setLdapBackupUnits(getAttribute(attrs, ATTR_LDAPBACKUPUNITS));
        broker.setLdapBackupFrequency(getIntAttr(attrs, ATTR_LDAPBACKUPFREQUENCY));
        broker.setLdapBackupTime(getAttribute(attrs, ATTR_LDAPBACKUPTIME));
        broker.setLdapBackupMaxNumber(getIntAttr(attrs, ATTR_LDAPBACKUPMAXNUMBER));
        broker.setLdapBackupLastTime(getAttribute(attrs, ATTR_LDAPBACKUPLASTTIME));
        broker.setLdapBackupLastStatus(getAttribute(attrs, ATTR_LDAPBACKUPLASTSTATUS));
        broker.setLdapBackupImmediate(getBoolAttr(attrs, ATTR_LDAPBACKUPIMMEDIATE));
        broker.setMvdiSettings(getAttribute(attrs, ATTR_MVDISETTINGS));
        broker.setPairingMechanism(getAttribute(attrs, ATTR_PAIRINGMECHANISM));
        broker.setPairingPasswordDuration(getIntAttr(attrs, ATTR_PAIRINGPASSWORDDURATION));
        // The version is kept twice, as a number and as text, in two separate attributes that are
        // read independently.
        broker.setConnectionServerVersionNumber(getIntAttr(attrs, ATTR_CONNECTIONSERVERVERSIONNUMBER));
        broker.setConnectionServerVersionNumberString(getAttribute(attrs, ATTR_CONNECTIONSERVERVERSIONNUMBERSTRING));
        broker.setAutoReconnection(getBoolAttr(attrs, ATTR_AUTORECONNECTION));
        broker.setClientProtocol(getAttribute(attrs, ATTR_CLIENTPROTOCOL));
        broker.setServerProtocol(getAttribute(attrs, ATTR_SERVERPROTOCOL));
        broker.setRadiusEnabled(getBoolAttr(attrs, ATTR_RADIUSENABLED));
        broker.setSamlState(getAttribute(attrs, ATTR_SAMLSTATE));
        return broker;
    }

    @Override
    protected Attributes serialize(ConnectionBroker broker) {
        // Case-insensitive, so attribute names match however the directory cases them. No CN is
        // put here because the entry name comes from getDN. update replaces every attribute
        // written here.
        Attributes attrs = new BasicAttributes(true);
        // Booleans are written as "1" or "0" and ints as decimal text, so false or 0 is stored as
        // a value and not cleared.
        addAttribute(attrs, ATTR_DISABLED, broker.isDisabled());
        addAttribute(attrs, ATTR_SECUREIDENABLED, broker.isSecureIdEnabled());
        addAttribute(attrs, ATTR_CONNECTIONSERVERTYPE, broker.getConnectionServerType());
        addAttribute(attrs, ATTR_NAMEMAPPING, broker.isNameMapping());
        addAttribute(attrs, ATTR_ALLOWBYPASSTUNNEL, broker.isAllowBypassTunnel());
        addAttribute(attrs, ATTR_ALLOWBYPASSPCOIPGATEWAY, broker.isAllowBypassPCoIPGateway());
        addAttribute(attrs, ATTR_ALLOWBYPASSAPPBLASTGATEWAY, broker.isAllowBypassAppBlastGateway());
        addAttribute(attrs, ATTR_SMARTCARDSETTING, broker.getSmartCardSetting());
        addAttribute(attrs, ATTR_ADMINSMARTCARDSETTING, broker.getAdminSmartCardSetting());
        addAttribute(attrs, ATTR_LOGOFFWHENREMOVESMARTCARD, broker.isLogoffWhenRemoveSmartCard());
        addAttribute(attrs, ATTR_SMARTCARDHINTFEATUREENABLED, broker.isSmartCardHintFeatureEnabled());
        // A null or empty string is put without values: update clears the attribute, and create
        // leaves it out of the new entry.
        addAttribute(attrs, ATTR_LDAPBACKUPUNITS, broker.getLdapBackupUnits());
        addAttribute(attrs, ATTR_LDAPBACKUPFREQUENCY, broker.getLdapBackupFrequency());
        addAttribute(attrs, ATTR_LDAPBACKUPTIME, broker.getLdapBackupTime());
        addAttribute(attrs, ATTR_LDAPBACKUPMAXNUMBER, broker.getLdapBackupMaxNumber());
        addAttribute(attrs, ATTR_LDAPBACKUPLASTTIME, broker.getLdapBackupLastTime());
        addAttribute(attrs, ATTR_LDAPBACKUPLASTSTATUS, broker.getLdapBackupLastStatus());
        addAttribute(attrs, ATTR_LDAPBACKUPIMMEDIATE, broker.isLdapBackupImmediate());
        addAttribute(attrs, ATTR_MVDISETTINGS, broker.getMvdiSettings());
        addAttribute(attrs, ATTR_PAIRINGMECHANISM, broker.getPairingMechanism());
        addAttribute(attrs, ATTR_PAIRINGPASSWORDDURATION, broker.getPairingPasswordDuration());
        addAttribute(attrs, ATTR_CONNECTIONSERVERVERSIONNUMBER, broker.getConnectionServerVersionNumber());
        addAttribute(attrs, ATTR_CONNECTIONSERVERVERSIONNUMBERSTRING, broker.getConnectionServerVersionNumberString());
        // The getter is named allowAutoReconnection, while deserialize uses setAutoReconnection
        // for the same attribute.
        addAttribute(attrs, ATTR_AUTORECONNECTION, broker.allowAutoReconnection());
        addAttribute(attrs, ATTR_CLIENTPROTOCOL, broker.getClientProtocol());
        addAttribute(attrs, ATTR_SERVERPROTOCOL, broker.getServerProtocol());
        addAttribute(attrs, ATTR_RADIUSENABLED, broker.isRadiusEnabled());
        addAttribute(attrs, ATTR_SAMLSTATE, broker.getSamlState());
        return attrs;
    }

    /**
     * @return the names of the connection servers of this pod, each running an instance of the
     *         directory; null when they cannot be read
     */
    public List<String> getAllBrokersNamesInLocalPod() {
        // Declared outside the try so the finally block can release it; it is still null there if
        // defaultVDIContext throws.
        VDIContext ctx = null;
        try {
            ctx = VDIContextFactory.defaultVDIContext();
            List<String> names = new ArrayList<String>();
            // Reads every pae-VDMProperties entry directly under the base DN. A missing base DN
            // yields an empty list, not an error.
            for (ConnectionBroker broker : getAll(ctx)) {
                names.add(broker.getId());
            }
            return names;
        } catch (ADAMServerException e) {
            log.error("Cannot read the connection servers: " + e.getMessage());
            return null;
        } finally {
            // Runs on success and on failure, so the context is handed back on either path.
            VDIContext.release(ctx);
        }
    }

    /**
     * The instance is created when Factory is first initialized; JVM class initialization makes
     * that creation happen once, even across threads.
     */
    public static class Factory {
        private static final ADAMConnectionBrokerManager instance = new ADAMConnectionBrokerManager();

        public static ADAMConnectionBrokerManager getInstance() {
            return instance;
        }
    }
}
