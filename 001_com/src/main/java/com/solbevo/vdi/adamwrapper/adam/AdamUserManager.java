package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMObjectNotFoundException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * An utility class used to manage users in ADAM.
 *
 */
public class AdamUserManager extends AdamEntityManager<SecurityPrincipal> {

    private static final Logger log = Logger.getLogger(AdamUserManager.class);

    /**
     * Holds the principal's fields as name-value pairs, keyed by the PREFIX_ constants below.
     */
    protected static final String ATTR_DISPLAYNAME = "description";

    protected static final String PREFIX_USER = "USER";

    protected static final String PREFIX_GROUP = "GROUP";

    protected static final String PREFIX_DOMAIN = "DOMAIN";

    protected static final String PREFIX_EMAIL = "EMAIL";

    protected static final String PREFIX_DISPLAYNAME = "DISPLAYNAME";

    protected static final String PREFIX_GIVENNAME = "GIVENNAME";

    protected static final String PREFIX_SN = "SN";

    protected static final String PREFIX_CN = "CN";

    protected static final String PREFIX_DN = "DISTINGUISHEDNAME";

    /**
     * The singleton instance.
     */
    private static AdamUserManager instance = new AdamUserManager();

    /**
     * The protected constructor.
     */
    protected AdamUserManager() {

    }

    /**
     * Get the instance of the AdamUserManager
     *
     * @return the singleton instance of AdamUserManager.
     */
    public static AdamUserManager getInstance() {
        return instance;
    }

