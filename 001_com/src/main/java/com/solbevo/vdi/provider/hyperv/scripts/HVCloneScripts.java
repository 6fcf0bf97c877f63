/*
 * Builds one-line PowerShell scripts that call System Center VMM cmdlets to clone VMs or
 * templates, turn a VM into a template, rebuild network adapters and find out what kind of storage
 * an ID refers to. Each public method reads fields from an HVOperationSpecs (or takes one raw ID),
 * passes each string through HVCommon.getEscapedString and fills it into a fixed template with
 * String.format, in the order the template's placeholders appear. The templates are constants
 * built once at class load: every newline becomes a space and the result is trimmed, so statements
 * depend on their own ';' separators. Each script reads $global:VMMServer from the session that
 * runs it. Each script prints one compressed JSON object whose success flag shows whether its try
 * block finished or threw.
 */
package com.solbevo.vdi.provider.hyperv.scripts;

import com.google.gson.Gson;
import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVHardwareSpec;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.NonNull;

/**
 * Has no instance state and only static methods that format strings, so its methods can be called
 * in any order.
 */
public class HVCloneScripts {
    /**
     * A single shared Gson used only by getAssignNetworkToVmScript, which turns the network spec
     * list into JSON before Base64-encoding it.
     */
    private static final Gson GSON = new Gson();
    /**
     * Clones a powered-off VM onto a named host and folder. The placeholders, in order, are source
     * VM ID, new VM name, host name and target path (each %s sits inside single quotes), then CPU
     * count and memory MB (each %d is a bare number). A value of 0 for either number keeps the
     * source value: cpuCount 0 on a 4-CPU source gives $finalCpu 4, while cpuCount 2 gives 2. An
     * existing VM with the target name, a source that is not PowerOff or Stopped, or an empty or
     * literal 'null' host or path throws before New-SCVirtualMachine runs.
     */
    @Deprecated
    private static final String CLONE_VM_TO_VM = """
            try {
                Import-Module VirtualMachineManager -ErrorAction Stop;
                $sourceVmId = '%s';
                $targetVmName = '%s';
                $targetHostName = '%s';
                $targetPath = '%s';
                $cpuCount = %d;
                $memoryMb = %d;
                $jobGroupId = [guid]::NewGuid().ToString();
            
                if (Get-SCVirtualMachine -Name $targetVmName -VMMServer $global:VMMServer -ErrorAction SilentlyContinue) {
                    throw "Target VM '$targetVmName' already exists.";
                }
            
                $srcVm = Get-SCVirtualMachine -ID $sourceVmId -VMMServer $global:VMMServer -ErrorAction Stop;
                if (-not $srcVm) {
                    throw "Source VM with ID '$sourceVmId' not found.";
                }
            
                $vmStatus = $srcVm.Status.ToString();
                if ($vmStatus -notin @('PowerOff','Stopped')) {
                    throw "Source VM must be powered off before cloning. Current status: $vmStatus. Please power off the VM and try again.";
                }
            
                $finalCpu = if ($cpuCount -eq 0) { $srcVm.CPUCount } else { $cpuCount };
                $finalRam = if ($memoryMb -eq 0) { $srcVm.Memory } else { $memoryMb };
            
                if (-not $targetHostName -or $targetHostName -in '', 'null') {
                    throw "targetHostName must be provided.";
                }
                $vmHost = Get-SCVMHost -VMMServer $global:VMMServer -ComputerName $targetHostName -ErrorAction Stop;
                if (-not $vmHost) {
                    throw "Target host '$targetHostName' not found.";
                }
            
                if (-not $targetPath -or $targetPath -in '', 'null') {
                    throw "targetPath must be provided.";
                }
                $destinationPath = $targetPath;
            
                $job = New-SCVirtualMachine `
                    -VM $srcVm `
                    -Name $targetVmName `
                    -VMHost $vmHost `
                    -Path $destinationPath `
                    -CPUCount $finalCpu `
                    -MemoryMB $finalRam `
                    -UseDiffDiskOptimization `
                    -JobGroup $jobGroupId `
                    -RunAsynchronously `
                    -ErrorAction Stop;
            
                $jobId = if ($job -and $job.MostRecentTaskID) { $job.MostRecentTaskID } else { $null };
                $targetId = if ($job.ID) { $job.ID } else { $null };
            
                @{
                    success    = $true;
                    message    = 'Cloning VM to VM';
                    jobIds       = $jobId;
                    jobGroupId = $jobGroupId;
                    operation  = 'CloneVMToVM';
                    targetId   = $targetId;
                    usedHost   = $vmHost.Name;
                    usedPath   = $destinationPath;
                    destId     = $destId;
                } | ConvertTo-Json -Depth 3 -Compress
            } catch {
                @{
                    success = $false;
                    message = $_.Exception.Message;
                    jobIds = ''
                } | ConvertTo-Json -Depth 3 -Compress
            }
            """.replace("\n", " ").trim();

