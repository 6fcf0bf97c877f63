/*
 * Builds one-line PowerShell scripts for a Virtual Machine Manager server that look up a VM, a
 * template or a batch of jobs and print one compressed JSON object. Each public method takes
 * identifiers, places them in the %s slot of one text-block template and returns the script text;
 * running the script and parsing its output happen outside this class. VM and template IDs go
 * through HVCommon.getEscapedString before formatting, while job IDs travel as Base64-encoded
 * JSON. Every script wraps its work in try/catch, so a failure comes back as JSON with success set
 * to false rather than as an error stream.
 */
package com.solbevo.vdi.provider.hyperv.scripts;

import com.google.gson.Gson;
import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import lombok.NonNull;

public class HVVmInfoScripts {
    /**
     * Gson instances are thread-safe, so one static instance serves every call; it only turns the
     * job ID list into a JSON array.
     */
    private static final Gson GSON = new Gson();

    /**
     * Full VM lookup, returning success with a payload of name, moid, hostId, PowerState, OSName,
     * networks as {value, Count}, path, pid and tags, or success false when the VM is missing.
     * path is the grandparent folder of VMCPath, e.g. C:\ClusterStorage\Vol1\vm1\Virtual
     * Machines\x.xml gives C:\ClusterStorage\Vol1\vm1. pid comes first from a cluster shared
     * volume whose Name prefixes that path (StorageVolumeID, else ID), then from an SMB share
     * whose SharePath prefixes it, else stays empty. Joining the lines lets Select-Object take the
     * hashtables written below it as arguments.
     */
    private static final String GET_VMINFO_BY_ID =
        """
        try {
            Import-Module VirtualMachineManager -ErrorAction SilentlyContinue;
            $vmId = '%s';
            if ([string]::IsNullOrWhiteSpace($vmId)) {
                throw 'VM ID parameter is null or empty'
            }
            $vm = Get-SCVirtualMachine -ID $vmId -VMMServer $global:VMMServer;
            if ($vm -eq $null) {
                @{success=$false; message="VM with ID '$vmId' not found"} | ConvertTo-Json -Compress
            } else {
                $vmPath = if ($vm.VMCPath -ne $null) {
                    Split-Path -Parent (Split-Path -Parent $vm.VMCPath)
                } else {
                    ''
                };
                $storageVolumeId = '';
                if ($vmPath -ne '' -and $vm.VMHost -and $vm.VMHost.HostCluster) {
                    $csvVolume = $vm.VMHost.HostCluster.SharedVolumes | Where-Object {
                        $_.Name -and $vmPath -like "$($_.Name)*"
                    } | Select-Object -First 1;
                    if ($csvVolume) {
                        $storageVolumeId = if ($csvVolume.StorageVolumeID) {
                            $csvVolume.StorageVolumeID.ToString()
                        } elseif ($csvVolume.ID) {
                            $csvVolume.ID.ToString()
                        } else {
                            ''
                        };
                    }
                }
                if ($storageVolumeId -eq '' -and $vmPath -ne '') {
                    $smbShare = Get-SCStorageFileShare -VMMServer $global:VMMServer | Where-Object {
                        $_.SharePath -and $vmPath -like "$($_.SharePath)*"
                    } | Select-Object -First 1;
                    if ($smbShare) {
                        $storageVolumeId = $smbShare.ID.ToString();
                    }
                }
                $networks = @(Get-SCVirtualNetworkAdapter -VM $vm | ForEach-Object {
                    @{
                        networkName = if ($_.VMNetwork -ne $null) { $_.VMNetwork.Name } else { '' };
                        networkId = if ($_.VMNetwork -ne $null) { $_.VMNetwork.ID.ToString() } else { '' };
                        macAddress = $_.MACAddress
                    }
                });
                $vmData = $vm | Select-Object
                    @{Name='name'; Expression={$_.Name}},
                    @{Name='moid'; Expression={
                        if ($_.ID -ne $null) { $_.ID.ToString() } else { '' }
                    }},
                    @{Name='hostId'; Expression={$_.VMHost.Name}},
                    @{Name='PowerState'; Expression={$_.StatusString}},
                    @{Name='OSName'; Expression={
                        if ($_.OperatingSystem -ne $null) { $_.OperatingSystem.Name } else { $_.OperatingSystemDescription }
                    }},
                    @{Name='networks'; Expression={ @{value=$networks; Count=$networks.Count} }},
                    @{Name='path'; Expression={ $vmPath }},
                    @{Name='pid'; Expression={ $storageVolumeId }},
                    @{Name='tags'; Expression={ $_.Tag }};
                @{success=$true; payload=$vmData} | ConvertTo-Json -Depth 5 -Compress
            }
        } catch {
            @{success=$false; message=$_.Exception.Message; error=$_.ToString()} | ConvertTo-Json -Compress
        }
        """.replace("\n", " ").trim();

