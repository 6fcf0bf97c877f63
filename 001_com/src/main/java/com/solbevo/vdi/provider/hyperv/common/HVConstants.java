/*
 * Holds shared constants for the Hyper-V provider. These include timeouts in milliseconds,
 * job-poller settings, CPU and RAM bounds, and JSON property keys and status strings. It also
 * holds markers for filtering PowerShell console noise, the pieces of the powershell.exe command
 * line, and text fragments that indicate a lost connection. The class is never instantiated, and
 * every value is read as a static.
 */
package com.solbevo.vdi.provider.hyperv.common;

import java.util.Set;

public final class HVConstants {
    /**
     * The wait values are milliseconds. For example, 60000 ms is 60 s, and 45 × 60000 gives the
     * 2700000 below.
     */
    public static final int wait1mins = 60000; // 1 minutes
    public static final int wait2mins = 120000; // 2 minutes
    public static final int wait5mins = 300000; // 5 minutes
    public static final int wait10mins = 600000; // 10 minutes
    public static final int wait45mins = 2700000; // 45 minutes
    /**
     * The largest value, 3,600,000, still fits comfortably in an int.
     */
    public static final int wait60mins = 3600000; // 60 minutes

    /**
     * Two clone limits exist with different values, 45 and 60 minutes. When changing one, check
     * which callers read which.
     */
    public static final int CLONE_VM_TIMEOUT = wait45mins;
    public static final int POWER_OPERATION_TIMEOUT = wait5mins;
    public static final int TIMEOUT_CLONE_OPERATION = wait60mins;
    public static final int TIMEOUT_DELETE_OPERATION = wait10mins;
    public static final int TIMEOUT_NETWORK_ASSIGNMENT = wait10mins;
    public static final int TIMEOUT_SNAPSHOT_OPERATION = wait10mins;

    /**
     * The private constructor keeps this a pure holder of static values.
     */
    private HVConstants() {
    }

    /**
     * This is a boxed Boolean rather than a primitive.
     */
    public static final Boolean DELETE_OLD_NETWORKS = true;

    // Job Poller Configuration
    public static final long JOB_POLLER_INTERVAL_MS = 5000; // 5 seconds
    /**
     * At the 5000 ms interval, a 60000 ms timeout allows about 60000 / 5000 = 12 polls.
     */
    public static final long JOB_POLLER_TIMEOUT_MS = 60000; // 1 minute
    /**
     * This value is in seconds, unlike the millisecond poller values above it.
     */
    public static final int JOB_POLLER_SHUTDOWN_TIMEOUT_SEC = 5;
    public static final String JOB_REGISTRATION_ID_PREFIX = "Reg-";

    // Range Constraints
    public static final int MIN_CPU = 1;
    /**
     * These are the CPU and RAM bounds; the code that compares against them is outside this class.
     */
    public static final int MAX_CPU = 64;
    public static final int MIN_RAM = 1024;
    public static final int MAX_RAM = 65536;

    // JSON Property Keys - Common
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_DESCRIPTION = "description";
    public static final String PROPERTY_MOID = "moid";
    public static final String PROPERTY_UUID = "uuid";
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_PATH = "path";
    public static final String PROPERTY_PID = "pid";
    public static final String PROPERTY_TAGS = "tags";

    // JSON Property Keys - Network/Session
    public static final String PROPERTY_IPADDRESS = "ipAddress";
    public static final String PROPERTY_FQDN = "fqdn";
    public static final String PROPERTY_DOMAIN_NAME = "domainName";
    public static final String PROPERTY_SESSIONID = "sessionId";

    // JSON Property Keys - VM Specific
    public static final String PROPERTY_IS_TPM_SUPPORTED = "isvTpmSupported";
    public static final String PROPERTY_IS_GPU_SUPPORTED = "isvGpuSupported";
    public static final String PROPERTY_CPU_COUNT = "cpuCount";
    public static final String PROPERTY_MEMORY_MB = "memoryMB";
    public static final String PROPERTY_NETWORKS = "networks";
    public static final String PROPERTY_NETWORK_ID = "networkId";
    public static final String PROPERTY_NETWORK_NAME = "networkName";
    public static final String PROPERTY_MAC_ADDRESS = "macAddress";
    public static final String PROPERTY_PROGRESS = "progress";
    public static final String PROPERTY_CLUSTER_ID = "clusterId";
    public static final String PROPERTY_STORAGE_ID = "storageId";
    public static final String STORAGE_TYPE_CSV = "csv";
    public static final String STORAGE_TYPE_SMB = "smb";