    /**
     * Clones a VM from only two placeholders, source VM ID and new name, and works out the host
     * and folder itself. The host is the source VM's host; if there is none, it is the first host
     * whose OverallState is OK. The path tries the host's VirtualMachinePath, then its first
     * VMPaths entry, then the parent of the source VM's Location, so a Location of C:\VMs\Src
     * gives C:\VMs. jobIds falls back to the job's own ID when MostRecentTaskID is missing, and to
     * '' when neither exists.
     */
    @Deprecated
    private static final String CLONE_VM_TO_VM_IN_SAME_PATH = """
            try {
                Import-Module VirtualMachineManager -ErrorAction Stop;
                $sourceVmId = '%s';
                $targetVmName = '%s';
                $jobGroupId = [guid]::NewGuid().ToString();
            
                if (Get-SCVirtualMachine -Name $targetVmName -VMMServer $global:VMMServer -ErrorAction SilentlyContinue) {
                    throw "Target VM '$targetVmName' already exists.";
                }
            
                $srcVm = Get-SCVirtualMachine -ID $sourceVmId -VMMServer $global:VMMServer -ErrorAction Stop;
                if (-not $srcVm) {
                    throw "Source VM with ID '$sourceVmId' not found.";
                }
            
                $vmHost = $srcVm.VMHost;
                if (-not $vmHost) {
                    $vmHost = Get-SCVMHost -VMMServer $global:VMMServer | Where-Object { $_.OverallState -eq 'OK' } | Select-Object -First 1;
                }
            
                if (-not $vmHost) {
                    throw "Unable to determine a valid VM host for source VM '$sourceVmId'. No available host found.";
                }
            
                $destinationPath = $null;
                if ($vmHost.VirtualMachinePath) {
                    $destinationPath = $vmHost.VirtualMachinePath;
                } elseif ($vmHost.VMPaths -and $vmHost.VMPaths.Count -gt 0) {
                    $destinationPath = $vmHost.VMPaths[0];
                } elseif ($srcVm.Location) {
                    $destinationPath = Split-Path $srcVm.Location -Parent;
                }
            
                if (-not $destinationPath -or $destinationPath -eq '') {
                    throw "Unable to determine VM placement path for host '$($vmHost.Name)'.";
                }
            
                $job = New-SCVirtualMachine `
                    -VM $srcVm `
                    -Name $targetVmName `
                    -VMHost $vmHost `
                    -Path $destinationPath `
                    -UseDiffDiskOptimization `
                    -JobGroup $jobGroupId `
                    -RunAsynchronously `
                    -ErrorAction Stop;
            
                $jobId = if ($job -and $job.MostRecentTaskID) { $job.MostRecentTaskID.ToString() } elseif ($job -and $job.ID) { $job.ID.ToString() } else { '' };
                $targetId = if ($job -and $job.ID) { $job.ID.ToString() } else { $null };
            
                @{
                    success = $true;
                    message = 'Cloning VM to VM in same path';
                    jobIds = $jobId;
                    jobGroupId = $jobGroupId;
                    operation = 'CloneVMToVM';
                    targetId = $targetId;
                    usedHost = $vmHost.Name;
                    usedPath = $destinationPath;
                } | ConvertTo-Json -Depth 3 -Compress
            } catch {
                @{
                    success = $false;
                    message = $_.Exception.Message;
                    jobIds = ''
                } | ConvertTo-Json -Depth 3 -Compress
            }
            """.replace("\n", " ").trim();
    /**
     * Creates a VM from a VMM template on a named host and folder. The first placeholder is
     * matched against template IDs, not VM IDs. The remaining placeholders follow the same order
     * and the same zero-means-inherit rule as the VM clone script, with the template's CPUCount
     * and Memory as fallbacks. The new VM's StartAction is NeverAutoTurnOnVM, so it is not
     * switched on automatically with its host. On failure jobIds is $null rather than ''.
     */
    @Deprecated
    private static final String CLONE_TEMPLATE_TO_VM = """
            try {
                Import-Module VirtualMachineManager -ErrorAction Stop;
                $templateId = '%s';
                $targetVmName = '%s';
                $targetHostName = '%s';
                $inputPath = '%s';
                $cpuCount = %d;
                $memoryMb = %d;
                $jobGroupId = [guid]::NewGuid().ToString();
            
                if (Get-SCVirtualMachine -Name $targetVmName -VMMServer $global:VMMServer -ErrorAction SilentlyContinue) {
                    throw "Target VM '$targetVmName' already exists.";
                }
            
                $template = Get-SCVMTemplate -VMMServer $global:VMMServer | Where-Object { $_.ID -eq $templateId };
                if (-not $template) {
                    throw "Template with ID $templateId does not exists.";
                }
            
                $finalCpu = if ($cpuCount -eq 0) { $template.CPUCount } else { $cpuCount };
                $finalRam = if ($memoryMb -eq 0) { $template.Memory } else { $memoryMb };
            
                if (-not $targetHostName -or $targetHostName -in '', 'null') {
                    throw "targetHostName must be provided.";
                }
                $vmHost = Get-SCVMHost -VMMServer $global:VMMServer -ComputerName $targetHostName -ErrorAction Stop;
                if (-not $vmHost) {
                    throw "Target host '$targetHostName' not found.";
                }
            
                if (-not $inputPath -or $inputPath -in '', 'null') {
                    throw "inputPath must be provided.";
                }
                $path = $inputPath;
            
                $vm = New-SCVirtualMachine `
                    -Template $template `
                    -Name $targetVmName `
                    -VMHost $vmHost `
                    -Path $path `
                    -MemoryMB $finalRam `
                    -CPUCount $finalCpu `
                    -RunAsynchronously `
                    -StartAction 'NeverAutoTurnOnVM' `
                    -JobGroup $jobGroupId `
                    -ErrorAction Stop;
            
                $jobId = if ($vm.MostRecentTaskID) { $vm.MostRecentTaskID } else { $null };
                $targetId = if ($vm.ID) { $vm.ID } else { $null };
                @{
                    success = $true;
                    message = 'Cloning template to VM';
                    targetId = $targetId;
                    jobIds = $jobId;
                    jobGroupId = $jobGroupId;
                    operation = 'CloneTemplateToVM';
                    usedPath = $path;
                } | ConvertTo-Json -Depth 3 -Compress
            } catch {
                @{
                    success = $false;
                    message = $_.Exception.Message;
                    jobIds = $null;
                } | ConvertTo-Json -Depth 3 -Compress
            }
            """.replace("\n", " ").trim();

