/*
 * Records certificate health field changes into a map, each under the configured prefix plus the
 * field name, with later calls for the same field replacing earlier values. No no-argument
 * constructor exists, so callers supply the prefix and map.
 */
package com.solbevo.vdi.vlsi.updateutil.vdi.health;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CertificateHealthDataUpdateUtil {

    private String prefix;
    private Map<String, Object> updates;

    /**
     * A null prefix becomes "" and a null map becomes a new private HashMap; a supplied map is
     * written into directly.
     */
    public CertificateHealthDataUpdateUtil(String prefix, Map<String, Object> updates) {
        this.prefix = (prefix == null)? "" : prefix;
        this.updates = (updates == null)? new HashMap<>() : updates;
    }

    /**
     * The boxed Boolean setters accept null and store it as the value.
     */
    public void setValid(Boolean valid)
    {
        updates.put(prefix+"valid", valid);
    }

    /**
     * The Calendar is stored by reference, so later mutation of it changes the recorded value.
     */
    public void setStartTime(Calendar startTime)
    {
        updates.put(prefix+"startTime", startTime);
    }

    public void setExpirationTime(Calendar expirationTime)
    {
        updates.put(prefix+"expirationTime", expirationTime);
    }

    public void setInvalidReason(String invalidReason)
    {

        updates.put(prefix+"invalidReason", invalidReason);
    }

    public void setConnectionServerCertificate(String certificate)
    {
        updates.put(prefix+"connectionServerCertificate", certificate);
    }

    public void setIgnoreSecureGatewayCertStatus(Boolean ignoreSecureGatewayCertStatus)
    {
        updates.put(prefix+"ignoreSecureGatewayCertStatus", ignoreSecureGatewayCertStatus);
    }

    public void setCertificateType(String certificateType)
    {
        updates.put(prefix+"certificateType", certificateType);
    }

    public void setManaged(Boolean managed)
    {
        updates.put(prefix+"managed", managed);
    }

}
