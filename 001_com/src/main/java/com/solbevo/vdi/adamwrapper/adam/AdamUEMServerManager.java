package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.UEMServer;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * The an class manage operation on UEM server in ADAM directory.
 *
 */
public class AdamUEMServerManager extends AdamEntityManager<UEMServer> {

    /**
     * Organization name. It is stored and read back unchanged, like the other attributes of this
     * entry.
     */
    private static final String ATTR_ORG_NAME = "pae-Org";

    /**
     * The label attribute used to describe the business name of this UEM server.
     */
    private static final String ATTR_LABEL = "pae-Name";
    /**
     * The host name attribute used to describe the URL to the UEM server.
     */
    private static final String ATTR_URL = "pae-URL";

    /**
     * Active directory username
     */
    private static final String ATTR_USERNAME = "pae-AdDomainUsername";

    /**
     * Active directory password
     */
    private static final String ATTR_PASSWORD = "pae-ADPassword";

    /**
     * The singleton instance of AdamUEMServerManager.
     */
    private static AdamUEMServerManager instance = new AdamUEMServerManager();

    /**
     * The private constructor.
     */
    private AdamUEMServerManager() {
    }

    /**
     * Get the instance of AdamUEMServerManager
     *
     * @return an instance of AdamUEMServerManager.
     */
    public static AdamUEMServerManager getInstance() {
        return instance;
    }

    /**
     * Get ADAM schema type of the object.
     *
     * @return the object class name (type) list in ADAM.
     */
    @Override
    protected List<String> getObjectClass() {
        // Entries of this single object class are the ones this manager reads and writes.
        return Utility.makeStringList("pae-UEMServer");
    }

    /**
     * Get ADAM container in which the object is stored.
     *
     * @param ctx the VDI context.
     * @return the DN of the ADAM container.
     */
    @Override
    protected String getRootDir(VDIContext ctx) {
        return (ctx.getUEMServerBaseDN());
    }

    /**
     * Obtain unique identifier of a UEM server.
     *
     * @param uemServer the object to get unique ID.
     * @return unique ID of the object.
     */
    @Override
    protected String getEntityId(UEMServer uemServer) {
        return (uemServer.getId());
    }

    /**
     * De-serialize UEM server detail from ADAM.
     *
     * @param attributes the ADAM attributes.
     * @return the UEM server object.
     * @throws ADAMServerException in case of error.
     */
    @Override
    protected UEMServer deserialize(Attributes attributes)
            throws ADAMServerException {
        // CN holds the UEM server id. serialize writes the id under the same name, so an id
        // survives a round trip.
        String id = getAttribute(attributes, "CN");
        String url = getAttribute(attributes, ATTR_URL);
        String label = getAttribute(attributes, ATTR_LABEL);
        String orgName = getAttribute(attributes, ATTR_ORG_NAME);
        String userName = getAttribute(attributes, ATTR_USERNAME);
        // The password is taken exactly as stored. Nothing here decodes it before it goes to the
        // UEMServer constructor.
        String passwordCipherString = getAttribute(attributes, ATTR_PASSWORD);
        return (new UEMServer(id, label, url, orgName, userName, passwordCipherString));
    }

    /**
     * Serialize UEM server object to ADAM attributes;
     *
     * @param uemServer the object.
     * @return the object attributes in type of ADAM attributes.
     */
    @Override
    protected Attributes serialize(UEMServer uemServer) {
        // The true flag makes attribute IDs case-insensitive, so "CN" here matches "cn" as the
        // directory returns it.
        Attributes attributes = new BasicAttributes(true);
        attributes.put("CN", uemServer.getId());
        attributes.put(ATTR_URL, uemServer.getUrl());
        attributes.put(ATTR_LABEL, uemServer.getLabel());
        attributes.put(ATTR_ORG_NAME, uemServer.getOrgName());
        attributes.put(ATTR_USERNAME, uemServer.getUsername());
        // The cipher string is written exactly as the getter returns it. Nothing here encodes it.
        attributes.put(ATTR_PASSWORD, uemServer.getPasswordCipherString());
        return (attributes);
    }
}