    /**
     * Creates a highly available VM from a template on a Cluster Shared Volume. The placeholders
     * are template ID, VM name, cluster ID, storage ID, CPU count and memory MB. The storage ID
     * may match a shared volume's Name, ID or StorageVolumeID. The volume must have a Name, be a
     * CSV and belong to the same cluster, because its Name becomes the VM path. The host comes
     * from VMM host rating over the cluster's hosts: with ratings 0, 2.5 and 4, the 0 is dropped
     * and the host rated 4 wins. jobIds comes from the $cloneJob job variable, and targetId comes
     * from the returned VM.
     */
    private static final String CLONE_TEMPLATE_TO_VM_STORAGE_CSV = """
            try {
                Import-Module VirtualMachineManager -ErrorAction Stop;
                $templateId = '%s';
                $targetVmName = '%s';
                $clusterId = '%s';
                $storageId = '%s';
                $cpuCount = %d;
                $memoryMb = %d;
                $jobGroupId = [guid]::NewGuid().ToString();
            
                $template = Get-SCVMTemplate -VMMServer $global:VMMServer | Where-Object { $_.ID -eq $templateId };
                if (-not $template) {
                    throw "Template with ID $templateId does not exist.";
                }
            
                $finalCpu = if ($cpuCount -eq 0) { $template.CPUCount } else { $cpuCount };
                $finalRam = if ($memoryMb -eq 0) { $template.Memory } else { $memoryMb };
            
                $targetCluster = Get-SCVMHostCluster -VMMServer $global:VMMServer | Where-Object { $_.ID -eq $clusterId };
                if (-not $targetCluster) {
                    throw "Cluster with ID '$clusterId' not found in Fabric.";
                }
            
                $clusterHosts = Get-SCVMHost -VMMServer $global:VMMServer | Where-Object { $_.HostCluster -and $_.HostCluster.ID -eq $clusterId };
                if (-not $clusterHosts) {
                    throw "No hosts found in cluster '$($targetCluster.Name)'.";
                }
            
                if ([string]::IsNullOrEmpty($storageId)) {
                    throw "Storage volume ID/path cannot be null or empty.";
                }
                
                $storageVolume = $targetCluster.SharedVolumes | Where-Object {
                    $_.Name -eq $storageId -or $_.ID -eq $storageId -or $_.StorageVolumeID -eq $storageId
                };
                if (-not $storageVolume) {
                    throw "Storage volume '$storageId' not found in cluster '$($targetCluster.Name)'.";
                }
                
                if ([string]::IsNullOrEmpty($storageVolume.Name)) {
                    throw "Storage volume found but Name/Path is null. Volume ID: '$($storageVolume.ID)', Label: '$($storageVolume.VolumeLabel)'. Check storage connectivity.";
                }
            
                if (-not $storageVolume.IsClusterSharedVolume) {
                    throw "Storage '$storageId' is not a Cluster Shared Volume. Cannot be used for highly available VMs.";
                }
            
                if ($storageVolume.VMHost.HostCluster.ID -ne $targetCluster.ID) {
                    throw "Storage volume belongs to wrong cluster. Expected: '$($targetCluster.Name)', Found: '$($storageVolume.VMHost.HostCluster.Name)'";
                }
            
                $storagePath = $storageVolume.Name;
                $vmConfig = New-SCVMConfiguration -VMTemplate $template -Name $targetVmName;
                $bestRating = Get-SCVMHostRating -VMConfiguration $vmConfig -VMHost $clusterHosts | `
                    Where-Object { $_.Rating -gt 0 } | `
                    Sort-Object Rating -Descending | `
                    Select-Object -First 1;
                if (-not $bestRating) {
                    throw "No suitable host found in cluster '$($targetCluster.Name)'. All hosts rated 0 or unavailable.";
                }
            
                $bestHost = $bestRating.VMHost;
                if (-not $bestHost) {
                    throw "Best-rated host resolved to null. Check host connectivity.";
                }
            
                $vm = New-SCVirtualMachine `
                    -Name $targetVmName `
                    -VMTemplate $template `
                    -VMHost $bestHost `
                    -Path $storagePath `
                    -HighlyAvailable $true `
                    -CPUCount $finalCpu `
                    -MemoryMB $finalRam `
                    -JobVariable 'cloneJob' `
                    -RunAsynchronously `
                    -JobGroup $jobGroupId `
                    -ErrorAction Stop;
            
                if ($vm -eq $null -or $vm.ID -eq $null) {
                    throw 'Error: New-SCVirtualMachine did not return a job object. Check VMM event logs.';
                }
            
                @{
                    success = $true;
                    message = 'Cloning template to VM with cluster placement';
                    targetId = $vm.ID;
                    jobIds = $cloneJob.ID;
                    jobGroupId = $jobGroupId;
                    operation = 'CloneTemplateToVMWithCluster';
                    usedHost = $bestHost.Name;
                    usedPath = $storagePath;
                } | ConvertTo-Json -Depth 3 -Compress
            }
            catch {
                @{
                    success = $false;
                    message = $_.Exception.Message;
                    jobIds = $null;
                } | ConvertTo-Json -Depth 3 -Compress
            }
            """.replace("\n", " ").trim();

