/*
 * Keeps a foreign security principal entry in the directory in step with a principal looked up by
 * SID, through the instance returned by getInstance. updateSingleUserOrGroupFsp reads the entry
 * under CN=<sid>,CN=ForeignSecurityPrincipals and creates it through createFspObject when the read
 * fails. It then rewrites the entry's description attribute when the entry is new, when an update
 * is forced, or when updateNeeded finds that the stored sync token differs from the pod's. The
 * description holds NAME=value entries, and one of them is FSPSYNCTOKEN, so a later call can skip
 * the rewrite while the pod token stays the same.
 */
package com.solbevo.vdi.adamwrapper.ad;

import com.solbevo.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

public class NoTrustFspUtil {
    private static final Logger           log         = Logger.getLogger(NoTrustFspUtil.class);
    /**
     * String.format fills in the SID, so S-1-5-21-1-2-3-1001 gives
     * CN=S-1-5-21-1-2-3-1001,CN=ForeignSecurityPrincipals, a name resolved against the context's
     * base.
     */
    private static final String           FSP_RDN     = "CN=%s,CN=ForeignSecurityPrincipals";
    /**
     * Properties object that createFspObject writes the SID reference to and then clears again.
     */
    private static final String           POD_FSP_RDN = "CN=0,OU=FSP,OU=Properties";
    private static final String           DESC        = "description";
    private static final String           FSP_SYN_TKN = "FSPSYNCTOKEN";
    private static final NoTrustFspUtil   instance    = new NoTrustFspUtil();

