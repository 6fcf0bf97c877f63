/*
 * Stores gateway configuration as the list of pae-NameValuePair values on a pae-propertyObject
 * entry under the global configuration base DN, keyed by CN. serialize and deserialize pass that
 * list straight through without parsing its entries. The constructor is private, so the only
 * instance is reached through the nested Factory.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.GatewayConfiguration;
import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class ADAMGatewayConfigManager extends AdamEntityManager<GatewayConfiguration> {

    private ADAMGatewayConfigManager() {
        super();
    }

    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-propertyObject");
    }

    @Override
    protected String getRootDir(VDIContext ctx) {
        return ctx.getGlobalConfigurationBaseDN();
    }

    @Override
    protected String getEntityId(GatewayConfiguration gc) {
        return gc.getCN();
    }

    @Override
    protected GatewayConfiguration deserialize(Attributes attributes)
            throws ADAMServerException {
        // Each value stays one raw string, and GatewayConfiguration receives the whole list.
        List<String> gatewaySettings = getListAttr(attributes, "pae-NameValuePair");
        return new GatewayConfiguration(gatewaySettings);
    }

    @Override
    protected Attributes serialize(GatewayConfiguration gc) {
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, "pae-NameValuePair",
                gc.getGatewaySettings());
        return attributes;
    }

    /**
     * Holds the instance, created eagerly when the class loads, and is the only way to reach this
     * manager from outside.
     */
    public static class Factory {
        private static ADAMGatewayConfigManager instance = new ADAMGatewayConfigManager();

        public static ADAMGatewayConfigManager getInstance() {
            return instance;
        }
    }

}
