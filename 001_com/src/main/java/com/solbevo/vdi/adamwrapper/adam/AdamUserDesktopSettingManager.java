package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.UserDesktopSetting;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * An utility class used to manage user desktop setting in ADAM.
 *
 */
public class AdamUserDesktopSettingManager extends AdamEntityManager<UserDesktopSetting> {

	/**
	 * The attribute name of users allowed to use the desktop
	 */
	private static final String ATTR_MEMBER = "member";

	/**
	 * The attribute name of reference to a desktop in the folder.
	 */
	private static final String ATTR_DESKTOP_DN = "pae-Target";

	/**
	 * The attribute name of reference to permitted users in user-desktop setting
	 */
	private static final String ATTR_USER_DN = "pae-Origin";

	/**
	 * Key inside pae-NameValuePair. A value of "true" marks the setting as the user's default
	 * desktop.
	 */
	private static final String NAME_USE_FOR_THIN_CLIENT = "useForThinClient";

	private static final String VALUE_TRUE = "true";

	private static final String VALUE_FALSE = "false";

	/**
	 * The singleton instance.
	 */
	private static AdamUserDesktopSettingManager instance = new AdamUserDesktopSettingManager();

	/**
	 * The private constructor.
	 */
	private AdamUserDesktopSettingManager() {
	}

	/**
	 * Get the instance of AdamUserDesktopSettingManager.
	 *
	 * @return the singleton instance of AdamUserDesktopSettingManager.
	 */
	public static AdamUserDesktopSettingManager getInstance() {
		return instance;
	}

	/**
	 * Obtain unique identifier of a user-desktop setting.
	 *
	 * @param entity the user-desktop setting.
	 * @return the DN of the user-desktop setting.
	 */
	@Override
	protected String getEntityId(UserDesktopSetting entity) {
		// The id is the full DN, not a relative name. getDN returns a non-null id unchanged for
		// this reason.
		return entity.getDn();
	}

	/**
	 * Get ADAM schema type of the user desktop setting.
	 *
	 * @return the object class name (type) list in ADAM.
	 */
	@Override
	protected List<String> getObjectClass() {
		// Every user-desktop setting carries all three classes, and they are read and written
		// together.
		List<String> ocs = new ArrayList<String>();
		ocs.add("pae-Prop");
		ocs.add("pae-DesktopApplication-a");
		ocs.add("pae-NameValuePairs");
		return ocs;
	}

	/**
	 * Get ADAM container in which the object is stored.
	 *
	 * @param ctx the VDI context.
	 * @return the DN of the ADAM container.
	 */
	@Override
	protected String getRootDir(VDIContext ctx) {
		return ctx.getUserDesktopSettingBaseDN();
	}

	/**
	 * De-serialize user desktop setting detail from ADAM.
	 *
	 * @param attributes the ADAM attributes.
	 * @return the user-desktop setting object.
	 */
	@Override
	protected UserDesktopSetting deserialize(Attributes attributes) throws ADAMServerException {

		// The DN read here becomes the entity id that getEntityId returns.
		String dn = getAttribute(attributes, "DistinguishedName");
		String member = getAttribute(attributes, ATTR_MEMBER);
		Map<String, String> nameValuePairs = getNamePairAttr(attributes, "pae-NameValuePair");
		String desktopDN = getAttribute(attributes, ATTR_DESKTOP_DN);

		// A missing key falls back to "false". Any value other than "true", ignoring case, also
		// reads as false.
		String useThinClient = getNameValue(nameValuePairs, NAME_USE_FOR_THIN_CLIENT, VALUE_FALSE);
		boolean isUseThinClient = VALUE_TRUE.equalsIgnoreCase(useThinClient);

		UserDesktopSetting defaultDesktop = new UserDesktopSetting(dn, member, desktopDN, isUseThinClient);
		defaultDesktop.setNameValuePairs(nameValuePairs);
		return defaultDesktop;
	}

	/**
	 * Serialize user-desktop setting object to ADAM attributes.
	 *
	 * @param entity the user-desktop setting object.
	 * @return the object attributes in type of ADAM attributes.
	 */
	@Override
	protected Attributes serialize(UserDesktopSetting entity) {
		Attributes attributes = new BasicAttributes(true);
		Map<String, String> nameValuePairs = entity.getNameValuePairs();
		// An empty map stands in for a null one, so the thin-client flag can always be written.
		if (nameValuePairs == null) {
			nameValuePairs = new HashMap<String, String>();
		}

		// The flag from the entity always overwrites any value already in the map.
		if (entity.isUserForThinClient()) {
			setNameValue(nameValuePairs, NAME_USE_FOR_THIN_CLIENT, VALUE_TRUE);
		} else {
			setNameValue(nameValuePairs, NAME_USE_FOR_THIN_CLIENT, VALUE_FALSE);
		}

		// The member value is built from the user SID. Callers therefore set the SID before
		// create, because deserialize never fills it.
		String member = Utility.buildMemberAttribute(entity.getUserSid());

		// One can send only one of the attributes for create, but this method
		// will re-calculate and update all related attributes.

		addAttribute(attributes, ATTR_MEMBER, member);
		addAttribute(attributes, "pae-NameValuePair", nameValuePairs);
		addAttribute(attributes, ATTR_DESKTOP_DN, entity.getDesktopDN());
		addAttribute(attributes, ATTR_USER_DN, entity.getUserDN());
		return attributes;
	}

