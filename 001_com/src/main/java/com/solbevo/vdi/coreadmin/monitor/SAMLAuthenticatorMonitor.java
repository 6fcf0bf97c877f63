package com.solbevo.vdi.coreadmin.monitor;

/**
 * The attributes of the SamlAuthHealth tracker, one object per SAML authenticator.
 */
public class SAMLAuthenticatorMonitor {

    public static final String TRACKER_NAME = "SamlAuthHealth";

    public enum SAMLAuthenticatorState {
        OK,
        ERROR
    }

    /**
     * Tracker keys are the constant names.
     */
    public enum TrackerAttribute {
        STATE, // SAMLAuthenticatorState
        STATEDESCRIPTION, // why the state is ERROR
        LABEL,
        METADATAURL,
        CS_OBJECT_GUID, // object GUID of the reporting connection server
        CERTVALID, // true/false/UNKNOWN
        CERTTHUMBPRINTMATCHED,
        CERTSTARTS,
        CERTEXPIRES,
        CERTABOUTTOEXPIRE,
        CERTINVALIDREASONS
    }

    private SAMLAuthenticatorMonitor() {
    }
}
