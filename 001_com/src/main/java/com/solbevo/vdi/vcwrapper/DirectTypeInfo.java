/*
 * Fills the InventoryTraversal slots with property-set descriptors. Each String[] names a managed
 * object type at index 0, followed by the property paths to fetch for it. Each slot holds the
 * descriptors for the types its traversal meets. The VM and compute resource descriptors are
 * chosen once, from the desktop pool type passed to the constructor; all others are shared static
 * arrays. Slots built from the same descriptors share the same inner array objects, so editing one
 * descriptor affects every slot that holds it.
 */
package com.solbevo.vdi.vcwrapper;

import com.solbevo.vdi.adamwrapper.objects.DesktopPool;

public class DirectTypeInfo extends InventoryTraversal<String[][]> {
    protected static final String[] folder = new String[]{"Folder", "name", "parent", "childType"};
    protected static final String[] dc = new String[]{"Datacenter", "name", "parent"};
    protected String[] cr = null;
    private static final String[] crForStandard = new String[]{"ComputeResource", "name", "parent", "datastore", "network", "host"};
    /**
     * Holds the same entries as crForStandard, so the cluster property list has the same content
     * for every pool type.
     */
    private static final String[] crForSvi = new String[]{"ComputeResource", "name", "parent", "datastore", "network", "host"};
    protected static final String[] rp = new String[]{"ResourcePool", "name", "parent"};
    /**
     * Mixes config, summary.quickStats, summary.hardware and hardware paths so that one fetch
     * returns version, build, CPU and memory figures.
     */
    protected static final String[] host = new String[]{"HostSystem", "name", "parent", "config.product.version", "config.product.build", "summary.quickStats.overallCpuUsage", "summary.hardware.cpuMhz", "summary.hardware.numCpuCores", "summary.quickStats.overallMemoryUsage", "hardware.memorySize"};
    protected String[] vm = null;
    private static final String[] vmForIndividual = new String[]{"VirtualMachine", "name", "parent", "config.template", "guest.guestFullName", "guest.ipAddress", "guest.hostName", "guest.guestId", "config.guestFullName", "config.guestId", "config.extraConfig", "config.version", "summary.runtime.host", "config.createDate", "config.changeVersion"};
    private static final String[] vmForTransferServer = new String[]{"VirtualMachine", "name", "parent", "config.template", "guest.guestFullName", "guest.ipAddress", "guest.hostName", "guest.guestId", "config.guestFullName", "config.guestId", "config.extraConfig", "config.hardware.device", "config.createDate", "config.changeVersion"};
    private static final String[] vmForPool = new String[]{"VirtualMachine", "name", "parent", "config.template", "guest.guestId", "config.guestId", "config.version", "config.hardware", "config.createDate", "config.changeVersion"};
    /**
     * The bracketed key fetches only the extraConfig entry with that key, not the whole list.
     */
    private static final String[] vmForSvi = new String[]{"VirtualMachine", "name", "parent", "config.template", "guest.guestId", "config.guestId", "snapshot", "summary.runtime.host", "tag", "network", "config.extraConfig[\"guestinfo.cloneprep.clone.uuid\"]", "config.hardware", "config.createDate", "config.changeVersion"};
    protected static final String[] ds = new String[]{"Datastore", "summary.name", "summary", "host", "info", "capability"};
    protected static final String[] dsc = new String[]{"StoragePod", "name", "childEntity", "summary", "podStorageDrsEntry.storageDrsConfig.podConfig.enabled"};
    protected static final String[] stdnet = new String[]{"Network", "summary.name", "summary", "host", "vm"};
    protected static final String[] dvsnet = new String[]{"DistributedVirtualPortgroup", "summary.name", "key", "summary", "host", "vm", "config.type", "config.numPorts", "config.distributedVirtualSwitch"};
    protected static final String[] opaqueNet = new String[]{"OpaqueNetwork", "summary.name", "summary", "host", "vm", "parent"};