    static NoTrustFspUtil getInstance(){
        return instance;
    }
    private NoTrustFspUtil(){

    }
    /**
     * Returns false for a blank SID, a failed creation or a principal that cannot be found, and
     * true when the entry was written or was already current. Errors from the token lookup, the
     * principal lookup or the description write propagate to the caller.
     */
    public boolean updateSingleUserOrGroupFsp(VDIContext ctx, String sid, boolean forceUpdate) throws ServiceUnavailableException, NamingException, DirectoryQueryException, AdminException {
        // Checked before a pooled context is taken, so this early return needs no cleanup.
        if (Utility.isBlank(sid)) {
            log.debug("Got blank sid, not updating FSP");
            return false;
        }
        final String fspRdn = String.format(FSP_RDN, sid);
        LdapContext ldapContext = null;
        try {
            ldapContext = LdapContextManager.getInstance().getLdapContext();
            // Create FSP if it doesn't exist
            boolean isCreate = false;
            Attributes fspAttributes = null;
            try {
                // Any NamingException on this read, not only a missing entry, is treated as
                // absence and leads to creation.
                fspAttributes = ldapContext.getAttributes(fspRdn);
            } catch (NamingException ne) {
                log.trace("No FSP object found for sid = {}, creating one.", sid);
                isCreate = true;
            }
            if (isCreate) {
                try {
                    // Any failure here ends the call with false, and the finally block still
                    // closes the context.
                    createFspObject(sid, ldapContext);
                } catch (Exception e) {
                    log.debug("Excpetion while creating FSP for sid = " + sid, e.getMessage());
                    return false;
                }
            }
            final long podFSPSyncToken = AdminUtils.getPodFSPSyncToken(null, false);
            // After a creation fspAttributes stays null, but updateNeeded never sees it because
            // isCreate short-circuits the condition.
            if (isCreate || forceUpdate || updateNeeded(sid, fspAttributes, podFSPSyncToken)) {
                SecurityPrincipal sp = NextGenDqmAdImpl.getInstance().getPrincipalById(sid, ctx);
                if (sp != null) {
                    updateFspDescription(fspRdn, ldapContext, podFSPSyncToken, sp);
                    log.debug("Successfully updated FSP for sid = {}.", sid);
                    return true;
                } else {
                    log.debug("Can't update FSP. Got null SecurityPrincipal for sid = {}.", sid);
                    return false;
                }
            }
            return true;
        } finally {
            // Runs on every return inside the try, including the false returns, so the context
            // taken above is released each time.
            Util.closeContext(ldapContext, true);
        }
    }
    /**
     * The REPLACE sets member on the properties object to the single SID reference, and the REMOVE
     * then takes that value away again. Because REPLACE also drops any earlier member values, the
     * object ends with no member value from either step. A NamingException from either step
     * reaches the caller, which reports false.
     */
    void createFspObject(String sid, LdapContext ldapContext) throws NamingException {
        BasicAttribute memberAttr = new BasicAttribute("member", "<SID=" + sid + ">");
        ModificationItem[] modifications = new ModificationItem[1];
        modifications[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, memberAttr);
        ldapContext.modifyAttributes(POD_FSP_RDN, modifications);
        modifications[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, memberAttr);
        ldapContext.modifyAttributes(POD_FSP_RDN, modifications);
    }
    private void updateFspDescription(String fspRdn, LdapContext ldapContext, final long podFSPSyncToken, SecurityPrincipal sp)
            throws NamingException{
        // All values go into one multivalued description attribute as NAME=value entries, and the
        // REPLACE below swaps out the whole set so entries from an earlier write do not linger.
        final BasicAttribute descAttr = new BasicAttribute(DESC);
        descAttr.add(FSP_SYN_TKN + "=" + podFSPSyncToken);
        // The key is USER= or GROUP= before the login name, so a reader can tell the principal
        // kind from the key.
        final String usrGrpKey = sp.isGroup() ? "GROUP=" : "USER=";
        descAttr.add(usrGrpKey + empty4Null(sp.getLoginName()));
        descAttr.add("DOMAIN=" + empty4Null(sp.getDomain()));
        // The NetBIOS name is resolved from the principal's DNS domain name on each write.
        String netbios = HorizonAdServiceClient.getInstance().getNetbiosByDnsName(sp.getDomain());
        descAttr.add("NBDOMAIN=" + empty4Null(netbios));
        descAttr.add("EMAIL=" + empty4Null(sp.getEmail()));
        descAttr.add("DISPLAYNAME=" + empty4Null(sp.getDisplayName()));
        descAttr.add("GIVENNAME=" + empty4Null(sp.getGivenName()));
        descAttr.add("CN=" + empty4Null(sp.getCn()));
        descAttr.add("SN=" + empty4Null(sp.getSn()));
        descAttr.add("DISTINGUISHEDNAME=" + empty4Null(sp.getDistinguishedName()));
        descAttr.add("USERPRINCIPALNAME=" + empty4Null(sp.getUserPrincipalName()));
        descAttr.add("OBJECTGUID=" + empty4Null(sp.getObjectGuid()));
        ModificationItem[] modifications = new ModificationItem[1];
        modifications[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, descAttr);
        ldapContext.modifyAttributes(fspRdn, modifications);
    }
    /**
     * Keeps every entry present even when data is missing, so a null email is written as EMAIL=
     * with an empty value.
     */
    static String empty4Null(String val) {
        return val == null ? "" : val;
    }
    /**
     * Returns false only when the description has an FSPSYNCTOKEN that parses and equals the pod
     * token. A missing description, a missing key, an unparsable value or a different number all
     * return true. For example, a stored FSPSYNCTOKEN=5 against a pod token of 6 triggers a
     * rewrite.
     */
    private boolean updateNeeded(String sid, Attributes fspAttributes, final long podFSPSyncToken) {
        final Map<String, String> map = Util.processNameValuePairAttr(fspAttributes, null, DESC, false);
        if (map != null && map.containsKey(FSP_SYN_TKN)) {
            try {
                long objFspSyncTkn = Long.parseLong(map.get(FSP_SYN_TKN));
                if (objFspSyncTkn != podFSPSyncToken) {
                    return true;
                }
                log.trace("Pod and object FSP sync tokens for sid = {} match. Update not needed", sid);
                return false;
            } catch (NumberFormatException nfe) {
                log.trace("Got invalid object FSP sync token for sid = {}. Updating FSP.", sid);
                return true;
            }
        }
        return true;
    }
}
