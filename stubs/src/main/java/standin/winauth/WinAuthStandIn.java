// Stand-in for the native WinAuth service (Windows sign-in, user contexts and SPNEGO/Kerberos
// SASL exchanges), registered on the message framework queue "WinAuth". It signs in the accounts
// it is given and runs a two-step SASL exchange: the first token names the account and the
// service principal, the second answers the server's challenge with an HMAC-SHA256 keyed by the
// account's password. A server checks that answer with accept(), as a domain controller would.
package standin.winauth;

import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WinAuthStandIn implements IService {

    /** Windows ERROR_LOGON_FAILURE. */
    public static final int LOGON_FAILURE = 1326;
    /** Prefix of the first SASL token: "WINAUTH DOMAIN\\user spn". */
    public static final String TOKEN_PREFIX = "WINAUTH ";

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Account> CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<String, String[]> EXCHANGES = new ConcurrentHashMap<>();
    private static final AtomicInteger HANDLES = new AtomicInteger();
    private static volatile String currentAccount;
    private static volatile boolean running;

    private static final class Account {
        final String domain;
        final String user;
        final String password;
        final String sid;
        final int daysToExpiry;
        final String[] groups;

        Account(String domain, String user, String password, String sid, int daysToExpiry, String[] groups) {
            this.domain = domain;
            this.user = user;
            this.password = password;
            this.sid = sid;
            this.daysToExpiry = daysToExpiry;
            this.groups = groups;
        }

        String principal() {
            return domain.toUpperCase() + "\\" + user;
        }
    }

    /** Registers the stand-in on the WinAuth queue of this process. */
    public static boolean start() {
        return MessageHandler.startServiceByRef("WinAuth", WinAuthStandIn.class);
    }

    public static void addAccount(String domain, String user, String password, String sid, int daysToExpiry,
            String... groups) {
        ACCOUNTS.put(key(domain, user), new Account(domain, user, password, sid, daysToExpiry, groups));
    }

    /** The account this process runs as. */
    public static void setCurrentAccount(String domain, String user) {
        currentAccount = key(domain, user);
    }

    /** True between the standalone start and the shutdown of the service. */
    public static boolean isRunning() {
        return running;
    }

    /**
     * The server's check of a finished exchange: the first token named the principal and the SPN,
     * and the proof is the account's answer to the challenge.
     */
    public static boolean accept(String principal, String spn, byte[] challenge, byte[] proof) {
        Account account = ACCOUNTS.get(principal.toLowerCase());
        return account != null && MessageDigest.isEqual(answer(account, spn, challenge), proof);
    }

    @Override
    public boolean Init(String xml) {
        return true;
    }

    @Override
    public boolean Exit() {
        return true;
    }

    @Override
    public void Pause() {
    }

    @Override
    public void Continue() {
    }

    @Override
    public WorkItem CreateWorkItem() {
        return new WorkItem() {
            @Override
            public boolean MessageHandler(String hint, PropertyBag req, PropertyBag resp) {
                return handle(hint, req, resp);
            }
        };
    }

    private static boolean handle(String op, PropertyBag req, PropertyBag resp) {
        switch (op) {
            case "initStandalone":
                running = true;
                return true;
            case "shutdown":
                running = false;
                CONTEXTS.clear();
                EXCHANGES.clear();
                return true;
            case "currentContext":
                return context(currentAccount == null ? null : ACCOUNTS.get(currentAccount), resp);
            case "logonUser": {
                Account account = ACCOUNTS.get(key(req.get("domain", ""), req.get("userName", "")));
                if (account == null || !account.password.equals(req.get("password", null))) {
                    resp.setError(LOGON_FAILURE, "The user name or password is incorrect");
                    return false;
                }
                return context(account, resp);
            }
            case "getUserComputerNames": {
                Account account = currentAccount == null ? null : ACCOUNTS.get(currentAccount);
                if (account != null) {
                    resp.add("samName", account.principal());
                    resp.add("upn", account.user + "@" + account.domain);
                }
                resp.add("computerName", hostName());
                return true;
            }
            case "saslStart": {
                Account account = CONTEXTS.get(req.get("handle", ""));
                String spn = req.get("spn", null);
                if (account == null || spn == null) {
                    resp.setError(LOGON_FAILURE, "No user context or service principal");
                    return false;
                }
                String handle = "sasl-" + HANDLES.incrementAndGet();
                EXCHANGES.put(handle, new String[] {key(account.domain, account.user), spn});
                resp.add("saslHandle", handle);
                resp.addBinary("token", (TOKEN_PREFIX + account.principal() + " " + spn).getBytes(StandardCharsets.UTF_8));
                resp.addBool("complete", false);
                return true;
            }
            case "saslStep": {
                String[] exchange = EXCHANGES.get(req.get("handle", ""));
                if (exchange == null) {
                    resp.setError(LOGON_FAILURE, "Unknown SASL exchange");
                    return false;
                }
                resp.addBinary("token", answer(ACCOUNTS.get(exchange[0]), exchange[1], req.getBinaryByteArray("token")));
                resp.addBool("complete", true);
                return true;
            }
            case "saslRelease":
                EXCHANGES.remove(req.get("handle", ""));
                return true;
            case "releaseContext":
                CONTEXTS.remove(req.get("handle", ""));
                return true;
            default:
                resp.setError("Not supported: " + op);
                return false;
        }
    }

    private static boolean context(Account account, PropertyBag resp) {
        if (account == null) {
            resp.setError(LOGON_FAILURE, "No such account");
            return false;
        }
        String handle = "ctx-" + HANDLES.incrementAndGet();
        CONTEXTS.put(handle, account);
        resp.add("handle", handle);
        resp.add("userName", account.user);
        resp.add("domainName", account.domain);
        resp.add("upn", account.user + "@" + account.domain);
        resp.add("sid", account.sid);
        for (String group : account.groups) {
            resp.add("group", group);
        }
        resp.addInt("daysToPasswordExpiry", account.daysToExpiry);
        return true;
    }

    private static byte[] answer(Account account, String spn, byte[] challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(account.password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(challenge == null ? new byte[0] : challenge);
            return mac.doFinal(spn.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String domain, String user) {
        return (domain + "\\" + user).toLowerCase();
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
