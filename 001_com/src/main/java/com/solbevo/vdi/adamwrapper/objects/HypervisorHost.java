/*
 * Holds a hypervisor host's id, the vcDN it belongs to, its path and the cache size in MB it
 * requires, and can be serialized.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.io.Serializable;

public class HypervisorHost implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int DEFAULT_CBRC_CACHE_SIZE = 0;
    private String cn = null;
    private String vcDN = null;
    private String hostPath = null;
    /**
     * Reset by every constructor, so this initializer only supplies the starting value before the
     * constructor body runs.
     */
    private int cbrcRequiredCacheSizeInMb = DEFAULT_CBRC_CACHE_SIZE;

    public HypervisorHost(String cn, String vcDN, String hostPath, int cbrcRequiredCacheSizeInMb) {
        this.cn = cn;
        this.vcDN = vcDN;
        this.hostPath = hostPath;
        this.cbrcRequiredCacheSizeInMb = cbrcRequiredCacheSizeInMb;
    }

    /**
     * Leaves vcDN null; setVcDN can fill it in later.
     */
    public HypervisorHost(String cn, String hostPath, int cbrcRequiredCacheSizeInMb) {
        this.cn = cn;
        this.hostPath = hostPath;
        this.cbrcRequiredCacheSizeInMb = cbrcRequiredCacheSizeInMb;
    }

    /**
     * Uses the default cache size of 0 MB and, like the three-argument form, leaves vcDN null.
     */
    public HypervisorHost(String cn, String hostPath) {
        this.cn = cn;
        this.hostPath = hostPath;
        this.cbrcRequiredCacheSizeInMb = DEFAULT_CBRC_CACHE_SIZE;
    }

    public String getId() {
        return this.cn;
    }

    public void setId(String id) {
        this.cn = id;
    }

    public String getVcDN() {
        return this.vcDN;
    }

    public void setVcDN(String vcDN) {
        this.vcDN = vcDN;
    }

    public String getHostPath() {
        return this.hostPath;
    }

    public void setHostPath(String hostPath) {
    }

    public int getCBRCRequiredCacheSize() {
        return this.cbrcRequiredCacheSizeInMb;
    }

    public void setCBRCRequiredCacheSize(int cbrcRequiredCacheSizeInMb) {
    }
}