    /**
     * Creates a VM from a template with its files on a registered SMB file share, found by share
     * ID. The share's SharePath must be non-empty and is used as the VM path; HighlyAvailable is
     * not set here. The placeholders are template ID, VM name, share ID, CPU count and memory MB.
     * Candidate hosts are every host that is Responding with OverallState OK. They are wrapped in
     * @() so Count works even when only one host matches. The highest positive rating wins, as in
     * the CSV script. IDs are returned as strings through ToString().
     */
    private static final String CLONE_TEMPLATE_TO_VM_STORAGE_SMB = """
            try {
                Import-Module VirtualMachineManager -ErrorAction Stop;
                $templateId = '%s';
                $targetVmName = '%s';
                $storageId = '%s';
                $cpuCount = %d;
                $memoryMb = %d;
                $jobGroupId = [guid]::NewGuid().ToString();
            
                $template = Get-SCVMTemplate -VMMServer $global:VMMServer | Where-Object { $_.ID -eq $templateId };
                if (-not $template) {
                    throw "Template with ID $templateId does not exist.";
                }
            
                $finalCpu = if ($cpuCount -eq 0) { $template.CPUCount } else { $cpuCount };
                $finalRam = if ($memoryMb -eq 0) { $template.Memory } else { $memoryMb };
            
                $share = Get-SCStorageFileShare -VMMServer $global:VMMServer | Where-Object { $_.ID -eq $storageId } | Select-Object -First 1;
                if (-not $share) {
                    throw "SMB Storage with ID '$storageId' not found.";
                }
            
                if ([string]::IsNullOrEmpty($share.SharePath)) {
                    throw "Storage share found but SharePath is empty. Check storage registration.";
                }
            
                $allHosts = @(Get-SCVMHost -VMMServer $global:VMMServer | Where-Object { $_.CommunicationState -eq 'Responding' -and $_.OverallState -eq 'OK' });
                if (-not $allHosts -or $allHosts.Count -eq 0) {
                    throw "No responding hosts available.";
                }
            
                $vmConfig = New-SCVMConfiguration -VMTemplate $template -Name $targetVmName;
                $bestRating = Get-SCVMHostRating -VMConfiguration $vmConfig -VMHost $allHosts |
                Where-Object { $_.Rating -gt 0 } |
                Sort-Object Rating -Descending |
                Select-Object -First 1;
                if (-not $bestRating) {
                    throw "No suitable host found via host rating. All hosts rated 0 or unavailable.";
                }
            
                $bestHost = $bestRating.VMHost;
                if (-not $bestHost) {
                    throw "Best-rated host resolved to null. Check host connectivity.";
                }
            
                $vm = New-SCVirtualMachine `
                    -Name $targetVmName `
                    -VMTemplate $template `
                    -VMHost $bestHost `
                    -Path $share.SharePath `
                    -CPUCount $finalCpu `
                    -MemoryMB $finalRam `
                    -JobVariable 'cloneJob' `
                    -RunAsynchronously `
                    -JobGroup $jobGroupId `
                    -ErrorAction Stop;
            
                if ($vm -eq $null -or $vm.ID -eq $null) {
                    throw 'New-SCVirtualMachine did not return a valid object. Check VMM logs.';
                }
            
                @{
                    success = $true;
                    message = 'VM deployment to SMB storage initiated';
                    targetId = $vm.ID.ToString();
                    jobIds = $cloneJob.ID.ToString();
                    jobGroupId = $jobGroupId;
                    operation = 'CloneTemplateToVMSmbStorage';
                    usedHost = $bestHost.Name;
                    usedPath = $share.SharePath;
                } | ConvertTo-Json -Depth 3 -Compress
            }
            catch {
                @{
                    success = $false;
                    message = $_.Exception.Message;
                    jobIds = $null;
                } | ConvertTo-Json -Depth 3 -Compress
            }
            """.replace("\n", " ").trim();

    /**
     * Reports in payload whether a storage ID names a Cluster Shared Volume ('csv'), an SMB file
     * share ('smb') or neither ('none'). Shared volumes of every cluster are searched first,
     * matching ID or StorageVolumeID, so an ID found in both places gives 'csv'. A blank or
     * whitespace-only ID throws, which gives success false. The failure object carries message and
     * error but no jobIds key.
     */
    private static final String GET_STORAGE_TYPE = """
            try {
                Import-Module VirtualMachineManager -ErrorAction Stop;
                $storageId = '%s';
                if ([string]::IsNullOrWhiteSpace($storageId)) {
                    throw 'storageId parameter is null or empty'
                }
            
                $storageType = 'none';
                $csv = Get-SCVMHostCluster -VMMServer $global:VMMServer | ForEach-Object {
                    $_.SharedVolumes | Where-Object { $_.ID -eq $storageId -or $_.StorageVolumeID -eq $storageId }
                } | Select-Object -First 1;
                if ($csv) {
                    $storageType = 'csv'
                } else {
                    $smb = Get-SCStorageFileShare -VMMServer $global:VMMServer | Where-Object { $_.ID -eq $storageId } | Select-Object -First 1;
                    if ($smb) {
                        $storageType = 'smb'
                    }
                }
            
                @{success=$true; payload=$storageType; } | ConvertTo-Json -Depth 2 -Compress;
            } catch {
                @{success=$false; message=$_.Exception.Message; error=$_.ToString()} | ConvertTo-Json -Compress;
            }
            """.replace("\n", " ").trim();

