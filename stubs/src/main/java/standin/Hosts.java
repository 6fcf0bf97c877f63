// Stand-in for the hosts a program finds on its machine: the directory server (ADAM) and the
// native services of the machine (WinAuth, the local security manager, the local key vault, ADAM's
// partition manager), which the program reaches through the in-process message framework; on
// request also the message servers (an ActiveMQ broker for the JMS bus, an Artemis broker with an
// MQTT acceptor) and a vCenter (VimStandIn, holding the template machines named). It starts them
// in the program's own process, sets ADAM_URL, ADAM_ROOT_DN and ldap-dn, then calls the main of
// the program class it is named with the remaining arguments:
//
//   java -cp CP standin.Hosts [--ldap-port PORT] [--ldif FILE]... [--accounts FILE]...
//        [--ldap-digest [ADDRESS:]PORT] [--jms PORT] [--mqtt PORT] [--vcenter TEMPLATE[,TEMPLATE...]] [MAIN_CLASS [ARGS...]]
//
// Without MAIN_CLASS the hosts serve until the process is stopped (another process whose WinAuth
// stand-in has the same accounts can then sign in to the directory).
//
// The directory is the UnboundID in-memory server (schema off) on localhost:PORT (default 10389,
// 0 = a free port). As ADAM does, it checks the GSS-SPNEGO bind with the WinAuth stand-in and
// gives every entry added its distinguishedName and objectGUID. Its naming contexts are ADAM's
// partitions (BASE, GLOBAL_BASE) and every entry of the LDIF files whose parent they do not hold;
// the files are loaded in the order given, their change records (changetype: add, modify,
// delete, moddn) applied where they stand. In an LDIF file "${server}" stands for this server's
// name as the programs look their entry up (Util.determineServerName(): COMPUTERNAME or the host
// name, upper case), so one file gives this server's entry on any machine; "${cipher:TEXT}"
// stands for TEXT as a cipher string of this process's security manager (as the product stores
// passwords and keys). Like ADAM the directory keeps pae-MemberDNOf in step with pae-MemberDN
// (MemberBackLink). As the host service of an installed server does, after each write under
// OU=Properties of a partition it broadcasts "Reconfigure" in the process (PropertiesChange), so
// the program's settings follow the directory while it runs.
// --ldap-digest also serves the directory on [ADDRESS:]PORT (address 127.0.0.1 unless given) as
// ADAM's port 389 answers a machine's agent that registers (DigestLdapFront: SASL DIGEST-MD5
// binds with the accounts, the session encrypted as negotiated).
//
// An accounts file has one line per trusted domain or account ('#' starts a comment):
//   domain NETBIOS DNS-NAME SID BASE-DN      a domain whose directory is this one, under BASE-DN
//   account DOMAIN USER PASSWORD SID [DAYS-TO-PASSWORD-EXPIRY [GROUP-SID...]]
// The first account of the first file is the one this process runs as (it signs in to the
// directory).
//
// Nothing is written into the working directory; the brokers keep their data in memory and in a
// temporary folder.
package standin;

import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.vcsupport25.VimStandIn;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFAddChangeRecord;
import com.unboundid.ldif.LDIFChangeRecord;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.ldif.LDIFRecord;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.broker.BrokerService;

import standin.adampartition.AdamPartitionManagerStandIn;
import standin.keyvault.KeyVaultStandIn;
import standin.securitymanager.SecurityManagerStandIn;
import standin.winauth.WinAuthStandIn;

public final class Hosts {

    /** ADAM's local partition, the directory root the programs read (ADAM_ROOT_DN). */
    public static final String BASE = "dc=vdi,dc=solbevo,dc=int";
    /** ADAM's global partition. */
    public static final String GLOBAL_BASE = "dc=vdiglobal,dc=solbevo,dc=int";
    public static final int DEFAULT_LDAP_PORT = 10389;
    /** Stands for this server's name in an LDIF file. */
    public static final String SERVER_PLACEHOLDER = "${server}";
    /** Stands for its text as a cipher string of the security manager in an LDIF file. */
    private static final java.util.regex.Pattern CIPHER_PLACEHOLDER = java.util.regex.Pattern.compile("\\$\\{cipher:((?:[^{}]|\\{[^{}]*\\})*)\\}");

