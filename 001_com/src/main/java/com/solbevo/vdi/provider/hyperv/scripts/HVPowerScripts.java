/*
 * Builds single-line PowerShell commands for SCVMM power operations on one VM identified by ID:
 * power on, guest shutdown, forced stop, soft reboot and hard reset. Each constant is a text block
 * joined into one line and filled with the escaped source VM ID by a matching static getter; the
 * script returns compressed JSON with success, message and jobIds. Every script rejects an empty
 * ID, looks up the VM on $global:VMMServer, decides from its Status whether to act, and turns any
 * thrown error into success=false. Apart from the soft reboot's shutdown, each action is submitted
 * asynchronously, so success means a job was accepted, not that the VM reached its target state.
 */
package com.solbevo.vdi.provider.hyperv.scripts;

import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;

import lombok.NonNull;

/**
 * HVPowerScripts holds generic PowerShell scripts related to VM power operations (power on / shutdown / reboot).
 */
public class HVPowerScripts {
    
    /**
     * A VM already Running or Starting returns success with no job and jobIds as an empty string.
     * Any other status gets an asynchronous start, and the script returns that job's ID and
     * status.
     */
    private static final String POWERON_VM_BY_ID = """
    try {
        Import-Module VirtualMachineManager -ErrorAction Stop;
        $vmId = '%s';
        if ([string]::IsNullOrWhiteSpace($vmId)) {
            throw 'VM ID parameter is null or empty'
        }
        $vm = Get-SCVirtualMachine -ID $vmId -VMMServer $global:VMMServer -ErrorAction Stop;
        if ($vm -eq $null) {
            throw ("VM with ID '$vmId' not found")
        }
        $status = $vm.Status.ToString();
        if ($status -ieq 'Running' -or $status -ieq 'Starting') {
            @{success=$true; message="VM with ID '$vmId' is already powered on"; jobIds=''} | ConvertTo-Json -Compress
        } else {
            $job = Start-SCVirtualMachine -VM $vm -RunAsynchronously;
            @{success=$true; message='PowerOn command sent'; jobIds=$job.ID; JobStatus=$job.Status.ToString();} | ConvertTo-Json -Compress
        }
    } catch {
        @{success=$false; message=$_.Exception.Message; jobIds=$null} | ConvertTo-Json -Compress
    }
    """.replace("\n", " ").trim();

    /**
     * PowerOff and PoweringOff count as already done, and the script then returns jobIds as null
     * rather than the empty string the power-on script uses, so callers must accept both.
     * Otherwise -Shutdown asks the guest operating system to shut down.
     */
    private static final String SOFT_SHUTDOWN_VM_BY_ID = """
    try {
        Import-Module VirtualMachineManager -ErrorAction Stop;
        $vmId = '%s';
        if ([string]::IsNullOrWhiteSpace($vmId)) {
            throw 'VM ID parameter is null or empty'
        }
        $vm = Get-SCVirtualMachine -ID $vmId -VMMServer $global:VMMServer -ErrorAction Stop;
        if ($vm -eq $null) {
            throw ("VM with ID '$vmId' not found")
        }
        $status = $vm.Status.ToString();
        if ($status -ieq 'PowerOff' -or $status -ieq 'PoweringOff') {
            @{success=$true; message="VM with ID '$vmId' is already shut down"; jobIds=$null} | ConvertTo-Json -Compress
        } else {
            $job = Stop-SCVirtualMachine -VM $vm -Shutdown -RunAsynchronously;
            @{success=$true; message='PowerOff command sent'; jobIds=$job.ID; JobStatus=$job.Status.ToString();} | ConvertTo-Json -Compress
        }
    } catch {
        @{success=$false; message=$_.Exception.Message; jobIds=$null} | ConvertTo-Json -Compress
    }
    """.replace("\n", " ").trim();

    /**
     * Same status check and JSON shape as the soft shutdown; the -Force switch replaces -Shutdown
     * on Stop-SCVirtualMachine.
     */
    private static final String FORCE_SHUTDOWN_VM_BY_ID = """
    try {
        Import-Module VirtualMachineManager -ErrorAction Stop;
        $vmId = '%s';
        if ([string]::IsNullOrWhiteSpace($vmId)) {
            throw 'VM ID parameter is null or empty'
        }
        $vm = Get-SCVirtualMachine -ID $vmId -VMMServer $global:VMMServer -ErrorAction Stop;
        if ($vm -eq $null) {
            throw ("VM with ID '$vmId' not found")
        }
        $status = $vm.Status.ToString();
        if ($status -ieq 'PowerOff' -or $status -ieq 'PoweringOff') {
            @{success=$true; message="VM with ID '$vmId' is already shut down"; jobIds=$null} | ConvertTo-Json -Compress
        } else {
            $job = Stop-SCVirtualMachine -VM $vm -Force -RunAsynchronously;
            @{success=$true; message='PowerOff command sent'; jobIds=$job.ID; JobStatus=$job.Status.ToString();} | ConvertTo-Json -Compress
        }
    } catch {
        @{success=$false; message=$_.Exception.Message; jobIds=$null} | ConvertTo-Json -Compress
    }
    """.replace("\n", " ").trim();