    /**
     * Turns a powered-off VM into a template in a given library share. The placeholders are VM ID,
     * template name, share path, library server name, CPU count and memory MB. The share path must
     * exactly equal the Path of a library share on the named server. Before the template is
     * created, any adapter with a static MAC is switched to dynamic on the source VM itself, and
     * the number of such adapters is returned as staticMacAddressesRemoved. A CPU count or memory
     * of 0 keeps the VM's own value.
     */
    @Deprecated
    private static final String CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH = """
            try {
                Import-Module VirtualMachineManager -ErrorAction Stop;
                $sourceVmId = '%s';
                $templateName = '%s';
                $templatePath = '%s';
                $libraryServerName = '%s';
                $cpuCount = %d;
                $memoryMb = %d;
                
                $VM = Get-SCVirtualMachine -VMMServer $global:VMMServer -ID $sourceVmId -ErrorAction Stop;
                if (-not $VM) {
                    throw "Source VM with ID '$sourceVmId' not found";
                }
                
                if ($VM.Status -ne 'PowerOff' -and $VM.Status -ne 'Stopped') {
                    throw "VM must be stopped before converting to template. Current status: $($VM.Status)";
                }
                
                $libraryServer = Get-SCLibraryServer -VMMServer $global:VMMServer | Where-Object { $_.Name -eq $libraryServerName };
                if (-not $libraryServer) {
                    throw "Library server '$libraryServerName' not found";
                }
                
                $libraryShareExists = Get-SCLibraryShare -VMMServer $global:VMMServer | Where-Object { $_.LibraryServer.Name -eq $libraryServerName -and $_.Path -eq $templatePath };
                if (-not $libraryShareExists) {
                    throw "Share path '$templatePath' not found on library server '$libraryServerName'. Please ensure the path is added as a library share in SCVMM.";
                }
                
                $finalCpu = if ($cpuCount -eq 0) { $VM.CPUCount } else { $cpuCount };
                $finalRam = if ($memoryMb -eq 0) { $VM.Memory } else { $memoryMb };
                
                $adapters = @(Get-SCVirtualNetworkAdapter -VM $VM -VMMServer $global:VMMServer -ErrorAction SilentlyContinue);
                $staticMacAdapters = @($adapters | Where-Object { $_.MACAddressType -eq 'Static' });
                if ($staticMacAdapters.Count -gt 0) {
                    foreach ($adapter in $staticMacAdapters) {
                        Set-SCVirtualNetworkAdapter `
                            -VirtualNetworkAdapter $adapter `
                            -MACAddressType Dynamic `
                            -ErrorAction Stop | Out-Null;
                    }
                }
                
                New-SCVMTemplate `
                    -Name $templateName `
                    -VM $VM `
                    -LibraryServer $libraryServer `
                    -SharePath $templatePath `
                    -NoCustomization `
                    -CPUCount $finalCpu `
                    -MemoryMB $finalRam `
                    -RunAsynchronously `
                    -JobVariable 'templateJob' | Out-Null;
              
                if (-not $templateJob) {
                    throw "SCVMM did not return a job object for template creation";
                }
                
                @{
                    success = $true;
                    message = 'VM to Template conversion job submitted successfully';
                    jobIds = $templateJob.ID;
                    targetId = $templateJob.TargetObjectID;
                    jobStatus = $templateJob.Status.ToString();
                    vmStatus = $VM.Status.ToString();
                    cpuCount = $finalCpu;
                    memoryMB = $finalRam;
                    staticMacAddressesRemoved = $staticMacAdapters.Count;
                } | ConvertTo-Json -Depth 3 -Compress
            } catch {
                @{
                    success = $false;
                    message = $_.Exception.Message;
                    jobIds = $null;
                } | ConvertTo-Json -Depth 3 -Compress
            }
            """.replace("\n", " ").trim();


    /**
     * Turns a VM into a template stored in the same library share as an existing golden template.
     * The placeholders, in order, are golden template ID, VM ID and template name; each must be
     * non-blank. The VM must have no checkpoints and be PowerOff or Stopped. The library server
     * comes from the golden template's first VHD. The share is the first share on that server
     * whose Path, trimmed and given one trailing separator, prefixes the VHD's SharePath, ignoring
     * case. For example, share \\lib\share matches \\LIB\Share\vhd\a.vhdx but not
     * \\lib\share2\a.vhdx. Static MACs are switched to dynamic first.
     */
    private static final String CONVERT_VM_TO_TEMPLATE = """
        try {
            Import-Module VirtualMachineManager -ErrorAction Stop;
            $goldenTemplateId = '%s';
            $itVmId = '%s';
            $targetTemplateName = '%s';

            if ([string]::IsNullOrWhiteSpace($goldenTemplateId)) {
                throw 'goldenTemplateId parameter is null or empty';
            }

            if ([string]::IsNullOrWhiteSpace($itVmId)) {
                throw 'itVmId parameter is null or empty';
            }

            if ([string]::IsNullOrWhiteSpace($targetTemplateName)) {
                throw 'targetTemplateName parameter is null or empty';
            }

            $vm = Get-SCVirtualMachine -ID $itVmId -VMMServer $global:VMMServer -ErrorAction SilentlyContinue;
            if (-not $vm) {
                throw "VM with ID '$itVmId' does not exist";
            }

            $snapshots = @(Get-SCVMCheckpoint -VM $vm -VMMServer $global:VMMServer -ErrorAction SilentlyContinue);
            if ($snapshots -and $snapshots.Count -gt 0) {
                throw "VM '$($vm.Name)' has $($snapshots.Count) snapshot(s). Please remove all snapshots before converting to template";
            }

            $vmStatus = $vm.Status.ToString();
            if ($vmStatus -ne 'PowerOff' -and $vmStatus -ne 'Stopped') {
                throw "VM '$($vm.Name)' must be stopped before converting to template. Current status: $vmStatus";
            }

            $goldenTemplate = Get-SCVMTemplate -VMMServer $global:VMMServer | Where-Object { $_.ID -eq $goldenTemplateId };
            if (-not $goldenTemplate) {
                throw "Golden template with ID '$goldenTemplateId' does not exist";
            }

            $vhd = $goldenTemplate.VirtualHardDisks | Select-Object -First 1;
            if (-not $vhd) {
                throw "No VHDs found on golden template '$($goldenTemplate.Name)'";
            }

            $libraryServer = Get-SCLibraryServer -VMMServer $global:VMMServer | Where-Object { $_.Name -eq $vhd.LibraryServer };
            if (-not $libraryServer) {
                throw "Could not find library server '$($vhd.LibraryServer)' associated with golden template '$($goldenTemplate.Name)'";
            }

            $libraryShare = Get-SCLibraryShare -VMMServer $global:VMMServer | Where-Object {
                $_.LibraryServer.ID -eq $libraryServer.ID -and $vhd.SharePath.StartsWith($_.Path.TrimEnd([IO.Path]::DirectorySeparatorChar) + [IO.Path]::DirectorySeparatorChar, [System.StringComparison]::OrdinalIgnoreCase)
            } | Select-Object -First 1;
            if (-not $libraryShare) {
                throw "Could not find any library share on library server '$($libraryServer.Name)'";
            }

            $adapters = @(Get-SCVirtualNetworkAdapter -VM $vm -VMMServer $global:VMMServer -ErrorAction SilentlyContinue);
            $staticMacAdapters = @($adapters | Where-Object { $_.MACAddressType -eq 'Static' });
            if ($staticMacAdapters.Count -gt 0) {
                foreach ($adapter in $staticMacAdapters) {
                    Set-SCVirtualNetworkAdapter `
                        -VirtualNetworkAdapter $adapter `
                        -MACAddressType Dynamic `
                        -ErrorAction Stop | Out-Null;
                }
            }

            New-SCVMTemplate `
                -Name $targetTemplateName `
                -VM $vm `
                -LibraryServer $libraryServer `
                -SharePath $libraryShare.Path `
                -NoCustomization `
                -RunAsynchronously `
                -JobVariable templateJob | Out-Null;

            if (-not $templateJob) {
                throw 'SCVMM did not return a job object for template creation';
            }

            @{
                success = $true;
                message = 'VM to Template conversion started';
                jobIds = $templateJob.ID.ToString();
                targetId = if ($templateJob.TargetObjectID) { $templateJob.TargetObjectID.ToString() } else { $null };
                vmName = $vm.Name;
                goldenTemplateName = $goldenTemplate.Name;
                libraryServerName = $libraryServer.Name;
                sharePath = $libraryShare.Path;
                staticMacAddressesRemoved = $staticMacAdapters.Count;
            } | ConvertTo-Json -Depth 3 -Compress
        } catch {
            @{
                success = $false;
                message = $_.Exception.Message;
                jobIds = $null;
            } | ConvertTo-Json -Depth 3 -Compress
        }
        """.replace("\n", " ").trim();

