// Stand-in for ADAM's LDAP port as a machine's agent reaches it to register (ldap://BROKER:389,
// StandaloneAgent -r): it takes SASL DIGEST-MD5 binds itself, checking them with the JDK's
// DIGEST-MD5 SaslServer against the accounts given to standin.Hosts (user name "DOMAIN\ACCOUNT",
// or "ACCOUNT" in the realm of its domain's DNS name, which it offers), and carries the rest of
// the session, signed or encrypted as the client negotiated (auth-int, auth-conf), to and from
// the in-memory directory, which speaks plain LDAP. Every other request goes to the directory as
// it came. As ADAM's instance on 389 holds the local partitions and its instance on 22389 the
// global ones, the root entry read here names no global partition (dc=vdiglobal,...).
//
//   java -cp CP standin.Hosts --ldap-digest [ADDRESS:]PORT ...   (ADDRESS defaults to 127.0.0.1)
package standin;

import com.unboundid.asn1.ASN1Element;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.protocol.BindRequestProtocolOp;
import com.unboundid.ldap.protocol.BindResponseProtocolOp;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.SearchResultEntryProtocolOp;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ResultCode;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

final class DigestLdapFront {

    private static final String MECHANISM = "DIGEST-MD5";
    /** DNS name (lower case) to NetBIOS name of the domains the accounts belong to. */
    private static final Map<String, String> REALMS = new ConcurrentHashMap<>();
    /** "DOMAIN\\user" (lower case) to password. */
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();

    private final ServerSocket server;
    private final int directoryPort;

    private DigestLdapFront(ServerSocket server, int directoryPort) {
        this.server = server;
        this.directoryPort = directoryPort;
    }

    static void addDomain(String netbios, String dns) {
        REALMS.put(dns.toLowerCase(), netbios);
    }

    static void addAccount(String domain, String user, String password) {
        PASSWORDS.put((domain + "\\" + user).toLowerCase(), password);
    }