    // JSON Property Keys - HyperV Specific
    public static final String PROPERTY_POWER_STATE = "PowerState";
    public static final String PROPERTY_OS_NAME = "OSName";

    // Job Status Values
    public static final String JOB_STATUS_SUCCEED = "succeed";
    public static final String JOB_STATUS_COMPLETED = "completed";
    public static final String JOB_STATUS_FAILED = "failed";
    public static final String JOB_STATUS_STOPPED = "stopped";
    public static final String JOB_STATUS_TIMEOUT = "timeout";

    // JSON Property Keys - Job
    public static final String JOB_STATUS = "status";
    public static final String JOB_NAME = "name";

    // JSON Property Keys - Response Common
    public static final String RESPONSE_SUCCESS = "success";
    public static final String RESPONSE_MESSAGE = "message";
    public static final String RESPONSE_ERROR = "error";
    public static final String RESPONSE_ERROR_CODE = "errorCode";
    public static final String RESPONSE_VERIFIED = "verified";
    public static final String RESPONSE_JOBIDS = "jobIds";
    public static final String RESPONSE_JOBID = "jobId";
    public static final String RESPONSE_JOBS = "jobs";
    public static final String RESPONSE_PAYLOAD = "payload";
    public static final String RESPONSE_TARGETID = "targetId";

    // PowerState Values
    public static final String POWER_STATE_RUNNING = "running";
    public static final String POWER_STATE_STARTING = "starting";
    public static final String POWER_STATE_UPDATING = "updating";
    public static final String POWER_STATE_POWEROFF = "poweroff";
    public static final String POWER_STATE_STOPPED = "stopped";
    public static final String POWER_STATE_STOPPING = "stopping";
    public static final String POWER_STATE_STOPPING_DOTS = "stopping...";
    public static final String POWER_STATE_PAUSED = "paused";
    public static final String POWER_STATE_PAUSING = "pausing";
    public static final String POWER_STATE_SAVED = "saved";
    public static final String POWER_STATE_SAVEDSTATE = "saved state";
    public static final String POWER_STATE_SAVING = "saving";

    // Other Constants
    public static final String END_OF_SCRIPT_MARKER = "__END_OF_SCRIPT__";

    // PowerShell Output Markers (for detecting non-data outputs)
    public static final String POWERSHELL_HEADER = "Windows PowerShell";
    public static final String POWERSHELL_COPYRIGHT = "Copyright (C)";
    public static final String POWERSHELL_URL = "https://aka.ms/";
    public static final String PS_PROMPT_C = "PS C:";
    public static final String PS_PROMPT = "PS >";
    public static final String PS_INSTALL_LATEST = "Install the latest";
    public static final String PS_WRITE_HOST = "Write-Host \"";

    public static final String PS_WORKER_READER = "ps-worker-reader";

    /**
     * -NoProfile stops PowerShell from loading profile scripts. -ExecutionPolicy Bypass sets the
     * execution policy for that process only.
     */
    public static final String POWERSHELL_EXE = "powershell.exe";

    // Delimiters for JSON parsing
    public static final String NEWLINE = "\n";
    public static final String OPEN_BRACE = "{";
    public static final String CLOSE_BRACE = "}";
    public static final String OPEN_BRACKET = "[";
    public static final String CLOSE_BRACKET = "]";

    public static final String SCVMM_CONNECTION = "SCVMM connection";

    // PowerShell Command Parameter Constants
    public static final String NO_PROFILE = "-NoProfile";
    public static final String EXECUTION_POLICY = "-ExecutionPolicy";
    public static final String BYPASS = "Bypass";

    // Connection loss recovery constants
    public static final long RECONNECT_WAIT_TIMEOUT_MS = 30_000; // 30 seconds

    // Patterns that indicate PowerShell connection loss
    public static final Set<String> CONNECTION_LOSS_PATTERNS = Set.of(
            "broken pipe",
            "connection reset",
            "socket closed",
            "winrm session is broken",
            "not connected to hyper-v server",
            "not connected to hyperv",
            "failed to send script to powershell",
            "invokecommandcommandinvalidsessionstate",
            "no valid sessions were specified",
            "invalidrunspacestateex",
            "session state is broken");

}
