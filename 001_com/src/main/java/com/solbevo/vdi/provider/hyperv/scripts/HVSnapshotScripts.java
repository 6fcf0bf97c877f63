package com.solbevo.vdi.provider.hyperv.scripts;

import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;

import lombok.NonNull;

/**
 * Class to create PowerShell scripts related to snapshot management.
 */
public class HVSnapshotScripts {
	/**
	 * Script to create a checkpoint for a VM given its ID.
	 * Parameters: 1. VM ID; 2. snapshot name.
	 * Returns JSON with the job ID and the ID of the new checkpoint.
	 */
	private static final String CREATE_SNAPSHOT_BY_VM_ID =
        """
        try {
            Import-Module VirtualMachineManager -ErrorAction Stop;
            $vmId = '%1$s';
            $snapshotName = '%2$s';
            $vm = Get-SCVirtualMachine -ID $vmId -VMMServer $global:VMMServer -ErrorAction Stop;
            if ($null -eq $vm) {
                throw ("VM with ID '$vmId' not found");
            }
            $checkpoint = New-SCVMCheckpoint -VM $vm -Name $snapshotName -JobVariable CreateSnapshotJob -RunAsynchronously -ErrorAction Stop;
            if ($null -eq $checkpoint) {
                throw ("New-SCVMCheckpoint returned null. Snapshot creation may have failed.");
            }
            if ($null -eq $CreateSnapshotJob -or @($CreateSnapshotJob).Count -eq 0 -or $null -eq @($CreateSnapshotJob)[0]) {
                throw ("CreateSnapshotJob is null or contains no valid job object.");
            }
            $jobIds = @($CreateSnapshotJob)[0].ID;
            @{success=$true; message='Snapshot created successfully'; jobIds=$jobIds; vmId=$vmId; snapshotName=$snapshotName; targetId=$checkpoint.ID} | ConvertTo-Json -Compress;
        } catch {
            @{success=$false; message=$_.Exception.Message; jobIds=$null; vmId=$vmId; snapshotName=$snapshotName} | ConvertTo-Json -Compress
        }
        """.replace("\n", " ").trim();


    /**
     * Script to revert a VM to a checkpoint given the VM ID and the checkpoint ID.
     * Parameters: 1. VM ID; 2. checkpoint ID.
     * Returns JSON with the job ID of the asynchronous restore, or '' if none was returned.
     */
    private static final String REVERT_TO_SNAPSHOT_BY_ID =
        """
        try {
            Import-Module VirtualMachineManager -ErrorAction Stop;
            $vmId = '%s';
            $snapshotId = '%s';
            $vm = Get-SCVirtualMachine -ID $vmId -VMMServer $global:VMMServer -ErrorAction Stop;
            if (-not $vm) {
                throw ("VM with ID '$vmId' not found");
            }
            $checkpoint = Get-SCVMCheckpoint -VM $vm | Where-Object { $_.ID -eq $snapshotId };
            if (-not $checkpoint) {
                throw ("Checkpoint with ID '$snapshotId' not found for VM with ID '$vmId'");
            }
            $task = Restore-SCVMCheckpoint -VMCheckpoint $checkpoint -RunAsynchronously -JobVariable RevertToSnapShotJob;
            if ($null -eq $task) {
                throw ("Restore-SCVMCheckpoint returned null. Revert may have failed.");
            }
            $jobIds = if ($RevertToSnapShotJob -and $RevertToSnapShotJob[0] -and $RevertToSnapShotJob[0].ID) { $RevertToSnapShotJob[0].ID} else { '' };
            @{success=$true; message='Revert snapshot started'; jobIds=$jobIds; vmId=$vmId; snapshotId=$snapshotId;} | ConvertTo-Json -Compress;
        } catch {
            @{success=$false; message=$_.Exception.Message; jobIds=$null; jobStatus='Failed'; vmId=$vmId; snapshotId=$snapshotId} | ConvertTo-Json -Compress
        }
        """.replace("\n", " ").trim();

    /**
     * Script to delete a checkpoint given its ID.
     * The checkpoint is looked up among all checkpoints known to the SCVMM server,
     * then removed asynchronously. Fails if the checkpoint is not found or no job is returned.
     */
    private static final String DELETE_ONE_SNAPSHOT_BY_ID =
        """
        try {
            Import-Module VirtualMachineManager -ErrorAction Stop;
            $checkpointId = '%1$s';
            $checkpoint = Get-SCVMCheckpoint -VMMServer $global:VMMServer | Where-Object { $_.ID -eq $checkpointId };
            if ($checkpoint -eq $null) {
                throw "Checkpoint with ID '$checkpointId' does not exist or already deleted";
            }
            Remove-SCVMCheckpoint -VMCheckpoint $checkpoint -RunAsynchronously -JobVariable 'deleteJob' | Out-Null;
            if (-not $deleteJob) {
                throw 'SCVMM did not return a job object for checkpoint deletion';
            }
            @{success=$true; message='Delete checkpoint command sent'; jobIds=$deleteJob.ID; JobStatus=$deleteJob.Status.ToString();} | ConvertTo-Json -Compress
        } catch {
            @{success=$false; message=$_.Exception.Message; jobIds=$null} | ConvertTo-Json -Compress
        }
        """.replace("\n", " ").trim();

