// Stand-in for the native WinAuth service (Windows sign-in, user contexts and SPNEGO/Kerberos
// SASL exchanges), registered on the message framework queue "WinAuth". It signs in the accounts
// it is given (a password may come as a cipher string of the local security manager, which it
// decrypts as the service does) and runs a two-step SASL exchange: the first token names the
// account and the service principal, the second answers the server's challenge with an
// HMAC-SHA256 keyed by the account's password. A server checks that answer with accept(), as a
// domain controller would. getUserContext describes the account of a SID or UPN (names, SID and
// the SIDs of its token), as the service looks a user up in the domain.
// The trusted domains it is given (addDomain) are listed by getDomainMap, and adQuery searches
// their directories over LDAP, as the service searches a domain's global catalog.
package standin.winauth;

import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.crypto.spec.SecretKeySpec;

public class WinAuthStandIn implements IService {

    /** Windows ERROR_LOGON_FAILURE. */
    public static final int LOGON_FAILURE = 1326;
    /** Prefix of the first SASL token: "WINAUTH DOMAIN\\user spn". */
    public static final String TOKEN_PREFIX = "WINAUTH ";

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Account> CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<String, String[]> EXCHANGES = new ConcurrentHashMap<>();
    private static final Map<String, Domain> DOMAINS = new ConcurrentHashMap<>();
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

    /** A trusted domain: its names, its SID and where its directory answers searches. */
    private static final class Domain {
        final String netbios;
        final String dns;
        final String sid;
        final String ldapUrl;
        final String baseDn;

        Domain(String netbios, String dns, String sid, String ldapUrl, String baseDn) {
            this.netbios = netbios;
            this.dns = dns;
            this.sid = sid;
            this.ldapUrl = ldapUrl;
            this.baseDn = baseDn;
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

    /**
     * A domain this machine trusts, whose directory (base DN baseDn) is searched at ldapUrl.
     * Registering a domain again under the same NetBIOS name replaces it.
     */
    public static void addDomain(String netbios, String dns, String sid, String ldapUrl, String baseDn) {
        DOMAINS.put(netbios.toUpperCase(), new Domain(netbios, dns, sid, ldapUrl, baseDn));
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
                if (account == null || !account.password.equals(password(req.get("password", null)))) {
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
            case "getUserContext":
                return userContext(req, resp);
            case "getDomainMap":
                return domainMap(resp);
            case "adQuery":
                return adQuery(req, resp);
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

    /**
     * The account of a SID or of one of the UPNs asked for (user@DNS-name of its trusted domain,
     * or user@NETBIOS): its names, SID and the SIDs of its token (its own and its groups'), as a
     * directory user is described.
     */
    private static boolean userContext(PropertyBag req, PropertyBag resp) {
        String sid = req.get("sid", null);
        List<Object> upns = req.getAll("upn");
        for (Account account : ACCOUNTS.values()) {
            Domain domain = DOMAINS.get(account.domain.toUpperCase());
            String upn = account.user + "@" + (domain == null ? account.domain : domain.dns);
            if (account.sid.equals(sid) || upns.stream().anyMatch(u -> upn.equalsIgnoreCase(String.valueOf(u))
                    || (account.user + "@" + account.domain).equalsIgnoreCase(String.valueOf(u)))) {
                resp.add("userName", account.user);
                resp.add("domainName", account.domain);
                resp.add("upn", upn);
                resp.add("sid", account.sid);
                // the user's token SIDs: its own and its groups', as the directory layer takes them
                resp.add("group", account.sid);
                for (String group : account.groups) {
                    resp.add("group", group);
                }
                return true;
            }
        }
        resp.setError(LOGON_FAILURE, "No such account");
        return false;
    }

    /**
     * The trusted domains twice over: as the maps the directory layer reads (allDomains: DNS name
     * to its look-up URL, GC for the domains of this forest; dnsBag: NetBIOS to DNS name; sidBag:
     * NetBIOS name to domain SID) and as one bag "domain" each.
     */
    private static boolean domainMap(PropertyBag resp) {
        PropertyBag all = new PropertyBag();
        PropertyBag dns = new PropertyBag();
        PropertyBag sids = new PropertyBag();
        for (Domain d : DOMAINS.values()) {
            all.add(d.dns, "GC://" + d.dns);
            dns.add(d.netbios, d.dns);
            sids.add(d.netbios, d.sid);
            PropertyBag domain = new PropertyBag();
            domain.add("netbios", d.netbios);
            domain.add("dns", d.dns);
            domain.add("sid", d.sid);
            resp.addBag("domain", domain);
        }
        resp.addBag("allDomains", all);
        resp.addBag("dnsBag", dns);
        resp.addBag("sidBag", sids);
        return true;
    }

    /**
     * Searches the directory of the domain the base names ("GC://dc=..." or "LDAP://dc=..."); a base
     * without a DN ("GC:") searches every domain, as the global catalog does. One bag "entry" per
     * entry found, each value of each attribute under the attribute's name.
     */
    private static boolean adQuery(PropertyBag req, PropertyBag resp) {
        String base = req.get("base", "");
        int slashes = base.indexOf("//");
        base = slashes < 0 ? "" : base.substring(slashes + 2);
        List<Object> attrs = req.getAll("attribute");
        SearchControls controls = new SearchControls();
        controls.setSearchScope("BASE".equals(req.get("scope", "")) ? SearchControls.OBJECT_SCOPE
                : "ONELEVEL".equals(req.get("scope", "")) ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE);
        controls.setTimeLimit(req.getInt("timeout", 0) * 1000);
        if (!attrs.isEmpty()) {
            controls.setReturningAttributes(attrs.stream().map(String::valueOf).toArray(String[]::new));
        }
        List<Domain> targets = new ArrayList<>();
        for (Domain d : DOMAINS.values()) {
            if (base.isEmpty() || base.toLowerCase().endsWith(d.baseDn.toLowerCase())) {
                targets.add(d);
            }
        }
        if (targets.isEmpty()) {
            resp.setError("No trusted domain holds " + base);
            return false;
        }
        try {
            for (Domain d : targets) {
                search(d, base.isEmpty() ? d.baseDn : base, req.get("filter", "(objectClass=*)"), controls, resp);
            }
            return true;
        } catch (NamingException e) {
            resp.setError(e.toString());
            return false;
        }
    }

    private static void search(Domain domain, String base, String filter, SearchControls controls, PropertyBag resp)
            throws NamingException {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, domain.ldapUrl);
        DirContext ctx = new InitialDirContext(env);
        try {
            NamingEnumeration<SearchResult> found = ctx.search(base, filter, controls);
            while (found.hasMore()) {
                PropertyBag entry = new PropertyBag();
                NamingEnumeration<? extends Attribute> attributes = found.next().getAttributes().getAll();
                while (attributes.hasMore()) {
                    Attribute a = attributes.next();
                    for (int i = 0; i < a.size(); i++) {
                        entry.add(a.getID(), String.valueOf(a.get(i)));
                    }
                }
                resp.addBag("entry", entry);
            }
        } finally {
            ctx.close();
        }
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

    /**
     * The password arrives as a cipher string of the process's security manager, as the service
     * takes it; plain text is taken as it is.
     */
    private static String password(String given) {
        if (!SecurityManagerUtil.isTagged(given)) {
            return given;
        }
        try {
            return SecurityManagerUtil.decryptAsText(given);
        } catch (RuntimeException e) {
            return null;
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
