/*
 * Runnable that carries out one queued reconfiguration step for a machine, with the machine name
 * pushed on the NDC while it runs. For a deleted machine it sends an unregister message for the
 * normalized DN. Otherwise it clears the queue timestamp, sends a reconfigure message, then clears
 * the old partition DN.
 */
package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.logger.NDC;

public class ReconfigOperation implements Runnable {
    private MachineInformation machineInfo;
    private boolean isDeleted;

    public ReconfigOperation(MachineInformation info, boolean deleted) {
        machineInfo = info;
        isDeleted = deleted;
    }

    public void run() {
        // Put machine name in NDC context
        NDC.push(machineInfo.getName());
        try {
            if(isDeleted) {
                // Handle unmanaged machine deletions
                UnManagedMachineInformation.sendUnregisterMessage(machineInfo.getNormalizedItemDn());
            } else {
                synchronized (machineInfo) {
                    machineInfo.timeQueuedForReconfig = 0;
                }

                // Prefers the DN from before a partition move. For example, an old DN "ou=a" and a
                // normalized DN "ou=b" sends "ou=a".
                String unmanagedUnregisterDn = machineInfo.getOldPartitionItemDn() != null ?
                        machineInfo.getOldPartitionItemDn() :
                        machineInfo.getNormalizedItemDn();

                machineInfo.sendReconfigureMessage(unmanagedUnregisterDn);

                // Reset Old Partition value after use
                machineInfo.setOldPartitionItemDn(null);
            }
        } finally {
            // Remove the machine name from NDC
            NDC.pop();
        }
    }
}
