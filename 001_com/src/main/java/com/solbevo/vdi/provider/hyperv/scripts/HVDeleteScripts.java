/*
 * Builds single-line PowerShell commands for SCVMM that delete a virtual machine or a VM template
 * by ID, and report the outcome as compressed JSON with success, message and jobIds keys. Each
 * script is a text block joined into one line by replacing newlines with spaces, so its statements
 * rely on semicolons and braces to stay valid once joined. The public methods escape the ID from
 * HVOperationSpecs and substitute it with String.format. Both scripts use $global:VMMServer, and
 * the template script also uses $global:HVCred, so the session must set them before running either
 * script.
 */
package com.solbevo.vdi.provider.hyperv.scripts;

import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;

import lombok.NonNull;

/**
 * Stateless holder of script constants and static builders; nothing here is instantiated or
 * mutated.
 */
public class HVDeleteScripts {
    
    /**
     * Refuses deletion unless StatusString is PowerOff or Stopped, compared case-insensitively,
     * and a missing or empty status also throws. Removal runs asynchronously with the job captured
     * through -JobVariable, so success means only that SCVMM accepted the job, whose ID and status
     * are returned. Lookup and removal errors fall into the catch and yield success=false with the
     * exception message. The ID enters through the positional %1$s, so any literal percent sign
     * added to this script must be written as %% for String.format.
     */
    private static final String DELETE_VM_BY_ID = """
    try {
        Import-Module VirtualMachineManager -ErrorAction Stop;
        $vmId = '%1$s';
        $vm = Get-SCVirtualMachine -ID $vmId -VMMServer $global:VMMServer -ErrorAction Stop;
        if ($vm -eq $null) {
            throw 'VM does not exist or already deleted';
        }
        $status = $vm.StatusString;
        if (-not $status -or ( ($status -ine 'PowerOff') -and ($status -ine 'Stopped') )) {
            throw ("Power off the machine first. Current status: $status");
        }
        Remove-SCVirtualMachine -VM $vm -RunAsynchronously -JobVariable 'deleteJob' | Out-Null;
        if (-not $deleteJob) {
            throw 'SCVMM did not return a job object for VM deletion';
        }
        @{success=$true; message='Delete command sent'; jobIds=$deleteJob.ID; JobStatus=$deleteJob.Status.ToString();} | ConvertTo-Json -Compress
    } catch {
        @{success=$false; message=$_.Exception.Message; jobIds=$null} | ConvertTo-Json -Compress
    }
    """.replace("\n", " ").trim();

    // Deletes a library template by ID. If the template still has an underlying disk folder on the VMM
    // library share, start a background job that maps a temporary PS drive using provided credentials
    // and removes that folder. The main script returns immediately after submitting the job.
    private static final String DELETE_TEMPLATE_BY_ID = """
    try {
        Import-Module VirtualMachineManager -ErrorAction Stop;
        $templateId = '%1$s';
        if ([string]::IsNullOrWhiteSpace($templateId)) {
            throw 'Template ID parameter is null or empty';
        }
        $template = Get-SCVMTemplate -VMMServer $global:VMMServer | Where-Object { $_.ID -eq $templateId };
         if ($template -eq $null) {
            @{success=$false; message='Template does not exist or already deleted'; jobIds=$null; errorCode='RESOURCE_NOT_FOUND'} | ConvertTo-Json -Compress
            return;
        }
        $parentFolder = $null;
        if ($template.VirtualHardDisks -and @($template.VirtualHardDisks).Count -gt 0) {
            $path = $template.VirtualHardDisks[0].Location;
            if (-not [string]::IsNullOrWhiteSpace($path)) {
                $parentFolder = Split-Path $path -Parent;
                $rootPath = [System.IO.Path]::GetPathRoot($parentFolder);
                $prefix = $parentFolder.TrimEnd('\\') + '\\';
                $sharedUse = @(Get-SCVMTemplate -VMMServer $global:VMMServer | Where-Object { $_.ID -ne $template.ID } | ForEach-Object { $_.VirtualHardDisks } | Where-Object { $_.Location -and $_.Location.StartsWith($prefix, [System.StringComparison]::OrdinalIgnoreCase) });
                if ([string]::IsNullOrWhiteSpace($rootPath) -or ($parentFolder.TrimEnd('\\') -ieq $rootPath.TrimEnd('\\')) -or ($sharedUse.Count -gt 0)) {
                    $parentFolder = $null;
                }
            }
        }
        $templateName = $template.Name;
        Remove-SCVMTemplate -VMTemplate $template -ErrorAction Stop | Out-Null;
        $message = "Template '$templateName' deleted";
        if (-not [string]::IsNullOrWhiteSpace($parentFolder)) {
            try {
                $shareRoot = [System.IO.Path]::GetPathRoot($parentFolder);
                Start-Job -ArgumentList $parentFolder, $shareRoot, $global:HVCred -ScriptBlock {
                    param($f, $root, $cred)
                    New-PSDrive -Name 'VMMDEL' -PSProvider FileSystem -Root $root -Credential $cred -ErrorAction Stop | Out-Null;
                    try {
                        Remove-Item -LiteralPath $f -Recurse -Force -ErrorAction Stop;
                    } finally {
                        Remove-PSDrive -Name 'VMMDEL' -Force -ErrorAction SilentlyContinue;
                    }
                } | Out-Null;
                $message = "Template '$templateName' deleted , Deleting folder '$parentFolder'";
            } catch {
                $message = "Template '$templateName' deleted; failed to start background folder deletion: " + $_.Exception.Message;
            }
        }
        @{success=$true; message=$message; jobIds=''} | ConvertTo-Json -Compress
    } catch {
        @{success=$false; message=$_.Exception.Message; jobIds=$null} | ConvertTo-Json -Compress
    }
    """.replace("\n", " ").trim();
    
    /**
     * Lombok rejects a null params with NullPointerException before any formatting; the source VM
     * ID is escaped before being placed inside the single-quoted PowerShell literal.
     */
    public static String getDeleteVmByIdScript(@NonNull HVOperationSpecs params) {
        // Only allow delete when the VM is already powered off / stopped.
        String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        return String.format(DELETE_VM_BY_ID, esVmId);
    }
    
    /**
     * Takes the template ID from the same sourceVmId field used for VMs. An unknown template
     * returns success=false with errorCode RESOURCE_NOT_FOUND instead of throwing. Cleanup uses
     * the parent folder of the first virtual disk: for \\lib\share\T1\d.vhdx the folder is
     * \\lib\share\T1 and the root is \\lib\share. The folder is dropped when it has no root,
     * equals the root, or holds a disk of another template. A Java '\\' in the text block reaches
     * PowerShell as one backslash.
     */
    public static String getDeleteTemplateByIdScript(@NonNull HVOperationSpecs params) {
        String esTemplateId = HVCommon.getEscapedString(params.getSourceVmId());
        // The folder is read from the template before Remove-SCVMTemplate runs. The background job
        // receives the folder, the share root and $global:HVCred as arguments, because Start-Job
        // runs in a separate process without this session's globals. It maps a temporary drive
        // with those credentials. Success is reported once the template is removed, even when the
        // job fails to start, and jobIds stays empty, so the folder deletion result is never
        // returned.
        return String.format(DELETE_TEMPLATE_BY_ID, esTemplateId);
    }
}
