/*
 * Answers the client's configuration request and records in the HTTP session what the client can
 * do. extractServletRequestParameters stores the client's authentication type names in the
 * session. When the SAML or Workspace ONE settings call for it, it also sets a redirect target.
 * processRequest2 either reports an already authenticated session, or it maps the client's feature
 * names to session feature names, runs the optional key exchange through setupKeyExchange, and
 * rejects clients that lack the IPv6, CSRF or end-to-end encryption support the server requires.
 * The samlFlowActive flag is read from the request and shared with isBrokerSessionInvalidated.
 */
package com.solbevo.vdi.broker.xml;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.LicenseConfiguration;
import com.solbevo.vdi.broker.util.HttpSessionUtil;
import com.solbevo.vdi.broker.util.SamlCache;
import com.solbevo.vdi.broker.util.SamlSession;
import com.solbevo.vdi.common.saml.SamlLdapConfiguration;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.Thumbprint.Algorithm;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.Gateway;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.GatewayType;
import com.solbevo.vdi.servercommon.commonobjects.UserAgentSupport;
import com.solbevo.vdi.servercommon.commonobjects.UserAgentSupport.UserAgentInfo;
import com.solbevo.vdi.sharedcredman.KeyDerivationManager;
import com.solbevo.vdi.sharedcredman.KeyDerivationManager.KeyDerivationAlgo;
import com.solbevo.vdi.sharedcredman.KeyDerivationManager.ServerKeyDerivative;
import com.solbevo.vdi.timingprofiler.broker.xml.AbstractSimpleXmlProcessorTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.xml.GetConfigurationTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.calvero.portal.MessageBundle;
import net.calvero.portal.filters.CalveroAuthFilter;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.Element;

public class ProcessorConfiguration extends AbstractProcessor implements XmlAuthMessageProcessor, XmlPreAuthMessageProcessor {
    /**
     * Authentication type names matched in the client's have-authentication-types element; the
     * resulting set is stored in the session and checked for saml and gssapi-v2.
     */
    private static final Collection authTypeNames = Collections.unmodifiableCollection(Arrays.asList(new String[]{"saml", "unauthenticated", "gssapi-v2", "jwt"}));
    /**
     * Feature names matched in the client's supported-features element; every name here has a case
     * in the switch of processRequest2, which turns it into a session feature name.
     */
    private static final Collection knownFeatureNames = Collections.unmodifiableCollection(Arrays.asList(new String[]{"lastUserActivity", "reauthentication", "nameResolution", "ipv6", "preLaunch", "workspaceOneMode", "shadowSessions", "clientPuzzle", "multiSessionApplicationLaunch", "protocolRedirection", "tunnelRedirection", "csrfProtection", "preferenceBlob", "machineSelection", "homesiteRedirection", "nested", "entraAuth", "externalDeployments"}));
    /**
     * True while the request belongs to a SAML flow; set from a request attribute in
     * processRequest2, cleared in extractServletRequestParameters and read by
     * isBrokerSessionInvalidated.
     */
    private boolean samlFlowActive;

    @Override
    protected AbstractSimpleXmlProcessorTimingProfiler getSimpleTimingProfiler() {
        return new GetConfigurationTimingProfiler();
    }

