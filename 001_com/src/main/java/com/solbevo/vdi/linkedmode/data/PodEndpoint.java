package com.solbevo.vdi.linkedmode.data;

import com.solbevo.vdi.commonutils.Thumbprint;

/**
 * An endpoint (connection server) of a pod, reachable by VIPA at its URL. Its id is unique across
 * the federation: the pod id and the endpoint's own name joined by
 * {@link #ID_SEPARATOR}.
 */
public class PodEndpoint {

    /**
     * Joins the pod id and the endpoint name in an endpoint id; pod ids never contain it.
     */
    public static final String ID_SEPARATOR = ":";

    private final String cn;
    private final String podId;
    private final String id;
    private final String url;
    private final Thumbprint[] sslTrustAnchor;
    private final String[] samlTrustAnchor;
    private final boolean disabled;
    private final float weight;

    /**
     * @param cn name of the endpoint within its pod
     * @param podId id of the pod
     * @param url the VIPA URL of the endpoint
     * @param sslTrustAnchor thumbprints of the endpoint's SSL certificates, or null
     * @param samlTrustAnchor the endpoint's SAML trust anchors, or null
     * @param disabled true when the endpoint must not be contacted
     * @param weight relative share of requests the endpoint takes
     */
    public PodEndpoint(String cn, String podId, String url, Thumbprint[] sslTrustAnchor, String[] samlTrustAnchor,
                       boolean disabled, float weight) {
        this.cn = cn;
        this.podId = podId;
        this.id = buildPodEndpointId(podId, cn);
        this.url = url;
        this.sslTrustAnchor = sslTrustAnchor;
        this.samlTrustAnchor = samlTrustAnchor;
        this.disabled = disabled;
        this.weight = weight;
    }

    /**
     * @return the federation-wide id of the endpoint with name cn in the given pod
     */
    public static String buildPodEndpointId(String podId, String cn) {
        return podId + ID_SEPARATOR + cn;
    }

    /**
     * @return the pod part of an endpoint id, or null when the id has none
     */
    public static String getPodIdFromEndpointId(String podEndpointId) {
        if (podEndpointId == null) {
            return null;
        }
        int pos = podEndpointId.indexOf(ID_SEPARATOR);
        return pos < 0 ? null : podEndpointId.substring(0, pos);
    }

    public String getId() {
        return id;
    }

    /**
     * @return the endpoint's name within its pod
     */
    public String getCn() {
        return cn;
    }

    public String getPodId() {
        return podId;
    }

    public String getURL() {
        return url;
    }

    public Thumbprint[] getSSLTrustAnchor() {
        return sslTrustAnchor;
    }

    public String[] getSAMLTrustAnchor() {
        return samlTrustAnchor;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public float getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return "PodEndpoint [id=" + id + ", url=" + url + ", disabled=" + disabled + ", weight=" + weight + "]";
    }
}
