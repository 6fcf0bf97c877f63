package com.solbevo.vdi.broker.filters;

import java.util.ArrayList;

/**
 * holds an array of default warned client versions
 * 
 */
class DefaultWarnedVersionList extends ArrayList{
    public DefaultWarnedVersionList(){
        super();
        // The only default warned version; setClientRestrictionPolicyMap may remove it only from
        // its own copy.
        this.add("5.5.0");
    }
}
