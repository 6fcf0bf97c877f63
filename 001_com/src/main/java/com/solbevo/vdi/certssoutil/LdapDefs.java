package com.solbevo.vdi.certssoutil;

import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;

/**
 * Names of the directory entries certificate single sign-on and its neighbours read.
 */
public final class LdapDefs {

    private LdapDefs() {
    }

    /**
     * @return the full DN of the common global properties (cn=common,ou=global,ou=properties in
     *         the local partition), lowercase as the directory change notifications name their
     *         targets
     */
    public static String getCommonDnFull() {
        return LdapPartitionUtil.getInstance().getCommonGlobalDNWithDcInLowercase(false);
    }
}