    /** Serves on [ADDRESS:]PORT in front of the directory on localhost:directoryPort. */
    static void start(String where, int directoryPort) throws IOException {
        int colon = where.lastIndexOf(':');
        InetAddress address = colon < 0 ? InetAddress.getLoopbackAddress()
                : InetAddress.getByName(where.substring(0, colon));
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(address, Integer.parseInt(where.substring(colon + 1))));
        DigestLdapFront front = new DigestLdapFront(server, directoryPort);
        daemon(front::accept, "ldap-digest " + server.getLocalSocketAddress());
    }

    private static void daemon(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (true) {
            try {
                Socket client = server.accept();
                daemon(() -> new Session(client).run(), "ldap-digest session");
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One client connection and its own connection to the directory. */
    private final class Session {
        private final Socket client;
        private final InputStream fromClient;
        private volatile SaslServer layer;
        private SaslServer digest;

        Session(Socket client) {
            this.client = client;
            this.fromClient = new InputStream() {
                private final DataInputStream raw = new DataInputStream(inputOf(client));
                private ByteBuffer unwrapped = ByteBuffer.allocate(0);

                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if (layer == null) {
                        return raw.read(b, off, len);
                    }
                    while (!unwrapped.hasRemaining()) {
                        int size;
                        try {
                            size = raw.readInt();
                        } catch (EOFException e) {
                            return -1;
                        }
                        byte[] frame = new byte[size];
                        raw.readFully(frame);
                        unwrapped = ByteBuffer.wrap(layer.unwrap(frame, 0, size));
                    }
                    int n = Math.min(len, unwrapped.remaining());
                    unwrapped.get(b, off, n);
                    return n;
                }
            };
        }

        void run() {
            try (Socket c = client; Socket directory = new Socket(InetAddress.getLoopbackAddress(), directoryPort)) {
                OutputStream toDirectory = directory.getOutputStream();
                daemon(() -> fromDirectory(directory), "ldap-digest directory");
                for (ASN1Element e = ASN1Element.readFrom(fromClient); e != null;
                        e = ASN1Element.readFrom(fromClient)) {
                    LDAPMessage m = LDAPMessage.decode(e);
                    if (m.getProtocolOpType() == LDAPMessage.PROTOCOL_OP_TYPE_BIND_REQUEST
                            && MECHANISM.equalsIgnoreCase(m.getBindRequestProtocolOp().getSASLMechanism())) {
                        // The bind is never passed to the directory. The directory connection of
                        // this session is bound only if the client also sends a bind of another
                        // kind, which is passed through. So requests after a DIGEST-MD5 bind run
                        // there without the account that signed in, unlike an LDAP server, which
                        // carries out a session's later operations as the bound identity.
                        bind(m.getMessageID(), m.getBindRequestProtocolOp());
                    } else {
                        toDirectory.write(e.encode());
                        toDirectory.flush();
                    }
                }
            } catch (Exception e) {
                // the client or the directory went away
            }
        }

        private void fromDirectory(Socket directory) {
            try {
                InputStream in = directory.getInputStream();
                for (ASN1Element e = ASN1Element.readFrom(in); e != null; e = ASN1Element.readFrom(in)) {
                    LDAPMessage m = LDAPMessage.decode(e);
                    if (m.getProtocolOpType() == LDAPMessage.PROTOCOL_OP_TYPE_SEARCH_RESULT_ENTRY
                            && m.getSearchResultEntryProtocolOp().getDN().isEmpty()) {
                        e = new LDAPMessage(m.getMessageID(), localOnly(m.getSearchResultEntryProtocolOp()),
                                m.getControls()).encode();
                    }
                    toClient(e.encode());
                }
            } catch (Exception e) {
                // the connection closed
            }
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }

        private void bind(int messageId, BindRequestProtocolOp request) throws IOException {
            try {
                if (digest == null) {
                    Map<String, Object> props = new HashMap<>();
                    props.put(Sasl.QOP, "auth-conf,auth-int,auth");
                    props.put("com.sun.security.sasl.digest.realm", String.join(" ", REALMS.keySet()));
                    digest = Sasl.createSaslServer(MECHANISM, "ldap", null, props, DigestLdapFront::callbacks);
                }
                ASN1OctetString credentials = request.getSASLCredentials();
                byte[] challenge = digest.evaluateResponse(credentials == null ? new byte[0] : credentials.getValue());
                if (!digest.isComplete()) {
                    respond(messageId, ResultCode.SASL_BIND_IN_PROGRESS, null, challenge);
                    return;
                }
                SaslServer done = digest;
                digest = null;
                synchronized (this) {
                    respond(messageId, ResultCode.SUCCESS, null, challenge);
                    // from here on the session goes through the negotiated layer
                    layer = "auth".equals(done.getNegotiatedProperty(Sasl.QOP)) ? null : done;
                }
            } catch (SaslException e) {
                digest = null;
                respond(messageId, ResultCode.INVALID_CREDENTIALS, e.getMessage(), null);
            }
        }

        private void respond(int messageId, ResultCode code, String message, byte[] credentials) throws IOException {
            ASN1OctetString server = credentials == null ? null
                    : new ASN1OctetString(BindResponseProtocolOp.TYPE_SERVER_SASL_CREDENTIALS, credentials);
            BindResponseProtocolOp response = new BindResponseProtocolOp(code.intValue(), null, message, null, server);
            toClient(new LDAPMessage(messageId, response).encode().encode());
        }

        private synchronized void toClient(byte[] data) throws IOException {
            OutputStream out = client.getOutputStream();
            if (layer == null) {
                out.write(data);
            } else {
                int max = Integer.parseInt((String) layer.getNegotiatedProperty(Sasl.RAW_SEND_SIZE));
                for (int off = 0; off < data.length; off += max) {
                    byte[] wrapped = layer.wrap(data, off, Math.min(max, data.length - off));
                    out.write(ByteBuffer.allocate(4).putInt(wrapped.length).array());
                    out.write(wrapped);
                }
            }
            out.flush();
        }
    }

    private static InputStream inputOf(Socket socket) {
        try {
            return socket.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The root entry without the global partitions among its naming contexts. */
    private static SearchResultEntryProtocolOp localOnly(SearchResultEntryProtocolOp entry) {
        List<Attribute> attributes = new ArrayList<>();
        for (Attribute a : entry.getAttributes()) {
            if (a.getBaseName().equalsIgnoreCase("namingContexts")) {
                List<String> local = new ArrayList<>();
                for (String dn : a.getValues()) {
                    if (!dn.toLowerCase().startsWith("dc=vdiglobal,")) {
                        local.add(dn);
                    }
                }
                a = new Attribute(a.getName(), local);
            }
            attributes.add(a);
        }
        return new SearchResultEntryProtocolOp("", attributes);
    }

    /** The account named "DOMAIN\\user", or "user" of the domain whose DNS name is the realm. */
    private static void callbacks(Callback[] callbacks) {
        String user = null;
        String realm = "";
        for (Callback cb : callbacks) {
            if (cb instanceof NameCallback) {
                user = ((NameCallback) cb).getDefaultName();
            } else if (cb instanceof RealmCallback) {
                realm = ((RealmCallback) cb).getDefaultText();
            }
        }
        for (Callback cb : callbacks) {
            if (cb instanceof PasswordCallback && user != null) {
                int slash = user.indexOf('\\');
                String domain = slash > 0 ? user.substring(0, slash) : REALMS.get(String.valueOf(realm).toLowerCase());
                String password = PASSWORDS.get((domain + "\\" + user.substring(slash + 1)).toLowerCase());
                if (password != null) {
                    ((PasswordCallback) cb).setPassword(password.toCharArray());
                }
            } else if (cb instanceof AuthorizeCallback) {
                AuthorizeCallback ac = (AuthorizeCallback) cb;
                ac.setAuthorized(ac.getAuthenticationID().equals(ac.getAuthorizationID()));
            }
        }
    }
}
