package com.solbevo.daas.cloneprep.cache;

/**
 * What the engine knows of a vCenter VM.
 */
public class CPVirtualMachine {
    private final String moid;
    private final String name;
    private final String host;
    private final String vgpuProfileId;

    public CPVirtualMachine(String moid, String name, String host, String vgpuProfileId) {
        this.moid = moid;
        this.name = name;
        this.host = host;
        this.vgpuProfileId = vgpuProfileId;
    }

    public String getMoid() {
        return moid;
    }

    public String getName() {
        return name;
    }

    /** Moid of the host the VM runs on. */
    public String getHost() {
        return host;
    }

    /** The vGPU profile of the VM; null when it has none. */
    public String getVgpuProfileId() {
        return vgpuProfileId;
    }
}
