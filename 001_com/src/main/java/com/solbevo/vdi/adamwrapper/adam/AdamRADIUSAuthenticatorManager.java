/*
 * Converts RADIUS authenticator entities to and from LDAP attribute sets for the shared entity
 * manager base class, which is given the object class, base DN, entity id and the two mapping
 * methods. serialize writes a description, label, subtype and a full block of server-1 settings,
 * then either the server-2 settings or blanks for every server-2 attribute. deserialize reverses
 * this, turning blank stored secrets into empty DestroyableStrings and encryption names back into
 * enum constants. One instance, created when the class loads, serves every caller through
 * getInstance.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.RADIUSAuthenticator;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.crypto.DestroyableString;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * CRUD operations for adam RADIUSAuthenticator.
 * 
 */
public class AdamRADIUSAuthenticatorManager extends AdamEntityManager<RADIUSAuthenticator> {

    /**
     * "pae-RADIUSLabel" LDAP Attribute.
     */
    private static final String ATTR_LABEL = "pae-RADIUSLabel";
    /**
     * "pae-RADIUSSubType" LDAP Attribute.
     */
    private static final String ATTR_SUBTYPE = "pae-RADIUSSubType";
    /**
     * "pae-RADIUSServer1Name" LDAP Attribute.
     */
    private static final String ATTR_SERVER1NAME = "pae-RADIUSServer1Name";
    /**
     * "pae-RADIUSServer1AuthPort" LDAP Attribute.
     */
    private static final String ATTR_SERVER1AUTHPORT = "pae-RADIUSServer1AuthPort";
    /**
     * "pae-RADIUSServer1AcctPort" LDAP Attribute.
     */
    private static final String ATTR_SERVER1ACCTPORT = "pae-RADIUSServer1AcctPort";
    /**
     * "pae-RADIUSServer1SharedSecret" LDAP Attribute.
     */
    private static final String ATTR_SERVER1SHAREDSECRET = "pae-RADIUSServer1SharedSecret";
    /**
     * "pae-RADIUSServer1Encryption" LDAP Attribute.
     */
    private static final String ATTR_SERVER1ENCRYPTION = "pae-RADIUSServer1Encryption";
    /**
     * "pae-RADIUSServer1Timeout" LDAP Attribute.
     */
    private static final String ATTR_SERVER1TIMEOUT = "pae-RADIUSServer1Timeout";
    /**
     * "pae-RADIUSServer1Tries" LDAP Attribute.
     */
    private static final String ATTR_SERVER1TRIES = "pae-RADIUSServer1Tries";
    /**
     * "pae-RADIUSServer1RealmPrefix" LDAP Attribute.
     */
    private static final String ATTR_SERVER1REALMPREFIX = "pae-RADIUSServer1RealmPrefix";
    /**
     * "pae-RADIUSServer1RealmSuffix" LDAP Attribute.
     */
    private static final String ATTR_SERVER1REALMSUFFIX = "pae-RADIUSServer1RealmSuffix";

    /**
     * "pae-RADIUSServer2Name" LDAP Attribute.
     */
    private static final String ATTR_SERVER2NAME = "pae-RADIUSServer2Name";
    /**
     * "pae-RADIUSServer2AuthPort" LDAP Attribute.
     */
    private static final String ATTR_SERVER2AUTHPORT = "pae-RADIUSServer2AuthPort";
    /**
     * "pae-RADIUSServer2AcctPort" LDAP Attribute.
     */
    private static final String ATTR_SERVER2ACCTPORT = "pae-RADIUSServer2AcctPort";
    /**
     * "pae-RADIUSServer2SharedSecret" LDAP Attribute.
     */
    private static final String ATTR_SERVER2SHAREDSECRET = "pae-RADIUSServer2SharedSecret";
    /**
     * "pae-RADIUSServer2Encryption" LDAP Attribute.
     */
    private static final String ATTR_SERVER2ENCRYPTION = "pae-RADIUSServer2Encryption";
    /**
     * "pae-RADIUSServer2Timeout" LDAP Attribute.
     */
    private static final String ATTR_SERVER2TIMEOUT = "pae-RADIUSServer2Timeout";
    /**
     * "pae-RADIUSServer2Tries" LDAP Attribute.
     */
    private static final String ATTR_SERVER2TRIES = "pae-RADIUSServer2Tries";
    /**
     * "pae-RADIUSServer2RealmPrefix" LDAP Attribute.
     */
    private static final String ATTR_SERVER2REALMPREFIX = "pae-RADIUSServer2RealmPrefix";
    /**
     * "pae-RADIUSServer2RealmSuffix" LDAP Attribute.
     */
    private static final String ATTR_SERVER2REALMSUFFIX = "pae-RADIUSServer2RealmSuffix";

