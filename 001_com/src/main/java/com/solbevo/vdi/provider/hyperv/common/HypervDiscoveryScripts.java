/*
 * Holds PowerShell script templates for Virtual Machine Manager discovery and fills their '%s'
 * slots with escaped caller values through String.format. Each script is flattened to one line by
 * replacing newlines with spaces, so statements depend on their semicolons, and multi-line
 * Select-Object property lists and leading '| ConvertTo-Json' lines stay part of the same command.
 * Each script wraps its work in try/catch and prints one compressed JSON object: success=true with
 * the data and usually a count, or success=false with message and error. The network, cluster and
 * hardware-profile scripts pass $global:VMMServer without setting it, the template script creates
 * it when absent, and the storage script calls its cmdlets without it.
 */
package com.solbevo.vdi.provider.hyperv.common;

/**
 * PowerShell scripts used for discovering SCVMM resources such as clusters,
 * networks, VM templates and storage volumes.
 */
public class HypervDiscoveryScripts {

    /**
     * Get networks script (%s = clusterId or empty/null for all)
     * Returns: { "success": true, "networks": [...], "count": N }
     * Uses the global VMMServer connection
     */
    private static final String GET_VM_NETWORKS =
            ("try {\n" +
                    "    Import-Module VirtualMachineManager -ErrorAction Stop;\n" +
                    "    $clusterId = '%s';\n" +
                    "\n" +
                    "    if ([string]::IsNullOrWhiteSpace($clusterId) -or $clusterId -eq 'null') {\n" +
                    "        $networks = Get-SCVMNetwork -VMMServer $global:VMMServer;\n" +
                    "    } else {\n" +
                    "        $clusterObj = Get-SCVMHostCluster | Where-Object { $_.ID.ToString() -eq $clusterId };\n" +
                    "        if (-not $clusterObj) { throw 'Cluster \"' + $clusterId + '\" not found'; }\n" +
                    "        $hosts = Get-SCVMHost -VMHostCluster $clusterObj;\n" +
                    "        $adapters = $hosts | Get-SCVMHostNetworkAdapter;\n" +
                    "        $logicalNetworks = $adapters | Select-Object -ExpandProperty LogicalNetworks;\n" +
                    "        $networks = Get-SCVMNetwork -VMMServer $global:VMMServer | Where-Object {\n" +
                    "            $logicalNetworks.Name -contains $_.LogicalNetwork.Name\n" +
                    "        };\n" +
                    "    }\n" +
                    "\n" +
                    "    $results = $networks | Select-Object\n" +
                    "        @{Name='name';           Expression={ $_.Name }},\n" +
                    "        @{Name='uuid';           Expression={ $_.ID.ToString() }},\n" +
                    "        @{Name='description';    Expression={ $_.Description }},\n" +
                    "        @{Name='networkType';    Expression={ $_.NetworkType }},\n" +
                    "        @{Name='LogicalNetwork'; Expression={ if ($_.LogicalNetwork) { $_.LogicalNetwork.Name } else { $null } }},\n" +
                    "        @{Name='IsolationType';  Expression={ [int]$_.IsolationType }},\n" +
                    "        @{Name='IsIsolated';     Expression={ $_.IsIsolated }},\n" +
                    "        @{Name='VMSubnetCount';  Expression={ $_.VMSubnetCount }};\n" +
                    "\n" +
                    "    if ($null -eq $results) { $results = @(); }\n" +
                    "    @{success=$true; networks=$results; count=($results | Measure-Object).Count} | ConvertTo-Json -Depth 3 -Compress;\n" +
                    "} catch {\n" +
                    "    @{success=$false; message=$_.Exception.Message; error=$_.ToString()} | ConvertTo-Json -Compress;\n" +
                    "}\n")
                    .replace("\n", " ")
                    .trim();