    /**
     * vm and cr must be set before the slot arrays, because several arrays embed them; assigning
     * them later would leave nulls inside those arrays.
     */
    public DirectTypeInfo(DesktopPool.Type poolType) {
        this.vm = this.getVmProperties(poolType);
        this.cr = this.getClusterProperties(poolType);
        // Each slot lists the starting type first, then the types its traversal can reach; for
        // example, the f2vm slot gets folder, dc and vm.
        this.f2allTraversal = new String[][]{folder, dc, this.cr, this.vm};
        this.f2fTraversal = new String[][]{folder};
        this.f2dfTraversal = new String[][]{folder};
        this.f2hfTraversal = new String[][]{folder, dc};
        this.f2vfTraversal = new String[][]{folder, dc};
        this.f2dcTraversal = new String[][]{folder, dc};
        this.f2crTraversal = new String[][]{folder, dc, this.cr};
        this.f2rpTraversal = new String[][]{folder, dc, this.cr};
        this.f2hostTraversal = new String[][]{folder, dc, this.cr};
        this.f2vmTraversal = new String[][]{folder, dc, this.vm};
        this.f2dsTraversal = new String[][]{folder, dc, this.cr};
        this.dc2allTraversal = new String[][]{dc, folder, this.cr};
        this.dc2fTraversal = new String[][]{dc, folder};
        this.dc2hfTraversal = new String[][]{dc, folder};
        this.dc2vfTraversal = new String[][]{dc, folder};
        this.dc2selfTraversal = new String[][]{dc};
        this.dc2crTraversal = new String[][]{dc, folder};
        this.dc2rpTraversal = new String[][]{dc, folder};
        this.dc2hostTraversal = new String[][]{dc, folder};
        this.dc2vmTraversal = new String[][]{dc, folder};
        this.dc2dsTraversal = new String[][]{dc, folder};
        // Networks are not in cr2all; they appear only in cr2net, which lists the standard
        // network, distributed portgroup and opaque network descriptors.
        this.cr2allTraversal = new String[][]{this.cr, rp, host, ds};
        this.cr2selfTraversal = new String[][]{this.cr};
        this.cr2rpTraversal = new String[][]{this.cr, rp};
        this.cr2hostTraversal = new String[][]{this.cr, host};
        this.cr2dsTraversal = new String[][]{this.cr, ds};
        this.cr2netTraversal = new String[][]{this.cr, stdnet, dvsnet, opaqueNet};
        this.rp2allTraversal = new String[][]{rp};
        this.rp2rpTraversal = new String[][]{rp};
        this.rp2selfTraversal = new String[][]{rp};
        this.host2selfTraversal = new String[][]{host};
        this.vm2selfTraversal = new String[][]{this.vm};
    }

    /**
     * Manual maps to vmForIndividual. Persistent, NonPersistent and the two OnRequestVc types map
     * to vmForPool. The five Svi types map to vmForSvi, and TransferServer maps to
     * vmForTransferServer. Every other type, including null, falls back to vmForIndividual.
     */
    private String[] getVmProperties(DesktopPool.Type poolType) {
        if (poolType == DesktopPool.Type.Manual) {
            return vmForIndividual;
        } else if (poolType != DesktopPool.Type.Persistent && poolType != DesktopPool.Type.NonPersistent && poolType != DesktopPool.Type.OnRequestVcPersistent && poolType != DesktopPool.Type.OnRequestVcNonPersistent) {
            if (poolType != DesktopPool.Type.SviPersistent && poolType != DesktopPool.Type.SviNonPersistent && poolType != DesktopPool.Type.OnRequestSviPersistent && poolType != DesktopPool.Type.OnRequestSviNonPersistent && poolType != DesktopPool.Type.TerminalServiceSviNonPersistent) {
                return poolType == DesktopPool.Type.TransferServer ? vmForTransferServer : vmForIndividual;
            } else {
                return vmForSvi;
            }
        } else {
            return vmForPool;
        }
    }

    /**
     * The same five Svi types as in getVmProperties select crForSvi; all others, including null,
     * select crForStandard.
     */
    private String[] getClusterProperties(DesktopPool.Type poolType) {
        return poolType != DesktopPool.Type.SviPersistent && poolType != DesktopPool.Type.SviNonPersistent && poolType != DesktopPool.Type.OnRequestSviPersistent && poolType != DesktopPool.Type.OnRequestSviNonPersistent && poolType != DesktopPool.Type.TerminalServiceSviNonPersistent ? crForStandard : crForSvi;
    }
}
