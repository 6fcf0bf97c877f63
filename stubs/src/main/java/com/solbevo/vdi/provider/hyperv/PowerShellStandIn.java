/*
 * Runs no PowerShell: each stdin line is matched against text from known provider scripts and
 * answered with canned JSON from the shared host file, and any other command only gets a
 * not-recognized message, whereas the real powershell.exe executes whatever script it is given.
 */
package com.solbevo.vdi.provider.hyperv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for powershell.exe as the Hyper-V provider runs it (scripts on stdin, one a line, each
 * followed by a Write-Host marker), with its WinRM session to the SCVMM server and the
 * VirtualMachineManager module there. It recognises the provider's scripts by the cmdlets they
 * call and answers in their JSON: session, SCVMM sign-in, storage type, clone of a template onto a
 * file share, network reset, power, delete, VM information and job status. The server is the
 * host file that {@link HypervStandIn} keeps for its address (in the temp folder, as each
 * PowerShell is a process of its own): its account, templates, file share, VM network, VMs and
 * jobs; every job completes at once. Only the JDK is used, so that stubs/hyperv/powershell.exe
 * runs it from target/classes.
 */
public final class PowerShellStandIn {
    private static final Pattern WRITE_HOST = Pattern.compile("Write-Host \"(.*)\"");
    private static final Pattern ENCODED = Pattern.compile("FromBase64String\\('([A-Za-z0-9+/=]*)'\\)\\)\\)");
    private final PrintStream out;
    /** The server's host file, once a session is open. */
    private Path host;
    private String computer;
    private boolean signedIn;

