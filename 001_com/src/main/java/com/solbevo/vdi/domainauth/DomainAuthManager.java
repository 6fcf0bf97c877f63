package com.solbevo.vdi.domainauth;

import com.solbevo.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.solbevo.vdi.adamwrapper.ad.DomainInfo;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.common.winauth.WinAuthCodifiedException;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;

// in this class we obtain credentials and retry logic for doing work
// against a customers domain.
//
// this code looks up the admin specified credentials
//
public class DomainAuthManager {

   protected static final Logger LOG = Logger.getLogger(DomainAuthManager.class);
   private static LdapContextManager ldap = LdapContextManager.getInstance();
   /**
    * Limit on attempts per failing domain, not in total. The count restarts whenever the failing
    * domain changes, so an operation that moves across domains can run more than three times.
    */
   private static final int MAX_RETRIES = 3;

   //Containers to keep domain authentication credentials.
   public static final String PREFIX_PROPERTIES = "OU=Properties";
   private static final String DA_OC = "pae-DomainAuthCredential";
   private static final String DA_OWNER_SID_STRING = "pae-DAOwnerSIDString";
   private static final String DA_DOMAIN = "pae-DADomain";
   private static final String DA_USERNAME = "pae-DAUserName";
   private static final String DA_PASSWORD = "pae-DAPassword";