    /**
     * Adds network adapters to a VM from a JSON list, optionally after removing its existing ones.
     * The placeholders are VM ID, the deleteOld value, which is inserted unquoted so PowerShell
     * evaluates it as an expression, and Base64 JSON that is decoded as UTF-8 and parsed before
     * any other check. Every spec needs pid, a VM network ID, and may carry macAddress. Each new
     * adapter is synthetic with a static MAC, and the address is set explicitly only when
     * macAddress is non-empty. An empty list or JSON null throws. Removals and additions share
     * $jobGroupId with the closing Set-SCVirtualMachine, whose job ID is returned.
     */
    private static final String ASSIGN_NETWORK_TO_VM = """
        try {
            Import-Module VirtualMachineManager -ErrorAction Stop;
            $VMId = '%s';
            $deleteOld = %s;
            $base64Payload = '%s';
            $jsonPayload = [System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String($base64Payload));
            $jobGroupId = [guid]::NewGuid().ToString();

            $nicSpecs = $jsonPayload | ConvertFrom-Json -ErrorAction Stop;

            if (-not $VMId) {
                throw 'VMId is null or empty';
            }

            if (-not $nicSpecs) {
                throw 'Network specifications are null or empty';
            }

            $vm = Get-SCVirtualMachine `
                -ID $VMId `
                -VMMServer $global:VMMServer `
                -ErrorAction Stop;

            if (-not $vm) {
                throw ('VM with ID ''' + $VMId + ''' not found');
            }

            if ($deleteOld) {
                $oldAdapters = @(Get-SCVirtualNetworkAdapter -VM $vm -VMMServer $global:VMMServer -ErrorAction SilentlyContinue);
                foreach ($adapter in $oldAdapters) {
                    Remove-SCVirtualNetworkAdapter `
                        -VirtualNetworkAdapter $adapter `
                        -Confirm:$false `
                        -JobGroup $jobGroupId `
                        -RunAsynchronously `
                        -ErrorAction Stop | Out-Null;
                }
            }

            foreach ($spec in $nicSpecs) {
                if (-not $spec.pid) {
                    throw 'Network specification missing pid';
                }

                $network = Get-SCVMNetwork `
                    -VMMServer $global:VMMServer `
                    -ID $spec.pid `
                    -ErrorAction Stop;

                if (-not $network) {
                    throw ("Network with ID '" + $spec.pid + "' not found");
                }

                if ($spec.macAddress -and $spec.macAddress -ne '') {
                    New-SCVirtualNetworkAdapter `
                        -Synthetic `
                        -VMNetwork $network `
                        -MACAddressType Static `
                        -MACAddress $spec.macAddress `
                        -RunAsynchronously `
                        -JobGroup $jobGroupId `
                        -ErrorAction Stop | Out-Null;
                } else {
                    New-SCVirtualNetworkAdapter `
                        -Synthetic `
                        -VMNetwork $network `
                        -MACAddressType Static `
                        -RunAsynchronously `
                        -JobGroup $jobGroupId `
                        -ErrorAction Stop | Out-Null;
                }
            }

            Set-SCVirtualMachine `
                -VM $vm `
                -JobGroup $jobGroupId `
                -RunAsynchronously `
                -JobVariable 'networkJob' `
                -ErrorAction Stop | Out-Null;

            if (-not $networkJob) {
                throw 'SCVMM did not return a job object for network assignment';
            }

            @{
                success = $true;
                jobIds = $networkJob.ID;
                targetId = $VMId;
                jobGroupId = $jobGroupId;
                message = 'Setting network adapter started';
            } | ConvertTo-Json -Compress
        } catch {
            @{
                success = $false;
                jobIds = $null;
                message = $_.Exception.Message;
            } | ConvertTo-Json -Compress
        }
        """.replace("\n", " ").trim();