    private PowerShellStandIn(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        PowerShellStandIn shell = new PowerShellStandIn(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                shell.run(line.trim());
            } catch (RuntimeException e) {
                shell.out.println(json(Map.of("success", false, "message", String.valueOf(e.getMessage()))));
            }
        }
    }

    /** The host file of the SCVMM server at computer:port. */
    static Path hostFile(String computer, int port) {
        return Path.of(System.getProperty("java.io.tmpdir"), "hyperv-standin", computer.toLowerCase() + "-" + port + ".properties");
    }

    private void run(String line) {
        Matcher m = WRITE_HOST.matcher(line);
        Matcher encoded = ENCODED.matcher(line);
        if (line.isEmpty() || line.contains("[Console]::OutputEncoding")) {
            return;
        } else if (m.matches()) {
            out.println(m.group(1));
        } else if (line.startsWith("Invoke-Expression") && encoded.find()) {
            String command = new String(Base64.getDecoder().decode(encoded.group(1)), StandardCharsets.UTF_8);
            int start = command.indexOf("-ScriptBlock { ");
            int end = command.lastIndexOf(" } | ForEach-Object");
            if (host == null) {
                out.println("Invoke-Command : Cannot validate argument on parameter 'Session'. The argument is null or empty.");
            } else if (start < 0 || end < start) {
                out.println(json(Map.of("success", false, "message", "unrecognised command")));
            } else {
                out.println(json(remote(command.substring(start + 15, end))));
            }
        } else if (line.contains("New-PSSession -ComputerName")) {
            out.println(json(createSession(line)));
        } else if (line.startsWith("$global:HVSession = Get-PSSession")) {
            return;
        } else if (line.contains("verified=$true")) {
            out.println(json(host == null ? Map.of("success", false, "verified", false, "message", "Session is null")
                    : Map.of("success", true, "verified", true, "sessionId", 1, "sessionState", "Opened")));
        } else if (line.contains("Remove-PSSession -Session $global:HVSession")) {
            out.println(json(host == null ? Map.of("success", false, "message", "No active session to close")
                    : Map.of("success", true, "message", "Session closed successfully")));
            host = null;
        } else {
            System.err.println("PowerShellStandIn: not run: " + line.substring(0, Math.min(line.length(), 120)));
            out.println("The term is not recognized as the name of a cmdlet, function, script file, or operable program.");
        }
    }

    /** New-PSSession over HTTPS: the server's certificate (pinned by thumbprint, else its chain), then its account. */
    private Map<String, Object> createSession(String script) {
        String password = new String(Base64.getDecoder().decode(text(script, "PasswordBytes = [System.Convert]::FromBase64String(")),
                StandardCharsets.UTF_16LE);
        String user = text(script, "New-Object PSCredential(");
        String name = text(script, "$computer = ");
        Matcher portNumber = Pattern.compile("\\$port = ([0-9]+);").matcher(script);
        int port = portNumber.find() ? Integer.parseInt(portNumber.group(1)) : 5986;
        String thumbprint = text(script, "$expectedThumbprint = ").replace(":", "").replace(" ", "").toUpperCase();
        X509Certificate[] chain;
        try (SSLSocket socket = (SSLSocket) trustAll().getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(name, port), 10_000);
            socket.startHandshake();
            chain = (X509Certificate[]) socket.getSession().getPeerCertificates();
        } catch (Exception e) {
            return Map.of("success", false, "message", "Connecting to remote server " + name + " failed: " + e.getMessage());
        }
        try {
            if (!thumbprint.isEmpty()) {
                String actual = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded()));
                if (!actual.equals(thumbprint)) {
                    return Map.of("success", false, "message", "Thumbprint mismatch. Expected: " + thumbprint + " Got: " + actual);
                }
            } else {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((java.security.KeyStore) null);
                ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain, "RSA");
            }
        } catch (Exception e) {
            return Map.of("success", false, "message", "Certificate chain validation failed. " + e.getMessage());
        }
        Path file = hostFile(name, port);
        if (!Files.exists(file)) {
            return Map.of("success", false, "message", "Connecting to remote server " + name + " failed: WinRM cannot complete the operation.");
        }
        Properties server = load(file);
        if (!user.equals(server.getProperty("user")) || !password.equals(server.getProperty("password"))) {
            return Map.of("success", false, "message", "Connecting to remote server " + name + " failed with the following error message : Access is denied.");
        }
        host = file;
        computer = name;
        return Map.of("success", true, "sessionId", 1, "sessionState", "Opened", "port", port, "ssl", true,
                "validationMode", thumbprint.isEmpty() ? "ca-validated" : "thumbprint-pinned", "message", "Session created successfully");
    }

    /** A script block run in the session on the SCVMM server. */
    private Map<String, Object> remote(String script) {
        if (script.contains("Get-SCVMMServer -ComputerName")) {
            Properties server = load(host);
            String pass = text(script, "$Pass = ConvertTo-SecureString ");
            signedIn = text(script, "$User = ").equals(server.getProperty("user")) && pass.equals(server.getProperty("password"))
                    && text(script, "-ComputerName ").equalsIgnoreCase(computer);
            return signedIn ? Map.of("success", true, "message", "Connected to SCVMM successfully")
                    : Map.of("success", false, "message", "You cannot access VMM management server " + computer + ". Access is denied.");
        } else if (script.contains("message='Module loaded successfully'")) {
            return Map.of("success", true, "message", "Module loaded successfully");
        } else if (!signedIn) {
            return Map.of("success", false, "message", "No connection to a VMM management server is established.");
        } else if (script.contains("Get-SCJob")) {
            return jobs(script);
        } else if (script.contains("$storageType = 'none'")) {
            Properties server = load(host);
            return Map.of("success", true, "payload", server.containsKey("share." + text(script, "$storageId = ")) ? "smb" : "none");
        } else if (script.contains("$vmData = $vm | Select-Object")) {
            return vmInfo(text(script, "$vmId = "));
        }
        return update(server -> change(server, script));
    }

    /** The scripts that change the server: each submits a job (completed at once). */
    private Map<String, Object> change(Properties server, String script) {
        if (script.contains("New-SCVirtualMachine") && script.contains("Get-SCStorageFileShare")) {
            String template = text(script, "$templateId = ");
            String share = text(script, "$storageId = ");
            String name = text(script, "$targetVmName = ");
            if (!server.containsKey("template." + template + ".name")) {
                throw new IllegalStateException("Template with ID " + template + " does not exist.");
            } else if (!server.containsKey("share." + share)) {
                throw new IllegalStateException("SMB Storage with ID '" + share + "' not found.");
            } else if (vms(server).stream().anyMatch(id -> name.equalsIgnoreCase(server.getProperty("vm." + id + ".name")))) {
                throw new IllegalStateException("VM '" + name + "' already exists.");
            }
            String id = UUID.randomUUID().toString();
            server.setProperty("vm." + id + ".name", name);
            server.setProperty("vm." + id + ".status", "PowerOff");
            server.setProperty("vm." + id + ".path", server.getProperty("share." + share) + "\\" + name);
            server.setProperty("vm." + id + ".share", share);
            server.setProperty("vm." + id + ".network", server.getProperty("template." + template + ".network", ""));
            server.setProperty("vm." + id + ".mac", mac(server));
            server.setProperty("vm." + id + ".template", template);
            return job(server, "Create virtual machine", Map.of("message", "VM deployment to SMB storage initiated", "targetId", id,
                    "operation", "CloneTemplateToVMSmbStorage", "usedHost", server.getProperty("host"),
                    "usedPath", server.getProperty("share." + share)));
        } else if (script.contains("New-SCVirtualMachine")) {
            // Only clones onto a file share are supported, so every other New-SCVirtualMachine
            // script fails with a cluster-not-found message, where a real SCVMM server could
            // deploy to a cluster.
            throw new IllegalStateException("Cluster with ID '" + text(script, "$clusterId = ") + "' not found in Fabric.");
        }
        String id = script.contains("$VMId = ") ? text(script, "$VMId = ") : text(script, "$vmId = ");
        String status = server.getProperty("vm." + id + ".status");
        if (status == null) {
            throw new IllegalStateException("VM with ID '" + id + "' not found");
        } else if (script.contains("'resetMacJob'")) {
            server.setProperty("vm." + id + ".mac", mac(server));
            return job(server, "Change properties of virtual machine", Map.of("targetId", id, "message", "Resetting MAC address(es) started"));
        } else if (script.contains("'networkJob'")) {
            Matcher pid = Pattern.compile("\"pid\":\"([^\"]*)\"").matcher(new String(Base64.getDecoder().decode(
                    text(script, "$base64Payload = ")), StandardCharsets.UTF_8));
            String network = pid.find() ? pid.group(1) : "";
            if (!server.containsKey("network." + network)) {
                throw new IllegalStateException("Network with ID '" + network + "' not found");
            }
            server.setProperty("vm." + id + ".network", network);
            server.setProperty("vm." + id + ".mac", mac(server));
            return job(server, "Change properties of virtual machine", Map.of("targetId", id, "message", "Setting network adapter started"));
        } else if (script.contains("Start-SCVirtualMachine") && script.contains("Stop-SCVirtualMachine")) {
            if (!"Running".equals(status)) {
                throw new IllegalStateException("VM with ID '" + id + "' is not running. Current status: " + status);
            }
            String stop = (String) job(server, "Stop virtual machine", Map.of()).get("jobIds");
            String start = (String) job(server, "Start virtual machine", Map.of()).get("jobIds");
            return Map.of("success", true, "message", "Restart command sent", "jobIds", stop + "," + start);
        } else if (script.contains("Start-SCVirtualMachine")) {
            if ("Running".equals(status)) {
                return Map.of("success", true, "message", "VM with ID '" + id + "' is already powered on", "jobIds", "");
            }
            server.setProperty("vm." + id + ".status", "Running");
            return job(server, "Start virtual machine", Map.of("message", "PowerOn command sent", "JobStatus", "Completed"));
        } else if (script.contains("Stop-SCVirtualMachine")) {
            if ("PowerOff".equals(status)) {
                return Map.of("success", true, "message", "VM with ID '" + id + "' is already shut down");
            }
            server.setProperty("vm." + id + ".status", "PowerOff");
            return job(server, "Stop virtual machine", Map.of("message", "PowerOff command sent", "JobStatus", "Completed"));
        } else if (script.contains("Remove-SCVirtualMachine")) {
            if (!"PowerOff".equals(status)) {
                throw new IllegalStateException("Power off the machine first. Current status: " + status);
            }
            server.stringPropertyNames().stream().filter(k -> k.startsWith("vm." + id + ".")).forEach(server::remove);
            return job(server, "Remove virtual machine", Map.of("message", "Delete command sent", "JobStatus", "Completed"));
        }
        System.err.println("PowerShellStandIn: not run: " + script.substring(0, Math.min(script.length(), 200)));
        throw new IllegalStateException("The term is not recognized as the name of a cmdlet.");
    }

    private Map<String, Object> vmInfo(String id) {
        Properties server = load(host);
        String name = server.getProperty("vm." + id + ".name");
        if (name == null) {
            return Map.of("success", false, "message", "VM with ID '" + id + "' not found");
        }
        String p = "vm." + id + ".";
        String network = server.getProperty(p + "network", "");
        List<Object> networks = network.isEmpty() ? List.of() : List.of(Map.of("networkName",
                server.getProperty("network." + network, ""), "networkId", network, "macAddress", server.getProperty(p + "mac")));
        Map<String, Object> vm = new LinkedHashMap<>();
        vm.put("name", name);
        vm.put("moid", id);
        vm.put("hostId", server.getProperty("host"));
        vm.put("PowerState", server.getProperty(p + "status"));
        // A fixed OS name is reported for every VM whatever its template, where a real SCVMM
        // server reports the VM's own operating system.
        vm.put("OSName", "Windows Server 2022 Datacenter");
        vm.put("networks", Map.of("value", networks, "Count", networks.size()));
        vm.put("path", server.getProperty(p + "path"));
        vm.put("pid", server.getProperty(p + "share"));
        // Tags are always "(none)" here, where a real SCVMM server reports the VM's actual tags.
        vm.put("tags", "(none)");
        return Map.of("success", true, "payload", vm);
    }

    private Map<String, Object> jobs(String script) {
        Properties server = load(host);
        List<Object> jobs = new ArrayList<>();
        Matcher id = Pattern.compile("\"([^\"]*)\"").matcher(new String(Base64.getDecoder().decode(
                text(script, "$base64JobIds = ")), StandardCharsets.UTF_8));
        while (id.find()) {
            String job = server.getProperty("job." + id.group(1).trim());
            jobs.add(job == null ? Map.of("jobId", id.group(1).trim(), "status", "Failed", "description", "",
                    "errorMessage", "Unable to find the specified job.", "progress", "0")
                    : Map.of("jobId", id.group(1).trim(), "description", job, "status", "Completed", "errorMessage", "", "progress", "100"));
        }
        return Map.of("success", true, "message", "Retrieved job(s) status successfully", "jobs", jobs);
    }

    /**
     * The job is stored as already done, so Get-SCJob later reports it as Completed at 100
     * percent, whereas real SCVMM jobs run in the background and can be seen running or failing.
     */
    private static Map<String, Object> job(Properties server, String name, Map<String, Object> answer) {
        String id = UUID.randomUUID().toString();
        server.setProperty("job." + id, name);
        Map<String, Object> result = new LinkedHashMap<>(answer);
        result.put("success", true);
        result.put("jobIds", id);
        return result;
    }

    /** A MAC address the server has not handed out. */
    private static String mac(Properties server) {
        int n = Integer.parseInt(server.getProperty("macs", "0")) + 1;
        server.setProperty("macs", String.valueOf(n));
        return String.format("00:15:5D:00:%02X:%02X", n / 256 % 256, n % 256);
    }

    static TreeSet<String> vms(Properties server) {
        TreeSet<String> ids = new TreeSet<>();
        server.stringPropertyNames().stream().filter(k -> k.startsWith("vm.") && k.endsWith(".name"))
                .forEach(k -> ids.add(k.substring(3, k.length() - 5)));
        return ids;
    }

    /** Reads, changes and writes the host file under its lock; a failure is answered as the script's catch does. */
    private Map<String, Object> update(Function<Properties, Map<String, Object>> change) {
        try {
            return update(host, change);
        } catch (IllegalStateException e) {
            Map<String, Object> failed = new LinkedHashMap<>();
            failed.put("success", false);
            failed.put("message", e.getMessage());
            failed.put("jobIds", null);
            return failed;
        }
    }

    static <T> T update(Path file, Function<Properties, T> change) {
        try (FileChannel lock = FileChannel.open(file.resolveSibling(file.getFileName() + ".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock held = lock.lock()) {
            Properties server = load(file);
            T result = change.apply(server);
            Path next = file.resolveSibling(file.getFileName() + ".new");
            try (Writer w = Files.newBufferedWriter(next, StandardCharsets.UTF_8)) {
                server.store(w, "Hyper-V stand-in host");
            }
            Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return result;
        } catch (IOException e) {
            throw new IllegalStateException("host file " + file + ": " + e.getMessage(), e);
        }
    }

    static Properties load(Path file) {
        Properties server = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            server.load(r);
        } catch (IOException e) {
            throw new IllegalStateException("host file " + file + ": " + e.getMessage(), e);
        }
        return server;
    }

    /** The quoted PowerShell string that follows the prefix ('' standing for '). */
    private static String text(String script, String prefix) {
        int at = script.indexOf(prefix + "'");
        if (at < 0) {
            return "";
        }
        Matcher m = Pattern.compile("'((?:[^']|'')*)'").matcher(script);
        return m.find(at + prefix.length()) ? m.group(1).replace("''", "'") : "";
    }

    private static SSLContext trustAll() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return ssl;
    }

    /** ConvertTo-Json -Compress of maps, lists, strings, numbers, booleans and null. */
    static String json(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof Map<?, ?> map) {
            StringBuilder s = new StringBuilder("{");
            map.forEach((k, v) -> s.append(s.length() > 1 ? "," : "").append(json(String.valueOf(k))).append(':').append(json(v)));
            return s.append('}').toString();
        } else if (value instanceof List<?> list) {
            StringBuilder s = new StringBuilder("[");
            list.forEach(v -> s.append(s.length() > 1 ? "," : "").append(json(v)));
            return s.append(']').toString();
        } else if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return s.append('"').toString();
    }
}
