package com.solbevo.daas.cloneprep.service;

import java.util.List;
import java.util.Map;

/**
 * Initialization of the vCenter clone prep service.
 */
public class ClonePrepServiceInitSpec {
    public String clientUUID;
    public List<VcConfig.VcConnectionSpec> vcConnectionSpecList;
    public Map<String, String> initMap;
    /** The client manages AD computer accounts itself. */
    public boolean outOfBandAdOperation;
    public String[] clientCipherSuites;
    public String[] clientSecureProtocols;
    public String clientPreferredProtocol;
}
