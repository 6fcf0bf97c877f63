package com.solbevo.daas.cloneprep.service;

import java.util.Map;

/**
 * Advanced (extra) configuration set on a VM.
 */
public class AdvancedConfigurationSpec {
    public Map<String, String> configMap;
}
