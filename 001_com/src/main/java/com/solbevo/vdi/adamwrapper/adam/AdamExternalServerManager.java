/*
 * Reads and writes external-server records, stored as entries of object class pae-ExternalServer
 * under the context's external-server base DN, through one eagerly created AdamEntityManager
 * subclass for ExternalServer. deserialize turns an entry's attributes into an ExternalServer
 * whose id is the CN, and serialize builds the attribute set back from its getters, keeping the
 * password in cipher-string form. getExternalDeployments loads every record and keeps only those
 * whose type is ExternalDeployment.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.ExternalServer;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * ADAM Manager for external servers
 */
public class AdamExternalServerManager extends AdamEntityManager<ExternalServer> {

    public static final String CN = "CN";
    public static final String TYPE = "pae-Type";
    public static final String LABEL = "pae-Name";
    public static final String URL = "pae-URL";
    public static final String POD_URL = "pae-AdminURL";
    public static final String USERNAME = "pae-AdDomainUsername";
    public static final String DOMAIN = "pae-AdDomainFQDN";
    public static final String USER_PASSWORD = "pae-ADPassword";
    public static final String JWT_AUTHENTICATOR_ID = "pae-AuthenticatorId";
    public static final String CERT_THUMBPRINT = "pae-VCSslCertThumbprint";
    public static final String CERT_THUMBPRINT_ALGORITHM = "pae-VCSslCertThumbprintAlgorithm";
    public static final String ENCRYPTION_PUBLIC_KEY = "pae-PublicKey";
    private static final String EXTERNAL_DEPLOYMENT = "ExternalDeployment";

    private static AdamExternalServerManager instance = new AdamExternalServerManager();

    private AdamExternalServerManager() {
    }

    public static AdamExternalServerManager getInstance() {
        return instance;
    }

    /* (non-Javadoc)
     * @see com.solbevo.vdi.adamwrapper.adam.AdamEntityManager#getObjectClass()
     */
    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-ExternalServer");
    }

    @Override
    protected String getRootDir(VDIContext ctx) {
        return ctx.getExternalServerBaseDN();
    }

    @Override
    protected String getEntityId(ExternalServer externalServer) {
        return externalServer.getId();
    }

    @Override
    protected ExternalServer deserialize(Attributes attributes) throws ADAMServerException {
        // The attributes are read with type before label, but the constructor takes label before
        // type, so the argument positions decide which field each value lands in.
        String id  = getAttribute(attributes, CN);
        String type  = getAttribute(attributes, TYPE);
        String label = getAttribute(attributes, LABEL);
        String url = getAttribute(attributes, URL);
        String podUrl = getAttribute(attributes, POD_URL);
        String userName = getAttribute(attributes, USERNAME);
        String domain = getAttribute(attributes, DOMAIN);
        // The password stays as the stored cipher string here; no DestroyableString is built from
        // it.
        String passwordCipherString = getAttribute(attributes, USER_PASSWORD);
        String jwtAuthenticatorId = getAttribute(attributes, JWT_AUTHENTICATOR_ID);
        String certificate = getAttribute(attributes, CERT_THUMBPRINT);
        String certificateType = getAttribute(attributes, CERT_THUMBPRINT_ALGORITHM);
        String publicKey = getAttribute(attributes, ENCRYPTION_PUBLIC_KEY);
        return new ExternalServer(id, label, type, url, podUrl, userName, domain, passwordCipherString, jwtAuthenticatorId, certificate,
                                  certificateType, publicKey);
    }

    @Override
    protected Attributes serialize(ExternalServer externalServer) {
        // BasicAttributes(true) treats attribute IDs case-insensitively. Each put stores the
        // getter's result directly as the attribute value, and BasicAttribute accepts a null
        // value.
        Attributes attributes = new BasicAttributes(true);
        attributes.put(TYPE, externalServer.getType());
        attributes.put(LABEL, externalServer.getLabel());
        attributes.put(URL, externalServer.getUrl());
        attributes.put(POD_URL, externalServer.getPodUrl());
        attributes.put(USERNAME, externalServer.getUsername());
        attributes.put(DOMAIN, externalServer.getDomain());
        attributes.put(USER_PASSWORD, externalServer.getPasswordCipherString());
        attributes.put(JWT_AUTHENTICATOR_ID, externalServer.getJwtAuthenticatorId());
        attributes.put(CERT_THUMBPRINT, externalServer.getCertificate());
        attributes.put(CERT_THUMBPRINT_ALGORITHM, externalServer.getCertificateType());
        attributes.put(ENCRYPTION_PUBLIC_KEY, externalServer.getEncryptionPublicKey());
        return attributes;
    }

    public List<ExternalServer> getExternalDeployments(VDIContext ctx) throws ADAMServerException {
        // Loads every external server through getAll and filters in memory. Because the constant
        // comes first in equalsIgnoreCase, a server with a null type is skipped instead of
        // throwing, and "externaldeployment" in any case still matches. Stream.toList returns an
        // unmodifiable list.
        return getAll(ctx).stream().filter(server -> EXTERNAL_DEPLOYMENT.equalsIgnoreCase(server.getType())).toList();
    }
}
