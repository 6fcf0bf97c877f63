/*
 * Holds what an object exporter resolution returns. All six values are set once by the constructor
 * and never changed. Only the OXID, the string bindings and the IRemUnknown IPID have getters. The
 * security bindings, authentication hint and COM version appear only in toString.
 */
package com.solbevo.rpc.dcom;

import com.solbevo.rpc.epmap.OxidBindings;
import com.solbevo.rpc.ndr.Uuid;

import java.util.List;

/**
 * What ResolveOxid2 tells about an object exporter: where to reach it and the IPID of its
 * IRemUnknown.
 */
public class OxidInfo {

    private final long oxid;
    private final List<OxidBindings.StringBinding> stringBindings;
    private final List<OxidBindings.SecurityBinding> securityBindings;
    private final Uuid ipidRemUnknown;
    private final long authnHint;
    private final ComVersion comVersion;

    public OxidInfo(long oxid, List<OxidBindings.StringBinding> stringBindings,
            List<OxidBindings.SecurityBinding> securityBindings, Uuid ipidRemUnknown, long authnHint,
            ComVersion comVersion) {
        this.oxid = oxid;
        this.stringBindings = stringBindings;
        this.securityBindings = securityBindings;
        this.ipidRemUnknown = ipidRemUnknown;
        this.authnHint = authnHint;
        this.comVersion = comVersion;
    }

    public long getOxid() {
        return oxid;
    }

    /**
     * Returns the very list passed to the constructor, so later changes to that list show here.
     */
    public List<OxidBindings.StringBinding> getStringBindings() {
        return stringBindings;
    }

    public Uuid getIpidRemUnknown() {
        return ipidRemUnknown;
    }

    @Override
    public String toString() {
        // The OXID is left out of this text, though it has a getter.
        return String.format("OxidInfo [stringBindings=%s, securityBindings=%s, ipidRemUnknown=%s, authnHint=%d, comVersion=%s]",
                stringBindings, securityBindings, ipidRemUnknown, authnHint, comVersion);
    }
}