   // Escapes the LDAP filter special characters of a value (RFC 4515)
   private static String escapeFilterValue(String value) {
      // A null value is passed on as null, not escaped.
      if (value == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder(value.length());
      // Escapes one character at a time, so an escaped backslash is never escaped again. For
      // example, a*b(c) becomes a\2ab\28c\29.
      for (char c : value.toCharArray()) {
         switch (c) {
            case '\\': sb.append("\\5c"); break;
            case '*': sb.append("\\2a"); break;
            case '(': sb.append("\\28"); break;
            case ')': sb.append("\\29"); break;
            case '\0': sb.append("\\00"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Returns the first stored credential for the owner and domain, or null. It never throws: a
    * missing context, a search failure or a missing attribute all give null.
    */
   private static DomainAuthCredential getCredentialForDomain(String ownerSID, String netbiosDomainName, String dnsDomainName) {
      DirContext context = null;
      try {
         context = ldap.getLdapContext();
      } catch (Exception e) {
         String errorText = "Unable to obtain LDAP context to load domainauth list";
         if (LOG.isDebugEnabled()) {
            LOG.debug(errorText, e);
         }
         LOG.error(errorText);
         return null;
      }
      NamingEnumeration<SearchResult> serverQuery = null;
      try {
         // The domain may be stored under either its NetBIOS or its DNS name, so the filter
         // accepts both. Every value is escaped so it cannot change the filter's structure.
         String searchString = "(&(objectClass=pae-DomainAuthCredential)(pae-DAOwnerSIDString="
                   + escapeFilterValue(ownerSID) + ")(|(pae-DADomain=" + escapeFilterValue(netbiosDomainName) + ")(pae-DADomain="
                   + escapeFilterValue(dnsDomainName) + ")))";
         SearchControls controls = new SearchControls();
         controls.setReturningAttributes(null);
         // Only direct children of the properties container are searched.
         controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

         serverQuery = context.search(PREFIX_PROPERTIES, searchString, controls);
         // If several entries match, only the first one the server returns is used.
         if (serverQuery != null && serverQuery.hasMoreElements()) {
            SearchResult searchResult = serverQuery.next();
            Attributes entry = searchResult.getAttributes();
            Attribute attrDomain = entry.get(DA_DOMAIN);
            Attribute attrUsername = entry.get(DA_USERNAME);
            Attribute attrObfuscatedPassword = entry.get(DA_PASSWORD);
            // If any of the three attributes is absent, get() on null throws, and the catch below
            // turns that into null.
            return new DomainAuthCredential((String) attrDomain.get(), (String) attrUsername.get(), (String) attrObfuscatedPassword.get());
         } else {
            return null;
         }
      } catch (Exception e) {
         LOG.error("Unexpected error when searching for secondary credentials: " + e, e);
         return null;
      } finally {
         if (serverQuery != null) {
            try {
               serverQuery.close();
            } catch (Exception e) {
               LOG.debug("Unable to close domainauth search results", e);
            }
         }
         // Runs on every path after the context was obtained, including the returns above.
         Util.closeContext(context, false);
      }
   }

   /**
    * Returns true only when a credential was found and the secondary context was built. It returns
    * false when there is no user context, no credential, or a plain WinAuthException. A
    * WinAuthCodifiedException is rethrown with the domain details added.
    */
   private static boolean createSecondaryContext(VDIContext vdiContext, String netbiosDomainName, String dnsDomainName, String forestNetbiosDomainName,
            String forestDnsDomainName) throws WinAuthException {
      DomainAuthCredential credential = null;
      String selectedNetbiosDomainName = netbiosDomainName;
      String selectedDnsDomainName = dnsDomainName;
      UserContext userCtx = vdiContext.getUserContext();
      if (userCtx != null) {
         try {
            String ownerSID = userCtx.getUserSID();
            // Look for credentials for this domain, and
            // if that fails and there is a domain forest,
            // look for credentials for the forest
            // root domain
            credential = getCredentialForDomain(ownerSID, netbiosDomainName, dnsDomainName);
            // The forest root is tried only when the domain itself has no credential and at least
            // one forest name is given.
            if (credential == null && (StringUtils.isNotBlank(forestNetbiosDomainName)
                     || StringUtils.isNotBlank(forestDnsDomainName))) {
                // Switched before the lookup so the later log lines name the domain whose
                // credentials were actually used.
                selectedNetbiosDomainName = forestNetbiosDomainName;
                selectedDnsDomainName = forestDnsDomainName;
                credential = getCredentialForDomain(ownerSID, forestNetbiosDomainName,
                                                    forestDnsDomainName);
                if (credential != null) {
                    LOG.info("Using forest root domain credentials " + forestDnsDomainName +
                             " (" + forestNetbiosDomainName + ") for domain " +
                             netbiosDomainName + " (" + dnsDomainName + ")");
                }
            } else {
                // Also reached when no credential was found and there is no forest. The check
                // below then returns false.
                LOG.info("Using credentials for domain " + netbiosDomainName +
                             " (" + dnsDomainName + ")");
            }
            if (credential == null) {
                LOG.error("Unable to retry operation. Secondary credential is missing for domain: " + netbiosDomainName + " (" + dnsDomainName + ")");
                return false;
            }
            vdiContext.createSecondaryContext(credential.getUsername(),
                                              credential.getDomain(),
                                              credential.getObfuscatedPassword());
            LOG.info("Created secondary context for domain: " + selectedNetbiosDomainName + " (" + selectedDnsDomainName + ")");
            return true;
         } catch (WinAuthException e) {
             LOG.error("Failed to create secondary context for domain: " + selectedNetbiosDomainName + " (" + selectedDnsDomainName + ") " + e, e);
             if (e instanceof WinAuthCodifiedException) {
                 /*
                  * Re-write this exception to contain the domain names
                  * and the SID of the domain whose credentials
                  * we attempted to use.
                  */
                 WinAuthCodifiedException ce = (WinAuthCodifiedException) e;
                 String domainSid = null;
                 if (credential != null) {
                     // The credential's domain may be the forest root, so the SID is the one for
                     // the credentials tried, not for the failing domain.
                     DomainInfo di = DirectoryQueryManager.Factory.getInstance().getDomainInfoByNetbiosOrDnsName(credential.getDomain());
                     if (di != null) {
                         domainSid = di.getDomainSID();
                     }
                 }
                 // Keeps the original code and message but reports the failing domain and forest
                 // names. This exception leaves the retry loop directly.
                 throw new WinAuthCodifiedException(ce.getCode(), ce.getMessage(),
                                                    netbiosDomainName, dnsDomainName,
                                                    domainSid,
                                                    forestNetbiosDomainName,
                                                    forestDnsDomainName);
             }
            // A failure without a code is reported as false, and the caller rethrows its own
            // original exception.
            return false;
         }
      } else {
         return false;
      }
   }

   // Retry an operation in a fail-fast context. When it fails for a domain,
   // a secondary context is created with that domain's credentials and the
   // operation is tried again.
   //
   // note that in the case of a multi domain operation - the retry count
   // restarts whenever the failing domain changes
   public static void retryWinAuthOperation(VDIContext vdiContext, DomainAuthOperation<WinAuthException> op) throws WinAuthException {
      // Becomes true once the same domain has failed twice in a row, and stays true until the
      // domain changes. With one domain the calls get false, false, true, and the third failure is
      // thrown.
      boolean finalAttempt = false;
      String previousNetbiosDomainName = null;
      String previousDnsDomainName = null;
      for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
         try {
            op.doOperation(finalAttempt);
            return; // All done. *success*
         } catch (WinAuthCodifiedException e) {
             String netbiosDomainName = e.getNetbiosDomainName();
             String dnsDomainName = e.getDnsDomainName();
             String forestNetbiosDomainName = e.getForestNetbiosDomainName();
             String forestDnsDomainName = e.getForestDnsDomainName();
             // When both names are blank, the thrower asked for no retry, so the exception goes
             // out unchanged.
             if (StringUtils.isBlank(netbiosDomainName) && StringUtils.isBlank(dnsDomainName)) {
                 throw e; // We've been asked not to retry
             } else {
                 // A secondary context is created on every retryable failure, even the last one,
                 // before the limit is checked.
                 if (createSecondaryContext(vdiContext, netbiosDomainName, dnsDomainName, forestNetbiosDomainName, forestDnsDomainName)) {
                     // The first failure has no previous domain, so it never sets finalAttempt.
                     if (StringUtils.isNotBlank(previousNetbiosDomainName) || StringUtils.isNotBlank(previousDnsDomainName)) {
                         // If the current domain doesn't match the last domain, restart the retry count
                         // and log all errors
                         if (!StringUtils.equalsIgnoreCase(netbiosDomainName, previousNetbiosDomainName) ||
                             !StringUtils.equalsIgnoreCase(dnsDomainName, previousDnsDomainName)) {
                             finalAttempt = false;
                             attempt = -1;  // Will be immediately incremented to zero.
                         } else {
                             // Last domain matches, final attempt.
                             finalAttempt = true;
                         }
                     }
                     // Limit reached for this domain; the original exception is thrown, not the
                     // context error.
                     if (attempt == MAX_RETRIES - 1) {
                         throw e; // No more retries
                     } else {
                         previousNetbiosDomainName = netbiosDomainName;
                         previousDnsDomainName = dnsDomainName;
                         // Otherwise, we're ready to give it another go.
                     }
                 } else {
                     // No credential or user context, so retrying cannot help.
                     throw e; //Couldn't create a context
                 }
             }
          }
      }
   }

   /*
    * Retry an AdminException based operation.
    * Runs the operation in a fail-fast context. When it fails for a domain,
    * a secondary context is created with that domain's credentials and the
    * operation is tried again.
    *
    * note that in the case of a multi domain operation - the retry count
    * restarts whenever the failing domain changes
    *
    * Will return when an operation returns successfully, or throw an exception if a
    * retry is not possible.
    *
    */
   public static void retryAdminOperation(VDIContext vdiContext, DomainAuthOperation<AdminException> op) throws AdminException {
      boolean finalAttempt = false;
      String previousNetbiosDomainName = null;
      String previousDnsDomainName = null;
      // Same attempt and domain-switch rules as retryWinAuthOperation.
      for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
         try {
            op.doOperation(finalAttempt);
            return; // All done. *success*
         } catch (AdminException e) {
             // Only admin failures caused by a codified authentication error carry a domain to
             // retry against. Every other failure is thrown at once.
             if (e.getCause() instanceof WinAuthCodifiedException) {
                 WinAuthCodifiedException ce = (WinAuthCodifiedException) e.getCause();
                 String netbiosDomainName = ce.getNetbiosDomainName();
                 String dnsDomainName = ce.getDnsDomainName();
                 String forestNetbiosDomainName = ce.getForestNetbiosDomainName();
                 String forestDnsDomainName = ce.getForestDnsDomainName();
                 if (StringUtils.isBlank(netbiosDomainName) && StringUtils.isBlank(dnsDomainName)) {
                     throw e; // We've been asked not to retry
                 } else {
                     // Wraps errors from building the context, including the rewritten codified
                     // exception, so only AdminException leaves this method. The AdminException
                     // rethrows below are not caught here.
                     try {
                         if (createSecondaryContext(vdiContext, netbiosDomainName, dnsDomainName, forestNetbiosDomainName, forestDnsDomainName)) {
                             if (StringUtils.isNotBlank(previousNetbiosDomainName) || StringUtils.isNotBlank(previousDnsDomainName)) {
                                 // If the current domain doesn't match the last domain, restart the retry count
                                 // and log all errors
                                 if (!StringUtils.equalsIgnoreCase(netbiosDomainName, previousNetbiosDomainName) ||
                                     !StringUtils.equalsIgnoreCase(dnsDomainName, previousDnsDomainName)) {
                                     finalAttempt = false;
                                     attempt = -1;  // Will be immediately incremented to zero.
                                 } else {
                                     // Last domain matches, final attempt.
                                     finalAttempt = true;
                                 }
                             }
                             if (attempt == MAX_RETRIES - 1) {
                                 throw e; // No more retries
                             } else {
                                 previousNetbiosDomainName = netbiosDomainName;
                                 previousDnsDomainName = dnsDomainName;
                                 // Otherwise, we're ready to give it another go.
                             }
                         } else {
                             throw e; //Couldn't create a context
                         }
                     } catch (WinAuthException wae) {
                         throw new AdminException(wae.getMessage(), wae);
                     }
                 }
             } else {
                throw e;
             }
          }
      }
   }

}
