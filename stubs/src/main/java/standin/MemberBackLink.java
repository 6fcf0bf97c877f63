// Stand-in for ADAM's linked attributes in the launcher's directory (standin.Hosts): as ADAM does,
// the directory keeps each entry's back link pae-MemberDNOf in step with the forward link
// pae-MemberDN of the entries (pools, groups) that name it, and takes the DN of an entry that is
// deleted out of the forward links that name it.
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class MemberBackLink extends InMemoryOperationInterceptor {

    static final String FORWARD = "pae-MemberDN";
    static final String BACK = "pae-MemberDNOf";

    /** The server, set once it is made; its own calls pass no interceptor. */
    InMemoryDirectoryServer server;

    @Override
    public void processAddResult(InMemoryInterceptedAddResult result) {
        if (result.getResult().getResultCode() == ResultCode.SUCCESS
                && result.getRequest().hasAttribute(FORWARD)) {
            sync(result.getRequest().getDN());
        }
    }

    @Override
    public void processModifyResult(InMemoryInterceptedModifyResult result) {
        if (result.getResult().getResultCode() != ResultCode.SUCCESS) {
            return;
        }
        for (Modification m : result.getRequest().getModifications()) {
            if (m.getAttributeName().equalsIgnoreCase(FORWARD)) {
                sync(result.getRequest().getDN());
                return;
            }
        }
    }

    @Override
    public void processDeleteResult(InMemoryInterceptedDeleteResult result) {
        if (result.getResult().getResultCode() == ResultCode.SUCCESS) {
            String dn = result.getRequest().getDN();
            unlink(FORWARD, dn);
            unlink(BACK, dn);
        }
    }

    /** The back links to the entry follow its forward links. */
    private synchronized void sync(String dn) {
        try {
            DN owner = new DN(dn);
            Entry entry = server.getEntry(dn);
            Set<DN> members = new LinkedHashSet<>();
            if (entry != null && entry.hasAttribute(FORWARD)) {
                for (String v : entry.getAttributeValues(FORWARD)) {
                    members.add(new DN(v));
                }
            }
            for (SearchResultEntry linked : holding(BACK)) {
                if (!members.contains(linked.getParsedDN())) {
                    for (String v : linked.getAttributeValues(BACK)) {
                        if (new DN(v).equals(owner)) {
                            modify(linked.getDN(), new Modification(ModificationType.DELETE, BACK, v));
                        }
                    }
                }
            }
            for (DN member : members) {
                Entry m = server.getEntry(member.toString());
                if (m != null && !names(m, BACK, owner)) {
                    modify(m.getDN(), new Modification(ModificationType.ADD, BACK, dn));
                }
            }
        } catch (LDAPException e) {
            // a value that is no DN links nothing
        }
    }

    /** Takes a deleted entry's DN out of the attribute wherever it names it. */
    private synchronized void unlink(String attribute, String dn) {
        try {
            DN gone = new DN(dn);
            for (SearchResultEntry e : holding(attribute)) {
                for (String v : e.getAttributeValues(attribute)) {
                    if (new DN(v).equals(gone)) {
                        modify(e.getDN(), new Modification(ModificationType.DELETE, attribute, v));
                    }
                }
            }
        } catch (LDAPException e) {
            // a value that is no DN links nothing
        }
    }

    /** The entries of all naming contexts that hold the attribute. */
    private List<SearchResultEntry> holding(String attribute) throws LDAPException {
        List<SearchResultEntry> entries = new ArrayList<>();
        for (DN base : server.getBaseDNs()) {
            if (server.getEntry(base.toString()) != null) {
                entries.addAll(server.search(base.toString(), SearchScope.SUB, "(" + attribute + "=*)").getSearchEntries());
            }
        }
        return entries;
    }

    private static boolean names(Entry e, String attribute, DN dn) throws LDAPException {
        if (e.hasAttribute(attribute)) {
            for (String v : e.getAttributeValues(attribute)) {
                if (new DN(v).equals(dn)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void modify(String dn, Modification m) {
        try {
            server.modify(dn, m);
        } catch (LDAPException e) {
            // the entry went meanwhile
        }
    }
}
