package com.solbevo.vdi.adamwrapper;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ResultCode;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

import standin.winauth.WinAuthStandIn;

/**
 * The hosts the directory code talks to, on this machine: the in-memory LDAP server as the
 * product's directory (ADAM, under BASE) and as an Active Directory domain (under DOMAIN_BASE),
 * and the WinAuth stand-in that signs the broker in (a SPNEGO exchange the server checks with the
 * stand-in) and runs the AD searches against the domain.
 *
 * The WinAuth queue, the system properties and the pooled directory contexts belong to the whole
 * test JVM, and other tests point them elsewhere: every start() points them back at this directory.
 */
public final class AdamTestSupport {

    public static final String BASE = "dc=vdi,dc=solbevo,dc=int";
    public static final String DOMAIN_BASE = "dc=corp,dc=example,dc=com";
    public static final String DOMAIN_SID = "S-1-5-21-1-2-3";
    private static final String BROKER_PASSWORD = "broker-pw";

    static InMemoryDirectoryServer server;

    private AdamTestSupport() {
    }

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = newServer();
        }
        String url = "ldap://localhost:" + server.getListenPort();
        WinAuthStandIn.start();
        WinAuthStandIn.addAccount("CORP", "broker$", BROKER_PASSWORD, DOMAIN_SID + "-1000", 30);
        WinAuthStandIn.setCurrentAccount("CORP", "broker$");
        WinAuthStandIn.addDomain("CORP", "corp.example.com", DOMAIN_SID, url, DOMAIN_BASE);
        System.setProperty("ADAM_URL", url);
        System.setProperty("ADAM_ROOT_DN", BASE);
        System.setProperty("ldap-dn", BASE + "|dc=vdiglobal,dc=solbevo,dc=int");
        LdapPartitionUtil.getInstance().refreshPartitionCache();
        // Contexts pooled by an earlier test are bound to its directory.
        VDIContext.clearPooledContext();
    }

    private static InMemoryDirectoryServer newServer() throws Exception {
        DN broker = new DN("cn=broker," + BASE);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE, DOMAIN_BASE);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // The stand-in's two-step exchange: the first token names the principal and the SPN, the
        // second answers the challenge.
        config.addSASLBindHandler(new InMemorySASLBindHandler() {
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
                handler.setAuthenticatedDN(broker);
                return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null);
            }
        });
        // Like ADAM, the server gives every new entry its distinguishedName and objectGUID.
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processAddRequest(InMemoryInterceptedAddRequest request) {
                AddRequest add = request.getRequest().duplicate();
                add.addAttribute("distinguishedName", add.getDN());
                UUID id = UUID.randomUUID();
                byte[] guid = java.nio.ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
                        .putLong(id.getLeastSignificantBits()).array();
                add.addAttribute(new Attribute("objectGUID", guid));
                request.setRequest(add);
            }
        });
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
        ds.add("dn: " + BASE, "objectClass: domain", "dc: vdi");
        for (String ou : new String[] {"Server Groups", "Servers", "Groups", "Applications", "Properties"}) {
            ds.add("dn: OU=" + ou + "," + BASE, "objectClass: organizationalUnit", "ou: " + ou);
        }
        ds.add("dn: OU=Global,OU=Properties," + BASE, "objectClass: organizationalUnit", "ou: Global");
        ds.add("dn: CN=Common,OU=Global,OU=Properties," + BASE, "objectClass: pae-VDMProperties", "cn: Common",
                "pae-EnableServerInDesktopMode: 0");
        ds.add("dn: " + DOMAIN_BASE, "objectClass: domain", "dc: corp");
        ds.add("dn: cn=Users," + DOMAIN_BASE, "objectClass: container", "cn: Users");
        ds.startListening();
        return ds;
    }

    public static void addDomainEntry(String... ldif) throws Exception {
        server.add(new Entry(ldif));
    }
}