    @Override
    protected void processRequest2(HttpServletRequest request) {
        // Boolean.TRUE.equals treats a missing attribute or any non-Boolean value as false.
        this.samlFlowActive = Boolean.TRUE.equals(request.getAttribute("com.solbevo.vdi.broker.filters.SamlAuthFilter.samlFlow"));
        // A client that already has a PAE context gets ALREADY_AUTHENTICATED; no key exchange or
        // feature checks run, and the session feature set is only filled in if absent.
        if (this.hasPaeContext(request)) {
            HttpSession session = request.getSession(false);
            // The session value is cast to HashSet, so the attribute must hold a HashSet; the sets
            // built further down in this method are HashSets.
            Set set = (HashSet)session.getAttribute(CalveroAuthFilter.CLIENT_SUPPORTED_FEATURES);
            if (set == null) {
                // In this branch the raw client feature names are stored, not the mapped names
                // that the other branch stores.
                set = this.collectMatchingValues("supported-features", "feature", knownFeatureNames);
                session.setAttribute(CalveroAuthFilter.CLIENT_SUPPORTED_FEATURES, set);
            }

            this.result = new Result(ErrorCode.ALREADY_AUTHENTICATED, "already authenticated");
            this.requestProcessingHalted = true;
        } else {
            // A non-null result means an earlier authentication failure must be reported, and
            // nothing else in this branch runs.
            this.result = ProcessorSubmitAuthentication.buildFatalFailureResult(request);
            if (this.result == null) {
                // Raw feature names the client sent; they are translated one by one in the loop
                // below.
                Set key = this.collectMatchingValues("supported-features", "feature", knownFeatureNames);
                logger.debug("supportedFeaturesFromXml: {}", new Object[]{key});
                boolean supportsIpv6 = false;
                boolean supportsCsrf = false;
                // Key exchange is optional: it runs only when a key-parameters element is present,
                // and its absence matters only when the server enforces end-to-end encryption.
                Element keyParameters = this.messageElement.element("key-parameters");
                if (keyParameters != null) {
                    try {
                        // setupKeyExchange sets its own error result when the key specs are
                        // missing, no scheme is usable or key generation fails, so the result
                        // check below catches those as well as the two exceptions handled here.
                        this.setupKeyExchange(request, keyParameters);
                    } catch (NoSuchAlgorithmException e) {
                        logger.error("Failed to get configuration {}", new Object[]{e.getMessage()});
                        this.result = new Result(ErrorCode.KEY_EXCHANGE_ERROR, "Invalid key exchange algorithm");
                        this.requestProcessingHalted = true;
                    } catch (InvalidAlgorithmParameterException e) {
                        logger.error("Failed to get configuration {}", new Object[]{e.getMessage()});
                        this.result = new Result(ErrorCode.KEY_EXCHANGE_ERROR, "Invalid key exchange schemes provided");
                        this.requestProcessingHalted = true;
                    }
                }

                if (this.result != null) { //If the key exchange failed, return its error result
                    return;
                }

                //Client feature names mapped to the feature names kept in the session
                Set<String> configClientFeaturesSet = new HashSet<>();
                // The labeled double loop is a plain iteration: the inner loop maps one feature
                // per pass, and once the iterator is exhausted the checks below run once and break
                // out of both loops.
                Iterator iterator = key.iterator();
                clientFeatures:
                while (true) {
                    while (true) {
                        if (!iterator.hasNext()) {
                            SamlUtil.getSamlConfiguration();
                            LicenseConfiguration licenseConfiguration = LicenseConfiguration.getLicenseConfiguration();
                            licenseConfiguration.getLicenseData();
                            CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();
                            // These checks run only after every feature is mapped, because they
                            // depend on the supportsIpv6 and supportsCsrf flags set in the switch.
                            // Example: on an IPv6-only server, a client that did not list ipv6
                            // gets CONFIGURATION_ERROR with a localized message.
                            if (NetworkAddressUtil.isIPv6Only() && !supportsIpv6) {
                                MessageBundle messageBundle = LocalizedMessageSource.getMessageBundle(request);
                                this.result = new Result(ErrorCode.CONFIGURATION_ERROR, "IPv6 capability required", messageBundle.getMessage("config.addressing.requiredconfig"));
                                this.requestProcessingHalted = true;
                                return;
                            }

                            // Rejected only when all three hold: the client did not list
                            // csrfProtection, the server enforces CSRF protection, and this
                            // request needs a CSRF check.
                            if (!supportsCsrf && commonConfiguration.getEnforceCsrfProtection() && HttpSessionUtil.isCsrfCheckRequired(request)) {
                                MessageBundle messageBundle = LocalizedMessageSource.getMessageBundle(request);
                                this.result = new Result(ErrorCode.CONFIGURATION_ERROR, "Incompatible security settings", messageBundle.getMessage("xml.security.configuration.incompatible"));
                                this.requestProcessingHalted = true;
                                logger.debug("Enforcing CSRF protection is turned on, Subsequent client requests without a CSRF cookie will be rejected.");
                                // Although the request is rejected, csrfProtection is added to the
                                // feature set stored in the session, together with every feature
                                // already mapped.
                                configClientFeaturesSet.add("csrfProtection");
                                request.getSession(true).setAttribute(CalveroAuthFilter.CLIENT_SUPPORTED_FEATURES, configClientFeaturesSet);
                                return;
                            }

                            // Only the presence of the key-parameters element is tested here; a
                            // client that sent none fails when the server enforces end-to-end
                            // encryption.
                            if (keyParameters == null && commonConfiguration.getEnforceE2EEncryption()) {
                                MessageBundle messageBundle = LocalizedMessageSource.getMessageBundle(request);
                                this.result = new Result(ErrorCode.CONFIGURATION_ERROR, "Incompatible security settings", messageBundle.getMessage("xml.security.configuration.incompatible"));
                                this.requestProcessingHalted = true;
                                return;
                            }

                            // On success the mapped names, not the raw client names, become the
                            // session's supported features, and an empty Result marks success.
                            request.getSession(true).setAttribute(CalveroAuthFilter.CLIENT_SUPPORTED_FEATURES, configClientFeaturesSet);
                            this.result = new Result();
                            break clientFeatures;
                        }

                        String feature = (String)iterator.next();
                        // Maps each client feature name to the name kept in the session; some are
                        // renamed and some are kept as they are. Example: ipv6 and csrfProtection
                        // give acceptIPv6Addresses, csrfProtection and preferenceBlob. Names
                        // without a case add nothing.
                        switch(feature) {
                            case "ipv6":
                                supportsIpv6 = true;
                                configClientFeaturesSet.add("acceptIPv6Addresses");
                                break;
                            case "preLaunch":
                                configClientFeaturesSet.add("supportPreLaunch");
                                break;
                            case "shadowSessions":
                                configClientFeaturesSet.add("supportShadowSessions");
                                break;
                            case "reauthentication":
                                configClientFeaturesSet.add("unLockAndReauthentication");
                                break;
                            case "nameResolution":
                                configClientFeaturesSet.add("acceptDnsNames");
                                break;
                            case "workspaceOneMode":
                                configClientFeaturesSet.add("acceptWorkspaceOneMode");
                                break;
                            case "lastUserActivity":
                                configClientFeaturesSet.add("userActivityReporting");
                                break;
                            case "homesiteRedirection":
                                configClientFeaturesSet.add("homesiteRedirection");
                                break;
                            case "machineSelection":
                                configClientFeaturesSet.add("machineSelection");
                                break;
                            case "csrfProtection":
                                supportsCsrf = true;
                                configClientFeaturesSet.add("csrfProtection");
                                // falls through: preferenceBlob is reported as well
                            case "preferenceBlob":
                                configClientFeaturesSet.add("preferenceBlob");
                                break;
                            case "clientPuzzle":
                                configClientFeaturesSet.add("clientPuzzle");
                                break;
                            case "multiSessionApplicationLaunch":
                                configClientFeaturesSet.add("multiSessionApplicationLaunch");
                                break;
                            case "protocolRedirection":
                                configClientFeaturesSet.add("protocolRedirection");
                                break;
                            case "tunnelRedirection":
                                configClientFeaturesSet.add("tunnelRedirection");
                                break;
                            case "entraAuth":
                                configClientFeaturesSet.add("entraAuth");
                                break;
                            case "nested":
                                configClientFeaturesSet.add("nested");
                                    break;
                            case "externalDeployments":
                                configClientFeaturesSet.add("externalDeployments");
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isAuthRequired() {
        return false;
    }

    @Override
    public Map getServletRequestParameters() {
        return null;
    }

    @Override
    public void extractServletRequestParameters(HttpServletRequest request) {
        // Reset on each call; processRequest2 sets it again from the request attribute.
        samlFlowActive = false;
        // The session is created here if needed because the client's authentication names are
        // stored in it below.
        HttpSession session = request.getSession(true);
        SamlLdapConfiguration samlConfiguration = SamlUtil.getSamlConfiguration();
        Set authTypes = this.collectMatchingValues("have-authentication-types", "name", authTypeNames);
        // By operator precedence the block runs when Workspace ONE is enabled, or when SAML auth
        // is required, an SP-initiated SSO URL is configured and the client did not list saml.
        // Example: SAML required, URL set, client lists only jwt, so the block runs.
        if (samlConfiguration.isWorkspaceOneEnabled() || samlConfiguration.isSamlAuthRequired() && samlConfiguration.getSsoUrlForSPInitiatedSamlAuth() != null && !authTypes.contains("saml")) {
            Set supportedFeatures = this.collectMatchingValues("supported-features", "feature", knownFeatureNames);
            // A client that sent no features is not rejected here; one that sent features without
            // workspaceOneMode gets WORKSPACEONE_ERROR, and the redirect target below is still
            // set.
            if (!CollectionUtils.isEmpty(supportedFeatures) && !supportedFeatures.contains("workspaceOneMode")) {
                MessageBundle localizedMessage = LocalizedMessageSource.getMessageBundle(request);
                this.result = new Result(ErrorCode.WORKSPACEONE_ERROR, "WorkspaceOne feature required", localizedMessage.getMessage("xml.version.unsupported.configuration"));
                this.requestProcessingHalted = true;
            }

            if (samlConfiguration.isWorkspaceOneEnabled()) {
                // With Workspace ONE the configured SSO URL is passed on unchanged, and nothing is
                // set if it is null.
                String spInitiatedSamlAuthRedirectUrl = samlConfiguration.getSsoUrlForSPInitiatedSamlAuth();
                if (spInitiatedSamlAuthRedirectUrl != null) {
                    request.setAttribute("spAuthRedirectUrl", spInitiatedSamlAuthRedirectUrl);
                }
            } else {
                // Otherwise a SAML handoff session is cached under a random UUID; it records the
                // client and server addresses, a SHA-384 hash of their concatenation and whether
                // the user agent is a web client.
                UserAgentInfo uai = UserAgentSupport.getUserAgentInfo(request.getHeader("user-agent"), Boolean.FALSE);
                String sourceAddr = LocalizedMessageSource.getClientAddress(request);
                String destAddr = request.getLocalAddr();
                String requestHash = SamlUtil.getHash(sourceAddr + destAddr, Algorithm.SHA_384.digest);
                String uuid = UUID.randomUUID().toString();
                SamlCache cache = SamlCache.getInstance();
                cache.putHandoffSession(uuid, new SamlSession(sourceAddr, destAddr, requestHash, uai.isWebClient()));
                // The redirect target is the SAML base URL followed by /SAML/authnrequest?id= and
                // the UUID, which is the key of the cached handoff session.
                request.setAttribute("spAuthRedirectUrl", String.format("%s%s?id=%s", samlConfiguration.getBaseUrl(), "/SAML/authnrequest", uuid));
            }
        }

        // Stored on every call, whether or not the SAML block ran.
        session.setAttribute(CalveroAuthFilter.CLIENT_AUTH_NAMES, authTypes);
        if (!this.hasPaeContext(request)) {
            // Set only for clients without a PAE context; true when gssapi-v2 was among the
            // client's authentication names.
            request.setAttribute("gssAPIv2Supported", authTypes.contains("gssapi-v2"));
        }

        if (logger.isTraceEnabled()) {
            logger.trace("clientHasAuthNames: " + authTypes);
        }

    }

    @Override
    public boolean isBrokerSessionInvalidated() {
        // While a SAML flow is active the broker session is never reported as invalidated,
        // whatever the superclass decides.
        return super.isBrokerSessionInvalidated() && !this.samlFlowActive;
    }

    /**
     * Derives shared keys from the client's key-parameters and stores them and the chosen scheme
     * in the session. It puts the server's public key, proof, identifier and scheme into the
     * response attributes. Returns true on success or when key-parameters has no child elements,
     * and false otherwise. For missing specs, no usable scheme or a thrown error it also sets
     * KEY_EXCHANGE_ERROR and halts processing.
     */
    private boolean setupKeyExchange(HttpServletRequest request, Element keyParameters) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        HttpSession session = request.getSession(true);
        List algoList = new ArrayList();
        Map clientKeyParams = new HashMap();
        // An empty key-parameters element counts as no key exchange: nothing is stored and true is
        // returned.
        if (!CollectionUtils.isNotEmpty(keyParameters.elements())) {
            return true;
        } else {
            String publicKey;
            String nonce;
            String identifier;
            try {
                // A missing public-key, nonce, identifier or params element, or a missing schemes
                // entry, throws inside this try and is reported as Client key specs missing.
                publicKey = keyParameters.element("public-key").getText();
                nonce = keyParameters.element("nonce").getText();
                identifier = keyParameters.element("identifier").getText();
                Map tempMap = this.parseParams(keyParameters.element("params"));
                Iterator iterator = tempMap.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    clientKeyParams.put((String)entry.getKey(), (String)entry.getValue());
                }

                // schemes is a comma-separated list; for example a,b becomes [a, b], which is
                // passed to getKeyDerivativeAlgo, and a null answer ends the exchange with No
                // supported algorithm present.
                algoList = Arrays.asList(((String)clientKeyParams.get("schemes")).split(","));
            } catch (Exception e) {
                logger.error("Client key specs missing : {}", new Object[]{e.getMessage()});
                this.result = new Result(ErrorCode.KEY_EXCHANGE_ERROR, "Client key specs missing");
                this.requestProcessingHalted = true;
                return false;
            }

            String algo = KeyDerivationManager.getKeyDerivativeAlgo(algoList);
            if (algo == null) {
                this.result = new Result(ErrorCode.KEY_EXCHANGE_ERROR, "No supported algorithm present");
                this.requestProcessingHalted = true;
                return false;
            } else {
                try {
                    ServerKeyDerivative serverKeyData = KeyDerivationManager.generateSharedKey(publicKey, nonce, identifier, algo);
                    if (serverKeyData != null) {
                        session.setAttribute("sharedServerSecretKey", serverKeyData.getSharedServerSecretKey());
                        session.setAttribute("sharedClientSecretKey", serverKeyData.getSharedClientSecretKey());
                        session.setAttribute("algoSelected", algo);
                        // Schemes 2 and 4 also keep the Base64-decoded client identifier and the
                        // server identifier in the session.
                        if (KeyDerivationAlgo.ALGO_SCHEME_2.getAlgo().equals(algo) || KeyDerivationAlgo.ALGO_SCHEME_4.getAlgo().equals(algo)) {
                            session.setAttribute("clientIdentifier", Base64.decodeFromString(identifier));
                            session.setAttribute("serverIdentifier", serverKeyData.getServerIdentifier());
                        }

                        List gatewayInfo = (List)request.getAttribute("euc.gateway.info");
                        boolean encryptToken = true;
                        if (gatewayInfo != null) {
                            // the UAG nearest the broker decides whether tokens are encrypted
                            List<Gateway> flags = new ArrayList<Gateway>(gatewayInfo);
                            // Reversing makes the last listed gateway come first, and the loop
                            // stops at the first UAG it meets; with no UAG in the list
                            // encryptToken stays true. Example: [UAG with cred-protection, UAG
                            // without] gives false.
                            Collections.reverse(flags);
                            for (Gateway gateway : flags) {
                                logger.trace(gateway);
                                if (GatewayType.UAG.toString().equals(gateway.getType())) {
                                    if (!gateway.getFlags().contains("cred-protection")) {
                                        encryptToken = false;
                                    }
                                    break;
                                }
                            }
                        }
                        session.setAttribute("encryptToken", encryptToken);
                        // The server's DH public key, proof and identifier are Base64-encoded for
                        // the response, alongside the chosen scheme name.
                        this.servletRequestAttributes.put("publicKey", Base64.encodeToString(serverKeyData.getServerPublicDHKey()));
                        this.servletRequestAttributes.put("proof", Base64.encodeToString(serverKeyData.getProof()));
                        this.servletRequestAttributes.put("identifier", Base64.encodeToString(serverKeyData.getServerIdentifier()));
                        this.servletRequestAttributes.put("scheme", algo);
                        return true;
                    }

                    return false;
                } catch (Exception e) {
                    logger.error("Error generating key material : {}", new Object[]{e.getMessage()});
                    this.result = new Result(ErrorCode.KEY_EXCHANGE_ERROR, "The required security cryptography for this service failed.");
                    this.requestProcessingHalted = true;
                    return false;
                }
            }
        }
    }
}
