/*
 * Authenticates incoming HTTP requests with SAML as a servlet filter. At startup, init finds the
 * authenticator for the configured WorkspaceOne hostname and updates its entry and the server
 * entry in local LDAP. For each request, authenticate reads the session state that the base class
 * keeps about requested auth types and gets an assertion, either from the local SAML cache, where
 * it is tied to the client by a hash, or by decoding the request's artifact or assertion
 * parameters. A certificate in the assertion selects the Type-B path, which builds or rechecks a
 * PAEContext from that certificate; otherwise the Type-A path resolves the user by SID, UPN or
 * subject, then sets the password, the CertSSO source and the WorkspaceOne data. onConfigChange
 * reloads the SAML settings and starts key generation when SAML goes from disabled to enabled.
 */
package com.solbevo.vdi.broker.filters;

import static com.solbevo.vdi.certssoutil.CertSsoDefs.CertSsoAuthSource.SamlOff;
import static com.solbevo.vdi.certssoutil.CertSsoDefs.CertSsoAuthSource.SamlOn;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.broker.util.SamlCache;
import com.solbevo.vdi.broker.util.SamlResponse;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.jwt.JwtAuthUtil;
import com.solbevo.vdi.common.saml.SamlAuthenticator;
import com.solbevo.vdi.common.saml.SamlException;
import com.solbevo.vdi.common.saml.SamlIdentity;
import com.solbevo.vdi.common.saml.SamlLdapConfiguration;
import com.solbevo.vdi.common.saml.SamlLdapUtil;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.Thumbprint.Algorithm;
import com.solbevo.vdi.commonutils.Truncate;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.ldap.LdapUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.servercommon.auth.CertificateAuthFields;
import com.solbevo.vdi.servercommon.auth.CertificateAuthUtil;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import lombok.SneakyThrows;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.CalveroAuthFilter.SsoCredentialFamily;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Subject;

/**
 * Filter for handling authentication of incoming HTTP requests via Saml.
 */
public class SamlAuthFilter extends AbstractAuthFilter {
   /** Filter logger */
   private static final Logger logger = Logger.getLogger(SamlAuthFilter.class);

   /** Maps attribute OIDs to their short names */
   private static final Map oidAbbreviations;

   static {
      // Each row pairs an OID with its short name; the map is filled once when the class loads and
      // is not changed anywhere else in this class.
      String[][] oidPairs = {
         {"1.2.840.113549.1.9.1", "E"},
         {"2.5.4.4", "SN"},
         {"2.5.4.5", "SERIALNUMBER"},
         {"2.5.4.12", "T"},
         {"2.5.4.42", "G"},
         {"2.5.4.43", "I"},
         {"2.5.4.44", "Q"}
      };
      // The initial capacity equals the number of pairs in the table above.
      oidAbbreviations = new HashMap<>(oidPairs.length);
      for (String[] pair : oidPairs) {
         oidAbbreviations.put(pair[0], pair[1]);
      }
   }

   /**
    * Runs the base initialization first. The LDAP updates happen only when a WorkspaceOne hostname
    * is configured and an authenticator matches it; any exception, including a malformed hostname,
    * ends init quietly without rethrowing.
    */
   @Override
   public void init(FilterConfig fConfig) {
      super.init(fConfig);

      SamlLdapConfiguration samlConfig = SamlUtil.getSamlConfiguration();
      String workspaceOneHostname = samlConfig.getWorkspaceOneHostname();
      if (null != workspaceOneHostname) {
         try {
            // The configured value may carry a scheme or be a bare host: with a scheme, the host
            // is taken from the parsed URI before lookup; without one, the whole value is used as
            // the host name.
            URI uri = new URI(workspaceOneHostname);
            SamlAuthenticator authenticator;
            if (null != uri.getScheme()) {
               String host = NetworkAddressUtil.getHostStringFromURI(uri);
               authenticator = SamlUtil.getAuthenticatorByHostName(host);
            } else {
               authenticator = SamlUtil.getAuthenticatorByHostName(workspaceOneHostname);
            }
            // No authenticator matches the host, so neither LDAP update is made.
            if (null == authenticator) {
               return;
            }

            // mark the authenticator as a WorkspaceOne authenticator.
            SamlAuthFilter.enableWorkspaceOneMode(authenticator);
            // clear old attributes if present.
            SamlAuthFilter.clearWorkspaceOneAttributes(authenticator);
         } catch (Exception e) {
            // URI parse errors and other exceptions here skip the remaining updates; the two LDAP
            // helpers catch and log their own update errors.
            return;
         }

      }
   }

