package com.solbevo.daas.cloneprep.service;

import java.util.Map;

/**
 * A provider policy applied to a clone.
 */
public class VmPolicySpec {
    public String policyName;
    public String policyMoId;
    public Map<String, String> additionalData;
}
