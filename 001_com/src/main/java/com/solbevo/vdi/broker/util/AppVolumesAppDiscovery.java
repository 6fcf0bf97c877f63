/*
 * Looks up one App Volumes Manager's address and credentials in LDAP, logs in to it, and marks
 * each given application as offered or missing. verifyApplications drives the work: readManager
 * builds the connection details, then the shared client logs in and lists the application names.
 * That list is matched against each application's id or, when it has none, the name taken from its
 * DN. The status map is written only after login and listing succeed, so a failure there leaves it
 * untouched.
 */
package com.solbevo.vdi.broker.util;

import com.solbevo.vdi.commonobjects.RemoteApplication;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.appvolumesmanager.AppVolumesManagerClient;
import com.solbevo.vdi.servercommon.appvolumesmanager.AppVolumesManagerDTO;
import com.solbevo.vdi.servercommon.appvolumesmanager.exception.AppVolumesManagerException;
import com.solbevo.vdi.servercommon.appvolumesmanager.exception.UnauthorizedException;
import com.solbevo.vdi.servercommon.appvolumesmanager.exception.UserLockedException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Checks that the App Volumes applications of a server pool are still offered by the pool's App
 * Volumes Manager. The manager is the pae-AppVolumesManager entry under
 * ou=AppVolumesManager,ou=properties whose cn is the pool's manager GUID.
 */
public class AppVolumesAppDiscovery {

    private static final Logger logger = Logger.getLogger(AppVolumesAppDiscovery.class);
    private static final AppVolumesAppDiscovery instance = new AppVolumesAppDiscovery();
    static final String AVM_CONTAINER = "ou=AppVolumesManager,ou=properties";

    private AppVolumesAppDiscovery() {
    }

    public static AppVolumesAppDiscovery getInstance() {
        return instance;
    }

    /**
     * Fills status with one entry per application, by application DN: "true" when the manager no
     * longer offers the application (it is missing), else "false".
     */
    public void verifyApplications(String avManagerGuid, List apps, Map status)
            throws AppVolumesManagerException, UnauthorizedException, UserLockedException {
        AppVolumesManagerDTO avm = readManager(avManagerGuid);
        AppVolumesManagerClient client = AppVolumesManagerClient.getInstance();
        client.login(avm);
        // Names are lower-cased on both sides so the match ignores case; for example, an offered
        // "Office" matches an application id "OFFICE", which gives "false".
        Set<String> offered = new HashSet<>();
        for (String name : client.getApplicationNames(avm)) {
            offered.add(name.toLowerCase());
        }
        for (Object o : apps) {
            // The lists are raw, so an element of any other type fails here with
            // ClassCastException.
            RemoteApplication app = (RemoteApplication) o;
            String name = app.getAppId() != null ? app.getAppId() : Util.nameFromDn(app.getAppDN());
            // An application with neither an id nor a name derived from its DN is counted as
            // missing.
            boolean missing = name == null || !offered.contains(name.toLowerCase());
            // Keyed by DN, so when two applications share a DN only the last one's status remains.
            status.put(app.getAppDN(), Boolean.toString(missing));
            if (missing) {
                logger.debug("App Volumes application {} is not offered by manager {}", name, avManagerGuid);
            }
        }
    }

    private AppVolumesManagerDTO readManager(String avManagerGuid) throws AppVolumesManagerException {
        DirContext ctx = null;
        NamingEnumeration<SearchResult> res = null;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            SearchControls sc = new SearchControls();
            // One level: only direct children of the container are searched.
            sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            sc.setReturningAttributes(new String[] {"cn", "pae-AdDomainUsername", "pae-ADPassword", "pae-PortNumber", "pae-URL"});
            // The GUID goes in as a filter argument, which JNDI escapes, rather than being spliced
            // into the filter text.
            res = ctx.search(AVM_CONTAINER,
                    "(&(objectClass=pae-AppVolumesManager)(cn={0}))", new Object[] {avManagerGuid}, sc);
            if (res == null || !res.hasMore()) {
                throw new AppVolumesManagerException("No App Volumes Manager with id " + avManagerGuid);
            }
            // Only the first match is read.
            Attributes a = res.next().getAttributes();
            // The port falls back to 443. A missing URL, password or user name attribute makes
            // a.get return null, and the resulting NullPointerException is wrapped by the catch
            // below.
            return new AppVolumesManagerDTO(Util.parseIntAttr(a, "pae-PortNumber", 443),
                    a.get("pae-URL").get().toString(),
                    DestroyableString.fromCipherString(a.get("pae-ADPassword").get().toString(), true),
                    a.get("pae-AdDomainUsername").get().toString());
        } catch (NamingException | RuntimeException e) {
            // Naming and runtime failures carry their message into the new exception; both
            // branches keep the cause.
            throw new AppVolumesManagerException("Cannot read App Volumes Manager " + avManagerGuid + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new AppVolumesManagerException("Cannot read App Volumes Manager " + avManagerGuid, e);
        } finally {
            if (res != null) {
                // A failed close of the results is ignored so that the context below is still
                // released.
                try {
                    res.close();
                } catch (NamingException e) {
                    // the context is released below in any case
                }
            }
            Util.closeContext(ctx, false);
        }
    }
}
