/*
 * Maps the stat names that gateways report to the GWMonitor tracker attributes under which
 * GWHealth stores their counts. fromAttributeName lowercases the name before matching, so
 * "STAT-BLAST" and "stat-blast" give the same constant, and an unknown name raises
 * InvalidGatewayAttributeException, which the caller logs before skipping that stat. Each constant
 * holds exactly one tracker attribute.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.coreadmin.monitor.GWMonitor.TrackerAttributes;

enum GatewayStats {
    ACTIVE(TrackerAttributes.ATTR_GW_NO_OF_ACTIVE_CONNECTIONS),
    PCOIP(TrackerAttributes.ATTR_GW_NO_OF_PCOIP_CONNECTIONS),
    BLAST(TrackerAttributes.ATTR_GW_NO_OF_BLAST_CONNECTIONS),
    UNRECOGNIZED_BLAST_REQUESTS(TrackerAttributes.ATTR_GW_NO_OF_UNRECOGNIZED_BLAST_REQUESTS),
    UNRECOGNIZED_PCOIP_REQUESTS(TrackerAttributes.ATTR_GW_NO_OF_UNRECOGNIZED_PCOIP_REQUESTS),
    UNRECOGNIZED_TUNNEL_REQUESTS(TrackerAttributes.ATTR_GW_NO_OF_UNRECOGNIZED_TUNNEL_REQUESTS),
    UNRECOGNIZED_XMLAPI_REQUESTS(TrackerAttributes.ATTR_GW_NO_OF_UNRECOGNIZED_XMLAPI_REQUESTS);

    private TrackerAttributes attr; //NOSONAR

    GatewayStats(TrackerAttributes attr) {
        this.attr = attr;
    }

    public final TrackerAttributes getAttr() {
        return attr;
    }

    /**
     * Maps a gateway health stat name to its enum constant.
     * @param gwAttr the stat name reported by the gateway
     * @return the matching gateway stat
     * @throws InvalidGatewayAttributeException if the name is not known
     */
    public static GatewayStats fromAttributeName(final String gwAttr) throws InvalidGatewayAttributeException {
        // A null name throws NullPointerException from toLowerCase rather than the checked
        // exception.
        switch(gwAttr.toLowerCase()) {
            case "stat-active":
                return ACTIVE;
            case "stat-pcoip":
                return PCOIP;
            case "stat-blast":
                return BLAST;
            case "stat-blast-unrecs-60":
                return UNRECOGNIZED_BLAST_REQUESTS;
            case "stat-pcoip-unrecs-60":
                return UNRECOGNIZED_PCOIP_REQUESTS;
            case "stat-xmlapi-unrecs-60":
                return UNRECOGNIZED_XMLAPI_REQUESTS;
            case "stat-tunnel-unrecs-60":
                return UNRECOGNIZED_TUNNEL_REQUESTS;
            default:
                throw new InvalidGatewayAttributeException();
        }
    }
}
