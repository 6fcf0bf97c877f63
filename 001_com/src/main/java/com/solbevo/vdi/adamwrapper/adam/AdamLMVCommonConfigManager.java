/*
 * Reads the pod-wide linked-mode configuration entry of class pae-VDMProperties from the LMV
 * global configuration base DN and exposes its pod GUID and CPA flag. serialize yields no
 * attributes, so this manager only reads. The private constructor means the single instance is
 * built lazily through the nested Factory. Both accessors use the first entry that getAll returns.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.LMVCommonConfiguration;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class AdamLMVCommonConfigManager extends AdamEntityManager<LMVCommonConfiguration> {
	private static final Logger log = Logger.getLogger(AdamLMVCommonConfigManager.class);
	public static final String ATTR_POD_GUID = "pae-GUID";
	public static final String ATTR_LMV_ENABLED = "pae-LinkedModeEnabled";

	private AdamLMVCommonConfigManager() {
	}

	@Override
	protected List<String> getObjectClass() {
		return Utility.makeStringList("pae-VDMProperties");
	}

	@Override
	protected String getRootDir(VDIContext ctx) {
		return ctx.getLMVGlobalConfigurationBaseDN();
	}

	@Override
	protected String getEntityId(LMVCommonConfiguration lmvCommonConfiguration) {
		return lmvCommonConfiguration.getCN();
	}

	@Override
	protected LMVCommonConfiguration deserialize(Attributes attrs) throws ADAMServerException {
		String podGUID = getAttribute(attrs, ATTR_POD_GUID);
		// Only a stored value of exactly 1 counts as enabled; 0, 2 or any other number maps to
		// false.
		int lmvEnabled = getIntAttr(attrs, ATTR_LMV_ENABLED);
		// only support cpa
		return new LMVCommonConfiguration(podGUID, lmvEnabled == 1);
	}

	@Override
	protected Attributes serialize(LMVCommonConfiguration gc) {
		Attributes attributes = new BasicAttributes(true);
		// currently we don't support modify this entry
		return attributes;
	}

	/**
	 * When getAll returns an empty list, get(0) throws IndexOutOfBoundsException instead of
	 * yielding a default; getPodGUID behaves the same way.
	 */
	public boolean isCPAEnabled(VDIContext ctx) throws ADAMServerException {
		return getAll(ctx).get(0).isCPAEnabled();
	}

	public String getPodGUID(VDIContext ctx) throws ADAMServerException {
		return getAll(ctx).get(0).getPodGUID();
	}

	public static class Factory {

		/**
		 * volatile lets the double-checked locking below publish a fully constructed instance to
		 * threads that skip the lock.
		 */
		private static volatile AdamLMVCommonConfigManager instance = null;

		public static AdamLMVCommonConfigManager getInstance() {
			if (instance == null) {
				synchronized (AdamLMVCommonConfigManager.class) {
					// The second null check, made while holding the lock, stops two threads that
					// both saw null from each creating an instance.
					if (instance == null) {
						instance = new AdamLMVCommonConfigManager();
					}
				}
			}
			return instance;
		}

	}
}