    /**
     * Get VM templates script
     * PARAMETERS:
     *   %s vmTag         - Tag to filter templates by, or "" for no filter.
     *   %s filterByLabel - "false" returns all templates; any other value keeps only
     *                      generation 2, highly available templates whose name does not start with 'it-'.
     * Returns: { "success": true, "templates": [...], "count": N }
     * Uses the global VMMServer connection, opening one if none exists
     */
    private static final String GET_VM_TEMPLATES =
            ("""
                    try {
                        Import-Module VirtualMachineManager -ErrorAction SilentlyContinue;
                        if (-not $global:VMMServer) { $global:VMMServer = Get-SCVMMServer; }
                        $includeTag = '%s';
                        $returnAll = '%s';

                        if ($includeTag -and $includeTag.Trim() -ne '') {
                            $templates = @(Get-SCVMTemplate -VMMServer $global:VMMServer | Where-Object { $_.Tag -and $_.Tag -like ('*' + $includeTag + '*') });
                        } else {
                            $templates = @(Get-SCVMTemplate -VMMServer $global:VMMServer);
                        }

                        if ($returnAll -ne 'false') {
                            $templates = @($templates | Where-Object { $_.Generation -eq 2 -and $_.IsHighlyAvailable -eq $true -and $_.Name -notlike 'it-*'});
                        }

                        $templates = $templates | Select-Object
                            @{Name='templateId'; Expression={ $_.ID.ToString()}},
                            @{Name='templateName'; Expression={ $_.Name }},
                            @{Name='description'; Expression={ if ($_.Description) { $_.Description } else { '' } }},
                            @{Name='tag'; Expression={ if ($_.Tag) { ($_.Tag -join ',') } else { '' } }},
                            @{Name='generation'; Expression={ $_.Generation }},
                            @{Name='isHighlyAvailable'; Expression={ $_.IsHighlyAvailable }},
                            @{Name='osType'; Expression={ if ($_.OperatingSystem) { $_.OperatingSystem.Name } else { 'Unknown' } }},
                            @{Name='createdTime'; Expression={ if ($_.AddedTime) { $_.AddedTime.ToString('o') } else { '' } }};

                        if (-not $templates) { $templates = @() };
                        @{success=$true; templates=$templates; count=($templates | Measure-Object).Count} | ConvertTo-Json -Depth 2 -Compress;
                    } catch {
                        @{success=$false; message=$_.Exception.Message; error=$_.ToString()} | ConvertTo-Json -Compress;
                    }
                    """)
                    .replace("\n", " ")
                    .trim();
    /**
     * Returns a PS script listing available compute clusters.
     * PARAMETERS:
     *   none
     * RETURNS: JSON with format { "success": true, "resources": [...], "count": N }
     * Uses the global VMMServer connection
     */
    private static final String GET_ALL_CLUSTERS =
            ("""
                  try {
                      Import-Module VirtualMachineManager -ErrorAction Stop;
                      $vmmServer = $global:VMMServer;
                      
                      $clusters = Get-SCVMHostCluster -VMMServer $vmmServer | Select-Object
                          @{N='type';       E={'Cluster'}},
                          @{N='name';       E={$_.Name}},
                          @{N='id';         E={$_.ID.Guid}},
                          @{N='parentId';   E={if ($_.HostGroup) {$_.HostGroup.ID.Guid} else {$null}}},
                          @{N='health';     E={''}},
                          @{N='state';      E={'N/A'}},
                          @{N='parentName'; E={if ($_.HostGroup) {$_.HostGroup.Name} else {''}}};
                      
                      $result = @($clusters);
                      @{ success = $true; resources = $result; count = $result.Count } | ConvertTo-Json -Depth 6 -Compress;
                  } catch {
                      @{ success = $false; message = $_.Exception.Message; error = $_.ToString() } | ConvertTo-Json -Depth 6 -Compress;
                  }
                  """)
                    .replace("\n", " ")
                    .trim();
                    
