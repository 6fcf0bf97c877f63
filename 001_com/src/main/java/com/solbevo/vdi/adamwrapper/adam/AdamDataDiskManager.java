/*
 * Maps data disk entries between directory attributes and DataDisk objects through one shared
 * instance, on the generic entity handling of AdamEntityManager. The disk type is stored as a
 * string and converted to and from the DataDiskType enum by a StateConverter built in the
 * constructor. Lookup methods find disks by the owning VM, VC, user SID or admin folder, by
 * matching one attribute to a value. The VM and VC lookups first resolve an id to a DN through the
 * VM and VC managers. The update methods rewrite a single attribute, namely the admin folder DN or
 * the disk type, which is set to DELETING when a disk is marked for deletion.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.DataDisk;
import com.solbevo.vdi.adamwrapper.objects.DataDisk.DataDiskType;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.Date;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class AdamDataDiskManager extends AdamEntityManager<DataDisk> {
    /**
     * Public, so other code can use these attribute names directly.
     */
    public static final String ATTR_DATASTOREPATH = "pae-DataDiskDatastorePath";
    public static final String ATTR_USERSID = "pae-DataDiskUserSIDString";
    public static final String ATTR_DNOF = "pae-DataDiskDNOf";
    public static final String ATTR_LASTPOOLDN = "pae-DataDiskLastPoolDN";
    public static final String ATTR_DISKTYPE = "pae-DataDiskType";
    public static final String ATTR_CONTROLLERTYPE = "pae-DataDiskControllerType";
    private static final String ATTR_ADMIN_FOLDER_DN = "pae-AdminFolderDN";
    private static final String ATTR_VC_DN = "pae-VCDN";
    private static final String ATTR_DATACENTER = "pae-DataDiskDataCenter";
    private static final String ATTR_LAST_ARCHIVE_TIME = "pae-DataDiskLastArchiveTime";
    private static final String ATTR_OPERATION_ERROR = "pae-DataDiskOperationError";

    private static AdamDataDiskManager instance = new AdamDataDiskManager();
    /**
     * Built once in the constructor and then used by deserialize, serialize and markForDelete to
     * turn the disk type into its stored string and back.
     */
    private StateConverter<DataDiskType> dataDiskTypeConverter = null;

    public static AdamDataDiskManager getInstance() {
        return instance;
    }

    private AdamDataDiskManager() {
        // UNATTACHED is given to the converter as its default state.
        dataDiskTypeConverter = new StateConverter<>(DataDiskType.values(), DataDiskType.UNATTACHED);
    }

    /**
     * Override this to tell what kind of entry we are managing.
     *
     * @return
     */
    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-DataDisk");
    }

    /**
     * Where do these live.
     *
     * @param ctx
     * @return
     */
    protected String getRootDir(VDIContext ctx) {
        return ctx.getDataDiskBaseDN();
    }

    /**
     * An name that uniquely identifies the entry.
     *
     * @param dd
     * @return
     */
    protected String getEntityId(DataDisk dd) {
        return dd.getId();
    }

    /**
     * Convert ADAM result attributes to a DataDisk.
     *
     * @param attributes
     * @return
     */
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    @Override
    protected DataDisk deserialize(Attributes attributes) throws ADAMServerException {
        String id = getAttribute(attributes, "CN");
        String description = getAttribute(attributes, "Description");
        String datastorePath = getAttribute(attributes, ATTR_DATASTOREPATH);
        // The raw string is turned into a DataDiskType here, so the object never holds the stored
        // text form of the type.
        DataDiskType diskType = dataDiskTypeConverter.getState(getAttribute(attributes, ATTR_DISKTYPE));
        String controllerType = getAttribute(attributes, ATTR_CONTROLLERTYPE);
        String dnOf = getAttribute(attributes, ATTR_DNOF);
        String lastPoolDN = getAttribute(attributes, ATTR_LASTPOOLDN);
        String userSID = getAttribute(attributes, ATTR_USERSID);
        String vcDN = getAttribute(attributes, ATTR_VC_DN);
        String dataCenter = getAttribute(attributes, ATTR_DATACENTER);
        String diskError = getAttribute(attributes, ATTR_OPERATION_ERROR);
        Date lastArchiveTime = getDateAttr(attributes, ATTR_LAST_ARCHIVE_TIME);
        String adminFolderDn = getAttribute(attributes, ATTR_ADMIN_FOLDER_DN);
        String objectGUID = Utility.getObjectGUID(attributes);

        // The argument order has to match the DataDisk constructor, since several neighbouring
        // arguments are Strings and a swap would still compile.
        return new DataDisk(id, description, diskType, controllerType, datastorePath, lastPoolDN, dnOf, userSID,
                vcDN, dataCenter,
                diskError, lastArchiveTime, adminFolderDn, objectGUID);
    }

    @Override
    protected String[] getEntityAttributes() {
        // Lists every attribute that deserialize reads, plus objectGUID and pae-PersistentGUID. An
        // attribute added to deserialize belongs here too.
        return new String[]{
                "CN",
                "Description",
                ATTR_DATASTOREPATH,
                ATTR_CONTROLLERTYPE,
                ATTR_DISKTYPE,
                ATTR_DNOF,
                ATTR_LASTPOOLDN,
                ATTR_USERSID,
                ATTR_VC_DN,
                ATTR_DATACENTER,
                ATTR_OPERATION_ERROR,
                ATTR_LAST_ARCHIVE_TIME,
                ATTR_ADMIN_FOLDER_DN,
                "objectGUID",
                "pae-PersistentGUID",
        };
    }

    @Override
    protected Attributes serialize(DataDisk dd) {
        Attributes attributes = new BasicAttributes(true);

        // CN and the owning-VM link pae-DataDiskDNOf are not among the attributes written here,
        // although deserialize reads both.
        addAttribute(attributes, "Description", dd.getDescription());
        addAttribute(attributes, ATTR_DATASTOREPATH, dd.getDatastorePath());
        addAttribute(attributes, ATTR_CONTROLLERTYPE, dd.getControllerType());
        // Goes through the same converter that deserialize uses, so the stored string and the enum
        // stay in step.
        addAttribute(attributes, ATTR_DISKTYPE, dataDiskTypeConverter.getString(dd.getDiskType()));
        addAttribute(attributes, ATTR_LASTPOOLDN, dd.getLastPoolDN());
        addAttribute(attributes, ATTR_USERSID, dd.getUserSID());
        addAttribute(attributes, ATTR_VC_DN, dd.getVcDN());
        addAttribute(attributes, ATTR_DATACENTER, dd.getDataCenter());
        addAttribute(attributes, ATTR_OPERATION_ERROR, dd.getDiskError());
        addAttribute(attributes, ATTR_LAST_ARCHIVE_TIME, dd.getLastArchiveTime());
        addAttribute(attributes, ATTR_ADMIN_FOLDER_DN, dd.getAdminFolderDN());

        return attributes;
    }

    /**
     * Find all of the DataDisks associated with this VM
     *
     * @param ctx
     * @param vmId
     * @return
     * @throws ADAMServerException
     */
    public List<DataDisk> getByVMId(VDIContext ctx, String vmId) throws ADAMServerException {
        // Turns the VM id into its DN first, because pae-DataDiskDNOf holds a DN rather than an
        // id. Only disks whose DNOf equals that DN are returned.
        String vmDN = AdamVMManager.getInstance().getDN(ctx, vmId);
        return search(ctx, ATTR_DNOF, vmDN);
    }

    /**
     * Find all of the DataDisks associated with this VC
     *
     * @param ctx
     * @return
     * @throws ADAMServerException
     */
    public List<DataDisk> getByVcId(VDIContext ctx, String vcId) throws ADAMServerException {
        // Like getByVMId, but it matches the VC DN held in pae-VCDN.
        String vcDN = AdamVCManager.getInstance().getDN(ctx, vcId);
        return search(ctx, ATTR_VC_DN, vcDN);
    }

    /**
     * Find all of the DataDisks associated with this user.
     *
     * @param ctx
     * @param sid
     * @return
     * @throws ADAMServerException
     */
    public List<DataDisk> getByUserSid(VDIContext ctx, String sid) throws ADAMServerException {
        // Matches the stored SID string directly, with no DN step.
        return search(ctx, ATTR_USERSID, sid);
    }

    /**
     * Find all of the DataDisks associated with this folderDN.
     *
     * @param ctx
     * @param folderDN
     * @return
     * @throws ADAMServerException
     */
    public List<DataDisk> getByFolderDN(VDIContext ctx, String folderDN) throws ADAMServerException {
        return search(ctx, ATTR_ADMIN_FOLDER_DN, folderDN);
    }

    /**
     * Update the admin folder DN for DataDisk
     *
     * @throws ADAMServerException
     */
    public void updateFolderDN(VDIContext ctx, String dataDiskId, String folderDN) throws ADAMServerException {
        // Changes only the folder attribute; the rest of the entry is left as it is.
        replace(ctx, dataDiskId, ATTR_ADMIN_FOLDER_DN, folderDN);
    }

    /**
     * Mark multiple data disks for deletion.
     *
     * @throws ADAMServerException
     */
    public void markForDelete(VDIContext ctx, List<String> idList) throws ADAMServerException {
        // Runs one replace per id in list order. An empty list changes nothing, and an exception
        // from one replace stops the loop, so the ids after it stay unmarked.
        for (String id : idList) {
            replace(ctx, id, ATTR_DISKTYPE, dataDiskTypeConverter.getString(DataDiskType.DELETING));
        }
    }

    /**
     * Mark a single data disk for deletion.
     *
     * @param id
     * @throws ADAMServerException
     */
    public void markForDelete(VDIContext ctx, String id) throws ADAMServerException {
        // Only the type attribute changes to DELETING, so the entry itself stays in the directory.
        replace(ctx, id, ATTR_DISKTYPE, dataDiskTypeConverter.getString(DataDiskType.DELETING));
    }


}
