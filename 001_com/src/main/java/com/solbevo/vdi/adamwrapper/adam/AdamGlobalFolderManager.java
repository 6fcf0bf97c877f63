/*
 * Manages global admin folders: pae-AdminFolder entries under the context's global folder base DN,
 * identified by OU and read and written as AdamFolder objects that carry no content types. An id
 * maps to a DN by prefixing "OU=<id>," to the base DN, except "/", which names the base DN itself
 * as the root folder. Resolving the DN of a folder object returns the DN stored on it instead of
 * rebuilding one. getAdamGlobalFolderIdToDnMap returns an object-GUID-to-DN map for every global
 * folder plus the root.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.AdamFolder;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class AdamGlobalFolderManager extends AdamEntityManager<AdamFolder> {
    private static final String ATTR_OU = "OU";
    private static final String ATTR_MEMBERDNS = "pae-AdminFolderDNOf";
    private static final String ATTR_OBJECT_GUID = "objectGUID";
    private static AdamGlobalFolderManager instance = new AdamGlobalFolderManager();

    public static AdamGlobalFolderManager getInstance() {
        return instance;
    }

    private AdamGlobalFolderManager() {
    }

    /*
     *
     * @see com.solbevo.vdi.adamwrapper.adam.AdamEntityManager#getObjectClass()
     */
    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-AdminFolder");
    }

    @Override
    protected String getRootDir(VDIContext ctx) {
        return ctx.getGlobalFolderBaseDN();
    }

    @Override
    protected String getEntityId(AdamFolder folder) {
        return folder.getOu();
    }

    @Override
    protected AdamFolder deserialize(Attributes attributes) throws ADAMServerException {
        String ou  = getAttribute(attributes, ATTR_OU);
        String dn = getAttribute(attributes, "DistinguishedName");
        String description = getAttribute(attributes, "Description");
        List<String> memberDNs = getListAttr(attributes, ATTR_MEMBERDNS);
        String objectGUID = Utility.getObjectGUID(attributes);
        // null is passed for content types because global folders have none, and serialize writes
        // only the description.
        return new AdamFolder(ou, dn, description, memberDNs, null, objectGUID);
    }

    @Override
    protected String[] getEntityAttributes() {
        return new String[] { ATTR_OU, "DistinguishedName", "Description", ATTR_MEMBERDNS, ATTR_OBJECT_GUID, "pae-PersistentGUID"};
    }

    @Override
    protected Attributes serialize(AdamFolder folder) {
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, "Description", folder.getDescription());
        return attributes;
    }

    @Override
    public AdamFolder getById(VDIContext ctx, String id) throws ADAMServerException {
        Utility.validateArgument(ctx != null, "ctx == null");
        Utility.validateArgument(id != null, "id == null");

        String dn = getDN(ctx, id);
        return getByDN(ctx, dn);
    }

    @Override
    public String getDN(VDIContext ctx, String id) {
        Utility.validateArgument(ctx != null, "ctx == null");
        Utility.validateArgument(id != null, "id == null");

        // The root id "/" resolves straight to the base DN rather than to "OU=/,..."; any other
        // id, such as "Ops", gives "OU=Ops,<base DN>".
        if ("/".equals(id)) {
            return getRootFolderDN(ctx);
        }

        StringBuilder dn = new StringBuilder();
        dn.append("OU=");
        dn.append(id);
        dn.append(",");
        dn.append(getRootDir(ctx));
        return dn.toString();
    }

    @Override
    public String getDN(VDIContext ctx, AdamFolder entity) {
        Utility.validateArgument(ctx != null, "ctx == null");
        Utility.validateArgument(entity != null, "entity == null");
        // Returns the DN read from the directory when the folder was built, so a folder
        // constructed with a null DN yields null.
        return entity.getDn();
    }

    public String getRootFolderId(VDIContext ctx) {
        // Always "/"
        return "/";
    }

    public String getFolderObjectGUID(VDIContext ctx, String folderDn) throws ADAMServerException {
        String objectGUID = null;
        String rootFolderDN = getRootFolderDN(ctx);

        String objectClassFilter;
        // A null DN, or the root DN compared ignoring case, is fetched with an organizationalUnit
        // filter; other DNs use makeObjectClassFilter. null comes back when no entry is found.
        if (folderDn == null || folderDn.equalsIgnoreCase(rootFolderDN)) {
            folderDn = rootFolderDN;
            objectClassFilter = "(&(objectClass=organizationalUnit))";
        }
        else {
            objectClassFilter = makeObjectClassFilter();
        }

        AdamFolder adamFolder = getByDN(ctx, folderDn, objectClassFilter, new String[] {ATTR_OBJECT_GUID, "pae-PersistentGUID"});
        if (adamFolder != null) {
            objectGUID = adamFolder.getObjectGUID();
        }
        return objectGUID;
    }

    public String getRootFolderDN(VDIContext ctx) {
        return getRootDir(ctx);
    }

    public List<AdamFolder> getTopLevelFolders(VDIContext ctx) throws ADAMServerException {
        Utility.validateArgument(ctx != null, "ctx == null");
        return getAll(ctx);
    }

    public Map<String, String> getAdamGlobalFolderIdToDnMap(VDIContext ctx) throws ADAMServerException {
        // get all Global folders from Ldap
        List<AdamFolder> globalAdamFolders = getAll(ctx, new String[] {"DistinguishedName", ATTR_OBJECT_GUID, "pae-PersistentGUID"});
        // Keys are object GUIDs, not folder ids. Duplicate GUIDs make Collectors.toMap throw
        // IllegalStateException, and a null DN makes it throw NullPointerException.
        Map<String, String> guidToDnMap = globalAdamFolders.stream().collect(Collectors.toMap(AdamFolder::getObjectGUID, AdamFolder::getDn));
        String rootFolderDN = getRootFolderDN(ctx);
        String rootFolderObjectGUID = getFolderObjectGUID(ctx, rootFolderDN);
        // The root is looked up separately and added last, so it replaces any entry already stored
        // under the same GUID.
        guidToDnMap.put(rootFolderObjectGUID, rootFolderDN);
        return guidToDnMap;
    }
}