	/**
	 * Build the fully-qualified-distinguished-name of the entity.
	 *
	 * @param ctx the VDI context.
	 * @param id  the unique identifier of the entity (nullable).
	 * @return the fully-qualified-distinguished-name.
	 */
	@Override
	public String getDN(VDIContext ctx, String id) {
		// A null id gets a fresh DN such as "guid=<new GUID>,<root DN>". Any other id is taken as
		// a full DN and returned unchanged.
		if (id == null) {
			id = "guid=" + Utility.allocGUID() + "," + getRootDir(ctx);
		}
		return id;
	}

	/**
	 * Get the default desktop for user/group specified by SID.
	 *
	 * @param ctx the VDI context.
	 * @param sid the security identifier of the user/group.
	 * @return the default desktop owned by the user, <code>NULL</code> if the user
	 *         does not have default desktop.
	 * @throws ADAMServerException in case of error.
	 */
	public UserDesktopSetting getDefaultDesktop(VDIContext ctx, String sid) throws ADAMServerException {
		// The first setting flagged for thin client wins. Its SID is filled in so that serializing
		// it again gives the right member value.
		List<UserDesktopSetting> settings = getUserDesktopSettings(ctx, sid);
		for (UserDesktopSetting setting : settings) {
			if (setting.isUserForThinClient()) {

				setting.setUserSid(sid);

				return setting;
			}
		}
		// No setting for this user carries the flag.
		return null;
	}

	/**
	 * Update the default desktop for a user/group.
	 *
	 * @param ctx           the VDI context.
	 * @param sid           security identifier of the user/group.
	 * @param desktopId     the id of the new default desktop.
	 * @param isUseThinClient whether the desktop is used for thin client.
	 * @throws ADAMServerException in case of error.
	 */
	public void updateDefaultDesktop(VDIContext ctx, String sid, String desktopId, boolean isUseThinClient)
			throws ADAMServerException {
		// Every setting of the user is rewritten. Only a setting whose desktop matches receives
		// the requested flag, and all others are cleared to false.
		List<UserDesktopSetting> settings = getUserDesktopSettings(ctx, sid);
		String desktopDN = null;
		if (desktopId != null) {
			desktopDN = AdamDesktopManager.getInstance().getDN(ctx, desktopId);
		}
		boolean found = false;
		for (UserDesktopSetting setting : settings) {
			Attributes attributes = new BasicAttributes(true);

			Map<String, String> nameValuePairs = setting.getNameValuePairs();

			// DNs are compared ignoring case. A null desktopId matches nothing, so every setting
			// is cleared.
			if (desktopDN != null && desktopDN.equalsIgnoreCase(setting.getDesktopDN())) {
				found = true;
				setNameValue(nameValuePairs, NAME_USE_FOR_THIN_CLIENT, isUseThinClient ? VALUE_TRUE : VALUE_FALSE);
			} else {
				setNameValue(nameValuePairs, NAME_USE_FOR_THIN_CLIENT, VALUE_FALSE);
			}

			addAttribute(attributes, "pae-NameValuePair", nameValuePairs);

			// Only pae-NameValuePair is replaced. The member and target attributes stay as stored.
			replace(ctx, setting.getDn(), attributes);
		}

		// A new setting is created only when none matched and the flag is being set. Clearing
		// without a match creates nothing.
		if (!found && isUseThinClient) {
			String userDN = AdamUserManager.getInstance().getDN(ctx, sid);

			// The DN is left null here. getDN builds a GUID-based DN when it gets a null id.
			UserDesktopSetting setting = new UserDesktopSetting(null, userDN, desktopDN, true);

			setting.setUserSid(sid);

			create(ctx, setting);
		}
	}

	/**
	 * Get user desktop setting list associated with a user/group.
	 *
	 * @param ctx the VDI context.
	 * @param sid security identifier of the user/group.
	 * @return user desktop setting defined for the user.
	 * @throws ADAMServerException in case of error.
	 */
	private List<UserDesktopSetting> getUserDesktopSettings(VDIContext ctx, String sid) throws ADAMServerException {
		// Settings are found by matching their member attribute against the principal DN for this
		// SID.
		String userDN = AdamUserManager.getInstance().getDN(ctx, sid);
		return search(ctx, ATTR_MEMBER, userDN);
	}
}