    private final InMemoryDirectoryServer directory;
    private final List<Path> accounts;
    private final int jmsPort;
    private final int mqttPort;
    private final VimStandIn vcenter;
    private final List<String> rest;

    private Hosts(InMemoryDirectoryServer directory, List<Path> accounts, int jmsPort, int mqttPort, VimStandIn vcenter,
            List<String> rest) {
        this.directory = directory;
        this.accounts = accounts;
        this.jmsPort = jmsPort;
        this.mqttPort = mqttPort;
        this.vcenter = vcenter;
        this.rest = rest;
    }

    /**
     * Starts the hosts (their threads in a group of their own), then the program's main. The
     * process lives as the program's would: it ends once main has returned (or thrown, exit 1)
     * and the threads the program started have ended.
     */
    public static void main(String[] args) throws Exception {
        ThreadGroup group = new ThreadGroup("hosts");
        Object[] started = new Object[1];
        Thread starter = new Thread(group, () -> {
            try {
                started[0] = start(args);
            } catch (Exception e) {
                started[0] = e;
            }
        }, "hosts-start");
        starter.start();
        starter.join();
        if (started[0] instanceof Exception) {
            ((Exception) started[0]).printStackTrace();
            System.exit(1);
        }
        List<String> program = ((Hosts) started[0]).rest;
        if (program.isEmpty()) {
            System.err.println("standin.Hosts: the directory serves on " + ((Hosts) started[0]).ldapUrl()
                    + " until this process is stopped");
            return;
        }
        int status = 0;
        try {
            Class.forName(program.get(0)).getMethod("main", String[].class)
                    .invoke(null, (Object) program.subList(1, program.size()).toArray(new String[0]));
        } catch (InvocationTargetException e) {
            System.err.print("Exception in thread \"main\" ");
            e.getCause().printStackTrace();
            status = 1;
        } catch (ReflectiveOperationException e) {
            System.err.println("standin.Hosts: no program to start: " + e);
            System.exit(1);
        }
        for (Thread t = programThread(group); t != null; t = programThread(group)) {
            t.join();
        }
        System.exit(status);
    }