    /**
     * Template lookup for testing: it lists all templates and filters them by ID, then returns
     * templateId, templateName, cpuCount, memoryMB and networks. The @(...) around the adapter
     * loop keeps networks an array, so a single adapter gives Count 1 rather than the key count of
     * its hashtable. -Depth 5 keeps the nested network entries from being cut at ConvertTo-Json's
     * default depth of 2.
     */
    private static final String GET_TEMPLATEINFO_FOR_TESTING_BY_ID =
    """
        try {
            Import-Module VirtualMachineManager -ErrorAction SilentlyContinue;
            $templateId = '%s';
            if ([string]::IsNullOrWhiteSpace($templateId)) {
                throw 'Template ID parameter is null or empty'
            }
            $template = Get-SCVMTemplate -VMMServer $global:VMMServer | Where-Object { $_.ID -eq $templateId };
            if ($template -eq $null) {
                @{success=$false; message="Template with ID '$templateId' not found"} | ConvertTo-Json -Compress
            } else {
                $networks = @(if ($template.VirtualNetworkAdapters) {
                    $template.VirtualNetworkAdapters | ForEach-Object {
                        @{
                            networkName = if ($_.VMNetwork) { $_.VMNetwork.Name } else { '' };
                            networkId = if ($_.VMNetwork) { $_.VMNetwork.ID.ToString() } else { '' }
                        }
                    }
                });
                $templateData = @{
                    templateId = $template.ID.ToString();
                    templateName = $template.Name;
                    cpuCount = $template.CPUCount;
                    memoryMB = $template.Memory;
                    networks = @{value=$networks; Count=$networks.Count};
                };
                @{success=$true; payload=$templateData} | ConvertTo-Json -Depth 5 -Compress
            }
        } catch {
            @{success=$false; message=$_.Exception.Message; error=$_.ToString()} | ConvertTo-Json -Compress
        }
        """.replace("\n", " ").trim();

    /**
     * Lighter VM lookup for testing that reports vmId, vmName, cpuCount, memoryMB, networks,
     * clusterId and storageId. clusterId comes from the host's cluster, and storageId from the
     * HostVolume of the first virtual hard disk only. Either value stays empty when the host has
     * no cluster, the VM has no disks or the first disk has no host volume. Unlike the full
     * lookup, the MAC address also falls back to an empty string.
     */
    private static final String GET_VMINFO_FOR_TESTING_BY_ID =
        """
        try {
            Import-Module VirtualMachineManager -ErrorAction SilentlyContinue;
            $vmId = '%s';
            if ([string]::IsNullOrWhiteSpace($vmId)) {
                throw 'VM ID parameter is null or empty'
            }
            $vm = Get-SCVirtualMachine -ID $vmId -VMMServer $global:VMMServer;
            if ($vm -eq $null) {
                @{success=$false; message="VM with ID '$vmId' not found"} | ConvertTo-Json -Compress
            } else {
                $networks = @(Get-SCVirtualNetworkAdapter -VM $vm | ForEach-Object {
                    @{
                        networkName = if ($_.VMNetwork) { $_.VMNetwork.Name } else { '' };
                        networkId = if ($_.VMNetwork) { $_.VMNetwork.ID.ToString() } else { '' };
                        macAddress = if ($_.MACAddress) { $_.MACAddress } else { '' }
                    }
                });
                $clusterId = if ($vm.VMHost -and $vm.VMHost.HostCluster -and $vm.VMHost.HostCluster.ID) { $vm.VMHost.HostCluster.ID.ToString() } else { '' };
                $storageId = '';
                if ($vm.VirtualHardDisks -ne $null -and $vm.VirtualHardDisks.Count -gt 0) {
                    if ($vm.VirtualHardDisks[0].HostVolume -ne $null) {
                        $storageId = $vm.VirtualHardDisks[0].HostVolume.ID.ToString();
                    }
                }
                $vmData = @{
                    vmId = $vm.ID.ToString();
                    vmName = $vm.Name;
                    cpuCount = $vm.CPUCount;
                    memoryMB = $vm.Memory;
                    networks = @{value=$networks; Count=$networks.Count};
                    clusterId = $clusterId;
                    storageId = $storageId;
                };
                @{success=$true; payload=$vmData} | ConvertTo-Json -Depth 5 -Compress
            }
        } catch {
            @{success=$false; message=$_.Exception.Message; error=$_.ToString()} | ConvertTo-Json -Compress
        }
        """.replace("\n", " ").trim();

