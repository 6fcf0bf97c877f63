/*
 * Maps desktop entries (pae-DesktopApplication, one level below the context's desktop base DN) to
 * Desktop objects through AdamEntityManager. Reads ask only for the attributes listed by
 * getEntityAttributes. Enum-valued attributes pass through the three StateConverters in both
 * directions. serialize writes everything except CN, member and the GUIDs. getByPool turns a pool
 * id into the pool's DN and finds the desktop whose pae-Servers holds it.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.Desktop;
import com.solbevo.vdi.adamwrapper.objects.Desktop.FlashQuality;
import com.solbevo.vdi.adamwrapper.objects.Desktop.FlashThrottling;
import com.solbevo.vdi.adamwrapper.objects.Desktop.Protocols;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Singleton that maps desktops (pae-DesktopApplication entries under the desktop container). A
 * desktop publishes one pool, named by pae-Servers, to the users and groups in member.
 */
public class AdamDesktopManager extends AdamEntityManager<Desktop> {

    /**
     * Shared by deserialize, getEntityAttributes and serialize. A new attribute read in
     * deserialize must also be listed in getEntityAttributes, or it always reads as missing.
     */
    public static final String ATTR_DISPLAYNAME = "pae-DisplayName";
    public static final String ATTR_DISABLED = "pae-Disabled";
    public static final String ATTR_SERVERS = "pae-Servers";
    public static final String ATTR_MEMBER = "member";
    public static final String ATTR_MARKED_FOR_DELETE = "pae-MarkedForDelete";
    public static final String ATTR_PROTOCOL_DEFAULT = "pae-ServerProtocolDefault";
    public static final String ATTR_PROTOCOL_ALLOW_OVERRIDE = "pae-ServerProtocolAllowOverride";
    public static final String ATTR_PROTOCOL_LEVEL = "pae-ServerProtocolLevel";
    public static final String ATTR_FLASH_QUALITY = "pae-FlashQuality";
    public static final String ATTR_FLASH_THROTTLING = "pae-FlashThrottling";
    public static final String ATTR_ADMIN_FOLDER_DN = "pae-AdminFolderDN";
    public static final String ATTR_TAGS = "pae-ClientTags";
    public static final String ATTR_CATEGORY_FOLDER_NAME = "pae-CategoryFolderName";
    public static final String ATTR_CLIENT_RESTRICTIONS = "pae-ClientRestrictions";
    public static final String ATTR_SHORTCUT_LOCATIONS = "pae-ShortcutLocations";
    public static final String ATTR_MULTI_SESSION_ALLOWED = "pae-MultiSessionAllowed";

    /**
     * Created eagerly when the class is initialized; the private constructor leaves this as the
     * only instance built here.
     */
    private static AdamDesktopManager instance = new AdamDesktopManager();

    /**
     * Each converter is used by getStateAttr in deserialize and by addAttribute in serialize, so a
     * state is read and written through the same mapping.
     */
    private final StateConverter<Protocols> protocolConverter = new StateConverter<Protocols>(Protocols.values(),
            Protocols.RDP);
    private final StateConverter<FlashQuality> flashQualityConverter = new StateConverter<FlashQuality>(
            FlashQuality.values(), FlashQuality.NO_CONTROL);
    private final StateConverter<FlashThrottling> flashThrottlingConverter = new StateConverter<FlashThrottling>(
            FlashThrottling.values(), FlashThrottling.DISABLED);

    private AdamDesktopManager() {
    }