    /**
     * Returns a PS script listing CSV and SMB storage volumes of one cluster, or of all clusters.
     * PARAMETERS:
     *   %s - clusterId : GUID of the target cluster, or ""/null for all clusters.
     * RETURNS: JSON with format { "success": true, "volumes": [{id, name, capacityGB, availableCapacityGB,
     *   type, fileSystemType, storagePath, clusterIds, clusterNames}], "count": N }
     */
    private static final String GET_STORAGE_VOLUMES =
            ("""
                try {
                    Import-Module VirtualMachineManager -ErrorAction Stop;
                    $clusterId = '%s';

                    if ([string]::IsNullOrWhiteSpace($clusterId) -or $clusterId -eq 'null') {
                        $clusters = Get-SCVMHostCluster;
                    } else {
                        $clusters = Get-SCVMHostCluster | Where-Object { $_.ID.ToString() -eq $clusterId };
                        if (-not $clusters) { throw 'Cluster ' + $clusterId + ' not found'; }
                    }

                    $csvMap = @{};
                    $smbMap = @{};

                    foreach ($cluster in $clusters) {

                        $hosts = Get-SCVMHost -VMHostCluster $cluster;
                        $csvVolumes = $hosts | Get-SCStorageVolume | Where-Object { $_.IsClusterSharedVolume -eq $true };

                        foreach ($vol in $csvVolumes) {
                            $fsType = if ($vol.FileSystemType) { $vol.FileSystemType.ToString() } else { $vol.FileSystem };
                            $mountPoint = $vol.MountPoints | Select-Object -First 1;
                            $key = $vol.StorageVolumeID.ToString();
                            if ($csvMap.ContainsKey($key)) {
                                if ($csvMap[$key].clusterIds -notcontains $cluster.ID.ToString()) {
                                    $csvMap[$key].clusterIds += $cluster.ID.ToString();
                                }
                                if ($csvMap[$key].clusterNames -notcontains $cluster.ClusterName) {
                                    $csvMap[$key].clusterNames += $cluster.ClusterName;
                                }
                            } else {
                                $csvMap[$key] = [PSCustomObject]@{
                                    id                  = $key;
                                    name                = $vol.VolumeLabel;
                                    capacityGB          = [math]::Round($vol.Capacity  / 1GB, 2);
                                    availableCapacityGB = [math]::Round($vol.FreeSpace / 1GB, 2);
                                    type                = $fsType;
                                    fileSystemType      = 'CSV';
                                    storagePath         = if ($mountPoint) { $mountPoint } else { $vol.Name };
                                    clusterIds          = @($cluster.ID.ToString());
                                    clusterNames        = @($cluster.ClusterName);
                                };
                            };
                        };

                        foreach ($share in $cluster.RegisteredStorageFileShares) {
                            $key = $share.ID.ToString();
                            if ($smbMap.ContainsKey($key)) {
                                if ($smbMap[$key].clusterIds -notcontains $cluster.ID.ToString()) {
                                    $smbMap[$key].clusterIds += $cluster.ID.ToString();
                                }
                                if ($smbMap[$key].clusterNames -notcontains $cluster.ClusterName) {
                                    $smbMap[$key].clusterNames += $cluster.ClusterName;
                                }
                            } else {
                                $smbMap[$key] = [PSCustomObject]@{
                                    id                  = $key;
                                    name                = $share.Name;
                                    capacityGB          = if ($share.Capacity)  { [math]::Round($share.Capacity  / 1GB, 2) } else { $null };
                                    availableCapacityGB = if ($share.FreeSpace) { [math]::Round($share.FreeSpace / 1GB, 2) } else { $null };
                                    fileSystemType      = 'SMB';
                                    type                = 'SMB';
                                    storagePath         = $share.SharePath;
                                    clusterIds          = @($cluster.ID.ToString());
                                    clusterNames        = @($cluster.ClusterName);
                                };
                            };
                        };

                    };

                    $results = @();
                    foreach ($v in $csvMap.Values) { $results += $v };
                    foreach ($v in $smbMap.Values) { $results += $v };

                    $finalResults = $results | Sort-Object id;
                    if ($null -eq $finalResults) { $finalResults = @(); }
                    @{success=$true; volumes=$finalResults; count=($finalResults | Measure-Object).Count}
                    | ConvertTo-Json -Depth 4 -Compress;
                } catch {
                    @{success=$false; message=$_.Exception.Message; error=$_.ToString()}
                    | ConvertTo-Json -Compress;
                }
                """)
                    .replace("\n", " ")
                    .trim();

    /*
     * Returns a PS script listing available hardware profiles.
     * PARAMETERS:  none
     * RETURNS: JSON with format
     *   { "success": true, "profiles": [{name, id, memoryMB, processorCount, diskConfig, description,
     *     generation, isDynamicMemory, minMemoryMB, maxMemoryMB}] }
     */
    private static final String GET_HARDWARE_PROFILES =
            ("try {\n"
                    + "    Import-Module VirtualMachineManager -ErrorAction Stop;\n"
                    + "    $allHardwareProfiles = Get-SCHardwareProfile -VMMServer $global:VMMServer;\n"
                    + "    if (-not $allHardwareProfiles) {\n"
                    + "        throw 'No hardware profiles found on the SCVMM server.';\n"
                    + "    }\n"
                    + "    $result = $allHardwareProfiles | ForEach-Object {\n"
                    + "        @{\n"
                    + "            name            = $_.Name;\n"
                    + "            id              = $_.ID.ToString();\n"
                    + "            memoryMB        = $_.Memory;\n"
                    + "            processorCount  = $_.CPUCount;\n"
                    + "            diskConfig      = if ($_.VHDTemplate) { $_.VHDTemplate.Name } else { $null };\n"
                    + "            description     = $_.Description;\n"
                    + "            generation      = $_.Generation;\n"
                    + "            isDynamicMemory = $_.DynamicMemoryEnabled;\n"
                    + "            minMemoryMB     = $_.MinimumMemoryMB;\n"
                    + "            maxMemoryMB     = $_.MaximumMemoryMB;\n"
                    + "        }\n"
                    + "    };\n"
                    + "    return (@{ success = $true; profiles = $result } | ConvertTo-Json -Depth 2 -Compress);\n"
                    + "} catch {\n"
                    + "    return (@{ success = $false; message = $_.Exception.Message; error = $_.ToString() } | ConvertTo-Json -Compress);\n"
                    + "}\n")
                    .replace("\n", " ")
                    .trim();