    /**
     * Batch job status: the Base64 text is decoded to a JSON array inside the script, so the
     * quoted literal holds only Base64 characters. Each job is queried in its own try/catch.
     * Status prefers a non-blank task StatusString, then job.Status, then 'Unknown', and error
     * text prefers the task's ErrorInfo over the job's. A job that cannot be fetched adds an entry
     * with status 'Failed' and progress '0'. For example, with two IDs of which one is unknown,
     * jobs still has two entries and success stays true; a decode or module-load failure gives
     * success false with empty jobs.
     */
    private static final String GET_JOB_STATUS = 
        """
        try {
            Import-Module VirtualMachineManager -ErrorAction Stop;
            $base64JobIds = '%s';
            $jsonJobIds = [System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String($base64JobIds));
            $jobIds = $jsonJobIds | ConvertFrom-Json -ErrorAction Stop;
            $results = @();
            foreach ($jobId in $jobIds) {
                $trimmedJobId = $jobId.Trim();
                try {
                    $job = Get-SCJob -ID $trimmedJobId -VMMServer $global:VMMServer -ErrorAction Stop;
                    $task = $job.MostRecentTask;
                    $status = if ($task -and $task.StatusString -and $task.StatusString.Trim()) {
                        $task.StatusString
                    } elseif ($job.Status) {
                        $job.Status.ToString()
                    } else {
                        'Unknown'
                    };
                    $progress = if ($job.PSObject.Properties['ProgressValue']) { $job.ProgressValue } else { '0' };
                    $errorMsg = if ($task -and $task.ErrorInfo -and $task.ErrorInfo.Message) {
                        $task.ErrorInfo.Message
                    } elseif ($job.ErrorInfo -and $job.ErrorInfo.Message) {
                        $job.ErrorInfo.Message
                    } else {
                        ''
                    };
                    $results += @{
                        jobId = $trimmedJobId;
                        description = if ($job.MostRecentTask -and $job.MostRecentTask.Name) { $job.MostRecentTask.Name } elseif ($job.Name) { $job.Name } else { '' };
                        status = $status;
                        errorMessage = $errorMsg;
                        progress = $progress
                    };
                } catch {
                    $results += @{
                        jobId = $trimmedJobId;
                        status = 'Failed';
                        description = '';
                        errorMessage = $_.Exception.Message;
                        progress = '0'
                    };
                }
            };
            @{success=$true; message='Retrieved job(s) status successfully'; jobs=$results} | ConvertTo-Json -Depth 5 -Compress
        } catch {
            @{success=$false; message=$_.Exception.Message; jobs=@()} | ConvertTo-Json -Compress
        }
        """.replace("\n", " ").trim();

    public static String getVmInfoByIdScript(@NonNull final HVOperationSpecs params) {
        final String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        return String.format(GET_VMINFO_BY_ID, esVmId);
    }
    /**
     * The template ID is read from the source VM ID field of params.
     */
    public static String getTemplateInfoForTestingByIdScript(@NonNull final HVOperationSpecs params) {
        final String esTemplateId = HVCommon.getEscapedString(params.getSourceVmId());
        return String.format(GET_TEMPLATEINFO_FOR_TESTING_BY_ID, esTemplateId);
    }
    /**
     * Takes the same input as getVmInfoByIdScript but fills the lighter testing template.
     */
    public static String getVminfoForTestingByIdScript(@NonNull final HVOperationSpecs params) {
        final String esVmId = HVCommon.getEscapedString(params.getSourceVmId());
        return String.format(GET_VMINFO_FOR_TESTING_BY_ID, esVmId);
    }
    /**
     * The IDs become a JSON array, e.g. ["a","b"], whose UTF-8 bytes are Base64-encoded, so no ID
     * needs quoting or escaping inside the script.
     */
    public static String getJobStatusScript(final ArrayList<String> jobIds) {
        final String json = GSON.toJson(jobIds);
        final String base64 = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        return String.format(GET_JOB_STATUS, base64);
    }
}
