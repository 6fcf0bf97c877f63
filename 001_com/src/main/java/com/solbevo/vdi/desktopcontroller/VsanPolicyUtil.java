/*
 * Singleton lookup of vSAN policy specs by name. The constructor fills fixed defaults for every
 * policy type except OTHER. processVsanSpecLdapUpdates replaces a second map parsed from LDAP
 * strings, and getPredefinedVsanPolicy prefers an LDAP entry over the default. Two helpers list
 * the policy types that a full-clone or linked-clone VM uses.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.adamwrapper.objects.VsanPolicySpec;
import com.solbevo.vdi.logger.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VsanPolicyUtil {
	
	public static enum ViewPolicyTypes {
		VM_HOME,
		REPLICA_DISK,
		OS_DISK,
		PERSISTENT_DISK,
		FULL_CLONE_DISK,
		OS_DISK_FLOATING,
		FULL_CLONE_DISK_FLOATING,
		OTHER
	}

	/**
	 * Replaced wholesale on every LDAP update, never merged, so a policy dropped from LDAP falls
	 * back to its default.
	 */
	private Map<String, VsanPolicySpec> ldapVsanProfiles = new HashMap<String, VsanPolicySpec>();
	private Map<String, VsanPolicySpec> hardcodedVsanPolicies = new HashMap<String, VsanPolicySpec>();

	private static final VsanPolicyUtil instance = new VsanPolicyUtil();

	private static final Logger log = Logger.getLogger(VsanPolicyUtil.class);

	protected VsanPolicyUtil() {
		VsanPolicySpec vmHomePolicy = new VsanPolicySpec(ViewPolicyTypes.VM_HOME.toString(), 1, 1, 0, 0);
		hardcodedVsanPolicies.put(vmHomePolicy.getName(), vmHomePolicy);

		VsanPolicySpec replicaDiskPolicy = new VsanPolicySpec(ViewPolicyTypes.REPLICA_DISK.toString(), 1, 1, 0, 0);
		hardcodedVsanPolicies.put(replicaDiskPolicy.getName(), replicaDiskPolicy);
		
		VsanPolicySpec osDiskPolicy = new VsanPolicySpec(ViewPolicyTypes.OS_DISK.toString(), 1, 1, 0, 0);
		hardcodedVsanPolicies.put(osDiskPolicy.getName(), osDiskPolicy);

		VsanPolicySpec osDiskNpPolicy = new VsanPolicySpec(ViewPolicyTypes.OS_DISK_FLOATING.toString(), 1, 1, 0, 0);
		hardcodedVsanPolicies.put(osDiskNpPolicy.getName(), osDiskNpPolicy);

		VsanPolicySpec persistenDiskPolicy = new VsanPolicySpec(ViewPolicyTypes.PERSISTENT_DISK.toString(), 1, 1, 0, 0);
		hardcodedVsanPolicies.put(persistenDiskPolicy.getName(), persistenDiskPolicy);

		VsanPolicySpec fullcloneDiskPolicy = new VsanPolicySpec(ViewPolicyTypes.FULL_CLONE_DISK.toString(), 1, 1, 0, 0);
		hardcodedVsanPolicies.put(fullcloneDiskPolicy.getName(), fullcloneDiskPolicy);
		
		// Only this default uses 0 as its third argument; the other six use 1, 1, 0, 0.
		VsanPolicySpec fullcloneDiskNpPolicy = new VsanPolicySpec(ViewPolicyTypes.FULL_CLONE_DISK_FLOATING.toString(), 1, 0, 0, 0);
		hardcodedVsanPolicies.put(fullcloneDiskNpPolicy.getName(), fullcloneDiskNpPolicy);
	}

	public static synchronized VsanPolicyUtil getInstance() {
		return instance;
	}

	/**
	 * Builds the new map completely before swapping the reference in. A null list yields an empty
	 * map, so every lookup falls back to defaults, and for duplicate names the later string wins.
	 * When debug is on and the set changed, every new entry is logged, not only the changed ones.
	 */
	public void processVsanSpecLdapUpdates(List<String> vsanPolicySpecLdapStrings) {
		Map<String, VsanPolicySpec> newPolicies = new HashMap<String, VsanPolicySpec>();
		if (vsanPolicySpecLdapStrings != null) {

			for (String vsanPolicyLdapS : vsanPolicySpecLdapStrings) {
				VsanPolicySpec spec = new VsanPolicySpec(vsanPolicyLdapS);
				newPolicies.put(spec.getName(), spec);
			}
			if (log.isDebugEnabled() && !newPolicies.equals(ldapVsanProfiles)) {
				for (Map.Entry<String, VsanPolicySpec> entry : newPolicies.entrySet()) {
					log.debug("VSAN policy: " + entry.getKey() + " is now updated to " + entry.getValue());
				}
			}
		}
		ldapVsanProfiles = newPolicies;
	}

	/**
	 * Returns null when neither map holds the name, for example OTHER with no LDAP entry.
	 */
	public VsanPolicySpec getPredefinedVsanPolicy(String policyName) {
		VsanPolicySpec spec = ldapVsanProfiles.get(policyName);
		if (spec == null) {
			spec = hardcodedVsanPolicies.get(policyName);
			if (spec == null) {
				log.debug("Could not find profile " + policyName + " in predefined policies.");
			}
		}
		return spec;
	}

	public List<ViewPolicyTypes> getViewPolicyTypesForFC(boolean isPersistent) {
		return Arrays.asList(ViewPolicyTypes.VM_HOME,
				isPersistent ? ViewPolicyTypes.FULL_CLONE_DISK : ViewPolicyTypes.FULL_CLONE_DISK_FLOATING);
	}

	/**
	 * Unlike the full-clone list, replica and persistent disk types are included whatever
	 * isPersistent is, giving four entries in a fixed-size list.
	 */
	public List<ViewPolicyTypes> getViewPolicyTypesForLC(boolean isPersistent) {
		return Arrays.asList(ViewPolicyTypes.VM_HOME,
				isPersistent ? ViewPolicyTypes.OS_DISK : ViewPolicyTypes.OS_DISK_FLOATING,
				ViewPolicyTypes.REPLICA_DISK,
				ViewPolicyTypes.PERSISTENT_DISK);
	}
}