    /**
     * Replaces every network adapter on a VM with a new synthetic static-MAC adapter on the same
     * network. Networks are collected before any removal, and adapters with no VMNetwork are
     * filtered out. So a VM with adapters on networks A and B plus one unconnected adapter gets
     * three removals and two new adapters. A VM with no adapters still gets the
     * Set-SCVirtualMachine call. Every step shares one new job group, and the job ID from
     * Set-SCVirtualMachine is what is reported.
     */
    private static final String RESET_MAC_IN_VM = """
            try {
                Import-Module VirtualMachineManager -ErrorAction Stop;
                $VMId = '%s';
            
                if (-not $VMId) {
                    throw 'VMId is null or empty';
                }
            
                $vm = Get-SCVirtualMachine `
                    -ID $VMId `
                    -VMMServer $global:VMMServer `
                    -ErrorAction Stop;
            
                if (-not $vm) {
                    throw ('VM with ID ''' + $VMId + ''' not found');
                }
            
                $jobGroupId = [guid]::NewGuid().ToString();
                $adapters = @(Get-SCVirtualNetworkAdapter -VM $vm -VMMServer $global:VMMServer -ErrorAction SilentlyContinue);
                $networks = @($adapters | ForEach-Object { $_.VMNetwork } | Where-Object { $_ -ne $null });
            
                foreach ($adapter in $adapters) {
                    Remove-SCVirtualNetworkAdapter `
                        -VirtualNetworkAdapter $adapter `
                        -Confirm:$false `
                        -JobGroup $jobGroupId `
                        -RunAsynchronously `
                        -ErrorAction Stop | Out-Null;
                }
            
                foreach ($network in $networks) {
                    New-SCVirtualNetworkAdapter `
                        -Synthetic `
                        -VMNetwork $network `
                        -MACAddressType Static `
                        -JobGroup $jobGroupId `
                        -RunAsynchronously `
                        -ErrorAction Stop | Out-Null;
                }
            
                Set-SCVirtualMachine `
                    -VM $vm `
                    -JobGroup $jobGroupId `
                    -RunAsynchronously `
                    -JobVariable 'resetMacJob' `
                    -ErrorAction Stop | Out-Null;
            
                if (-not $resetMacJob) {
                    throw 'SCVMM did not return a job object for MAC reset';
                }
            
                @{
                    success = $true;
                    jobIds = $resetMacJob.ID;
                    targetId = $VMId;
                    jobGroupId = $jobGroupId;
                    message = 'Resetting MAC address(es) started';
                } | ConvertTo-Json -Compress
            } catch {
                @{
                    success = $false;
                    jobIds = $null;
                    message = $_.Exception.Message;
                } | ConvertTo-Json -Compress
            }
            """.replace("\n", " ").trim();

    /**
     * Fills the VM-to-VM clone template from the spec: source VM ID, clone name, host name and
     * target path, then the hardware spec's CPU count and memory in MB.
     */
    @Deprecated
    public static String getCloneVmToVmScript(@NonNull HVOperationSpecs params) {
        // Enforces the @NonNull contract by hand, throwing NullPointerException before any getter
        // runs.
        if (params == null) throw new NullPointerException("params is marked non-null but is null");
        // Each string is escaped because the script embeds it between single quotes.
        String esSrcVmId = HVCommon.getEscapedString(params.getSourceVmId());
        String esTargetVmName = HVCommon.getEscapedString(params.getTargetCloneName());
        String esTargetHostName = HVCommon.getEscapedString(params.getTargetHostName());
        String espTargetPath = HVCommon.getEscapedString(params.getTargetPath());
        // A null hardware spec is not checked here; it fails with a NullPointerException at the
        // first getter call on the next line.
        HVHardwareSpec hardwareSpec = params.getHardwareSpec();
        // Argument order must follow the template: four %s values, then two %d values. A CPU count
        // or memory of 0 is written as 0, which the script reads as "use the source VM's value".
        return String.format(CLONE_VM_TO_VM, esSrcVmId, esTargetVmName, esTargetHostName, espTargetPath, hardwareSpec.getNoofCPUs(), hardwareSpec.getMemoryInMB());
    }

    /**
     * Needs only the source VM ID and clone name, because the script picks the host and folder
     * from the source VM.
     */
    @Deprecated
    public static String getCloneVmToVmInSamePathScript(@NonNull HVOperationSpecs params) {
        // Same explicit null guard as the other builders; it runs before any field is read.
        if (params == null) throw new NullPointerException("params is marked non-null but is null");
        String esSrcVmId = HVCommon.getEscapedString(params.getSourceVmId());
        String esTargetVmName = HVCommon.getEscapedString(params.getTargetCloneName());
        // Two arguments for the two %s placeholders; there are no numeric placeholders in this
        // template.
        return String.format(CLONE_VM_TO_VM_IN_SAME_PATH, esSrcVmId, esTargetVmName);
    }

    /**
     * Fills the template-to-VM template: template ID, VM name, host, path, CPU count and memory
     * MB.
     */
    @Deprecated
    public static String getCloneTemplateToVmScript(@NonNull HVOperationSpecs params) {
        // Throws NullPointerException for a null spec before any escaping starts.
        if (params == null) throw new NullPointerException("params is marked non-null but is null");
        // The template ID is read from the spec's source VM ID field; the script looks it up among
        // VMM templates.
        String esTemplateId = HVCommon.getEscapedString(params.getSourceVmId());
        String esTargetVmName = HVCommon.getEscapedString(params.getTargetCloneName());
        String esTargetHostName = HVCommon.getEscapedString(params.getTargetHostName());
        String esTargetPath = HVCommon.getEscapedString(params.getTargetPath());
        // Held in a local so both numeric arguments come from one getHardwareSpec call; it must be
        // non-null.
        HVHardwareSpec hardwareSpec = params.getHardwareSpec();
        // Order matches the script's $templateId, $targetVmName, $targetHostName, $inputPath,
        // $cpuCount, $memoryMb.
        return String.format(CLONE_TEMPLATE_TO_VM, esTemplateId, esTargetVmName, esTargetHostName, esTargetPath, hardwareSpec.getNoofCPUs(), hardwareSpec.getMemoryInMB());
    }

    /**
     * Fills the VM-to-template template that needs an explicit library server and share path.
     */
    @Deprecated
    public static String getConvertVmToTemplateWithServerAndPathScript(@NonNull HVOperationSpecs params) {
        // Explicit null check matching @NonNull.
        if (params == null) throw new NullPointerException("params is marked non-null but is null");
        String esSourceVmId = HVCommon.getEscapedString(params.getSourceVmId());
        String esTemplateName = HVCommon.getEscapedString(params.getTargetCloneName());
        // Must equal a library share Path on the named server exactly, or the script throws before
        // changing any adapter.
        String esTemplatePath = HVCommon.getEscapedString(params.getTemplatePath());
        String esLibraryServerName = HVCommon.getEscapedString(params.getLibraryServerName());
        // getHardwareSpec is called twice here, so a null spec fails with NullPointerException on
        // this line.
        int cpuCount = params.getHardwareSpec().getNoofCPUs();
        int memoryInMB = params.getHardwareSpec().getMemoryInMB();
        // Order matches the script: VM ID, template name, share path, server name, CPU count,
        // memory MB.
        return String.format(CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH, esSourceVmId, esTemplateName, esTemplatePath, esLibraryServerName, cpuCount, memoryInMB);
    }