    /** A live non-daemon thread of the program (not of the hosts), or null. */
    private static Thread programThread(ThreadGroup hosts) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            ThreadGroup g = t.getThreadGroup();
            while (g != null && g != hosts) {
                g = g.getParent();
            }
            if (t.isAlive() && !t.isDaemon() && t != Thread.currentThread() && g == null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Starts the hosts the options name (the command line's options; what follows them is kept as
     * the program and its arguments, see program()).
     */
    public static Hosts start(String... args) throws Exception {
        int ldapPort = DEFAULT_LDAP_PORT;
        List<Path> ldif = new ArrayList<>();
        List<Path> accounts = new ArrayList<>();
        int jms = -1;
        int mqtt = -1;
        List<String> templates = null;
        String digest = null;
        int i = 0;
        for (; i < args.length && args[i].startsWith("--"); i++) {
            switch (args[i]) {
                case "--ldap-port":
                    ldapPort = Integer.parseInt(args[++i]);
                    break;
                case "--ldif":
                    ldif.add(Paths.get(args[++i]));
                    break;
                case "--accounts":
                    accounts.add(Paths.get(args[++i]));
                    break;
                case "--ldap-digest":
                    digest = args[++i];
                    break;
                case "--jms":
                    jms = Integer.parseInt(args[++i]);
                    break;
                case "--mqtt":
                    mqtt = Integer.parseInt(args[++i]);
                    break;
                case "--vcenter":
                    templates = templates == null ? new ArrayList<>() : templates;
                    templates.addAll(Arrays.asList(args[++i].split(",")));
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        List<LDIFRecord> records = new ArrayList<>();
        for (Path file : ldif) {
            records.addAll(readLdif(file));
        }
        InMemoryDirectoryServer directory = startDirectory(ldapPort, records);
        if (digest != null) {
            DigestLdapFront.start(digest, directory.getListenPort());
        }
        if (jms >= 0) {
            jms = startJms(jms).getTransportConnectors().get(0).getUri().getPort();
        }
        if (mqtt >= 0) {
            mqtt = startMqtt(mqtt);
        }
        VimStandIn vcenter = null;
        if (templates != null) {
            vcenter = new VimStandIn().install();
            for (String template : templates) {
                if (!template.isEmpty()) {
                    vcenter.addVm(template);
                }
            }
        }
        return new Hosts(directory, accounts, jms, mqtt, vcenter,
                new ArrayList<>(Arrays.asList(args).subList(i, args.length))).register();
    }

    /**
     * Registers the machine's services (WinAuth with the accounts, the security manager, the key
     * vault, the partition manager) in this process and points ADAM_URL, ADAM_ROOT_DN and ldap-dn at the directory; again
     * where something in the process pointed them elsewhere.
     */
    public Hosts register() throws Exception {
        WinAuthStandIn.start();
        boolean first = true;
        for (Path file : accounts) {
            registerAccounts(file, ldapUrl(), first);
            first = false;
        }
        SecurityManagerStandIn.start();
        KeyVaultStandIn.start();
        standin.cpakeymanager.CPAKeyManagerStandIn.start();
        AdamPartitionManagerStandIn.start(ldapUrl());
        System.setProperty("ADAM_URL", ldapUrl());
        System.setProperty("ADAM_ROOT_DN", BASE);
        System.setProperty("ldap-dn", BASE + "|" + GLOBAL_BASE);
        return this;
    }

    public String ldapUrl() {
        return "ldap://localhost:" + directory.getListenPort();
    }

    public InMemoryDirectoryServer directory() {
        return directory;
    }

    /** The ActiveMQ broker's port, -1 without --jms. */
    public int jmsPort() {
        return jmsPort;
    }

    /** The MQTT acceptor's port, -1 without --mqtt. */
    public int mqttPort() {
        return mqttPort;
    }

    /** The vCenter stand-in, null without --vcenter. */
    public VimStandIn vcenter() {
        return vcenter;
    }

    /** The program class and its arguments, as they followed the options. */
    public List<String> program() {
        return rest;
    }

    /** The file's entries and change records, in their order. */
    private static List<LDIFRecord> readLdif(Path file) throws Exception {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace(SERVER_PLACEHOLDER, Util.determineServerName());
        text = CIPHER_PLACEHOLDER.matcher(text).replaceAll(
                m -> java.util.regex.Matcher.quoteReplacement(SecurityManagerStandIn.encryptText(m.group(1))));
        List<LDIFRecord> records = new ArrayList<>();
        try (LDIFReader reader = new LDIFReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))) {
            for (LDIFRecord r = reader.readLDIFRecord(); r != null; r = reader.readLDIFRecord()) {
                records.add(r instanceof LDIFAddChangeRecord ? ((LDIFAddChangeRecord) r).getEntryToAdd() : r);
            }
        }
        return records;
    }

    private static InMemoryDirectoryServer startDirectory(int port, List<LDIFRecord> records) throws Exception {
        Set<DN> bases = new LinkedHashSet<>(Arrays.asList(new DN(BASE), new DN(GLOBAL_BASE)));
        Set<DN> held = new LinkedHashSet<>();
        List<Entry> entries = new ArrayList<>();
        for (LDIFRecord r : records) {
            if (r instanceof Entry) {
                entries.add((Entry) r);
                held.add(r.getParsedDN());
            }
        }
        for (Entry e : entries) {
            DN dn = e.getParsedDN();
            if (!held.contains(dn.getParent()) && bases.stream().noneMatch(b -> dn.isDescendantOf(b, true))) {
                bases.add(dn);
            }
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(bases.toArray(new DN[0]));
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        config.addSASLBindHandler(new SpnegoBind());
        // Like ADAM, the server gives every new entry its distinguishedName and objectGUID.
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processAddRequest(InMemoryInterceptedAddRequest request) {
                AddRequest add = request.getRequest().duplicate();
                add.addAttribute("distinguishedName", add.getDN());
                UUID id = UUID.randomUUID();
                byte[] guid = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
                        .putLong(id.getLeastSignificantBits()).array();
                add.addAttribute(new Attribute("objectGUID", guid));
                request.setRequest(add);
            }
        });
        MemberBackLink links = new MemberBackLink();
        config.addInMemoryOperationInterceptor(links);
        config.addInMemoryOperationInterceptor(new PropertiesChange());
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
        links.server = ds;
        ds.startListening();
        // through a connection, so that the entries get what ADAM gives them on add
        try (LDAPConnection connection = ds.getConnection()) {
            for (LDIFRecord r : records) {
                if (r instanceof Entry) {
                    connection.add((Entry) r);
                } else {
                    ((LDIFChangeRecord) r).processChange(connection);
                }
            }
        }
        return ds;
    }