    /**
     * "pae-RADIUSConfigDNOf" LDAP Attribute.
     */
    private static final String ATTR_CONFIG_DN_OF = "pae-RADIUSConfigDNOf";

    /**
     * Singleton instance.
     */
    private static AdamRADIUSAuthenticatorManager instance = new AdamRADIUSAuthenticatorManager();
    /**
     * Get singleton instance.
     * 
     * @return Singleton Instance
     */
    public static AdamRADIUSAuthenticatorManager getInstance() {
        // The instance is built in the static field initializer, so every call returns the same
        // manager and there is no lazy setup.
        return instance;
    }

    /**
     * Private constructor prevents instantiation.
     */
    private AdamRADIUSAuthenticatorManager() {
    
    }

    @Override
    protected String getEntityId(RADIUSAuthenticator entity) {
        // The id comes from the entity's getId, which deserialize fills from the CN attribute, so
        // an entity read back keeps the CN as its identity.
        return entity.getId();
    }

    @Override
    protected List<String> getObjectClass() {
        // A single object class identifies the entries this manager reads and writes.
        return Utility.makeStringList("pae-RADIUSAuthenticator");
    }

    @Override
    protected String getRootDir(VDIContext ctx) {
        // Entries live under the RADIUS authenticator base DN supplied by the context, not under a
        // fixed path.
        return ctx.getRADIUSAuthenticatorBaseDN();
    }

    @Override
    protected Attributes serialize(RADIUSAuthenticator entity) {
        // BasicAttributes(true) makes attribute-name lookup case-insensitive, so names such as
        // "Description" and "CN" match however the directory spells them.
        Attributes attributes = new BasicAttributes(true);

        addAttribute(attributes, "Description", entity.getDescription());
        addAttribute(attributes, ATTR_LABEL, entity.getLabel());
        addAttribute(attributes, ATTR_SUBTYPE, entity.getSubType());
        addAttribute(attributes, ATTR_SERVER1NAME, entity.getServer1Name());
        addAttribute(attributes, ATTR_SERVER1AUTHPORT, entity.getServer1AuthPort());
        addAttribute(attributes, ATTR_SERVER1ACCTPORT, entity.getServer1AcctPort());
        // The secret is written in its cipher-string form, and an empty secret is written as "" so
        // that deserialize's isBlank test maps it back to DestroyableString.empty().
        DestroyableString server1SharedSecret = entity.getServer1SharedSecret();
        addAttribute(attributes, ATTR_SERVER1SHAREDSECRET,
                        server1SharedSecret.isEmpty() ? "" : server1SharedSecret.getCipherString());
        // The enum is stored by its constant name, which is exactly what EncryptionType.valueOf in
        // deserialize expects.
        addAttribute(attributes, ATTR_SERVER1ENCRYPTION, entity.getServer1Encryption().name());
        addAttribute(attributes, ATTR_SERVER1TIMEOUT, entity.getServer1Timeout());
        addAttribute(attributes, ATTR_SERVER1TRIES, entity.getServer1Tries());
        addAttribute(attributes, ATTR_SERVER1REALMPREFIX, entity.getServer1RealmPrefix());
        addAttribute(attributes, ATTR_SERVER1REALMSUFFIX, entity.getServer1RealmSuffix());

        // Server 2 counts as configured only when its name is non-null and has a non-whitespace
        // character; a name of "   " takes the else branch.
        if (entity.getServer2Name() != null && !entity.getServer2Name().isBlank()) {
            addAttribute(attributes, ATTR_SERVER2NAME, entity.getServer2Name());
            addAttribute(attributes, ATTR_SERVER2AUTHPORT, entity.getServer2AuthPort());
            addAttribute(attributes, ATTR_SERVER2ACCTPORT, entity.getServer2AcctPort());
            DestroyableString server2SharedSecret = entity.getServer2SharedSecret();
            addAttribute(attributes, ATTR_SERVER2SHAREDSECRET,
                            server2SharedSecret.isEmpty() ? "" : server2SharedSecret.getCipherString());
            addAttribute(attributes, ATTR_SERVER2ENCRYPTION, entity.getServer2Encryption().name());
            addAttribute(attributes, ATTR_SERVER2TIMEOUT, entity.getServer2Timeout());
            addAttribute(attributes, ATTR_SERVER2TRIES, entity.getServer2Tries());
            addAttribute(attributes, ATTR_SERVER2REALMPREFIX, entity.getServer2RealmPrefix());
            addAttribute(attributes, ATTR_SERVER2REALMSUFFIX, entity.getServer2RealmSuffix());
        }
        else {
            // When server 2 is absent, each of its nine attributes is set to "" instead of the
            // entity's values, so ports, secret and realms left on the entity are not written.
            addAttribute(attributes, ATTR_SERVER2NAME, "");
            addAttribute(attributes, ATTR_SERVER2AUTHPORT, "");
            addAttribute(attributes, ATTR_SERVER2ACCTPORT, "");
            addAttribute(attributes, ATTR_SERVER2SHAREDSECRET, "");
            addAttribute(attributes, ATTR_SERVER2ENCRYPTION, "");
            addAttribute(attributes, ATTR_SERVER2TIMEOUT, "");
            addAttribute(attributes, ATTR_SERVER2TRIES, "");
            addAttribute(attributes, ATTR_SERVER2REALMPREFIX, "");
            addAttribute(attributes, ATTR_SERVER2REALMSUFFIX, "");
        }

        return attributes;
    }