    /**
     * Get the list of object class types of a user object in ADAM.
     *
     * @return returns the object class list.
     */
    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("foreignSecurityPrincipal");
    }

    /**
     * Get the unique identifier (ID) of a user.
     *
     * @param principal the user.
     * @return the unique ID of the user.
     */
    @Override
    protected String getEntityId(SecurityPrincipal principal) {
        return principal.getId();
    }

    /**
     * Get the hierarchical container in which the user is stored.
     *
     * @param ctx the VDI context.
     * @return the container name;
     */
    @Override
    protected String getRootDir(VDIContext ctx) {
        return ctx.getPrincipalBaseDN();
    }

    /**
     * Get user detail object of a user from ADAM directory.
     *
     * @param attributes the ADAM attributes of the user.
     * @return the user detail object.
     */
    @Override
    protected SecurityPrincipal deserialize(Attributes attributes)
            throws ADAMServerException {
        // CN is the principal's id, its SID.
        String id = getAttribute(attributes, "CN");

        Map<String, String> fields = getNamePairAttr(attributes,
            ATTR_DISPLAYNAME);

        // Every field missing from the pairs falls back to the id. A principal with no pairs
        // therefore shows its id in every name field.
        String userName = getNameValue(fields, PREFIX_USER, id);
        String groupName = getNameValue(fields, PREFIX_GROUP, id);
        String domain = getNameValue(fields, PREFIX_DOMAIN, id);

        String email = getNameValue(fields, PREFIX_EMAIL, id);
        String displayName = getNameValue(fields, PREFIX_DISPLAYNAME, id);
        String givenMame = getNameValue(fields, PREFIX_GIVENNAME, id);

        String cn = getNameValue(fields, PREFIX_CN, id);
        String sn = getNameValue(fields, PREFIX_SN, id);
        String distinguishedName = getNameValue(fields, PREFIX_DN, id);

        // A principal counts as initialized once it has at least one pair.
        // getUpdatedSecurityPrincipal refreshes the FSP when this is false.
        boolean initializedFlag = !fields.isEmpty();

        // With no GROUP pair, the group name falls back to the id and the principal counts as a
        // user.
        boolean isUser = groupName.equals(id);
        // The login name comes from USER for a user and from GROUP for a group.
        String loginName = groupName.equals(id) ? userName : groupName;

        return (new SecurityPrincipal(cn, domain, id, loginName, email,
            givenMame, sn, displayName, distinguishedName, !isUser,
            initializedFlag));
    }

    /**
     * Get the list of ADAM attributes to be loaded.
     *
     * @return the attribute names (1.2.x.x.# or simple name) to be loaded.
     */
    @Override
    protected String[] getEntityAttributes() {
        // Only these two attributes are loaded, and they are all deserialize reads.
        return new String[]{"CN", ATTR_DISPLAYNAME};
    }

    /**
     * This method converts a SecurityPrincipal object into a set of ADAM
     * attributes.
     *
     * @param principal the principal to convert.
     * @return the attribute set.
     * @deprecated create(VDIContext,SecurityPrincipal) and
     * update(VDIContext,SecurityPrincipal) do not use this method.
     */
    @Deprecated
    @Override
    protected Attributes serialize(SecurityPrincipal principal) {
        // Returns an empty set instead of throwing, so any caller that still uses this writes no
        // attributes.
        log.error("AdamUserManager.serialize() is deprecated.");
        // We do nothing because create(VDIContext,SecurityPrincipal) and
        // update(VDIContext,SecurityPrincipal) are override.
        return new BasicAttributes(true);
    }

    /**
     * Create ADAM database entry for a principal object.
     *
     * @param ctx       the VDI context.
     * @param principal the principal object contains all details.
     * @throws ADAMServerException in case of error.
     */
    @Override
    public void create(VDIContext ctx, SecurityPrincipal principal)
            throws ADAMServerException {
        Utility.validateNotNull(ctx, "ctx == null");
        Utility.validateNotNull(principal, "entity == null");

        // Creating a principal only refreshes the local FSP for its SID. Errors are logged inside
        // updateFSPs, and the list of failed SIDs is dropped here.
        updateFSPs(ctx, Utility.makeStringList(principal.getObjectSid()));
    }

    /**
     * Update all details of principal object in ADAM database.
     *
     * @param ctx       the VDI context.
     * @param principal the principal object contains all details.
     * @throws ADAMServerException in case of error.
     */
    @Override
    public void update(VDIContext ctx, SecurityPrincipal principal)
            throws ADAMServerException {
        Utility.validateNotNull(ctx, "ctx == null");
        Utility.validateNotNull(principal, "entity == null");

        // Update follows the same path as create, so both calls have the same effect.
        updateFSPs(ctx, Utility.makeStringList(principal.getObjectSid()));
    }

    /**
     * Refreshes the local FSP for each SID in turn. An AdminException skips only that SID, which
     * goes into the returned list. An empty input returns an empty list.
     */
    public List<String> updateFSPs(VDIContext vdiCtx, List<String> sids)
            throws ADAMServerException {

        List<String> badSids = new ArrayList<String>();
        for (String sid : sids) {
            log.debug("UpdateFSP for sid = " + sid);
            try {
                Utility.updateLocalFsp(vdiCtx, sid);
            } catch (AdminException e) {
                Utility.logError(log, "Error updating FSP for SID " + sid, e);
                badSids.add(sid);
            }
        }
        return badSids;
    }

    /**
     * The result keeps the order of ids. A query error stops the whole call with
     * ADAMObjectNotFoundException. A principal that is not found is logged and skipped, so the
     * result can be shorter than ids.
     */
    public List<SecurityPrincipal> getPrincipalsByIds(VDIContext ctx,
                                                      List<String> ids) throws ADAMObjectNotFoundException {
        Utility.validateNotNull(ctx, "ctx == null");
        Utility.validateNotNull(ids, "ids == null");
        DirectoryQueryManager dmgr = DirectoryQueryManager.Factory
            .getInstance();

        List<SecurityPrincipal> principals = new ArrayList<SecurityPrincipal>();

        for (String id : ids) {
            SecurityPrincipal principal = null;
            try {
                principal = dmgr.getPrincipalById(id, ctx);
            } catch (DirectoryQueryException e) {
                log.error("Failed to retrieve user detail: " + id);
                throw new ADAMObjectNotFoundException(SecurityPrincipal.class,
                    id);
            }

            if (principal == null) {
                log.error("Failed to retrieve user detail: " + id);
                continue;
            }
            principals.add(principal);
        }

        return principals;
    }

    /**
     * This method returns the <code>SecurityPrincipal</code> object with the given
     * SID, and checks if the SID entry has not been created in State repository or
     * the details are not updated. It will update the SID details if it is not
     * initialized.
     *
     * @param sid The object SID of the <code>SecurityPrincipal</code> object to
     *            return
     * @param ctx the VDI context.
     * @return The <code>SecurityPrincipal</code> object with the given SID
     * @throws ADAMServerException in case of error.
     */
    public SecurityPrincipal getUpdatedSecurityPrincipal(String sid,
                                                         VDIContext ctx) throws ADAMServerException {
        Utility.validateArgument(sid != null, "sid is null");
        Utility.validateArgument(ctx != null, "ctx is null");

        SecurityPrincipal sp = getById(ctx, sid);

        // Check if this is the first time this secureObject entry is created in
        // state repository and create the object
        if (sp == null) {
            if (log.isDebugEnabled()) {
                log.debug("Creating FSP entry for SID: " + sid);
            }

            // Creates the FSP, then reads it back. updateFSPs does not throw on failure, so sp can
            // still be null here.
            updateFSPs(ctx, Utility.makeStringList(sid));
            sp = getById(ctx, sid);

            return sp;
        }

        // Check if the secureObject is not initialized. If true, updates the
        // FSP object details.
        if (!sp.isInitialized()) {
            log.debug("Updating FSP entry for SID: " + sid);

            // A principal with no description pairs is refreshed and read again.
            updateFSPs(ctx, Utility.makeStringList(sid));
            sp = getById(ctx, sid);
        }

        return sp;
    }

    public SecurityPrincipal getByDisplayName(VDIContext ctx, String displayName)
            throws ADAMServerException {

        Map<String, String> nvps = new HashMap<String, String>();
        // The search filter matches only the DISPLAYNAME pair inside the description attribute.
        setNameValue(nvps, PREFIX_DISPLAYNAME, displayName);

        Attributes filters = new BasicAttributes(true);
        // "Description" matches ATTR_DISPLAYNAME because this attribute set ignores case.
        addAttribute(filters, "Description", nvps);

        List<SecurityPrincipal> principals = search(ctx, filters, null);
        // Each hit is checked again, ignoring case, and the first match is returned. Null means no
        // principal has this display name.
        for (SecurityPrincipal principal : principals) {
            if (displayName.equalsIgnoreCase(principal.getDisplayName()))
                return principal;
        }
        return null;
    }

}
