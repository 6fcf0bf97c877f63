package com.solbevo.vdi.policylib;

import java.util.Map;

/**
 * A set of policy values.
 */
public abstract class Policy {

    /**
     * @return the values by XML API name
     */
    public abstract Map<String, Object> toMap();
}
