/*
 * Fixed list of six upper-case platform names; setClientRestrictionPolicyMap lowercases each one
 * to add default-warned entries for platforms missing from its input.
 */
package com.solbevo.vdi.broker.filters;

import java.util.ArrayList;

/**
 * holds an array of all client platforms
 * 
 *
 */
class ClientPlatformList extends ArrayList{
    public ClientPlatformList(){
        super();
        this.add("WINDOWS");
        this.add("MAC");
        this.add("LINUX");
        this.add("IOS");
        this.add("ANDROID");
        this.add("CHROME");        
    }
}
