/*
 * Reads the API session timeout and console session timeout from the common configuration in LDAP
 * and returns them converted from minutes to seconds.
 */
package com.solbevo.vdi.vlsi.rest.config;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.GlobalSettingsCName;

public class RestApiLdapReader {
	private static final Logger logger = Logger.getLogger(RestApiLdapReader.class);

	private static final GlobalSettingsCName.GlobalSettingsInfoCName CNAME =
			new GlobalSettingsCName.GlobalSettingsInfoCName();
	private static final AttrDefn<Integer> API_SESSION_TIMEOUT_MINUTES =
			new AttrDefn<>(CNAME.generalData.viewAPISessionTimeoutMinutes.cname(), "pae-APISessionTimeout",
					LDAPAttrTransform.INT, 10);
	private static final AttrDefn<Integer> CONSOLE_SESSION_TIMEOUT_MINUTES =
			new AttrDefn<>(CNAME.generalData.consoleSessionTimeoutMinutes.cname(), "pae-ConsoleSessionTimeout",
					LDAPAttrTransform.INT, 30);

	public static int[] getTimeoutsFromLDAP() {
        // Try-with-resources closes the unpooled context on return and on exception; DAL
        // exceptions propagate to the caller.
        try(DefaultDALContext ctx = DefaultDALContext.getUnpooled()) {
			DALObjectStore store = LocalLDAPObjectStoreFactories.COMMON_CONFIG.createObjectStore(
				ctx, AttrDefn.asList(API_SESSION_TIMEOUT_MINUTES, CONSOLE_SESSION_TIMEOUT_MINUTES));
			DALObjectStore.DALPartialObject po = store.get(null);
			// Index 0 is the API session timeout and index 1 the console timeout, the order
			// RestApiConfig relies on; for example 30 minutes becomes 1800 seconds.
			int[] res = new int[2];
			res[0] = po.get(API_SESSION_TIMEOUT_MINUTES) * 60;
			res[1] = po.get(CONSOLE_SESSION_TIMEOUT_MINUTES) * 60;
			return res;
        }
	}
}
