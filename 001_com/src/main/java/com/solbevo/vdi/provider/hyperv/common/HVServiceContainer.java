/*
 * Builds and holds one wired set of Hyper-V operation services, all sharing a single HVExecutors
 * instance. The constructor creates them in dependency order: the snapshot packer builder goes
 * into the packet decorator, the decorator into HVVMManagerSync, and that into HVVMManager.
 */
package com.solbevo.vdi.provider.hyperv.common;

import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVDelSnapshotPackerBuilder;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVPacketDecorator;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVPowerOperation;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVResourceInfoExtractor;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVSnapshotManager;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVVMManager;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVVMManagerSync;
import com.solbevo.vdi.provider.hyperv.hvoperations.impl.HVDelSnapshotPackerBuilder;
import com.solbevo.vdi.provider.hyperv.hvoperations.impl.HVPacketDecorator;
import com.solbevo.vdi.provider.hyperv.hvoperations.impl.HVPowerOperation;
import com.solbevo.vdi.provider.hyperv.hvoperations.impl.HVResourceInfoExtractor;
import com.solbevo.vdi.provider.hyperv.hvoperations.impl.HVSnapshotManager;
import com.solbevo.vdi.provider.hyperv.hvoperations.impl.HVVMManager;
import com.solbevo.vdi.provider.hyperv.hvoperations.impl.HVVMManagerSync;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;

import lombok.Getter;
import lombok.NonNull;

/**
 * Lombok generates a getter for every field, so callers obtain these shared services here instead
 * of constructing their own.
 */
@Getter
public class HVServiceContainer {
    private final IHVDelSnapshotPackerBuilder delSnapshotPackerBuilder;
    private final IHVPacketDecorator packetDecorator;
    private final IHVVMManagerSync vmInfo;
    private final IHVVMManager vmManager;
    private final IHVPowerOperation powerOperation;
    private final IHVSnapshotManager snapshotManager;
    private final IHVResourceInfoExtractor resourceOperation;
    private final IHVDelSnapshotPackerBuilder hvDelSnapshotPackerBuilder;
    private final HVExecutors executors;

    public HVServiceContainer(@NonNull HVExecutors executors) {
        this.executors = executors;
        // hvDelSnapshotPackerBuilder is the instance handed to the packet decorator;
        // delSnapshotPackerBuilder on the next line is a separate instance exposed through its own
        // getter.
        this.hvDelSnapshotPackerBuilder = new HVDelSnapshotPackerBuilder(executors);
        this.delSnapshotPackerBuilder = new HVDelSnapshotPackerBuilder(executors);
        this.packetDecorator = new HVPacketDecorator(hvDelSnapshotPackerBuilder, executors);
        // vmInfo has to be built after packetDecorator and before vmManager, which receives it.
        this.vmInfo = new HVVMManagerSync(packetDecorator);
        this.vmManager = new HVVMManager(executors, vmInfo);
        this.powerOperation = new HVPowerOperation(executors);
        this.snapshotManager = new HVSnapshotManager(executors);
        this.resourceOperation = new HVResourceInfoExtractor();
    }
}
