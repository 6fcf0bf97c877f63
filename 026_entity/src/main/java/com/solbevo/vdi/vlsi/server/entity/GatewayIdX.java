/*
 * A plain LocalEntityIdX of type "Gateway", built from an internal-id string or copied from
 * another GatewayId.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayId;

public class GatewayIdX extends LocalEntityIdX implements GatewayId {

    public GatewayIdX(GatewayId entityId) {
        super(entityId);
    }

    public GatewayIdX(String internalId) {
        super(internalId);
    }

    @Override
    protected String getEntityType() {
        return "Gateway";
    }

}
