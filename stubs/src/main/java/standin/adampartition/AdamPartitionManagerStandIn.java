// Stand-in for the native ADAM partition manager service (message framework queue
// "AdamPartitionManager"), which knows the application partitions of this server's directory.
// It answers reviseApplicationPartitionsStatus from the naming contexts of the directory it is
// started with: a local partition is a context "dc=vdi,...", a global one "dc=vdiglobal,..."; one
// whose name ends in dc=int is the old partition (OldLocalPartitionPresent/OldLocalPartitionName,
// likewise Global), any other the new one (NewLocalPartitionCreated/newLocalPartitionName,
// likewise Global).
package standin.adampartition;

import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;

import java.util.Locale;

public class AdamPartitionManagerStandIn implements IService {

    public static final String QUEUE = "AdamPartitionManager";

    private static volatile String ldapUrl;

    /** Registers the stand-in for the directory at ldapUrl (ldap://HOST:PORT). */
    public static boolean start(String url) {
        ldapUrl = url;
        return MessageHandler.startServiceByRef(QUEUE, AdamPartitionManagerStandIn.class);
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
                return handle(hint, resp);
            }
        };
    }

    private static boolean handle(String op, PropertyBag resp) {
        if (!"reviseApplicationPartitionsStatus".equals(op)) {
            resp.setError("Unknown operation " + op);
            return false;
        }
        String[] contexts;
        try {
            LDAPURL url = new LDAPURL(ldapUrl);
            try (LDAPConnection connection = new LDAPConnection(url.getHost(), url.getPort())) {
                contexts = connection.getRootDSE().getNamingContextDNs();
            }
        } catch (LDAPException e) {
            resp.setError("Cannot read the partitions of " + ldapUrl + ": " + e.getMessage());
            return false;
        }
        for (String dn : contexts == null ? new String[0] : contexts) {
            String lower = dn.toLowerCase(Locale.ROOT);
            String kind = lower.startsWith("dc=vdi,") ? "Local" : lower.startsWith("dc=vdiglobal,") ? "Global" : null;
            if (kind == null) {
                continue;
            }
            if (lower.endsWith("dc=int")) {
                resp.addBool("Old" + kind + "PartitionPresent", true);
                resp.add("Old" + kind + "PartitionName", dn);
            } else {
                resp.addBool("New" + kind + "PartitionCreated", true);
                resp.add("new" + kind + "PartitionName", dn);
            }
        }
        return true;
    }
}
