package com.solbevo.daas.cloneprep.service;

import java.util.Map;

/**
 * Initialization of the AD service: engine settings by name (see PublicConfigKey).
 */
public class AdServiceInitSpec {
    public Map<String, String> initMap;
}
