package com.solbevo.horizon.sg.xpe.model;

import com.solbevo.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * A task on one VM; its result (the VM, a snapshot, the name matches) rides on the task.
 */
@SuperBuilder
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class VmTask extends XpeTask {
    private VmOperation vmOperation;
    private VirtualMachine virtualMachine;
    private Snapshots.Snapshot snapshot;
    private Snapshots snapshotsList;
    /** UUID of the parent VM a clone was made from. */
    private String parentVmUuid;
    /** Clone result lookups made so far. */
    private Integer cloneIterationCounter;
    private List<VmNameMatch> vmNameMatches;

    @Override
    public VmTask setId(String id) {
        super.setId(id);
        return this;
    }

    public VmTask setSnapshots(Snapshots snapshots) {
        this.snapshotsList = snapshots;
        return this;
    }

    public enum VmOperation {
        CLONE_VM,
        DEPLOY_VM,
        DELETE_VM,
        GET_VM,
        FIND_VMS_BY_NAME,
        POWER_ON,
        POWER_OFF,
        REBOOT,
        GUEST_SHUTDOWN,
        RESET_VM,
        UPDATE_VTPM,
        CREATE_SNAPSHOT,
        GET_SNAPSHOT,
        REVERT_SNAPSHOT,
        DELETE_SNAPSHOT,
        ADD_CATEGORY,
        REMOVE_CATEGORY,
        INSTALL_NGT,
        UNMOUNT_NGT,
        CREATE_GPU,
        DELETE_GPU
    }
}
