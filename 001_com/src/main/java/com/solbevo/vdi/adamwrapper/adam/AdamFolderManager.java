/*
 * Manages admin folders: pae-AdminFolder entries under the context's folder base DN, each
 * identified by its OU value. deserialize builds an AdamFolder with member DNs, content types and
 * an object GUID, and serialize writes back only the description and content types. The base DN
 * itself serves as the root folder, whose id is "/". In GUID lookups the root is matched as an
 * organizationalUnit rather than by the folder class filter, and it is merged into the GUID-to-DN
 * map of all folders.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.AdamFolder;
import com.solbevo.vdi.adamwrapper.objects.AdamFolder.ContentType;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * ADAM Manager for admin folders
 *
 */
public class AdamFolderManager extends AdamEntityManager<AdamFolder> {
    private static final String ATTR_OU = "OU";
    private static final String ATTR_MEMBERDNS = "pae-AdminFolderDNOf";
    private static final String ATTR_CONTENTTYPES = "pae-AdminFolderTypes";
    private static final String CONTENT_TYPE_DESKTOP = "Desktop";
    private static final String CONTENT_TYPE_CVP = "Endpoint";
    private static final String CONTENT_TYPE_THINAPP = "ThinApp";
    private static final String ATTR_OBJECT_GUID = "objectGUID";
    private static AdamFolderManager instance = new AdamFolderManager();

    /**
     * Assigned in the constructor. It converts the stored strings Desktop, Endpoint and ThinApp to
     * ContentType values and back, with CONTENT_DESKTOP passed as the final argument.
     */
    private StateConverter<ContentType> contentTypeConverter = null;

    public static AdamFolderManager getInstance() {
        return instance;
    }

    private AdamFolderManager() {
        contentTypeConverter = new StateConverter<ContentType>(ContentType.values(),
                new String[] { CONTENT_TYPE_DESKTOP,
                        CONTENT_TYPE_CVP,
                        CONTENT_TYPE_THINAPP
                }, ContentType.CONTENT_DESKTOP);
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
        return ctx.getFolderBaseDN();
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
        List<String> types = getListAttr(attributes, ATTR_CONTENTTYPES);
        // Utility.getObjectGUID works from the whole attribute set, which is why
        // getEntityAttributes asks for both objectGUID and pae-PersistentGUID.
        String objectGUID = Utility.getObjectGUID(attributes);
        return new AdamFolder(ou, dn, description, memberDNs, contentTypeConverter.getStates(types), objectGUID);
    }

    @Override
    protected String[] getEntityAttributes() {
        // Lists each attribute that deserialize reads. pae-PersistentGUID is never read directly
        // but is in the attributes handed to Utility.getObjectGUID.
        return new String[] { ATTR_OU, "DistinguishedName", "Description", ATTR_MEMBERDNS, ATTR_CONTENTTYPES, ATTR_OBJECT_GUID, "pae-PersistentGUID"};
    }

    @Override
    protected Attributes serialize(AdamFolder folder) {
        Attributes attributes = new BasicAttributes(true);
        // The OU is not written into this set because it already appears in the DN that getDN
        // builds from the id.
        List<String> types = contentTypeConverter.getStrings(folder.getContentTypes());
        addAttribute(attributes, "Description", folder.getDescription());
        addAttribute(attributes, ATTR_CONTENTTYPES, types);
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

        // Builds "OU=<id>,<root DN>": id "Sales" under root "OU=Folders,DC=example" gives
        // "OU=Sales,OU=Folders,DC=example". The id is appended unchanged, so it must already be
        // valid as an RDN value.
        StringBuilder dn = new StringBuilder();
        dn.append("OU=");
        dn.append(id);
        dn.append(",");
        dn.append(getRootDir(ctx));
        return dn.toString();
    }

    public String getRootFolderId(VDIContext ctx) {
        // Always "/"
        return "/";
    }

    public String getFolderObjectGUID(VDIContext ctx, String folderDn) throws ADAMServerException {
        String objectGUID = null;
        String rootFolderDN = getRootFolderDN(ctx);

        String objectClassFilter;
        // A null DN, or one equal to the root DN ignoring case, is fetched as the root entry with
        // an organizationalUnit filter; every other DN uses makeObjectClassFilter.
        if (folderDn == null || folderDn.equalsIgnoreCase(rootFolderDN)) {
            folderDn = rootFolderDN;
            objectClassFilter = "(&(objectClass=organizationalUnit))";
        }
        else {
            objectClassFilter = makeObjectClassFilter();
        }

        // Only the two GUID attributes are requested. If no entry is found, null is returned.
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

    /**
     * Converts the types to their stored strings and hands them to replace as the
     * pae-AdminFolderTypes attribute of the folder with that id.
     */
    public void updateContentType(VDIContext ctx, String folderId, List<ContentType> types) throws ADAMServerException {
        List<String> values = contentTypeConverter.getStrings(types);
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, ATTR_CONTENTTYPES, values);
        replace(ctx, folderId, attributes);
    }

    public Map<String, String> getAdamFolderByObjectGUID(VDIContext ctx) throws ADAMServerException {

        // get all folders from Ldap
        List<AdamFolder> adamFolders = getAll(ctx, new String[] {"DistinguishedName", ATTR_OBJECT_GUID, "pae-PersistentGUID"});
        // Collectors.toMap throws IllegalStateException if two folders share an object GUID, and
        // throws NullPointerException if a folder has a null DN.
        Map<String, String> guidToDnMap = adamFolders.stream().collect(Collectors.toMap(AdamFolder::getObjectGUID, AdamFolder::getDn));
        //get root folder objectGuid from the root folder DN.
        String rootFolderDN = getRootFolderDN(ctx);
        String rootFolderObjectGUID = getFolderObjectGUID(ctx, rootFolderDN);
        // The root's GUID is looked up separately and added last, so put replaces any entry that
        // getAll already produced for the same GUID.
        guidToDnMap.put(rootFolderObjectGUID, rootFolderDN);
        return guidToDnMap;
    }
}
