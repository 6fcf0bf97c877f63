/*
 * Converts between View API entity ids and LDAP DNs for desktops, farms and applications, and adds
 * derived entries to attribute maps. The get*Dn methods wrap an id in the matching id type and
 * look up the DN from its internal id. getViewApiId and the add*EntityId methods go the other way,
 * taking the name part of a DN and building the id from it. Loading the class also calls
 * LdapContextManager.getInstance.
 */
package com.solbevo.vdi.broker.rcx;

import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.rcx.api.RcxLaunchContext3;
import com.solbevo.vdi.vlsi.binding.impl.vdi.entity.ApplicationIdImpl;
import com.solbevo.vdi.vlsi.binding.impl.vdi.entity.DesktopIdImpl;
import com.solbevo.vdi.vlsi.binding.impl.vdi.entity.FarmIdImpl;
import com.solbevo.vdi.vlsi.server.entity.ApplicationIdX;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;

import java.util.Map;

public class RcxViewApiUtils {
    static {
        Logger.getLogger(RcxViewApiUtils.class);
        LdapContextManager.getInstance();
    }

    public static boolean isFarmId(String id) {
        // These prefix checks are case-sensitive, and a null id throws NullPointerException.
        return id.startsWith("Farm");
    }

    public static boolean isDesktopId(String id) {
        return id.startsWith("Desktop");
    }

    public static String getDesktopDn(String id) {
        DesktopIdX desktopId = new DesktopIdX(new DesktopIdImpl(id));
        return LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.getDN(desktopId.getInternalId());
    }

    public static String getFarmDn(String id) {
        FarmIdX farmId = new FarmIdX(new FarmIdImpl(id));
        return LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId());
    }

    public static String getApplicationDn(String id) {
        ApplicationIdX applicationId = new ApplicationIdX(new ApplicationIdImpl(id));
        return LocalLDAPObjectStoreFactories.APPLICATION.getDN(applicationId.getInternalId());
    }

    /**
     * The flag alone chooses between the application and desktop id types, and there is no farm
     * case.
     */
    public static String getViewApiId(String dn, boolean isApplication) {
        if (isApplication) {
            ApplicationIdX applicationId = new ApplicationIdX(Util.nameFromDn(dn));
            return applicationId.getId();
        } else {
            DesktopIdX desktopId = new DesktopIdX(Util.nameFromDn(dn));
            return desktopId.getId();
        }
    }

    /**
     * Reads appDN, stores the desktop id under ViewAPIEntityId, and returns the same map it was
     * given after changing it.
     */
    public static Map addDesktopEntityId(Map attributes) {
        String value = (String) attributes.get("appDN");
        String name = Util.nameFromDn(value);
        value = (new DesktopIdX(name)).getId();
        attributes.put("ViewAPIEntityId", value);
        return attributes;
    }

    /**
     * Same as addDesktopEntityId, but it reads serverGroup and builds a farm id.
     */
    public static Map addFarmEntityId(Map attributes) {
        String value = (String) attributes.get("serverGroup");
        String name = Util.nameFromDn(value);
        value = (new FarmIdX(name)).getId();
        attributes.put("ViewAPIEntityId", value);
        return attributes;
    }

    public static Map addSessionType(Map attributes) {
        // SESSIONTYPE is always set to APPLICATION, overwriting any value already in the map.
        attributes.put("SESSIONTYPE", RcxLaunchContext3.SessionType.APPLICATION.name());
        return attributes;
    }
}
