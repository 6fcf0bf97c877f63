package com.solbevo.vdi.common.winauth.sasl.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchScope;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import standin.winauth.WinAuthStandIn;

/**
 * WinAuthSASLTest.main against the WinAuth stand-in and an in-memory directory on this machine
 * that takes GSS-SPNEGO binds checked the way a domain controller would.
 */
class WinAuthSASLJobTest {

    private static final String BASE = "dc=vdi,dc=corp,dc=example";

    @Test
    void mainBindsWithSpnegoAndListsTheDirectory() throws Exception {
        WinAuthStandIn.start();
        WinAuthStandIn.addAccount("CORP", "svc-broker", "broker-pw", "S-1-5-21-7-1001", 30, "S-1-5-21-7-513");
        WinAuthStandIn.setCurrentAccount("CORP", "svc-broker");
        WinAuthStandIn.addAccount("domain.example", "testuser1", "<password>", "S-1-5-21-8-1105", 10);

        Spnego spnego = new Spnego(WinAuthUtils.getLocalSPN("ldap"));
        AtomicInteger listings = new AtomicInteger();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.addSASLBindHandler(spnego);
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                if (request.getRequest().getScope() == SearchScope.ONE) {
                    listings.incrementAndGet();
                }
            }
        });
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
        ds.add("dn: " + BASE, "objectClass: domain", "dc: vdi");
        ds.add("dn: ou=Servers," + BASE, "objectClass: organizationalUnit", "ou: Servers");
        ds.startListening();
        try {
            System.setProperty("com.solbevo.vdi.common.winauth.sasl.test.url", "ldap://localhost:" + ds.getListenPort());
            WinAuthSASLTest.main(new String[0]);
        } finally {
            ds.shutDown(true);
        }
        assertEquals("CORP\\svc-broker", spnego.authenticated);
        assertEquals(2, listings.get(), "the base entry and its child are listed");
        assertFalse(WinAuthStandIn.isRunning());
    }

    /** Server side of the stand-in's two-step exchange. */
    private static final class Spnego extends InMemorySASLBindHandler {
        private final String spn;
        private volatile String authenticated;

        Spnego(String spn) {
            this.spn = spn;
        }

        @Override
        public String getSASLMechanismName() {
            return "GSS-SPNEGO";
        }

        @Override
        public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
                ASN1OctetString credentials, List<Control> controls) {
            Map<String, Object> state = handler.getConnectionState();
            Object[] pending = (Object[]) state.remove("spnego");
            byte[] token = credentials == null ? new byte[0] : credentials.getValue();
            if (pending == null) {
                String[] parts = new String(token, StandardCharsets.UTF_8).split(" ");
                if (parts.length != 3 || !(parts[0] + " ").equals(WinAuthStandIn.TOKEN_PREFIX) || !spn.equals(parts[2])) {
                    return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, "bad token", null, null, null);
                }
                byte[] challenge = new byte[16];
                new SecureRandom().nextBytes(challenge);
                state.put("spnego", new Object[] {parts[1], challenge});
                return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null,
                        new ASN1OctetString(challenge));
            }
            if (!WinAuthStandIn.accept((String) pending[0], spn, (byte[]) pending[1], token)) {
                return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, "bad proof", null, null, null);
            }
            authenticated = (String) pending[0];
            return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null);
        }
    }
}