    /**
     * The host service's part on a change under OU=Properties of a partition: once the write has
     * succeeded it broadcasts "Reconfigure" in this process (MessageHandler.Broadcast, which the
     * broker's TomcatWorkItem hands to its registered clients) with Category Properties, Target the
     * entry's DN and Type ADDModify or Delete (a renamed entry: Delete of the old DN, ADDModify of
     * the new one). One thread of its own sends them in order, after the writer has its answer.
     */
    private static final class PropertiesChange extends InMemoryOperationInterceptor {
        private final java.util.concurrent.ExecutorService sender = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "hosts-reconfigure");
            t.setDaemon(true);
            return t;
        });

        private void changed(LDAPResult result, String type, String dn) {
            try {
                DN parsed = new DN(dn);
                if (result.getResultCode() != ResultCode.SUCCESS || !(parsed.isDescendantOf("OU=Properties," + BASE, true)
                        || parsed.isDescendantOf("OU=Properties," + GLOBAL_BASE, true))) {
                    return;
                }
            } catch (LDAPException e) {
                return;
            }
            PropertyBag change = new PropertyBag();
            change.add("Category", "Properties");
            change.add("Target", dn);
            change.add("Type", type);
            sender.execute(() -> MessageHandler.Broadcast("Reconfigure", "ldap", change));
        }

        @Override
        public void processAddResult(InMemoryInterceptedAddResult r) {
            changed(r.getResult(), "ADDModify", r.getRequest().getDN());
        }

        @Override
        public void processModifyResult(InMemoryInterceptedModifyResult r) {
            changed(r.getResult(), "ADDModify", r.getRequest().getDN());
        }

        @Override
        public void processDeleteResult(InMemoryInterceptedDeleteResult r) {
            changed(r.getResult(), "Delete", r.getRequest().getDN());
        }

        @Override
        public void processModifyDNResult(InMemoryInterceptedModifyDNResult r) {
            changed(r.getResult(), "Delete", r.getRequest().getDN());
            try {
                DN old = new DN(r.getRequest().getDN());
                String superior = r.getRequest().getNewSuperiorDN();
                changed(r.getResult(), "ADDModify", new DN(new RDN(r.getRequest().getNewRDN()),
                        superior == null ? old.getParent() : new DN(superior)).toString());
            } catch (LDAPException e) {
                // not a DN: nothing was renamed
            }
        }
    }

    /**
     * The WinAuth stand-in's two-step exchange as the server sees it: the first token names the
     * principal and the SPN, the second answers the challenge; the stand-in checks the answer.
     */
    private static final class SpnegoBind extends InMemorySASLBindHandler {
        @Override
        public String getSASLMechanismName() {
            return "GSS-SPNEGO";
        }

        @Override
        public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
                ASN1OctetString credentials, List<Control> controls) {
            Object[] pending = (Object[]) handler.getConnectionState().remove("spnego");
            byte[] token = credentials == null ? new byte[0] : credentials.getValue();
            if (pending == null) {
                String[] parts = new String(token, StandardCharsets.UTF_8).split(" ");
                if (parts.length != 3 || !(parts[0] + " ").equals(WinAuthStandIn.TOKEN_PREFIX)) {
                    return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, "bad token", null, null, null);
                }
                byte[] challenge = new byte[16];
                new SecureRandom().nextBytes(challenge);
                handler.getConnectionState().put("spnego", new Object[] {parts[1], parts[2], challenge});
                return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null,
                        new ASN1OctetString(challenge));
            }
            if (!WinAuthStandIn.accept((String) pending[0], (String) pending[1], (byte[]) pending[2], token)) {
                return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, "bad proof", null, null, null);
            }
            handler.setAuthenticatedDN(new DN(new RDN("cn", (String) pending[0])));
            return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null);
        }
    }

    /**
     * first: the file whose first account is the one this process runs as. A line
     * "securid USER PASSCODE [NEXT-TOKENCODE]" gives the user a token at the SecurID server
     * (SecurIDStandIn), each code accepted once.
     */
    private static void registerAccounts(Path file, String url, boolean first) throws Exception {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f[0].isEmpty()) {
                continue;
            }
            if ("domain".equals(f[0]) && f.length == 5) {
                WinAuthStandIn.addDomain(f[1], f[2], f[3], url, f[4]);
                DigestLdapFront.addDomain(f[1], f[2]);
            } else if ("account".equals(f[0]) && f.length >= 5) {
                int days = f.length > 5 ? Integer.parseInt(f[5]) : 30;
                String[] groups = f.length > 6 ? Arrays.copyOfRange(f, 6, f.length) : new String[0];
                WinAuthStandIn.addAccount(f[1], f[2], f[3], f[4], days, groups);
                DigestLdapFront.addAccount(f[1], f[2], f[3]);
                if (first) {
                    WinAuthStandIn.setCurrentAccount(f[1], f[2]);
                    first = false;
                }
            } else if ("securid".equals(f[0]) && (f.length == 3 || f.length == 4)) {
                standin.securid.SecurIDStandIn.setToken(f[1], f[2], f.length > 3 ? f[3] : null);
            } else {
                throw new IllegalArgumentException(file + ": cannot read the line \"" + line + "\"");
            }
        }
    }

    /**
     * An ActiveMQ broker "hosts" in memory on tcp://localhost:PORT (0 = a free port), named in the
     * properties the JMS code reads, standing in for the message router (RouterStandIn: the JMS
     * authentication swiftlet asked at each login, subscription and publication on the port, and
     * topic names with commas taken as one topic).
     */
    public static BrokerService startJms(int port) throws Exception {
        port = port == 0 ? freePort() : port;
        BrokerService broker = new BrokerService();
        broker.setBrokerName("hosts");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setPlugins(new org.apache.activemq.broker.BrokerPlugin[] {new standin.jms.RouterStandIn()});
        // up for the program's whole life: its own shutdown hook still sends its last messages
        broker.setUseShutdownHook(false);
        broker.setDataDirectoryFile(Files.createTempDirectory("hosts-jms").toFile());
        broker.addConnector("tcp://localhost:" + port);
        broker.start();
        System.setProperty("solbevo.jms.connectionFactoryClass", "org.apache.activemq.ActiveMQConnectionFactory");
        System.setProperty("solbevo.jms.connectionFactoryUrl", "tcp://localhost:" + port);
        return broker;
    }

    /** An Artemis broker with an MQTT acceptor on localhost:PORT; mqtt.serverPort names it unless set. */
    private static int startMqtt(int port) throws Exception {
        port = port == 0 ? freePort() : port;
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        Path home = Files.createTempDirectory("hosts-mqtt");
        new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl()
                .setPersistenceEnabled(false).setSecurityEnabled(false)
                .setJournalDirectory(home.resolve("journal").toString())
                .setBindingsDirectory(home.resolve("bindings").toString())
                .setPagingDirectory(home.resolve("paging").toString())
                .setLargeMessagesDirectory(home.resolve("large").toString())
                .addAcceptorConfiguration("mqtt", "tcp://" + host + ":" + port + "?protocols=MQTT")).start();
        if (System.getProperty("mqtt.serverPort") == null) {
            System.setProperty("mqtt.serverHost", host);
            System.setProperty("mqtt.serverPort", String.valueOf(port));
        }
        return port;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