    public static AdamDesktopManager getInstance() {
        return instance;
    }

    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-DesktopApplication");
    }

    @Override
    protected String getRootDir(VDIContext ctx) {
        return ctx.getDesktopBaseDN();
    }

    @Override
    protected String getEntityId(Desktop desktop) {
        // The id is the CN, so getDN(ctx, desktop) rebuilds the DN of the entry it was read from.
        return desktop.getId();
    }

    @Override
    protected Desktop deserialize(Attributes attrs) throws ADAMServerException {
        // The arguments follow the Desktop constructor's order. Missing strings are null, booleans
        // false, pae-MarkedForDelete 0 and lists empty. Utility.getObjectGUID needs objectGUID,
        // which is why getEntityAttributes requests it.
        Desktop desktop = new Desktop(getAttribute(attrs, "CN"), getAttribute(attrs, "Description"),
                getAttribute(attrs, ATTR_DISPLAYNAME), getBoolAttr(attrs, ATTR_DISABLED),
                getAttribute(attrs, ATTR_SERVERS), getListAttr(attrs, ATTR_MEMBER),
                getIntAttr(attrs, ATTR_MARKED_FOR_DELETE),
                getStateAttr(attrs, protocolConverter, ATTR_PROTOCOL_DEFAULT),
                getBoolAttr(attrs, ATTR_PROTOCOL_ALLOW_OVERRIDE),
                getStateAttr(attrs, flashQualityConverter, ATTR_FLASH_QUALITY),
                getStateAttr(attrs, flashThrottlingConverter, ATTR_FLASH_THROTTLING),
                getAttribute(attrs, ATTR_ADMIN_FOLDER_DN), getListAttr(attrs, ATTR_TAGS),
                getAttribute(attrs, ATTR_CATEGORY_FOLDER_NAME), getBoolAttr(attrs, ATTR_CLIENT_RESTRICTIONS),
                getListAttr(attrs, ATTR_SHORTCUT_LOCATIONS), getBoolAttr(attrs, ATTR_MULTI_SESSION_ALLOWED),
                Utility.getObjectGUID(attrs));
        // Set after construction from pae-ServerProtocolLevel; it is an empty list when the entry
        // has none.
        desktop.setSupportedProtocols(getListAttr(attrs, ATTR_PROTOCOL_LEVEL));
        return desktop;
    }

    @Override
    protected String[] getEntityAttributes() {
        // Every search for desktops returns only these attributes; dropping "CN" or "objectGUID"
        // would leave the id or the GUID unread.
        return new String[] {"CN", "Description", ATTR_DISPLAYNAME, ATTR_DISABLED, ATTR_SERVERS, ATTR_MEMBER,
                ATTR_MARKED_FOR_DELETE, ATTR_PROTOCOL_DEFAULT, ATTR_PROTOCOL_ALLOW_OVERRIDE, ATTR_PROTOCOL_LEVEL,
                ATTR_FLASH_QUALITY, ATTR_FLASH_THROTTLING, ATTR_ADMIN_FOLDER_DN, ATTR_TAGS,
                ATTR_CATEGORY_FOLDER_NAME, ATTR_CLIENT_RESTRICTIONS, ATTR_SHORTCUT_LOCATIONS,
                ATTR_MULTI_SESSION_ALLOWED, "objectGUID", "pae-PersistentGUID"};
    }

    /**
     * The members are entitlements and change only through the entitlement operations, so they
     * are not written here.
     */
    @Override
    protected Attributes serialize(Desktop desktop) {
        // Case-insensitive set with no CN and no GUIDs. Because update replaces only what is
        // written here, the stored members are untouched.
        Attributes attrs = new BasicAttributes(true);
        addAttribute(attrs, "Description", desktop.getDescription());
        addAttribute(attrs, ATTR_DISPLAYNAME, desktop.getDisplayName());
        addAttribute(attrs, ATTR_DISABLED, desktop.isDisabled());
        // The pool DN goes to pae-Servers, the same attribute getByPool searches on.
        addAttribute(attrs, ATTR_SERVERS, desktop.getPoolDN());
        addAttribute(attrs, ATTR_MARKED_FOR_DELETE, desktop.getMarkedForDelete());
        addAttribute(attrs, protocolConverter, ATTR_PROTOCOL_DEFAULT, desktop.getDefaultProtocol());
        addAttribute(attrs, ATTR_PROTOCOL_ALLOW_OVERRIDE, desktop.isAllowOverrideProtocol());
        // Empty and duplicate values are dropped. An empty list is put without values, so update
        // clears the attribute.
        addAttribute(attrs, ATTR_PROTOCOL_LEVEL, desktop.getSupportedProtocols());
        addAttribute(attrs, flashQualityConverter, ATTR_FLASH_QUALITY, desktop.getFlashQualityLevel());
        addAttribute(attrs, flashThrottlingConverter, ATTR_FLASH_THROTTLING, desktop.getFlashThrottlingLevel());
        addAttribute(attrs, ATTR_ADMIN_FOLDER_DN, desktop.getAdminFolderDN());
        addAttribute(attrs, ATTR_TAGS, desktop.getTags());
        addAttribute(attrs, ATTR_CATEGORY_FOLDER_NAME, desktop.getCategoryFolderName());
        addAttribute(attrs, ATTR_CLIENT_RESTRICTIONS, desktop.isClientRestrictions());
        addAttribute(attrs, ATTR_SHORTCUT_LOCATIONS, desktop.getShortcutCreationLocations());
        addAttribute(attrs, ATTR_MULTI_SESSION_ALLOWED, desktop.isMultiSessionAllowed());
        return attrs;
    }

    /**
     * @return the desktop that publishes the pool with the id, null when none does
     */
    public Desktop getByPool(VDIContext ctx, String poolId) throws ADAMServerException {
        // Only builds "CN=<escaped pool id>," plus the pool container; it does not check that the
        // pool exists.
        String poolDN = AdamPoolManager.getInstance().getDN(ctx, poolId);
        // Searches one level below the desktop container with
        // "(&(objectClass=pae-DesktopApplication)(pae-Servers=<escaped DN>))". It returns the
        // first match when several desktops name the pool, and null when none do.
        return findFirst(ctx, ATTR_SERVERS, poolDN);
    }
}
