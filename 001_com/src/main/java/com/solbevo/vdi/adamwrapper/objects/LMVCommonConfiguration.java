/*
 * Holds two values for a common configuration entry, a pod GUID and a CPA flag, fixed in the
 * constructor, while getCN always returns "Common".
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.logger.Logger;

public class LMVCommonConfiguration {
    private static final Logger log = Logger.getLogger(LMVCommonConfiguration.class);
    private final boolean isCPAEnabled;
    private final String cn = "Common";
    private final String podGUID;

    public LMVCommonConfiguration(String podGUID, boolean isCPAEnabled) {
        this.podGUID = podGUID;
        this.isCPAEnabled = isCPAEnabled;
    }

    public String getCN() {
        return this.cn;
    }

    public String getPodGUID() {
        return this.podGUID;
    }

    public boolean isCPAEnabled() {
        return this.isCPAEnabled;
    }
}
