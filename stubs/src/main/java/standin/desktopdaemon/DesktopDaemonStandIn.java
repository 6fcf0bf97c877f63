// Stand-in for the Linux machine's native desktop daemon (the root service that prepares a desktop,
// logs its user on and destroys it), the desktop controller it runs in the user's session, and the
// display protocol (Blast) server. None of them is in the source. The agent (StandaloneAgent with
// IPC_ENABLE=true) serves them on its IPC channel: TLS to 127.0.0.1 on the port in
// /var/solbevo/ipc.port, trusting /etc/solbevo/ssl/rui.crt. A client names its service, its client
// id and a magic (/var/solbevo/viewagent/ipc.magic, or the desktop's token for the processes of a
// desktop), then sends and reads messages of a little-endian header (type, length) and a body (XML
// for data), with a heartbeat every 4 s.
//
// - Desktop daemon (DesktopDaemon, 0). SsoInfo for desktop N prepares it (display :N, a token) and
//   tells DesktopReady. The user named there logs on at the desktop's greeter once a display
//   protocol client connects: the desktop controller (DesktopController, N) connects with the
//   token and tells DesktopLogged. DestroyDesktop ends the desktop (DesktopDestroyed). ExitServer
//   ends the program.
// - Desktop controller. LockScreen and UnlockScreen are answered with DesktopLocked. LogoutDesktop
//   logs the user off, and the daemon destroys the desktop.
// - Blast server (BlastServer, 0). StartSession for desktop N with its vauth tells SessionReady
//   with this server's port. It listens there (-t PORT, default 22443) for clients. A client sends
//   one line holding the session's vauth (the broker's protocol token holds it as "a"). It is then
//   connected (SessionConnected) until it closes, or DisconnectSession or DestroySession closes it
//   (SessionDisconnected).
//
// The machine is joined to DOMAIN (-d, default none): a user the agent names without a domain
// logs on as that domain's user, and the desktop controller reports the user with it.
//
//   java -cp CP standin.desktopdaemon.DesktopDaemonStandIn [-t PORT] [-d DOMAIN]
package standin.desktopdaemon;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class DesktopDaemonStandIn {
    private static final int CLIENT_INFO = 1;
    private static final int SERVER_SIGNATURE = 3;
    private static final int DATA = 4;
    private static final int HEARTBEAT = 6;
    private static final int READY = 7;
    private static final int TAG_LENGTH = 40;
    private static final int MAGIC_LENGTH = 40;

    /** A desktop: its token, the logged-on user's controller, and its display protocol session. */
    private static final class Desktop {
        final long id;
        final String token = random(MAGIC_LENGTH);
        volatile String user;
        Channel controller;
        volatile String vauth;
        volatile Socket client;

        Desktop(long id) {
            this.id = id;
        }
    }

    private final int port;
    /** The domain the machine is joined to, "" for none. */
    private final String domain;
    private final SSLContext tls;
    private final Map<Long, Desktop> desktops = new ConcurrentHashMap<>();
    private final Set<Channel> channels = ConcurrentHashMap.newKeySet();
    private final AtomicLong connectionIds = new AtomicLong();
    private final CountDownLatch exit = new CountDownLatch(1);
    private Channel daemon;
    private Channel blast;

    private DesktopDaemonStandIn(int port, String domain) throws Exception {
        this.port = port;
        this.domain = domain;
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        try (InputStream in = Files.newInputStream(Paths.get("/etc/solbevo/ssl/rui.crt"))) {
            trust.setCertificateEntry("agent", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        tls = SSLContext.getInstance("TLSv1.2");
        tls.init(null, trustManagers.getTrustManagers(), null);
    }

    public static void main(String[] args) throws Exception {
        // the display protocol's port: the agent's PROTOCOL_PORT
        int port = 22443;
        String domain = "";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-t")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-d")) {
                domain = args[i + 1];
            }
        }
        new DesktopDaemonStandIn(port, domain).run();
    }

    private void run() throws Exception {
        ServerSocket display = new ServerSocket(port);
        thread(() -> {
            while (true) {
                try {
                    Socket client = display.accept();
                    thread(() -> displayClient(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        ScheduledExecutorService heartbeats = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "heartbeat");
            t.setDaemon(true);
            return t;
        });
        heartbeats.scheduleAtFixedRate(() -> channels.forEach(c -> c.send(HEARTBEAT, new byte[] {0})), 4, 4,
                TimeUnit.SECONDS);
        // The agent writes the port and the magic when its IPC server starts: wait for them.
        while ((daemon = open("DesktopDaemon", 0, null, this::daemonRequest)) == null) {
            Thread.sleep(1000);
        }
        blast = open("BlastServer", 0, null, this::blastRequest);
        System.out.println("desktop daemon and Blast server connected to the agent; display protocol on port " + port);
        exit.await();
        display.close();
    }

    // ---- desktop daemon and desktop controller

    private void daemonRequest(Element request) {
        String name = request.attributeValue("name");
        long id = Long.parseLong(request.attributeValue("desktopid", "-1"));
        if ("SsoInfo".equals(name)) {
            Desktop desktop = desktops.computeIfAbsent(id, Desktop::new);
            Element ready = notify("DesktopReady", id);
            ready.addElement("Display").setText(":" + id);
            ready.addElement("XAuthority").setText("/tmp/.Xauthority-" + id);
            ready.addElement("Token").setText(desktop.token);
            daemon.send(ready);
            desktop.user = request.element("SsoInfo").elementText("UserName");
            System.out.println("desktop " + id + " ready for " + desktop.user);
        } else if ("DestroyDesktop".equals(name)) {
            destroy(id);
        } else if ("ExitServer".equals(name)) {
            System.out.println("the agent stopped its desktop daemon");
            exit.countDown();
        } else {
            System.out.println("desktop daemon: " + name + " is not handled here");
        }
    }

    /** The user's session starts its desktop controller, which tells the agent who logged on. */
    private void logOn(Desktop desktop, String fullName) {
        String user = fullName;
        String domain = this.domain;
        if (fullName.contains("\\")) {
            domain = fullName.substring(0, fullName.indexOf('\\'));
            user = fullName.substring(fullName.indexOf('\\') + 1);
        } else if (fullName.contains("@")) {
            user = fullName.substring(0, fullName.indexOf('@'));
            domain = fullName.substring(fullName.indexOf('@') + 1);
        }
        desktop.controller = open("DesktopController", desktop.id, desktop.token, r -> controllerRequest(desktop, r));
        if (desktop.controller == null) {
            System.out.println("desktop " + desktop.id + ": the agent refused its desktop controller");
            return;
        }
        Element logged = DocumentHelper.createElement("Notify").addAttribute("name", "DesktopLogged");
        Element body = logged.addElement("DesktopLogged");
        body.addElement("UserName").setText(user);
        body.addElement("UserDomain").setText(domain);
        Element envs = body.addElement("DesktopEnvs");
        envs.addElement("DISPLAY").setText(":" + desktop.id);
        envs.addElement("USER").setText(user);
        desktop.controller.send(logged);
        System.out.println("desktop " + desktop.id + ": " + (domain.isEmpty() ? "" : domain + "\\") + user + " logged on");
    }

    private void controllerRequest(Desktop desktop, Element request) {
        String name = request.attributeValue("name");
        if ("LockScreen".equals(name) || "UnlockScreen".equals(name)) {
            Element locked = DocumentHelper.createElement("Notify").addAttribute("name", "DesktopLocked");
            locked.addElement("DesktopLocked").addElement("Locked").setText(String.valueOf("LockScreen".equals(name)));
            desktop.controller.send(locked);
            System.out.println("desktop " + desktop.id + ": screen " + ("LockScreen".equals(name) ? "locked" : "unlocked"));
        } else if ("LogoutDesktop".equals(name)) {
            System.out.println("desktop " + desktop.id + ": user logged off");
            destroy(desktop.id);
        } else {
            System.out.println("desktop controller: " + name + " is not handled here");
        }
    }

    private void destroy(long id) {
        Desktop desktop = desktops.remove(id);
        if (desktop == null) {
            return;
        }
        if (desktop.controller != null) {
            desktop.controller.close();
        }
        closeClient(desktop);
        daemon.send(notify("DesktopDestroyed", id));
        System.out.println("desktop " + id + " destroyed");
    }

    // ---- Blast server

    private void blastRequest(Element request) {
        String name = request.attributeValue("name");
        long id = Long.parseLong(request.attributeValue("desktopid", "-1"));
        Desktop desktop = "StartSession".equals(name) ? desktops.computeIfAbsent(id, Desktop::new) : desktops.get(id);
        if (desktop == null) {
            return;
        }
        if ("StartSession".equals(name)) {
            desktop.vauth = request.attributeValue("vauth");
            Element ready = notify("SessionReady", id);
            ready.addAttribute("vauth", desktop.vauth);
            ready.addAttribute("tcpPort", String.valueOf(port));
            ready.addAttribute("udpPort", String.valueOf(port));
            blast.send(ready);
            System.out.println("desktop " + id + ": display protocol session ready on port " + port);
        } else if ("DisconnectSession".equals(name)) {
            closeClient(desktop);
        } else if ("DestroySession".equals(name)) {
            desktop.vauth = null;
            closeClient(desktop);
        } else {
            System.out.println("Blast server: " + name + " is not handled here");
        }
    }

    /** One display protocol client: its first line names the session; it stays connected until either side closes. */
    private void displayClient(Socket client) {
        try (client) {
            String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))
                    .readLine();
            Desktop desktop = desktops.values().stream()
                    .filter(d -> d.vauth != null && line != null && line.contains(d.vauth)).findFirst().orElse(null);
            if (desktop == null || desktop.client != null) {
                return;
            }
            desktop.client = client;
            long connection = connectionIds.incrementAndGet();
            blast.send(connection("SessionConnected", desktop, connection));
            System.out.println("desktop " + desktop.id + ": client connected, connection " + connection);
            if (desktop.controller == null && desktop.user != null) {
                logOn(desktop, desktop.user);
            }
            try {
                client.getInputStream().transferTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                // closed by DisconnectSession or DestroySession
            }
            desktop.client = null;
            blast.send(connection("SessionDisconnected", desktop, connection));
            System.out.println("desktop " + desktop.id + ": client disconnected, connection " + connection);
        } catch (IOException e) {
            System.out.println("display protocol client: " + e);
        }
    }

    private static Element connection(String event, Desktop desktop, long connection) {
        Element notify = notify(event, desktop.id);
        notify.addAttribute("vauth", desktop.vauth == null ? "" : desktop.vauth);
        notify.addAttribute("connectionid", String.valueOf(connection));
        notify.addAttribute("connectiontype", "0");
        return notify;
    }

    private static void closeClient(Desktop desktop) {
        Socket client = desktop.client;
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static Element notify(String name, long desktopId) {
        return DocumentHelper.createElement("Notify").addAttribute("name", name)
                .addAttribute("desktopid", String.valueOf(desktopId));
    }

    // ---- the agent's IPC channel

    /** One IPC client connection: the service it names, and what it does with the agent's requests. */
    private final class Channel {
        private final SSLSocket socket;
        private final OutputStream out;

        Channel(SSLSocket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** Header and body in one write, so that the agent reads the message in one TLS record. */
        synchronized void send(int type, byte[] body) {
            ByteBuffer message = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
            message.putInt(type).putInt(body.length).put(body);
            try {
                out.write(message.array());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void send(Element xml) {
            send(DATA, xml.asXML().getBytes(StandardCharsets.UTF_8));
        }

        void close() {
            channels.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Connects to the agent as the named service and client; null when the agent is not there or
     * refuses it. The agent's data messages go to the handler until the connection ends; the end
     * of the daemon's ends the program.
     */
    private Channel open(String tag, long clientId, String magic, Consumer<Element> handler) {
        Channel channel;
        DataInputStream in;
        try {
            int ipcPort = Integer.parseInt(Files.readString(Paths.get("/var/solbevo/ipc.port")).trim());
            if (magic == null) {
                magic = Files.readString(Paths.get("/var/solbevo/viewagent/ipc.magic")).trim();
            }
            SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", ipcPort);
            socket.startHandshake();
            channel = new Channel(socket);
            in = new DataInputStream(socket.getInputStream());
            // The agent signs first (a hash, then its signature); only then does it read the client.
            while (readMessage(in)[0] != SERVER_SIGNATURE) {
                // read on
            }
            ByteBuffer info = ByteBuffer.allocate(TAG_LENGTH + 8 + MAGIC_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
            info.put(tag.getBytes(StandardCharsets.US_ASCII)).position(TAG_LENGTH);
            info.putLong(clientId).put(magic.getBytes(StandardCharsets.US_ASCII));
            channel.send(CLIENT_INFO, info.array());
            // READY says the agent took this client
            while (readMessage(in)[0] != READY) {
                // read on
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        channels.add(channel);
        thread(() -> {
            try {
                while (true) {
                    int[] header = new int[1];
                    byte[] body = readMessage(in, header);
                    if (header[0] == DATA) {
                        handler.accept(DocumentHelper.parseText(new String(body, StandardCharsets.UTF_8)).getRootElement());
                    }
                }
            } catch (Exception e) {
                channel.close();
                if (channel == daemon) {
                    System.out.println("the agent closed the desktop daemon's connection");
                    exit.countDown();
                }
            }
        });
        return channel;
    }

    private static int[] readMessage(DataInputStream in) throws IOException {
        int[] header = new int[1];
        readMessage(in, header);
        return header;
    }

    private static byte[] readMessage(DataInputStream in, int[] type) throws IOException {
        byte[] header = new byte[8];
        in.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        type[0] = fields.getInt();
        byte[] body = new byte[fields.getInt()];
        in.readFully(body);
        return body;
    }

    private static void thread(Runnable body) {
        Thread t = new Thread(body);
        t.setDaemon(true);
        t.start();
    }

    private static String random(int length) {
        String az = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(az.charAt(random.nextInt(az.length())));
        }
        return s.toString();
    }
}