    /**
     * Fills the CSV clone template, which places a highly available VM on a cluster shared volume.
     */
    public static String getCloneTemplateToVmStorageCSVScript(@NonNull HVOperationSpecs params) {
        // Explicit null check matching @NonNull.
        if (params == null) throw new NullPointerException("params is marked non-null but is null");
        String esTemplateId = HVCommon.getEscapedString(params.getSourceVmId());
        String esTargetVmName = HVCommon.getEscapedString(params.getTargetCloneName());
        // The cluster ID decides both the candidate hosts and which cluster the storage volume
        // must belong to.
        String esClusterId = HVCommon.getEscapedString(params.getTargetClusterId());
        int cpuCount = params.getHardwareSpec().getNoofCPUs();
        int memoryInMB = params.getHardwareSpec().getMemoryInMB();
        // Computed after the numbers but passed fourth, because $storageId comes before $cpuCount
        // in the script.
        String esStorageId = HVCommon.getEscapedString(params.getTargetStorageId());
        // Order is template ID, VM name, cluster ID, storage ID, CPU count, memory MB; swapping
        // the cluster and storage IDs would only be caught by lookups failing inside the script.
        return String.format(CLONE_TEMPLATE_TO_VM_STORAGE_CSV, esTemplateId, esTargetVmName, esClusterId, esStorageId, cpuCount, memoryInMB);
    }

    /**
     * Fills the SMB clone template; no cluster or host is passed, because the script chooses the
     * host by rating.
     */
    public static String getCloneTemplateToVmStorageSMBScript(@NonNull HVOperationSpecs params) {
        // Explicit null check matching @NonNull.
        if (params == null) throw new NullPointerException("params is marked non-null but is null");
        String esTemplateId = HVCommon.getEscapedString(params.getSourceVmId());
        String esTargetVmName = HVCommon.getEscapedString(params.getTargetCloneName());
        // Matched against registered file share IDs only.
        String esStorageId = HVCommon.getEscapedString(params.getTargetStorageId());
        int cpuCount = params.getHardwareSpec().getNoofCPUs();
        int memoryInMB = params.getHardwareSpec().getMemoryInMB();
        // Order is template ID, VM name, share ID, CPU count, memory MB.
        return String.format(CLONE_TEMPLATE_TO_VM_STORAGE_SMB, esTemplateId, esTargetVmName, esStorageId, cpuCount, memoryInMB);
    }

    /**
     * Fills the golden-template conversion template; no hardware spec is read, so a missing one
     * does not matter here.
     */
    public static String getConvertVmToTemplateScript(@NonNull HVOperationSpecs params) {
        // Explicit null check matching @NonNull.
        if (params == null) throw new NullPointerException("params is marked non-null but is null");
        // First placeholder in the script; a blank value makes the script throw before any VM
        // lookup.
        String esGoldenTemplateId = HVCommon.getEscapedString(params.getGoldenTemplateId());
        // The VM to convert; the script requires it to have no checkpoints and to be powered off.
        String esItVmId = HVCommon.getEscapedString(params.getSourceVmId());
        String esTargetTemplateName = HVCommon.getEscapedString(params.getTargetCloneName());
        // Three %s arguments in the order golden template ID, VM ID, template name.
        return String.format(CONVERT_VM_TO_TEMPLATE, esGoldenTemplateId, esItVmId, esTargetTemplateName);
    }

    /**
     * Fills the network assignment template from the VM ID, the delete-old flag and the list of
     * network specs.
     */
    public static String getAssignNetworkToVmScript(@NonNull HVOperationSpecs params) {
        // Explicit null check matching @NonNull.
        if (params == null) throw new NullPointerException("params is marked non-null but is null");
        String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        // The result is inserted bare after "$deleteOld =", so it must be text that PowerShell
        // evaluates as a boolean, not a quoted string.
        String deleteOldStr = HVCommon.BooleanToString(params.getDeleteOldNetworks());
        // A null list serializes to "null", which the script parses to $null and rejects. An empty
        // list gives "[]", which the script also rejects.
        String payloadJson = GSON.toJson(params.getNetworkSpecs());
        // Base64 has no quote characters, so any JSON content fits inside the single-quoted
        // literal. The UTF-8 bytes here match the UTF-8 decoding in the script.
        String base64Json = Base64.getEncoder().encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8));
        // Order is VM ID, delete flag, payload.
        return String.format(ASSIGN_NETWORK_TO_VM, esVmId, deleteOldStr, base64Json);
    }

    /**
     * Fills the MAC reset template from the VM ID alone.
     */
    public static String getResetMacInVmScript(@NonNull HVOperationSpecs params) {
        // Explicit null check matching @NonNull.
        if (params == null) throw new NullPointerException("params is marked non-null but is null");
        String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        // One %s argument, placed inside the single-quoted $VMId literal.
        return String.format(RESET_MAC_IN_VM, esVmId);
    }

    /**
     * Takes a raw storage ID instead of an HVOperationSpecs. The script's payload is 'csv', 'smb'
     * or 'none' on success, and a blank ID makes the script report success false.
     */
    public static String getStorageTypeScript(String storageId) {
        String esStorageId = HVCommon.getEscapedString(storageId);
        // One %s argument, placed inside the single-quoted $storageId literal.
        return String.format(GET_STORAGE_TYPE, esStorageId);
    }
}