    /*
     * Doubles every quote that ends a PowerShell single-quoted string literal,
     * so the value stays inside the '%s' literal it is placed in.
     */
    private static String escapePsLiteral(String value) {
        // Matches the ASCII apostrophe and the four Unicode single-quote characters in the class,
        // and replaces each match with two copies of itself through the $1$1 group reference.
        // PowerShell accepts those Unicode quotes as single-quote delimiters and reads a doubled
        // quote inside a single-quoted literal as one quote. For example, O'Brien becomes
        // O''Brien, so $x = 'O''Brien' gives the text O'Brien. Single-quoted PowerShell strings do
        // not expand $ or backticks, so quotes are the only characters changed. A null value is
        // returned unchanged, and String.format then writes it as the text null.
        return value == null ? null : value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }

    /**
     * Fills the template script's two slots in order: vmTag becomes $includeTag and filterByLabel
     * becomes $returnAll. When the tag is not blank, a template is kept only when its Tag matches
     * *value* under -like. The tag gold therefore also matches gold-image, and any wildcard
     * characters in the value keep their -like meaning. PowerShell's -ne compares
     * case-insensitively, so FALSE skips the label filter just as false does. For example, ('',
     * 'false') lists every template, while ('', 'true') keeps only generation 2, highly available
     * templates whose names do not start with it-.
     */
    public static String getVmTemplatesScript(String vmTag, String filterByLabel) {
        // Both values go through escapePsLiteral because each lands inside a single-quoted
        // literal. Each returned template carries its GUID as templateId and its tags joined by
        // commas. When a template has no description or tags, those fields are '', osType is
        // Unknown when there is no operating system, and createdTime is AddedTime in ISO 8601
        // round-trip form ('o') or ''. An empty match still reports count 0.
        return String.format(GET_VM_TEMPLATES, escapePsLiteral(vmTag), escapePsLiteral(filterByLabel));
    }

    /*
     * Returns a PS script listing available resource containers (clusters).
     * RETURNS: JSON with format { "success": true, "resources": [...], "count": N }
     * Uses the global VMMServer connection
     */
    public static String getResourceContainersScript() {
        // Returned as is, with no String.format call, because the cluster script has no
        // placeholders. Each cluster becomes an object with type fixed to Cluster, health set to
        // '' and state set to N/A, and its GUID as id. When it belongs to a host group, that
        // group's GUID and name fill parentId and parentName; otherwise they are null and ''.
        // Wrapping the clusters in @() keeps resources an array and gives a numeric Count, even
        // with zero or one cluster. JSON depth 6 is used for both the success and the failure
        // output.
        return GET_ALL_CLUSTERS;
    }

    /**
     * Returns a PS script listing networks, optionally scoped to a specific cluster.
     * PARAMETERS:
     *   %s - clusterId: GUID of the target cluster, or ""/null for all networks.
     * RETURNS: JSON with format { "success": true, "networks": [{name, uuid, description, networkType,
     *   LogicalNetwork, IsolationType, IsIsolated, VMSubnetCount}], "count": N }
     * Uses the global VMMServer connection
     */
    public static String getVmNetworksScript(String clusterId) {
        // The escaped clusterId goes into the $clusterId literal. A blank or whitespace value
        // selects every VM network, and so does the text null, which is what String.format writes
        // for a Java null. Otherwise the cluster is looked up by GUID string, and when none
        // matches, the throw produces success=false with a 'Cluster "<id>" not found' message. For
        // a matching cluster, the logical networks attached to its hosts' network adapters are
        // collected, and a VM network is kept when its logical network name is among them.
        // IsolationType is cast to int, and an empty result reports count 0.
        return String.format(GET_VM_NETWORKS, escapePsLiteral(clusterId));
    }

    /**
     * The same blank-or-null rule as the network script selects every cluster, and an unknown GUID
     * throws 'Cluster <id> not found'. For each cluster, the cluster shared volumes reported by
     * its hosts are keyed by StorageVolumeID, and its registered SMB file shares are keyed by
     * share ID. A volume seen by several hosts or clusters therefore appears once, with each
     * cluster's ID and name appended only if absent. Sizes are bytes divided by 1GB and rounded to
     * two places, so 1610612736 bytes gives 1.5. An SMB share with zero or missing capacity or
     * free space reports null for that value.
     */
    public static String getStorageVolumesScript(String clusterId) {
        // A CSV entry's storagePath is its first mount point, falling back to the volume name. Its
        // type is the volume's file-system type, while fileSystemType is fixed to CSV. SMB entries
        // use the share path as storagePath and SMB for both type and fileSystemType. CSV and SMB
        // entries are merged into one list and sorted by id, and an empty list still reports count
        // 0. The '| ConvertTo-Json' lines sit on their own source lines after the result
        // hashtable, so they continue its pipeline only because newlines are replaced with spaces.
        return String.format(GET_STORAGE_VOLUMES, escapePsLiteral(clusterId));
    }
}
