/*
 * Maps virtual center records to and from directory entries of object class pae-VirtualCenter, on
 * top of the generic entity manager it extends. deserialize reads each pae-* attribute of an entry
 * into a VC, filling fallbacks and deriving values such as the SVI type and whether the VC
 * thumbprint is accepted. serialize turns a VC back into an attribute set, leaving out some
 * attributes when their guarding flag is off. The two lookups build search filters that match on
 * the stored VC URL, escaping the address first. The update methods write only one or two
 * attributes of a given VC through replace, and one eagerly created instance is shared through
 * getInstance.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.crypto.DestroyableString;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Implementation of AdamEntityManager for managing VC object.
 */
public class AdamVCManager extends AdamEntityManager<VC> {
    /**
     * Directory attribute names; deserialize and serialize must use the same constant for each
     * field, or a value written by one will not be read back by the other.
     */
    private static final String ATTR_PAEDISPLAYNAME           = "pae-DisplayName";
    private static final String ATTR_DISABLED                 = "pae-Disabled";
    private static final String ATTR_URL                      = "pae-VCURL";
    private static final String ATTR_USERNAME                 = "pae-VCUserName";
    private static final String ATTR_PASSWORD                 = "pae-VCUserPassword";
    private static final String ATTR_VC_SSLCERT_THUMBPRINT    = "pae-VCSslCertThumbprint";
    private static final String ATTR_VC_SSLCERT_THUMBPRINT_ALGORITHM    = "pae-VCSslCertThumbprintAlgorithm";
    private static final String ATTR_CREATEFACTOR             = "pae-VCCreateRampFactor";
    private static final String ATTR_DELETEFACTOR             = "pae-VCDeleteDampFactor";
    private static final String ATTR_SVICREATEFACTOR          = "pae-SVICreationRampFactor";
    private static final String ATTR_ALLREFITFACTOR           = "pae-VCAllRefitRampFactor";
    private static final String ATTR_INSTANTCREATEFACTOR      = "pae-NgvcCreationRampFactor";
    private static final String ATTR_SVI_URL                  = "pae-SVIURL";
    private static final String ATTR_SVI_USERNAME             = "pae-SVIUserName";
    private static final String ATTR_SVI_PASSWORD             = "pae-SVIUserPassword";
    private static final String ATTR_SVI_SSLCERT_THUMBPRINT     = "pae-SVISslCertThumbprint";
    private static final String ATTR_SVI_SSLCERT_THUMBPRINT_ALGORITHM    = "pae-SVISslCertThumbprintAlgorithm";
    private static final String ATTR_SVI_VCID                 = "pae-SVIVCId";
    private static final String ATTR_SVI_TYPE                 = "pae-SVIType";
    private static final String ATTR_CBRC_ENABLE              = "pae-CBRCEnable";
    private static final String ATTR_CBRC_REQUIRED_CACHE_SIZE = "pae-CBRCRequiredCacheSize";
    private static final String FIELD_UNIQUE_ID               = "UNIQUEID";
    /**
     * Fallbacks used when reading the all-refit and instant-create factors; the create, delete,
     * SVI create and archival factors are read without a fallback.
     */
    private static final int DEFAULT_SVI_DAMPFACTOR   = 12;
    private static final int DEFAULT_INSTANT_DAMPFACTOR = 20;
    private static final String ATTR_SESPARSE_RECLAMATION_ENABLE = "pae-SeSparseReclamationEnable";
    private static final String ATTR_VMC_DEPLOYMENT           = "pae-vmcDeployment";
    private static final String ATTR_DEPLOYMENT_TYPE          = "pae-DeploymentType";
    private static final String ATTR_OBJECT_GUID              = "objectGUID";
    private static final String ATTR_MAINTENANCE_MODE         = "pae-MaintenanceMode";
    private static final String ATTR_ARCHIVAL_DATASTORES      = "pae-ArchivalDatastores";
    private static final String ATTR_ARCHIVAL_RAMPFACTOR      = "pae-VCArchivalRampFactor";
    private static final String ATTR_GLOBAL_DEBUG             = "pae-InstantCloneDebugEnabled";
    private static final String ATTR_UNPUBLISH_TIMEOUT        = "pae-UnpublishImageTimeoutMins";