    @Override
    protected RADIUSAuthenticator deserialize(Attributes attributes) throws ADAMServerException {
        // Every string attribute read with a "" default hands the constructor an empty string
        // rather than null when the entry lacks it.
        String id = getAttribute(attributes, "CN", "");
        String description = getAttribute(attributes, "Description", "");
        String label = getAttribute(attributes, ATTR_LABEL, "");
        String subType = getAttribute(attributes, ATTR_SUBTYPE, "");
        String name1 = getAttribute(attributes, ATTR_SERVER1NAME, "");
        String authPort1 = getAttribute(attributes, ATTR_SERVER1AUTHPORT, "");
        String acctPort1 = getAttribute(attributes, ATTR_SERVER1ACCTPORT, "");

        String sharedSecret1Str = getAttribute(attributes, ATTR_SERVER1SHAREDSECRET, "");
        // A blank stored secret becomes an empty DestroyableString; only non-blank text is passed
        // to fromCipherString.
        DestroyableString sharedSecret1 = sharedSecret1Str.isBlank() ? DestroyableString.empty()
                        : DestroyableString.fromCipherString(sharedSecret1Str, true);

        // A missing attribute falls back to "PAP"; valueOf throws IllegalArgumentException for any
        // stored name that is not an EncryptionType constant.
        RADIUSAuthenticator.EncryptionType authType1 = RADIUSAuthenticator.EncryptionType
                        .valueOf(getAttribute(attributes, ATTR_SERVER1ENCRYPTION, "PAP"));
        // Timeouts and retry counts go through getIntAttr, which is called without a default here.
        int timeout1 = getIntAttr(attributes, ATTR_SERVER1TIMEOUT);
        int tries1 = getIntAttr(attributes, ATTR_SERVER1TRIES);
        String realmPf1 = getAttribute(attributes, ATTR_SERVER1REALMPREFIX, "");
        String realmSf1 = getAttribute(attributes, ATTR_SERVER1REALMSUFFIX, "");

        String name2 = getAttribute(attributes, ATTR_SERVER2NAME, "");
        String authPort2 = getAttribute(attributes, ATTR_SERVER2AUTHPORT, "");
        String acctPort2 = getAttribute(attributes, ATTR_SERVER2ACCTPORT, "");

        String sharedSecret2Str = getAttribute(attributes, ATTR_SERVER2SHAREDSECRET, "");
        DestroyableString sharedSecret2 = sharedSecret2Str.isBlank() ? DestroyableString.empty()
                        : DestroyableString.fromCipherString(sharedSecret2Str, true);

        // A blank stored name, written when server 2 is not configured, also defaults to PAP.
        String authType2Str = getAttribute(attributes, ATTR_SERVER2ENCRYPTION, "PAP");
        // Round trip with no server 2: serialize stores "" for the encryption, here authType2Str
        // is "", isBlank is true, and valueOf("PAP") gives the PAP constant.
        RADIUSAuthenticator.EncryptionType authType2 = RADIUSAuthenticator.EncryptionType
                        .valueOf(authType2Str.isBlank() ? "PAP" : authType2Str);
        int timeout2 = getIntAttr(attributes, ATTR_SERVER2TIMEOUT);
        int tries2 = getIntAttr(attributes, ATTR_SERVER2TRIES);
        String realmPf2 = getAttribute(attributes, ATTR_SERVER2REALMPREFIX, "");
        String realmSf2 = getAttribute(attributes, ATTR_SERVER2REALMSUFFIX, "");

        // This list is only read; serialize never writes ATTR_CONFIG_DN_OF, so its value on the
        // entity is not stored by serialize.
        List<String> configDNOfAttrs = getListAttr(attributes, ATTR_CONFIG_DN_OF);

        // The constructor takes four common values, nine server-1 values, nine server-2 values in
        // the same order, then the config DN list; many neighbours are Strings, so a swapped pair
        // would still compile.
        return new RADIUSAuthenticator(id, description, label, subType, name1, authPort1, acctPort1,
                        sharedSecret1, authType1, timeout1, tries1, realmPf1, realmSf1, name2, authPort2,
                        acctPort2, sharedSecret2, authType2, timeout2, tries2, realmPf2, realmSf2,
                        configDNOfAttrs);
    }
}