    /**
     * Only a Running VM is accepted. A guest shutdown is run to completion, the VM is read again,
     * and then a start job is submitted. The script returns as soon as the start job is submitted
     * and does not wait for it. jobIds is "stopId,startId", so callers must split on the comma to
     * track both jobs.
     */
    private static final String SOFT_REBOOT_VM_BY_ID = """
    try {
        Import-Module VirtualMachineManager -ErrorAction Stop;
        $vmId = '%s';
        if ([string]::IsNullOrWhiteSpace($vmId)) {
            throw 'VM ID parameter is null or empty'
        }
        $vm = Get-SCVirtualMachine -ID $vmId -VMMServer $global:VMMServer -ErrorAction Stop;
        if ($vm -eq $null) {
            throw ("VM with ID '$vmId' not found")
        }
        if ($vm.Status.ToString() -ine 'Running') {
            throw "VM with ID '$vmId' must be Running to soft reboot. Current state: $($vm.Status)."
        }
        Stop-SCVirtualMachine -VM $vm -Shutdown -JobVariable stopJob | Out-Null;
        if (-not $stopJob) {
            throw "Stop job not returned for VM ID '$vmId'."
        }
        $vm = Get-SCVirtualMachine -ID $vmId -VMMServer $global:VMMServer -ErrorAction Stop;
        if ($vm -eq $null) {
            throw "VM with ID '$vmId' not found after Stop job submission."
        }
        Start-SCVirtualMachine -VM $vm -RunAsynchronously -JobVariable startJob | Out-Null;
        if (-not $startJob) {
            throw "Start job not returned for VM ID '$vmId'."
        }
        @{
            success = $true;
            message = 'Soft reboot jobs submitted';
            jobIds = "$($stopJob.ID),$($startJob.ID)";
            vmId = $vmId;
        } | ConvertTo-Json -Compress
    } catch {
        @{success=$false; message=$_.Exception.Message; jobIds=$null} | ConvertTo-Json -Compress
    }
    """.replace("\n", " ").trim();

    /**
     * Accepts only a Running VM and resets it with Reset-SCVirtualMachine in one asynchronous job,
     * throwing when no job object comes back. vmName and vmStatus are taken from the same $vm
     * object used for the status check. On failure jobIds is null, as in the other scripts.
     */
    private static final String HARD_REBOOT_VM_BY_ID = """
    try {
        Import-Module VirtualMachineManager -ErrorAction Stop;
        $vmId = '%s';
        if ([string]::IsNullOrWhiteSpace($vmId)) {
            throw 'VM ID parameter is null or empty';
        }
        $vm = Get-SCVirtualMachine -ID $vmId -VMMServer $global:VMMServer -ErrorAction Stop;
        if ($vm -eq $null) {
            throw "VM with ID '$vmId' not found";
        }
        if ($vm.Status.ToString() -ine 'Running') {
            throw "VM is not running. Current status: $($vm.Status). Hard reboot can only be performed on a running VM.";
        }
        $job = Reset-SCVirtualMachine -VM $vm -RunAsynchronously;
        if (-not $job) {
            throw 'SCVMM did not return a job object for hard reboot.';
        }
        @{
            success = $true;
            message = 'Hard reboot job submitted successfully';
            jobIds = $job.ID.ToString();
            vmName = $vm.Name;
            vmStatus = $vm.Status.ToString();
        } | ConvertTo-Json -Compress
    } catch {
        @{
            success = $false;
            message = $_.Exception.Message;
            jobIds = $null;
        } | ConvertTo-Json -Compress
    }
    """.replace("\n", " ").trim();

    /**
     * Lombok throws NullPointerException for a null params. The escaped ID fills the single %s
     * placeholder, so the script text must contain no other unescaped percent sign.
     */
    public static String getPowerOnVmByIdScript(@NonNull HVOperationSpecs params) {
        String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        return String.format(POWERON_VM_BY_ID, esVmId);
    }

    /**
     * Uses the same escaping and formatting as the power-on getter; only the template differs.
     */
    public static String getSoftShutDownVmByIdScript(@NonNull HVOperationSpecs params) {
        String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        return String.format(SOFT_SHUTDOWN_VM_BY_ID, esVmId);
    }

    /**
     * Same formatting as the soft shutdown getter; only the switch passed to Stop-SCVirtualMachine
     * differs.
     */
    public static String getForceShutDownVmByIdScript(@NonNull HVOperationSpecs params) {
        String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        return String.format(FORCE_SHUTDOWN_VM_BY_ID, esVmId);
    }

    /**
     * The stop step has no -RunAsynchronously, so running the returned script lasts at least as
     * long as the guest takes to shut down, and only then is the start job submitted.
     */
    public static String getSoftRebootVmByIdScript(@NonNull HVOperationSpecs params) {
        String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        return String.format(SOFT_REBOOT_VM_BY_ID, esVmId);
    }

    /**
     * Escapes the ID and fills the hard reset script. A VM in any state other than Running yields
     * success=false in the JSON, not a Java exception.
     */
    public static String getHardRebootVmByIdScript(@NonNull HVOperationSpecs params) {
        String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        return String.format(HARD_REBOOT_VM_BY_ID, esVmId);
    }
}