    /**
     * Directory-maintained timestamps: deserialize reads them, serialize never writes them.
     */
    private static final String CREATED_AT                    = "whenCreated";
    private static final String UPDATED_AT                    = "whenChanged";

    /**
     * Created when the class loads, so getInstance needs no locking and every caller shares this
     * one object.
     */
    private static AdamVCManager instance = new AdamVCManager();

    /**
     * Constructor.  Private to prevent ourselves from calling it
     */
    private AdamVCManager() {}

    /**
     * Public accessor for the class instance.
     * 
     * @return instance
     */
    public static AdamVCManager getInstance() {
        return instance;
    }

    /**
     * @see com.solbevo.vdi.adamwrapper.adam.AdamEntityManager#getObjectClass()
     */
    @Override
    protected List<String> getObjectClass() {
        // Object class that marks an entry as a VC for the base class.
        return Utility.makeStringList("pae-VirtualCenter");
    }

    @Override
    protected String getRootDir(final VDIContext ctx) {
        // VC entries and searches are rooted at the VC base DN taken from the context.
        return ctx.getVCBaseDN();
    }

    @Override
    protected String getEntityId(final VC vc) {
        // The VC id doubles as the entry's CN, which is why serialize does not write CN itself.
        return vc.getId();
    }

    @Override
    protected VC deserialize(final Attributes attributes) throws ADAMServerException {
        String id = getAttribute(attributes, "CN");
        String description = getAttribute(attributes, "Description");
        String displayName = getAttribute(attributes, ATTR_PAEDISPLAYNAME);
        boolean disabled = getBoolAttr(attributes, ATTR_DISABLED);
        String url = getAttribute(attributes, ATTR_URL);
        String userName = getAttribute(attributes, ATTR_USERNAME);
        String passwordEnc = getAttribute(attributes, ATTR_PASSWORD);
        // The password is kept as a cipher string; when absent an empty DestroyableString is used,
        // so a deserialized VC always has a non-null password, which serialize relies on when it
        // calls getCipherString without a null check.
        DestroyableString password = passwordEnc != null ? DestroyableString.fromCipherString(passwordEnc, true)
                : DestroyableString.empty();
        int createFactor = getIntAttr(attributes, ATTR_CREATEFACTOR);
        int deleteFactor = getIntAttr(attributes, ATTR_DELETEFACTOR);
        int sviCreateFactor = getIntAttr(attributes, ATTR_SVICREATEFACTOR);
        // Only these two factors pass a fallback (12 and 20), so an entry without them still
        // yields those values.
        int allRefitFactor = getIntAttr(attributes, ATTR_ALLREFITFACTOR, DEFAULT_SVI_DAMPFACTOR);
        int instantCreateFactor = getIntAttr(attributes, ATTR_INSTANTCREATEFACTOR, DEFAULT_INSTANT_DAMPFACTOR);
        Map<String, String> settings = getNamePairAttr(attributes, "pae-NameValuePair");
        String sviURL = getAttribute(attributes, ATTR_SVI_URL);

        // The unique id is not its own attribute but the UNIQUEID key inside the name-value pair
        // settings, read as "" when the key is missing.
        String uniqueId = getNameValue(settings, FIELD_UNIQUE_ID, "");

        String sviVCConfigId = getAttribute(attributes, ATTR_SVI_VCID);
        String sviUsername = getAttribute(attributes, ATTR_SVI_USERNAME);
        getAttribute(attributes, ATTR_SVI_PASSWORD);
        // The stored integer is the SviType ordinal that serialize writes, so reordering the enum
        // constants changes the meaning of every stored value, and an integer outside the ordinal
        // range makes the array lookup throw.
        VC.SviType sviType = VC.SviType.values()[getIntAttr(attributes, ATTR_SVI_TYPE)];
        // An entry whose type reads as DISABLED but still has an SVI URL is treated as
        // LOCAL_TO_VC; the next serialize then stores LOCAL_TO_VC's ordinal, so the promotion
        // becomes persistent.
        if (sviType == VC.SviType.DISABLED && sviURL != null) {
            sviType =  VC.SviType.LOCAL_TO_VC;
        }

        boolean cbrcEnable = getBoolAttr(attributes, ATTR_CBRC_ENABLE, false);
        int cbrcRequiredCacheSizeInMb = getIntAttr(attributes, ATTR_CBRC_REQUIRED_CACHE_SIZE, 0);
        boolean seSparseReclamationEnable = getBoolAttr(attributes, ATTR_SESPARSE_RECLAMATION_ENABLE, false);

        String vcSslCertThumbprint = getAttribute(attributes, ATTR_VC_SSLCERT_THUMBPRINT);
        String vcSslCertThumbprintAlgorithm = getAttribute(attributes, ATTR_VC_SSLCERT_THUMBPRINT_ALGORITHM);
        // Accepted only when both thumbprint and algorithm are present, matching serialize, which
        // writes the pair only when accepted; a thumbprint with no algorithm reads back as not
        // accepted.
        boolean vcSslCertThumbprintAccepted = null != vcSslCertThumbprint && null != vcSslCertThumbprintAlgorithm;
        String sviSslCertThumbprint = getAttribute(attributes, ATTR_SVI_SSLCERT_THUMBPRINT);
        String sviSslCertThumbprintAlgorithm = getAttribute(attributes, ATTR_SVI_SSLCERT_THUMBPRINT_ALGORITHM);

        String deploymentType = getAttribute(attributes, ATTR_DEPLOYMENT_TYPE);
        boolean maintenanceMode = getBoolAttr(attributes, ATTR_MAINTENANCE_MODE, false);
        boolean vmcDeployment = getBoolAttr(attributes, ATTR_VMC_DEPLOYMENT, false);
        boolean instantCloneDebugEnabled = getBoolAttr(attributes, ATTR_GLOBAL_DEBUG, false);
        List<String> archivalDatastores = getListAttr(attributes, ATTR_ARCHIVAL_DATASTORES);
        int archivalRampFactor = getIntAttr(attributes, ATTR_ARCHIVAL_RAMPFACTOR);

        String objectGUID = Utility.getObjectGUID(attributes);

        Date whenCreated = getDateAttr(attributes, CREATED_AT);
        Date whenChanged = getDateAttr(attributes, UPDATED_AT);

        VC vc = new VC(id, description, displayName, disabled, url, userName, password,
                createFactor, deleteFactor, allRefitFactor, instantCreateFactor, uniqueId, sviType, sviURL,
                sviUsername, sviVCConfigId, cbrcEnable, cbrcRequiredCacheSizeInMb,
                vcSslCertThumbprintAccepted, vcSslCertThumbprint, vcSslCertThumbprintAlgorithm,
                seSparseReclamationEnable, settings, deploymentType, maintenanceMode, archivalDatastores, archivalRampFactor);
        // Values the VC constructor does not take are set after construction.
        vc.setInstantCloneDebugEnabled(instantCloneDebugEnabled);
        vc.setSviSslCertThumbprint(sviSslCertThumbprint, sviSslCertThumbprintAlgorithm);
        vc.setSviCreateDampFactor(sviCreateFactor);
        vc.setVmcDeployment(vmcDeployment);
        vc.setObjectGUID(objectGUID);

        // Each timestamp is converted to epoch milliseconds only when present, leaving the VC's
        // own value otherwise.
        if (whenChanged != null) {
            vc.setupdatedAt(whenChanged.getTime());
        }
        if (whenCreated != null) {
            vc.setCreatedAt(whenCreated.getTime());
        }
        
        // Read without a fallback, unlike the CBRC and boolean flags above.
        int unpublishTimeout = getIntAttr(attributes, ATTR_UNPUBLISH_TIMEOUT);
        vc.setUnpublishImageTimeoutMins(unpublishTimeout);
        return vc;
    }