   /**
    * Builds one batch of modifications for the local server entry named by
    * Util.determineServerRdn: it empties the two WorkspaceOne attributes and points
    * pae-SAMLAuthRedirection at this authenticator, then applies the batch in a single update.
    * Failures are logged, not thrown.
    */
   private static void clearWorkspaceOneAttributes(SamlAuthenticator authenticator) {
      List modificationItems = new ArrayList();
      // replacing with an empty attribute removes its values
      Attribute attr = new BasicAttribute("pae-WorkspaceOneHostName");
      modificationItems.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));

      attr = new BasicAttribute("pae-WorkspaceOneModeEnabled");
      modificationItems.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr));

      // pae-SAMLAuthRedirection should reference the current authenticator.
      String cnOfauthenticator = Util
         .dnFromName(authenticator.getCn(), "OU=Authenticator,OU=Properties");
      // The full DN is the authenticator's relative DN under OU=Authenticator,OU=Properties,
      // joined with a comma to the context pool's base DN.
      String dnOfauthenticator = cnOfauthenticator + "," + LdapContextManager.getInstance().getBaseDN();
      // Adds the multi-valued attribute change, holding only this one DN, to the same list, so it
      // is applied in the same update as the two clears.
      LdapUtil.prepareModificationForMultiAttr(
         "pae-SAMLAuthRedirection", Collections.singleton(dnOfauthenticator),
         modificationItems);

      try {
         // toArray with a zero-length array returns a new, correctly sized ModificationItem array
         // for the update call.
         new LdapUtil().updateInLocalLdap(
            Util.determineServerRdn(),
            (ModificationItem[]) modificationItems.toArray(new ModificationItem[0]));
      } catch (Exception e) {
         logger.error("couldn't clear workspaceHostName from Server : {}",   e.getMessage());
      }
   }

   /**
    * Sets pae-WorkspaceOneModeEnabled to "1" on the authenticator's own entry. The entry is
    * addressed by its relative DN under OU=Authenticator,OU=Properties, passed without the base DN
    * appended. Errors are logged together with the authenticator's cn.
    */
   private static void enableWorkspaceOneMode(SamlAuthenticator authenticator) {
      List modificationItems = new ArrayList();
      LdapUtil.prepareModification("pae-WorkspaceOneModeEnabled", "1", modificationItems);

      String cnOfauthenticator = Util.dnFromName(
         authenticator.getCn(), "OU=Authenticator,OU=Properties");
      try {
         new LdapUtil().updateInLocalLdap(
            cnOfauthenticator,
            (ModificationItem[]) modificationItems.toArray(new ModificationItem[0]));
      } catch (Exception e) {
         logger.error("couldn't update authenticator ( with cn = {} ) as a workspaceOneAuthenticator : {}",   authenticator.getCn(),
                      e.getMessage());
      }
   }

   @Override
   public String getAuthType() {
      // This name is passed to getHyphenatedParameter together with "artifact" or "assertion" to
      // read the SAML request parameters in authenticate.
      return "saml";
   }

   @Override
   public SsoCredentialFamily getSsoFamily() {
      return SsoCredentialFamily.AD_PASSWORD;
   }

   /**
    * Decided only by the global SAML configuration; the request is not consulted.
    */
   @Override
   protected final boolean isSamlEnabled(HttpServletRequest request) {
      SamlLdapConfiguration samlConfig = SamlUtil.getSamlConfiguration();
      if (samlConfig.isSamlAuthEnabled()) {
         return true;
      }
      return false;
   }

   @Override
   protected final boolean isSamlAuthenticated(HttpSession session, HttpServletRequest request) {
      // isAuthTypeRequested can return null; only TRUE counts, so both null and FALSE give false.
      Boolean authType = isAuthTypeRequested(session, request);

      if (authType != null && authType) {
         return true;
      }

      return false;
   }

   /**
    * Decodes Base64 encoded SAML data.
    *
    * @param data the Base64 encoded data
    * @param name the kind of data, used for logging
    * @return the decoded data, or null when the data is blank
    */
   private static byte[] decodeSamlData(final String data, final String name) {
      byte[] retVal = null;

      // Blank input (null, empty or whitespace only) gives null without decoding, and authenticate
      // treats null as absent data.
      if (StringUtils.isNotBlank(data)) {
         retVal = Base64.decodeFromString(data);
      }

      // The length logged is that of the encoded string, not the number of decoded bytes.
      if (logger.isDebugEnabled() && retVal != null) {
         // the data itself is a credential, so only its size is logged
         logger.debug("Got SAML " + name + " data of length: " + data.length());
      }

      return retVal;
   }

   @Override
   @SneakyThrows
   public final void authenticate(HttpServletRequest request) {
      SamlLdapConfiguration samlConfig = SamlUtil.getSamlConfiguration();

      if (samlConfig.isSamlAuthEnabled() && samlConfig.hasAuthenticators()) {
         Assertion assertion = null;
         // A session is created if none exists, because the requested-type and used-type state
         // below is kept in session attributes.
         HttpSession session = request.getSession(true);

         // Three outcomes: null means the request does not settle whether SAML was asked for, so
         // the filter returns without acting; FALSE and TRUE are handled below.
         Boolean clientIndicatesRequest = isAuthTypeRequested(session, request);

         if (clientIndicatesRequest == null) {
            return;
         }

         // If the client asked for jwt authentication instead, SAML authentication is skipped
         @SuppressWarnings("unchecked")
         Set<String> prevClientRequestedAuthType =
            (Set<String>) session.getAttribute(clientHasAuthNamesKey);
         // The client did not ask for SAML but earlier listed jwt among its auth names. SAML is
         // then marked ignored instead of failing, and this check runs before the SAML-required
         // check.
         if (!clientIndicatesRequest
             && prevClientRequestedAuthType != null
             && prevClientRequestedAuthType.contains("jwt")) {
            markAuthTypeIgnored(session);
            return;
         }

         // Without a SAML request, a configuration that requires SAML fails fatally; otherwise the
         // SAML step is marked ignored and skipped.
         if (!clientIndicatesRequest) {
            if (samlConfig.isSamlAuthRequired()) {
               // if saml is required, spit out a fatal auth
               throw new SamlAuthRequiredException(
                  "SAML required but client hasn't indicated it's available",
                  "filters.auth.saml.required");
            }
            // skip saml step
            markAuthTypeIgnored(session);
            return;
         }

         String requestedAuthNames = getRequestedAuthType(request);

         // No requested auth type on the request ends processing without marking anything.
         if (requestedAuthNames == null) {
            return;
         }

         // Use artifact to get assertion
         String artifactB64 = getHyphenatedParameter(
            request, this.getAuthType(),
            "artifact");

         // The id may be null; both the prefix check below and decodeSamlData accept null.
         String artifactId = SamlUtil.getArtifactId(artifactB64);

         // Artifacts prefixed with "__" are looked up in the local SAML cache
         if (artifactId != null && artifactId.startsWith("__")) {
            SamlCache samlCachehandler = SamlCache.getInstance();
            // A missing cache entry, or one without an assertion, leaves assertion null, so the
            // parameter-decoding path below runs instead.
            SamlResponse samlResponse = samlCachehandler.removeArtifactResponse(artifactId);
            assertion = samlResponse != null ? samlResponse.getAssertion() : null;
            if (assertion != null) {
               try {
                  // The binding identifier stored with the cached response must equal a SHA-384
                  // hash of the client identifier concatenated with the request's local address. A
                  // cached response is therefore accepted only from a request whose client
                  // identifier and local address give the same hash.
                  String artifactResponseLocationid = samlResponse.getBindingIdentifier();
                  if (artifactResponseLocationid == null) {
                     throw new SamlException("Location ID is not matching");
                  }
                  String hash = SamlUtil.getHash(LocalizedMessageSource.getClientIdentifier(
                                                    request) + request.getLocalAddr(),
                                                 Algorithm.SHA_384.digest);
                  if (!hash.equals(artifactResponseLocationid)) {
                     throw new SamlException("Location ID is not matching");
                  }
               } catch (SamlException ex) {
                  // A null identifier and a hash mismatch both become the same fatal failure with
                  // the access-denied event.
                  throw newFatalAuthException(
                     "Saml Auth Request is not expected from this "
                     + "client", "filters.auth.saml.required",
                     EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_DENIED);
               }
            }
         }

         // Reached when the cache was not used or gave no assertion.
         if (assertion == null) {
            // Decode assertion
            byte[] artifact = SamlAuthFilter.decodeSamlData(artifactId, "artifact");
            byte[] decodedData = SamlAuthFilter.decodeSamlData(getHyphenatedParameter(
                  request, this.getAuthType(), "assertion"),
               "assertion");

            // The JWT filter may take over only when SAML is not required and JwtAuthUtil accepts
            // the artifact; the session flag set below is what that filter checks.
            boolean jwtFilterHandleRequest = !samlConfig.isSamlAuthRequired()
               && JwtAuthUtil.shouldJwtAuthFilterHandleRequest(artifactId, artifact);
            if (jwtFilterHandleRequest) {
               markAuthTypeIgnored(session);
               // mark this info to session to be checked by JWTAutFilter
               session.setAttribute("USE_JWT_AUTH_FILTER", Boolean.TRUE);
               logger.debug("Returning...JWTAuthFilter will handle the request");
               return;
            } else if (artifact == null && decodedData == null) {
               throw newFatalAuthException(
                  "SAML auth attempt but client hasn't " + "supplied artifact/assertion",
                  "filters.auth.saml.required",
                  EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_DENIED);
            }
            // Returns null for SamlUtil failures other than a disabled authenticator; the null
            // check right after this block turns that into a fatal failure.
            assertion = determineAssertion(artifact, decodedData, samlConfig);

         }

         if (assertion == null) {
            throw newFatalAuthException(
               "Enabled SAML Authenticator's Issuer/entityId not matched with SAML Artifact",
               "filters.auth.saml.required",
               EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_DENIED);
         }

         // A certificate extracted from the assertion selects the Type-B path; null selects the
         // Type-A path.
         X509Certificate userCert = SamlUtil.getCertificate(assertion, serverRdn);

         // A certificate in the assertion makes it a Type-B assertion
         if (userCert != null) { //  Saml Assertion is B-Related
            logger.debug("Processing Saml Type-B Assertion");
            // No context in the session means this is the first Type-B authentication; an existing
            // context means re-authentication against it.
            PAEContext paeCntx = PAEContext.getFromSession(session);
            if (paeCntx == null) {
               try {
                  // this is the first time using typeB.

                  // first extract usernameHint
                  String usernameHintAttrValue = SamlUtil.getAttributeValueByName(
                     assertion,
                     "usernamehint",
                     false,
                     serverRdn);
                  if (StringUtils.isNotBlank(usernameHintAttrValue)) {
                     logger.debug("UserNameHint value obtained: {} ", usernameHintAttrValue);
                  }

                  // typeB, so everything filled from cert.
                  paeCntx = createContextFromCertificate(request, userCert, usernameHintAttrValue);
                  if (paeCntx == null) {
                     throw new FatalAuthException(
                        "PAEContext is not generated using x509Certificate",
                        "filters.auth.saml.required");

                  }
                  HttpSession currentSession = request.getSession(true);

                  markAuthTypeUsed(session);

                  // extract SC PIN
                  String clearSmartCardPIN = SamlUtil.getAttributeValueByName(
                     assertion, "pin", true, serverRdn);
                  if (StringUtils.isNotBlank(clearSmartCardPIN)) {
                     paeCntx.setEncSmartCardPIN(
                        SecurityManagerUtil.encryptText(
                           Base64.decode(clearSmartCardPIN)
                           , SecurityManagerUtil.SESS
                        )
                     );
                     logger.debug("Smartcard pin value obtained");
                  }

                  String smartcardReaderName = SamlUtil.getAttributeValueByName(
                     assertion, "smartcardreader", false, serverRdn);
                  if (StringUtils.isNotBlank(smartcardReaderName)) {
                     paeCntx.setSmartCardReader(smartcardReaderName);
                  }

                  // The context is unlocked and marked delegated before initialize(request), and
                  // its user is stored in the session only after initialization returns.
                  paeCntx.unlock();
                  paeCntx.setDelegatedAuthentication(true);

                  paeCntx.initialize(request);

                  // saves the context's user to the HTTP session
                  storeUserInSession(paeCntx.getUser(), currentSession);

                  FilterUtils.updateFsp(paeCntx);

               } catch (FatalAuthException e) {
                  logger.error(
                     "FatalAuthException " + "while Processing SAML type B " + "assertion: "
                     + e.getMessage());

                  throw e;
               } catch (Exception e) {
                  logger.error(
                     "Error while Processing SAML type B assertion: " + e.getMessage());
                  logger.debug("Error while Processing SAML type B assertion: ", e);
                  throw new FatalAuthException(
                     "Error Processing SAML type B assertion: ", "filters.auth.saml.required");
               }
            } else {  // There is paeCntxt in the session.
               logger.debug("while processing SAML Type-B Assertion, usercntx is not null");
               // Re-authentication: the certificate's alternative names are applied to the
               // existing context, with the first listed name as the primary one.
               Set<String> principalNames = new HashSet<String>();
               String primaryPrincipalName = null;

               try {
                  List<String> altNames = SamlUtil.getPrincipalNames(userCert);

                  // No alternative names leaves an empty set and a null primary name, and these
                  // are still passed to applyPrincipalNames.
                  if (altNames != null && altNames.size()>0) {
                     principalNames.addAll(altNames);
                     primaryPrincipalName = altNames.get(0);
                  }
               } catch (CertificateParsingException e) {
                  logger.error("Unable to get SubjectAlternativeNames: " + e);
                  throw newFatalAuthException("Unable to get SubjectAlternativeNames from certificate",
                     "filters.auth.saml.required",
                     EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_DENIED);
               }

               applyPrincipalNames(paeCntx, principalNames, primaryPrincipalName);

               // The username hint saved at first authentication must match the one
               // in the new assertion.
               String recentHint = SamlUtil.getAttributeValueByName(
                  assertion,
                  "usernamehint",
                  false,
                  serverRdn);
               String savedInitialHint = paeCntx.getUserNameHint();
               // StringUtils.equals treats two nulls as equal, so a missing hint passes only when
               // none was saved at the first authentication.
               if (!StringUtils.equals(savedInitialHint, recentHint)) {
                  logger.debug("UserNameHint attribute did not match for "
                               + recentHint + " during Re-Authentication");
                  FatalAuthException fai = newFatalAuthException(
                     "UserNameHint attribute mismatch",
                     "filters.auth.smartcard.5",
                     EventType.ADMIN_USERHINT_MISMATCH_SMARTCARD);
                  throw fai;
               }
               paeCntx.unlock();

               // extract SC PIN
               String clearSmartCardPIN = SamlUtil.getAttributeValueByName(
                  assertion, "pin", true, serverRdn);
               if (StringUtils.isNotBlank(clearSmartCardPIN)) {
                  paeCntx.setEncSmartCardPIN(
                     SecurityManagerUtil.encryptText(
                        Base64.decode(clearSmartCardPIN), SecurityManagerUtil.SESS));
                  logger.debug("Smartcard pin value obtained for re-authentication");
               }
            }
            // The authenticator is resolved from the assertion for both new and existing contexts.
            // Any nonzero CertSSO trigger mode sets the source to SamlOn, and zero sets SamlOff.
            SamlAuthenticator usedAuthenticator = SamlUtil.determineAuthenticator(assertion, samlConfig);
            if (usedAuthenticator == null) {
               throw newFatalAuthException(
                  "Enabled SAML Authenticator's Issuer/entityId not matched with SAML assertion",
                  "filters.auth.saml.required",
                  EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_DENIED);
            }
            if (usedAuthenticator.getCertSsoTriggerMode() != 0) {
               paeCntx.setCertSsoAuthenticatorSource(SamlOn);
               if (logger.isDebugEnabled()) {
                  logger.debug("CertSso: ", "CertSso enabled for SamlAuthenticator");
               }
            } else {
               paeCntx.setCertSsoAuthenticatorSource(SamlOff);
               if (logger.isTraceEnabled()) {
                  logger.trace("CertSso: ", "CertSso disabled for SamlAuthenticator");
               }
            }

         } else { // Saml Assertion is A-Related
            logger.debug("Processing Saml Type-A Assertion");

            // The requireTypeB setting (default false) rejects every assertion that carries no
            // certificate.
            if ( CommonConfiguration
                     .getCommonConfiguration()
                     .getBoolNvp("requireTypeB", false) ) {
               throw newFatalAuthException(
                  String.format("NIAP configuration requires a SAML Type B assertion for end user authentication, "
                                                + "but a Type A assertion was supplied"),
                  "filters.auth.saml.typeb.required",
                  EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_DENIED);
            }
            SamlAuthenticator usedAuthenticator = SamlUtil.determineAuthenticator(assertion, samlConfig);

            if (usedAuthenticator == null) {
               throw newFatalAuthException(
                  "Enabled SAML Authenticator's Issuer/entityId not matched with SAML assertion",
                  "filters.auth.saml.required",
                  EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_DENIED);
            }

            // For WorkspaceOne mode SAML auth, the client must indicate it accepts the feature
            @SuppressWarnings("unchecked")
            Set<String> systemAgreedNames =
               (HashSet<String>) session.getAttribute(clientSupportedXmlApiFeaturesKey);

            // The feature check applies only to WorkspaceOne authenticators. A missing or empty
            // feature set from the client passes; only a non-empty set that lacks
            // acceptWorkspaceOneMode fails.
            if (usedAuthenticator.isWorkspaceOneAuthenticator()
                && !CollectionUtils.isEmpty(systemAgreedNames)
                && !systemAgreedNames.contains("acceptWorkspaceOneMode")) {
               throw new FatalAuthException(
                  "WorkspaceOne feature required but client hasn't indicated it's available",
                  "filters.version.unsupported.configuration");
            }

            String upn = null;
            if (assertion != null) {
               // Per the error below, the subject name may be a UPN, username, employee number or
               // email; AdminUtils.isAUpn decides whether it is treated as a UPN.
               upn = SamlUtil.getSubjectName(assertion);
            }
            Boolean isUpn = Boolean.FALSE;

            if (upn == null) {
               throw newFatalAuthException(
                  "SAML auth attempt but no valid UPN/username/employeeNo/email supplied by " + "artifact/assertion",
                  "filters.auth.saml.required",
                  EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_DENIED);
            } else {
               if (AdminUtils.isAUpn(upn)) {
                  isUpn = Boolean.TRUE;
                  if (logger.isDebugEnabled()) {
                     logger.debug("SAML auth received a valid UPN: " + Truncate.truncateUserName(upn));
                  }
               }
            }

            String ntDomainSID = null;
            String loginIdentifier = null;
            String userOid = null;

            // For WorkspaceOne authenticators, the SID, login identifier and object id come from
            // assertion attributes; for other authenticators all three stay null.
            if (usedAuthenticator.isWorkspaceOneAuthenticator()) {
               ntDomainSID = SamlUtil.getAttributeValueByName(assertion, "OnpremSID", false, serverRdn);
               loginIdentifier = SamlUtil.getAttributeValueByName(assertion, "LoginIdentifier", false, serverRdn);
               userOid = SamlUtil.getAttributeValueByName(assertion, "idpObjectId", false, serverRdn);
               logger.debug("SAML auth received ntDomainSID: {}, loginIdentifier: {}, userOid: {}", ntDomainSID, loginIdentifier,
                            userOid);

               if (StringUtils.isBlank(loginIdentifier) || StringUtils.isBlank(userOid)) {
                  CommonConfiguration commonConfig = CommonConfiguration.getCommonConfiguration();
                  // A blank login identifier replaces both the SID and the login identifier with
                  // configured values, even when the assertion supplied a SID. For example, an
                  // assertion with OnpremSID but no LoginIdentifier ends up with cs-ntdomain-sid
                  // as its SID.
                  if (StringUtils.isBlank(loginIdentifier)) {
                     // Read legacy values
                     ntDomainSID = commonConfig.getStringNvp("cs-ntdomain-sid");
                     loginIdentifier = commonConfig.getStringNvp("cs-login-identifier");
                  }
                  if (StringUtils.isBlank(userOid)) {
                     userOid = commonConfig.getStringNvp("cs-user-oid");
                  }
                  // The warning fires when any of the three is non-blank after the fallback step,
                  // including values that came from the assertion.
                  if (StringUtils.isNotBlank(ntDomainSID) || StringUtils.isNotBlank(loginIdentifier)
                      || StringUtils.isNotBlank(userOid)) {
                     logger.warn("SAML Entra SSO attributes overriden, ntDomainSID: {}, loginIdentifier: {}, userOid: {}", ntDomainSID,
                                 loginIdentifier, userOid);
                  }
               }
            }
            Boolean isNtDomainSID = Utility.isNtDomainSid(ntDomainSID);

            PAEContext paeCntx = PAEContext.getFromSession(session);
            // First authentication: the context is found by SID when one is valid, otherwise by
            // UPN, otherwise by an LDAP subject search over the authenticator's LDAP URLs.
            if (paeCntx == null) {
               // First time.
               // For WorkspaceOne mode SAML auth with NT Domain SID
               if (isNtDomainSID) {
                  paeCntx = authenticateWithSid(request, ntDomainSID, false);
                  if (StringUtils.isNotBlank(loginIdentifier)) {
                     paeCntx.setEntraLoginId(loginIdentifier);
                  }
                  if (StringUtils.isNotBlank(userOid)) {
                     paeCntx.setEntraUserOid(userOid);
                  }
               } else {
                  if (isUpn) {
                     paeCntx = createContextFromUpn(upn);
                  } else {
                     if (logger.isDebugEnabled()) {
                        logger.debug("SAML auth received with subject nameId: " + Truncate.truncateUserName(upn));
                        logger.debug("Fall back to LDAP URL list for non UPN AD search");
                     }

                     // Resolve the user from the subject using the authenticator's LDAP URLs
                     Subject subjectName = SamlUtil.getSubject(assertion);

                     if (subjectName == null) {
                        throw newFatalAuthException(
                           "SAML auth attempt but no valid subject supplied by " + "assertion",
                           "filters.auth.saml.required",
                           EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_DENIED);
                     } else {
                        paeCntx = SamlTypeAIdentityResolver.resolveContext(subjectName, usedAuthenticator.getLdapUrls());
                        if (paeCntx == null) {
                           throw newFatalAuthException(
                              "SAML auth attempt but Unable to instantiate " + "PAEContext",
                              "filters.auth.saml.required",
                              EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_DENIED);
                        }
                        // When the resolved context has UPNs, the first one in the set's iteration
                        // order replaces upn for later messages and the re-authentication path.
                        Set<String> upns = paeCntx.getUpns();
                        if (upns.size() > 0) {
                           upn = upns.iterator().next();
                        }
                     }
                  }
               }
               // All three resolution paths reach these steps, so SID-, UPN- and subject-resolved
               // contexts are all delegated, initialized and marked used in the same order.
               paeCntx.setDelegatedAuthentication(true);
               paeCntx.initialize(request);
               initializeContext(paeCntx, request);
               markAuthTypeUsed(session);
               FilterUtils.updateFsp(paeCntx);
            } else {
               //reauth scenario
               if (isNtDomainSID) {
                  applyWorkspaceOneIdentity(paeCntx, ntDomainSID, userOid);
               } else {
                  Set<String> principalNames = new HashSet<>(1);
                  principalNames.add(upn);
                  applyPrincipalNames(paeCntx, principalNames, upn);
               }
            }

            // Pass a disclaimer accepted during SAML authentication on to the request.
            try {
               // Parameters can be added only to a ReqWrapper, so other request types skip the
               // disclaimer check. An accepted disclaimer sets both the hyphenated
               // disclaimer-accept parameter and authType-disclaimer to true.
               if (request instanceof ReqWrapper) {
                  if (SamlUtil.hasAcceptedDisclaimer(assertion, serverRdn)) {
                     ReqWrapper req = (ReqWrapper) request;
                     String key = getHyphenatedName("disclaimer", "accept");
                     req.addParameter(key, "true");
                     req.addParameter("authType-disclaimer", "true");
                  }
               }
            } catch (Exception e) {
               // Any error during the check is fatal; the message carries only a truncated form of
               // the user name.
               String msg = "Error checking if " + Truncate.truncateUserName(upn)
                            +  " has accepted disclaimer: " + e;
               logger.error(msg);
               logger.debug(msg, e);
               throw new FatalAuthException(msg, "filters.auth.saml.required");
            }

            // A failed password extraction is not fatal: encPassword stays null and the context
            // records that no password is available.
            String encPassword = null;
            try {
               encPassword = SecurityManagerUtil.encryptText(
                  SamlUtil.getDecryptedPassword(assertion, serverRdn),
                  SecurityManagerUtil.SESS, true);
            } catch (SamlException e1) {
               logger.error(
                  "Error extracting password from SAML assertion: {}",
                  e1.getMessage());
               logger.debug("Error extracting password from SAML assertion", e1);
            }
            paeCntx.setPasswordAvailable(encPassword != null);

            // Mode 2 always gives SamlOn; mode 1 gives SamlOn without a password and SamlOff with
            // one; mode 0 always gives SamlOff. Any other nonzero mode gives SamlOn without a
            // password and falls to the final else, SamlOff, with one.
            if ((usedAuthenticator.getCertSsoTriggerMode() != 0
                 && encPassword == null)
                   || usedAuthenticator.getCertSsoTriggerMode()
                      == 2) {
               paeCntx.setCertSsoAuthenticatorSource(SamlOn);
               if (encPassword == null && paeCntx.isLocked()) {
                  // Without a password, later filters decide whether CertSSO can proceed
                  paeCntx.unlock();
               }
               if (logger.isDebugEnabled()) {
                  logger.debug("CertSso: CertSso enabled for SamlAuthenticator");
               }
            } else if (usedAuthenticator.getCertSsoTriggerMode()
                       == 1
                       && encPassword != null) {
               paeCntx.setCertSsoAuthenticatorSource(SamlOff);
               if (logger.isDebugEnabled()) {
                  logger.debug(
                     "CertSso: CertSso disabled for SamlAuthenticator as password supplied in session");
               }
            } else {
               paeCntx.setCertSsoAuthenticatorSource(SamlOff);
               if (logger.isTraceEnabled()) {
                  logger.trace("CertSso: CertSso disabled for SamlAuthenticator");
               }
            }

            // WorkspaceOne authenticators also store the desktopDN attribute as the entitlement id
            // and the artifact parameter as the first artifact id. Static metadata that is null or
            // empty marks the SAML authentication as dynamic.
            if (usedAuthenticator.isWorkspaceOneAuthenticator()) {
               paeCntx.setWorkspaceoneModeEnabledClient(true);
               // Cache the desktop DN and the first artifact for later requests.
               paeCntx.setEntitlementID(SamlUtil
                  .getAttributeValueByName(assertion, "desktopDN", false, serverRdn));
               // Stores the Base64 parameter as received, not the artifact id derived from it
               // earlier.
               paeCntx.setFirstSAMLArtifactID(getHyphenatedParameter(request, this.getAuthType(), "artifact"));

               if (usedAuthenticator.getStaticMetadata() == null || usedAuthenticator.getStaticMetadata().isEmpty()) {
                  paeCntx.setSamlAuthDynamic(true);
               }
            }

            if (logger.isDebugEnabled()) {
               logger.debug(
                  "CertSso: CertSso settings for SamlAuthenticator: triggerMode: "
                  + usedAuthenticator.getCertSsoTriggerMode()
                  + ", passwordMode: " + usedAuthenticator.getCertSsoPasswordMode()
                  + ", CertSSoState for user: "
                  + (paeCntx.isCertSsoEnabled() ? "enabled" : "disabled")
                  + ", domainName: " + paeCntx.getDomain()
                  + ", password: " + (encPassword == null
                                      ? "unset" : "set")
               );
            }
            /*
              With CertSSO enabled, the authenticator's password mode
              can discard the supplied password.
             */
            if (encPassword != null) {
               // When CertSSO is on for this user and the authenticator's password mode is 1, the
               // password is dropped. Otherwise the context is unlocked and given the encrypted
               // password. A null encPassword leaves the context untouched here.
               if (paeCntx.isCertSsoEnabled()
                   && usedAuthenticator.getCertSsoPasswordMode()
                      == 1) {
                  if (logger.isDebugEnabled()) {
                     logger.debug("CertSso: Password cleared by CertSSO Authenticator setting");
                  }
                  paeCntx.setEncPassword(null);
               } else {
                  paeCntx.unlock();
                  paeCntx.setEncPassword(encPassword);
               }
            }
         }

         // Runs after both the Type-A and Type-B paths: the assertion's authtype attribute is
         // mapped to an internal auth type name and added to the session's used auth types.
         String authProviderString = null;
         String authProviderAttributeString = null;
         try {
            authProviderAttributeString = "authtype";
            authProviderString = SamlUtil.getAttributeValueByName(assertion, authProviderAttributeString, false, serverRdn);
         } catch (Exception e) {
            // A failed lookup is only logged; authProviderString stays null and nothing is
            // recorded in the session.
            logger.error("Could not fetch auth type used at UAG");
         }
         String authType = null;

         if (authProviderString != null) {
            // For example, "RADIUS" maps to the name reported by RadiusAuthFilter and
            // "CERTIFICATE_AUTH" maps to cert-auth; any value not listed gives null.
            switch (authProviderString) {
            case "SECURID":
               authType = "SecurID";
               break;
            case "RADIUS":
               authType = RadiusAuthFilter.getRadiusAuthType();
               break;
            case "CERTIFICATE_AUTH":
               authType = "cert-auth";
               break;
            default:
               authType = null;
               break;
            }

            @SuppressWarnings("unchecked")
            Set<String> usedAuthTypes =
               (Set<String>) session.getAttribute(usedAuthTypesKey);
            usedAuthTypes.add(authType);
            // The mutated set is stored back under the same key.
            session.setAttribute(usedAuthTypesKey, usedAuthTypes);
         }
      }
   }

   /**
    * Wraps SamlUtil.determineAssertion. A SamlException whose message is exactly "SAML
    * Authenticator disabled" becomes fatal with the authenticator-disabled key; any other
    * SamlException is logged and null is returned, so authenticate fails with its own message.
    */
   @SneakyThrows
   private Assertion determineAssertion(
      byte[] decodedArtifact,
      byte[] decodedData,
      SamlLdapConfiguration samlConfiguration) {
      Assertion retval = null;
      try {
         retval = SamlUtil.determineAssertion(
            decodedArtifact, decodedData,
            samlConfiguration.getAuthenticators(), serverRdn);
      } catch (SamlException e) {
         if (e.getMessage().equals("SAML Authenticator disabled")) {
            throw newFatalAuthException(
               "Enabled SAML Authenticator's Issuer/entityId not matched with SAML Artifact/Assertion",
               "filters.auth.authenticator.disabled",
               EventType.BROKER_USER_AUTHFAILED_SAML_ACCESS_DENIED);
         } else {
            logger.error("Problem determining assertion from SAML Auth: " + e.getMessage());
            if (logger.isDebugEnabled()) {
               logger.debug("Problem determining assertion from SAML Auth:", e);
            }
         }
      }

      return retval;
   }

   @Override
   protected final void onConfigChange(final String changedProperty,
                                       final PropertyBag propBag) {
      // Acts only on changes that SamlLdapUtil identifies as authenticator reconfiguration.
      if (SamlLdapUtil.isPaeAuthenticatorReconfigure(changedProperty, propBag)) {
         // Read before loadSamlSettings so that the state before the reload can be compared with
         // the state after it.
         boolean originalEnableStatus = SamlUtil.getSamlConfiguration().isSamlAuthEnabled();
         SamlCache.getInstance().loadSamlSettings();
         boolean enabledNow = SamlUtil.getSamlConfiguration().isSamlAuthEnabled();
         // Pushes the reloaded enabled state to SamlUtil. A failed entity id refresh below is
         // logged and does not stop the key-generation check.
         SamlUtil.setSamlEnabled(enabledNow);
         try {
            SamlIdentity.updateEntityId();
         } catch (SamlException e) {
            logger.error("Failed to update SamlEntityId");
         }
         // Key generation starts only on a change from disabled to enabled: false then true starts
         // the thread, while true then true or true then false does not.
         if (!originalEnableStatus && enabledNow) {
            // SamlMode was disabled, but reconfig brought it to re-enabled state.
            // regenerate keys
            KeyGenerationThread keyGenerationThread =
               new KeyGenerationThread("SAMLConfigChangeLoadGenerateKeys");
            keyGenerationThread.start();
         }
      }
   }

   @Override
   protected final boolean isApplicable(HttpServletRequest request) {
      // Every request is accepted here; authenticate itself checks whether SAML applies.
      return true;
   }

   /**
    * Tries up to three lookups in order, each only when the previous one gave null and the
    * certificate-auth settings include that kind: SID, then custom strings as alternative security
    * ids, then legacy UPN, subject and issuer DNs. A null certificate or no match returns null;
    * any exception from the lookups becomes a FatalAuthException.
    */
   @SneakyThrows
   private PAEContext createContextFromCertificate(HttpServletRequest request,
                                                   X509Certificate certificate,
                                                   String usernameHint) {
      PAEContext cntx = null;
      if (certificate != null) {
         CertificateAuthUtil certUtil = CertificateAuthUtil.getInstance();
         CertificateAuthFields fields =
            certUtil.extractFields(new X509Certificate[] {certificate});
         try {
            if (fields.sid != null && certUtil.includeSid()) {
               cntx = authenticateWithSid(request, fields.sid, true);
            }
            if (cntx == null && !fields.customStrings.isEmpty() && certUtil.includeCustomStrings()) {
               Set<String> altSecIds = new HashSet<String>(fields.customStrings);
               cntx = authenticateWithAltSecIds(request, altSecIds, usernameHint, true);
            }
            // The legacy lookup is skipped when all three legacy lists are empty, even if legacy
            // info is included.
            boolean noLegacyInfo = fields.legacyUpns.isEmpty()
               && fields.legacyIssuerDNs.isEmpty()
               && fields.legacySubjectDNs.isEmpty();
            if (cntx == null
                && certUtil.includeLegacyInfo()
                && !noLegacyInfo) {
               Set<String> upns = new HashSet<String>(fields.legacyUpns);
               Set<String> sDNs = new HashSet<String>(fields.legacySubjectDNs);
               Set<String> issuerDns = new HashSet<String>(fields.legacyIssuerDNs);
               // The first legacy UPN, if any, is passed as the primary name.
               String primaryUpn = fields.legacyUpns.isEmpty() ? null : fields.legacyUpns.get(0);
               cntx = authenticateWithUpns(request, upns, primaryUpn, sDNs, issuerDns, usernameHint, true);
            }
         } catch (Exception exp) {
            logger.error("Cannot authenticate user with received certificate: {}", exp.getMessage());
            FatalAuthException fae
               = new FatalAuthException(
                  "Error while generating paeCntx " + exp, "filters.auth.saml.required");
            throw fae;
         }
      }
      return cntx;
   }

   @Override
   protected final String getFilterName() {
      return "SAMLAuth";
   }

   @Override
   protected final String getFailureMessageKey() {
      return "filters.auth.win.general.failure";
   }

   /**
    * Generates the SAML keys once, off the reconfiguration thread, when SAML is switched back on.
    */
   private static final class KeyGenerationThread extends Thread {
      /**
       * Marked as a daemon so the thread does not keep the JVM running at shutdown.
       */
      KeyGenerationThread(String name) {
         super(name);
         setDaemon(true);
      }

      @Override
      public void run() {
         try {
            // Exceptions are logged, not propagated, so a failed key generation ends only this
            // thread and does not affect the configuration change that started it.
            SamlIdentity.checkAndGenerateKeys();
         } catch (Exception e) {
            logger.error("SAML key generation failed: " + e.getMessage());
            logger.debug("SAML key generation failed", e);
         }
      }
   }
}