    /**
     * Get the checkpoints of the VM specified by its instance ID.
     *
     * This script returns a 'payload' JSON array with the ID and name of each checkpoint,
     * which is empty if the VM has no checkpoints.
     */
    private static final String GET_SNAPSHOTS_BY_VM_ID =
        """
        try {
            Import-Module VirtualMachineManager -ErrorAction Stop;
            $vmId = '%s';
            if ([string]::IsNullOrWhiteSpace($vmId)) {
                throw 'VM ID parameter is null or empty'
            }
            $vm = Get-SCVirtualMachine -ID $vmId -VMMServer $global:VMMServer -ErrorAction Stop;
            if ($vm -eq $null) {
                @{success=$false; message="VM with ID '$vmId' not found"; error="VM not found"} | ConvertTo-Json -Compress
            } else {
                $checkpoints = @($vm | Get-SCVMCheckpoint | ForEach-Object { @{ id = $_.ID.ToString(); name = $_.Name } });
                if ($checkpoints.Count -eq 0) {
                    @{success=$true; payload=@(); count=0; vmId=$vmId; vmName=$vm.Name; message='No checkpoints found'} | ConvertTo-Json -Depth 2 -Compress
                } else {
                    @{success=$true; payload=$checkpoints; count=$checkpoints.Count; vmId=$vmId; vmName=$vm.Name} | ConvertTo-Json -Depth 2 -Compress
                }
            }
        } catch {
            @{success=$false; message=$_.Exception.Message; error=$_.ToString()} | ConvertTo-Json -Compress
        }
        """.replace("\n", " ").trim();

    /**
     * Create a script for creating a snapshot given a VM specified by its instance ID.
     * USE GUID AS INPUT.
     */
    public static String getCreateSnapshotByVmIdScript(@NonNull final HVOperationSpecs params) {
        final String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        final String esSnapshotName = HVCommon.getEscapedString(params.getSnapshotName());
        // The template uses explicit indexes %1$s and %2$s, but the order is still VM ID then
        // snapshot name. The checkpoint is created with -RunAsynchronously, so success only means
        // a job was started. jobIds holds the ID of the first job in CreateSnapshotJob and
        // targetId holds the new checkpoint's ID, while failures report jobIds=null.
        return String.format(CREATE_SNAPSHOT_BY_VM_ID, esVmId, esSnapshotName);
    }

    /**
     * Create a script for reverting a snapshot given a VM and snapshot specified by their instance IDs
     */
    public static String getRevertToSnapshotByIdScript(@NonNull final HVOperationSpecs params) {
        // Get the identity for the snapshot to revert to.
        final String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        final String esSnapshotId = HVCommon.getEscapedString(params.getSnapshotId());
        // Only the given VM's checkpoints are searched, so a checkpoint ID that belongs to another
        // VM is reported as not found. jobIds is '' when no job ID was returned, and success means
        // the restore was started, not finished.
        return String.format(REVERT_TO_SNAPSHOT_BY_ID, esVmId, esSnapshotId);
    }

    /**
     * Create a script to delete a checkpoint using its ID rather than its name
     */
    public static String getDeleteOneSnapshotByIdScript(@NonNull final HVOperationSpecs params) {
        // Get the snapshot ID.
        final String esCheckpointId = HVCommon.getEscapedString(params.getSnapshotId());
        // The checkpoint is searched among all checkpoints on the SCVMM server rather than one
        // VM's, so no VM ID is needed. An already-deleted checkpoint gives success=false.
        // JobStatus is the job's status at the moment the command was sent.
        return String.format(DELETE_ONE_SNAPSHOT_BY_ID, esCheckpointId);
    }

    /**
     * Create a script to get the snapshot IDs given a VM instance ID
     */
    public static String getSnapshotsFromVmId(@NonNull final HVOperationSpecs params) {
        final String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        // A blank or whitespace-only VM ID is rejected by the script itself with success=false.
        // Wrapping the checkpoints in @() keeps a single checkpoint as an array, so payload is
        // always a JSON array. Without it, one checkpoint would give count 2, the key count of its
        // id/name hashtable. ConvertTo-Json truncates beyond -Depth 2, so entries that gain nested
        // values would need a larger depth.
        return String.format(GET_SNAPSHOTS_BY_VM_ID, esVmId);
    }
}