    @Override
    protected Attributes serialize(final VC vc) {
        // The true flag makes attribute IDs case-insensitive, as directory attribute names are.
        Attributes attributes = new BasicAttributes(true);

        // Settings are copied into a new map so that adding UNIQUEID below does not modify the
        // VC's own settings map.
        Map<String, String> settings = new HashMap<>();
        if (vc.getNameValuePairSettings() != null) {
            settings.putAll(vc.getNameValuePairSettings());
        }
        // always write the unique ID incase it's changed.
        settings.put(FIELD_UNIQUE_ID, vc.getUniqueId());

        addAttribute(attributes, "Description", vc.getDescription());
        addAttribute(attributes, ATTR_PAEDISPLAYNAME, vc.getDisplayName());
        addAttribute(attributes, ATTR_DISABLED, vc.isDisabled());
        addAttribute(attributes, ATTR_URL, vc.getUrl());
        addAttribute(attributes, ATTR_USERNAME, vc.getUserName());
        // Only the cipher string reaches the directory, never the plain password.
        addAttribute(attributes, ATTR_PASSWORD, vc.getPassword().getCipherString());
        addAttribute(attributes, ATTR_CREATEFACTOR, vc.getCreateDampFactor());
        addAttribute(attributes, ATTR_DELETEFACTOR, vc.getDeleteDampFactor());
        addAttribute(attributes, ATTR_SVICREATEFACTOR, vc.getSviCreateDampFactor());
        addAttribute(attributes, ATTR_ALLREFITFACTOR, vc.getAllRefitDampFactor());
        addAttribute(attributes, ATTR_INSTANTCREATEFACTOR, vc.getInstantCreateDampFactor());
        addAttribute(attributes, "pae-NameValuePair", settings);

        // A null SVI type omits the attribute instead of failing on ordinal().
        if (vc.getSviType() != null) {
            addAttribute(attributes, ATTR_SVI_TYPE, vc.getSviType().ordinal());
        }
        addAttribute(attributes, ATTR_SVI_URL, vc.getSviURL());
        addAttribute(attributes, ATTR_SVI_USERNAME, vc.getSviUsername());
        addAttribute(attributes, ATTR_SVI_VCID, vc.getSviVcConfigId());
        addAttribute(attributes, ATTR_CBRC_ENABLE, vc.isCBRCEnable());
        // The cache size is written only when CBRC is enabled; on read, a missing value comes back
        // as the 0 passed as fallback.
        if (vc.isCBRCEnable()) {
            addAttribute(attributes, ATTR_CBRC_REQUIRED_CACHE_SIZE, vc.getCBRCRequiredCacheSize());
        }

        // Both VC thumbprint attributes are written only for an accepted thumbprint, so an
        // unaccepted one is never stored.
        if (vc.isVcSslCertThumbprintAccepted()) {
            addAttribute(attributes, ATTR_VC_SSLCERT_THUMBPRINT, vc.getVcSslCertThumbprint());
            addAttribute(attributes, ATTR_VC_SSLCERT_THUMBPRINT_ALGORITHM, vc.getVcSslCertThumbprintAlgorithm());
        }

        if (vc.isSviSslCertThumbprintAccepted()) {
            addAttribute(attributes, ATTR_SVI_SSLCERT_THUMBPRINT, vc.getSviSslCertThumbprint());
            addAttribute(attributes, ATTR_SVI_SSLCERT_THUMBPRINT_ALGORITHM, vc.getSviSslCertThumbprintAlgorithm());
        }

        addAttribute(attributes, ATTR_SESPARSE_RECLAMATION_ENABLE, vc.isSeSparseReclamationEnable());
        addAttribute(attributes, ATTR_VMC_DEPLOYMENT, vc.isVmcDeployment());
        addAttribute(attributes, ATTR_MAINTENANCE_MODE, vc.isMaintenanceMode());
        addAttribute(attributes, ATTR_DEPLOYMENT_TYPE, vc.getDeploymentType());
        addAttribute(attributes, ATTR_ARCHIVAL_DATASTORES, vc.getArchivalDatastores());
        addAttribute(attributes, ATTR_ARCHIVAL_RAMPFACTOR, vc.getArchivalRampFactor());
        addAttribute(attributes, ATTR_GLOBAL_DEBUG, vc.getInstantCloneDebugEnabled());
        addAttribute(attributes, ATTR_UNPUBLISH_TIMEOUT, vc.getUnpublishImageTimeoutMins());

        return attributes;
    }

