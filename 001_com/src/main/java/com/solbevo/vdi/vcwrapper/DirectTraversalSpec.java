/*
 * Builds the vim25 TraversalSpec objects that tell a property collector how to walk the inventory
 * from folders, datacenters, compute resources and resource pools. It fills the traversal slots
 * inherited from InventoryTraversal with arrays of these specs. Many slots share one array
 * instance; every folder slot, for example, points to the single Folder.childEntity spec. init can
 * take names so that specs select other specs by name and recurse. The no-argument constructor
 * passes nulls, giving one-hop specs with no nested selections.
 */
package com.solbevo.vdi.vcwrapper;

import com.solbevo.vim25hic.SelectionSpec;
import com.solbevo.vim25hic.TraversalSpec;

public class DirectTraversalSpec extends InventoryTraversal<SelectionSpec[]> {
    protected TraversalSpec dc2hf;
    protected TraversalSpec dc2vf;
    protected TraversalSpec cr2rp;
    protected TraversalSpec cr2host;
    protected TraversalSpec cr2ds;
    protected TraversalSpec ds2dsc;
    protected TraversalSpec cr2net;
    protected TraversalSpec rp2rp;
    protected TraversalSpec rp2va;
    protected SelectionSpec[] self;

    public DirectTraversalSpec() {
        // The empty array is used for the self slots: nothing beyond the starting object is
        // traversed.
        this.self = new SelectionSpec[0];
        this.init(null, null, null);
    }

    protected void init(String fRecursiveName, String rpRecrusiveName, String dscRecursiveName) {
        this.dc2vf = buildPropertyTraversalSpec("Datacenter", "vmFolder", false, fRecursiveName);
        this.dc2hf = buildPropertyTraversalSpec("Datacenter", "hostFolder", false, fRecursiveName);
        this.cr2rp = buildPropertyTraversalSpec("ComputeResource", "resourcePool", false, rpRecrusiveName);
        this.cr2host = buildPropertyTraversalSpec("ComputeResource", "host", false, null);
        this.cr2ds = buildPropertyTraversalSpec("ComputeResource", "datastore", false, dscRecursiveName);
        this.ds2dsc = buildPropertyTraversalSpec("Datastore", "parent", false, dscRecursiveName);
        // Giving this spec the name it also selects lets Datastore.parent be followed repeatedly;
        // cr2ds refers to it by the same name.
        this.ds2dsc.setName(dscRecursiveName);
        this.cr2net = buildPropertyTraversalSpec("ComputeResource", "network", false, null);
        this.rp2rp = buildPropertyTraversalSpec("ResourcePool", "resourcePool", false, rpRecrusiveName);
        // With the name set, rp2rp recurses through nested pools, and cr2rp and rp2va reach it by
        // that name.
        this.rp2rp.setName(rpRecrusiveName);
        this.rp2va = buildPropertyTraversalSpec("VirtualApp", "resourcePool", false, rpRecrusiveName);
        // With a null fRecursiveName this spec selects nothing further, so a folder walk stops
        // after one level of children.
        TraversalSpec f2all = buildPropertyTraversalSpec("Folder", "childEntity", false, fRecursiveName);
        this.f2allTraversal = new SelectionSpec[]{f2all};
        this.f2fTraversal = this.f2allTraversal;
        this.f2dfTraversal = this.f2allTraversal;
        this.f2hfTraversal = this.f2allTraversal;
        this.f2vfTraversal = this.f2allTraversal;
        this.f2dcTraversal = this.f2allTraversal;
        this.f2crTraversal = this.f2allTraversal;
        this.f2rpTraversal = this.f2allTraversal;
        this.f2hostTraversal = this.f2allTraversal;
        this.f2vmTraversal = this.f2allTraversal;
        this.f2dsTraversal = this.f2allTraversal;
        // A datacenter reaches both vmFolder and hostFolder. The compute resource, pool, host and
        // datastore slots go through hostFolder, while the VM slot goes through vmFolder.
        this.dc2allTraversal = new SelectionSpec[]{this.dc2vf, this.dc2hf};
        this.dc2fTraversal = this.dc2allTraversal;
        this.dc2hfTraversal = new SelectionSpec[]{this.dc2hf};
        this.dc2vfTraversal = new SelectionSpec[]{this.dc2vf};
        this.dc2selfTraversal = this.self;
        this.dc2crTraversal = this.dc2hfTraversal;
        this.dc2rpTraversal = this.dc2hfTraversal;
        this.dc2hostTraversal = this.dc2hfTraversal;
        this.dc2vmTraversal = this.dc2vfTraversal;
        this.dc2dsTraversal = this.dc2hfTraversal;
        // Covers resourcePool, host, datastore and network in one traversal.
        this.cr2allTraversal = new SelectionSpec[]{this.cr2rp, this.cr2host, this.cr2ds, this.cr2net};
        this.cr2selfTraversal = this.self;
        this.cr2rpTraversal = new SelectionSpec[]{this.cr2rp};
        this.cr2hostTraversal = new SelectionSpec[]{this.cr2host};
        this.cr2dsTraversal = new SelectionSpec[]{this.cr2ds};
        this.cr2netTraversal = new SelectionSpec[]{this.cr2net};
        this.rp2allTraversal = new SelectionSpec[]{this.rp2rp};
        this.rp2rpTraversal = this.rp2allTraversal;
        this.rp2selfTraversal = this.self;
        this.host2selfTraversal = this.self;
        this.vm2selfTraversal = this.self;
    }

    /**
     * When name is non-null, the select set gets one SelectionSpec that refers to that name; with
     * null, the select set is left as created. The spec's own name is not set here.
     */
    protected static TraversalSpec buildPropertyTraversalSpec(String type, String path, boolean skip, String name) {
        TraversalSpec spec = new TraversalSpec();
        spec.setType(type);
        spec.setPath(path);
        spec.setSkip(skip);
        if (name != null) {
            spec.getSelectSet().add(new SelectionSpec());
            spec.getSelectSet().get(0).setName(name);
        }

        return spec;
    }
}
