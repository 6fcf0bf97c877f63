package com.solbevo.vdi.common.admin;

import com.solbevo.vdi.mfwj.PropertyBag;

/**
 * A machine as the admin service reports it, read from its PropertyBag representation.
 */
public class AdminMachineInfo {

    private final String name;
    private final String dn;
    private final String dnsName;

    /**
     * Missing keys leave the fields null.
     */
    public AdminMachineInfo(final PropertyBag values) {
        name = values.get("name", null);
        dn = values.get("dn", null);
        dnsName = values.get("dns-name", null);
    }

    public String getName() {
        return name;
    }

    public String getDn() {
        return dn;
    }

    public String getDnsName() {
        return dnsName;
    }

    @Override
    public String toString() {
        return "AdminMachineInfo[" + name + ", " + dn + "]";
    }
}