    /**
     * Escape the LDAP filter special characters of a value placed into a search filter.
     * 
     * @param value raw value
     * @return escaped value, or null if the value is null
     */
    private static String escapeFilterValue(final String value) {
        // Null passes through unchanged so callers need no separate check.
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        // A single pass over the characters means the backslashes added by escapes are never
        // escaped again; for example "a*b" becomes "a\2ab".
        for (char c : value.toCharArray()) {
            switch (c) {
            // Each special character becomes a backslash followed by two hex digits of its code,
            // so it is matched literally instead of acting as a wildcard or filter syntax.
            case '\\':
                escaped.append("\\5c");
                break;
            case '*':
                escaped.append("\\2a");
                break;
            case '(':
                escaped.append("\\28");
                break;
            case ')':
                escaped.append("\\29");
                break;
            case '\0':
                escaped.append("\\00");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Retrieve the list of VC based on the serverName and port.
     * 
     * @param ctx VDI context for this operation
     * @param serverName search string target server name
     * @param port search string target port
     * @return list of VC
     * @throws ADAMServerException if there are any ADAM errors
     */
    public List<VC> getByServerNameAndPort(final VDIContext ctx, final String serverName, final int port)
            throws ADAMServerException {
        StringBuilder sb = new StringBuilder("(&(|");

        // Only the address is escaped, so the surrounding asterisks stay wildcards: for address
        // string A, any URL containing "/A/" matches.
        sb.append("(").append(ATTR_URL).append("=*/").append(escapeFilterValue(NetworkAddressUtil.buildSocketAddressString(serverName, port))).append("/*)");

        sb.append(")");
        // ANDing with the object class filter keeps other entry types under the same root out of
        // the result.
        sb.append(makeObjectClassFilter());
        sb.append(")");

        // The two nulls are the remaining searchAdam arguments, passed the same way by both
        // lookups.
        return searchAdam(ctx, getRootDir(ctx), sb.toString(), null, null);
    }

    /**
     * Retrieve the list of VC based on the server name (IP address or hostname).
     * 
     * @param ctx VDI context for this operation
     * @param serverName search string for the target server name
     * @return list of VC for the server
     * @throws ADAMServerException if there are any ADAM errors
     */
    public List<VC> getByServerName(final VDIContext ctx, final String serverName) throws ADAMServerException {
        StringBuilder sb = new StringBuilder("(&(|");

        // Matches URLs containing "/HOST:", so only URLs with a port written after the host are
        // found by this lookup.
        sb.append("(").append(ATTR_URL).append("=*/").append(escapeFilterValue(NetworkAddressUtil.prepareAddressStringForInclusionInURI(serverName))).append(":*)");

        sb.append(")");
        sb.append(makeObjectClassFilter());
        sb.append(")");

        return searchAdam(ctx, getRootDir(ctx), sb.toString(), null, null);
    }

    /**
     * Update the VC SSL certificate thumbprint value.
     * 
     * @param ctx VDI context for this operation
     * @param vcId target VC ID
     * @param thumbprint new thumbprint value
     * @param algorithm new algorithm value
     * @throws ADAMServerException if there are any ADAM errors
     */
    public void updateVCSSLCertThumbprint(final VDIContext ctx, final String vcId, final String thumbprint,
            final String algorithm) throws ADAMServerException {
        // Only the two thumbprint attributes go into the set, so replace is given just those
        // rather than a full serialized VC.
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, ATTR_VC_SSLCERT_THUMBPRINT, thumbprint);
        addAttribute(attributes, ATTR_VC_SSLCERT_THUMBPRINT_ALGORITHM, algorithm);
        replace(ctx, vcId, attributes);
    }

    /**
     * Update the SVI SSL certificate thumbprint value.
     * 
     * @param ctx VDI context for this operation
     * @param vcId target VC ID
     * @param thumbprint new thumbprint value
     * @param algorithm new algorithm value
     * @throws ADAMServerException if there are any ADAM errors
     */
    public void updateSVISSLCertThumbprint(final VDIContext ctx, final String vcId, final String thumbprint,
            final String algorithm) throws ADAMServerException {
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, ATTR_SVI_SSLCERT_THUMBPRINT, thumbprint);
        addAttribute(attributes, ATTR_SVI_SSLCERT_THUMBPRINT_ALGORITHM, algorithm);
        replace(ctx, vcId, attributes);
    }

    /**
     * Update the VC disabled flag value.
     * 
     * @param ctx VDI context for this operation
     * @param vcId target VC ID
     * @param disabled new disabled value
     * @throws ADAMServerException if there are any ADAM errors
     */
    public void updateVCDisabled(final VDIContext ctx, final String vcId, final boolean disabled)
            throws ADAMServerException {
        // Same pattern as the thumbprint updates: a one-attribute set handed to replace for the
        // given VC id.
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, ATTR_DISABLED, disabled);
        replace(ctx, vcId, attributes);
    }
}
