package com.solbevo.vdi.provider.hyperv;

import com.solbevo.vdi.provider.api.LocalHttpsStandIn;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Stands in for an SCVMM server with its Hyper-V host (a server that commands other machines), as
 * the Hyper-V provider reaches it through PowerShell remoting: the HTTPS (WinRM) port with its
 * certificate, and the host file that {@link PowerShellStandIn}, the powershell.exe of
 * stubs/hyperv, reads and changes in its sessions. The server has one account, the host
 * hv1.localhost, the file share \\hv1.localhost\vms, the VM network "VM Network", the templates
 * it is given, and the VMs it is asked to create, power and delete.
 */
public class HypervStandIn extends LocalHttpsStandIn {
    private final Path file;

    /**
     * Serves the server on localhost: {@code HypervStandIn PORT USER PASSWORD [TEMPLATE...]}.
     * Prints the port, the certificate as the capacity-server entry holds it, the IDs of the
     * templates, file share and network, and then each VM created, powered or deleted, until
     * stopped.
     */
    public static void main(String[] args) throws Exception {
        HypervStandIn server = new HypervStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        server.printAddress("SCVMM server (WinRM)");
        System.out.println("pae-VCSslCertThumbprint:: "
                + Base64.getEncoder().encodeToString(server.certificatePem().getBytes(StandardCharsets.US_ASCII)));
        for (int i = 3; i < args.length; i++) {
            System.out.println("template " + args[i] + " ID " + server.addTemplate(args[i]));
        }
        System.out.println("file share \\\\hv1.localhost\\vms ID " + server.shareId());
        System.out.println("VM network \"VM Network\" ID " + server.networkId());
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        Map<String, String> seen = new HashMap<>();
        while (true) {
            Thread.sleep(1000);
            Properties host = PowerShellStandIn.load(server.file);
            Map<String, String> now = new HashMap<>();
            for (String id : PowerShellStandIn.vms(host)) {
                now.put(host.getProperty("vm." + id + ".name"), host.getProperty("vm." + id + ".status"));
            }
            now.forEach((name, status) -> {
                if (!status.equals(seen.get(name))) {
                    System.out.println((seen.containsKey(name) ? "" : "created ") + name + " " + status);
                }
            });
            seen.keySet().stream().filter(name -> !now.containsKey(name)).forEach(name -> System.out.println("deleted " + name));
            seen.clear();
            seen.putAll(now);
        }
    }

    public HypervStandIn(String user, String password) throws Exception {
        this(0, user, password);
    }

    public HypervStandIn(int port, String user, String password) throws Exception {
        super(port);
        file = PowerShellStandIn.hostFile("localhost", port());
        Files.createDirectories(file.getParent());
        Files.deleteIfExists(file);
        Files.createFile(file);
        PowerShellStandIn.update(file, host -> {
            host.setProperty("user", user);
            host.setProperty("password", password);
            host.setProperty("host", "hv1.localhost");
            host.setProperty("share." + shareId(), "\\\\hv1.localhost\\vms");
            host.setProperty("network." + networkId(), "VM Network");
            return null;
        });
    }

    /** Adds a template (2 CPUs, 4096 MB, one adapter on the VM network) and returns its ID. */
    public String addTemplate(String name) {
        String id = id("template/" + name);
        PowerShellStandIn.update(file, host -> {
            host.setProperty("template." + id + ".name", name);
            return host.setProperty("template." + id + ".network", networkId());
        });
        return id;
    }

    public String shareId() {
        return id("share/vms");
    }

    public String networkId() {
        return id("network/VM Network");
    }

    /** @return the VM's properties (name, status, path, share, network, mac, template), or null */
    public Map<String, String> vm(String name) {
        Properties host = PowerShellStandIn.load(file);
        for (String id : PowerShellStandIn.vms(host)) {
            if (name.equals(host.getProperty("vm." + id + ".name"))) {
                Map<String, String> vm = new HashMap<>();
                host.stringPropertyNames().stream().filter(k -> k.startsWith("vm." + id + "."))
                        .forEach(k -> vm.put(k.substring(id.length() + 4), host.getProperty(k)));
                return vm;
            }
        }
        return null;
    }

    private static String id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** WinRM itself (SOAP over HTTPS) is not served: the sessions work on the host file. */
    @Override
    protected void handle(HttpExchange ex, String method, String path) throws IOException {
        send(ex, 404, null);
    }

    @Override
    public void close() {
        super.close();
        try {
            Files.deleteIfExists(file);
            Files.deleteIfExists(file.resolveSibling(file.getFileName() + ".lock"));
        } catch (IOException e) {
            // the temp folder keeps it
        }
    }
}
