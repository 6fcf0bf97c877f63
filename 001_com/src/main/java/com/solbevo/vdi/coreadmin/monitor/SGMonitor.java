package com.solbevo.vdi.coreadmin.monitor;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Secure gateway health of one connection broker, read from the SGHealth tracker. The tracker
 * object id is the upper-cased broker name, as for CBMonitor.
 */
public class SGMonitor implements Monitor {

    private static final Logger log = Logger.getLogger(SGMonitor.class);

    public static final String SG_HEALTH_TRACKER_NAME = "SGHealth";

    /**
     * Tracker keys are the constant names themselves.
     */
    public enum TrackerAttributes {
        ATTR_PSG_STATE, // PCoIP secure gateway state, AVAILABLE when up
        ATTR_BSG_STATE, // Blast secure gateway state, AVAILABLE when up
        ATTR_SG_CERTIFICATE, // the gateway certificate, Base64 DER
        ATTR_SG_CERT_GENERATED_BY_KEYVAULT,
        ATTR_SG_CERT_VALIDATION_RESULT,
        ATTR_SG_CERT_INVALID_REASONS,
        ATTR_SG_CHAIN_INVALID_REASONS,
        ATTR_SG_CERT_ERROR_BITS,
        ATTR_SG_CERT_INFO_BITS,
        ATTR_SG_CHAIN_ERROR_BITS,
        ATTR_SG_CHAIN_INFO_BITS,
        ATTR_SG_CHAIN_POLICY_CODE,
        ATTR_SG_CERT_SELF_SIGNED,
        ATTR_SG_STRONG_CRYPTO_VALIDATION_ERROR
    }

    private static final TrackerInstance sgHealthTracker =
            TrackerManager.getInstance().getTrackerInstance(SG_HEALTH_TRACKER_NAME);

    private final String brokerName;

    private final String brokerTrackerId;

    public SGMonitor(String brokerName) {
        this.brokerName = brokerName;
        this.brokerTrackerId = brokerName.toUpperCase();
    }

    /**
     * @return the gateway certificate; null when the broker has none recorded
     * @throws CertificateException when the recorded value is not a certificate
     */
    public X509Certificate getX509Certificate() throws CertificateException {
        String encoded = getString(TrackerAttributes.ATTR_SG_CERTIFICATE);
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        byte[] der;
        try {
            der = Base64.getMimeDecoder().decode(encoded);
        } catch (IllegalArgumentException e) {
            throw new CertificateException("Gateway certificate of " + brokerName + " is not Base64", e);
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    public boolean isGeneratedByKeyVault() {
        return Boolean.parseBoolean(getString(TrackerAttributes.ATTR_SG_CERT_GENERATED_BY_KEYVAULT));
    }

    public String getValidationResult() {
        return getString(TrackerAttributes.ATTR_SG_CERT_VALIDATION_RESULT);
    }

    /**
     * Never null: an empty text when nothing is recorded.
     */
    public String getCertInvalidReasons() {
        String reasons = getString(TrackerAttributes.ATTR_SG_CERT_INVALID_REASONS);
        return reasons == null ? "" : reasons;
    }

    public String getChainInvalidReasons() {
        String reasons = getString(TrackerAttributes.ATTR_SG_CHAIN_INVALID_REASONS);
        return reasons == null ? "" : reasons;
    }

    public int getCertErrorBits() {
        return getInt(TrackerAttributes.ATTR_SG_CERT_ERROR_BITS);
    }

    public int getCertInfoBits() {
        return getInt(TrackerAttributes.ATTR_SG_CERT_INFO_BITS);
    }

    public int getChainErrorBits() {
        return getInt(TrackerAttributes.ATTR_SG_CHAIN_ERROR_BITS);
    }

    public int getChainInfoBits() {
        return getInt(TrackerAttributes.ATTR_SG_CHAIN_INFO_BITS);
    }

    public int getChainPolicyCode() {
        return getInt(TrackerAttributes.ATTR_SG_CHAIN_POLICY_CODE);
    }

    public boolean isSelfSigned() {
        return Boolean.parseBoolean(getString(TrackerAttributes.ATTR_SG_CERT_SELF_SIGNED));
    }

    public String getStrongCryptoValidationError() {
        return getString(TrackerAttributes.ATTR_SG_STRONG_CRYPTO_VALIDATION_ERROR);
    }

    public String getPsgState() {
        return getString(TrackerAttributes.ATTR_PSG_STATE);
    }

    public String getBsgState() {
        return getString(TrackerAttributes.ATTR_BSG_STATE);
    }

    @Override
    public PropertyBag toPropertyBag() {
        PropertyBag bag = new PropertyBag();
        bag.add("Name", brokerName);
        String psg = getPsgState();
        String bsg = getBsgState();
        bag.add(TrackerAttributes.ATTR_PSG_STATE.name(), psg == null ? UNKNOWN_VALUE : psg);
        bag.add(TrackerAttributes.ATTR_BSG_STATE.name(), bsg == null ? UNKNOWN_VALUE : bsg);
        return bag;
    }

    /**
     * Null when the broker has no SG health entry or the attribute is not set.
     */
    private String getString(TrackerAttributes attr) {
        TrackerObject tObject = sgHealthTracker.getTrackerObject(brokerTrackerId);
        if (tObject == null) {
            log.debug("Could not get secure gateway information for broker " + brokerTrackerId);
            return null;
        }
        return tObject.getString(attr.toString());
    }

    /**
     * 0 when the broker has no SG health entry or the attribute is not set.
     */
    private int getInt(TrackerAttributes attr) {
        TrackerObject tObject = sgHealthTracker.getTrackerObject(brokerTrackerId);
        if (tObject == null) {
            return 0;
        }
        Integer value = tObject.getInteger(attr.toString());
        return value == null ? 0 : value;
    }
}
