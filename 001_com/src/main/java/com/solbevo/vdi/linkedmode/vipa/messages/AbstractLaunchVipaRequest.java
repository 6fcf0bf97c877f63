/*
 * Carries a desktop launch between pods in linked mode, in two directions that share one message
 * format. On the sending side, preprocessMessage turns the LinkedModeLaunchContext into a
 * key/value body and seals the password and PINs with a key wrapped for the destination pod. On
 * the receiving side, unpackVipaBody rebuilds a fresh context from that body and unseals the
 * credentials, and processMessage then starts launch timing, validates the input, builds a
 * VipaHttpServletRequest and asks the server utilities for a connection. All of these steps work
 * through the shared ctx, entitlementScope and credential flags, so unpackVipaBody has to run
 * before processMessage on a received request.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.google.gson.internal.LazilyParsedNumber;
import com.solbevo.vdi.certssoutil.CertSsoDefs;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.linkedmode.EncryptedDataHandler;
import com.solbevo.vdi.linkedmode.LinkedModeLaunchContext;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.data.TopologyManager;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.lmv.natter.natter.NatterMessage;
import com.solbevo.vdi.lmv.natter.natter.PreProcessOutgoingRequestCallback;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.RdsLicenseInfo;
import com.solbevo.vdi.sharedcredman.CPAEncryptionKeyManager;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfilerManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract class of request for launching desktop
 *
 */
public abstract class AbstractLaunchVipaRequest extends VipaAuthenticatedRequest implements PreProcessOutgoingRequestCallback {
   private static final Logger logger = Logger.getLogger(AbstractLaunchVipaRequest.class);

   /**
    * Body keys for the launch message. Each key is written by preprocessMessage and read by
    * unpackVipaBody, so renaming one breaks the match between the sending and receiving pods.
    */
   protected final String ENTITLEMENT_ID = "globalEntitlementId";
   private final String scopeKey = "scope";
   private final String userSidKey = "userSid";
   private final String envInfoKey = "envInfo";
   private final String preferredProtocolKey = "preferredProtocol";
   private final String reverseConnInfoKey = "reverseConnInfo";
   private final String protocolListKey = "protocolList";
   private final String encPasswordKey = "encPassword";
   private final String wrappedKeyKey = "wrappedKey";
   private final String userAgentKey = "userAgent";
   private final String locationIdKey = "locationId";
   private final String brokeringEndpointIdKey = "brokeringEndpointId";
   private final String securityGatewayIdKey = "securityGatewayId";
   private final String connectionIdKey = "connectionId";
   private final String localeKey = "locale";
   private final String remoteAddrKey = "remoteAddr";
   private final String authenticatorCertSsoSourceKey = "authenticatorCertSsoSource";
   private final String authenticatorCertSsoActiveKey = "authenticatorCertSsoActive";
   private final String passwordAvailableKey = "passwordAvailable";
   private final String gatewayTypeKey = "gateway-type";
   private final String gatewayLocationKey = "gateway-location";
   private final String gatewayHostKey = "gateway-host";
   private final String certAuthenticatedKey = "certAuthenticated";
   private final String smartCardReaderKey = "smartCardReader";
   private final String smartCardDomainKey = "smartCardDomain";
   private final String encSmartCardPinKey = "encSmartCardPIN";
   private final String whfbSessionPinKey = "whfbSessionPin";
   /**
    * Stays Unknown unless the received body names a known source; unpackVipaBody copies it into
    * ctx only when parsing succeeds.
    */
   private CertSsoDefs.CertSsoAuthSource certSsoAuthSource = CertSsoDefs.CertSsoAuthSource.Unknown;
   /**
    * Defaults to false when the body has no passwordAvailable entry, and is always copied into ctx
    * either way.
    */
   private boolean passwordAvailable = false;
   private boolean certAuthenticated = false;
   private final String upnsKey = "upns";
   private final String loginUpnKey = "loginUpn";
   private final String resolvedUpnKey = "resolvedUpn";
   private final String actionIdKey = "actionId";
   private final String brokerUrlKey = "brokerUrl";
   private final String gatewaysKey = "gateways";
   private final String licenseClientIdKey = "licenseClientId";
   private final String licenseClientStoreKey = "licenseClientStore";
   private final String licenseDataKey = "licenseData";
   private final String licenseUpdateTimeKey = "licenseUpdateTime";
   private final String clientFeaturesKey = "clientFeatures";
   private final String machineDnsNameKey = "machineDnsName";
   private final String entraLoginIdKey = "entraLoginId";
   private final String entraUserOidKey = "entraUserOid";
   private final String podLoadInformationListKey = "podLoadInformationList";
   private final String podIdKey = "podId";
   private final String siteIdKey = "siteId";
   private final String loadIndexKey = "loadIndex";
   // -1 means not set yet; resolved lazily from the global properties
   long requestTimeout = -1L;
   long subRequestTimeout = -1L;


   /**
    * Holds all launch state. The sending constructors take it from the caller, and unpackVipaBody
    * replaces it with a new context built from the received body.
    */
   protected LinkedModeLaunchContext ctx;
   /**
    * Written into the body by preprocessMessage as its toString form and passed to getConnection
    * in processMessage.
    */
   protected GlobalEntitlement.Scope entitlementScope;



   private final String prewarmKey = "prewarm";
   private final String authMethodKey = "authMethod";
   private final String poolDnKey = "poolDn";
   /**
    * Carries the client's remaining launch time as a string; processMessage copies it into the
    * launchReqRemainingTime request attribute when it is present.
    */
   private final String launchRequestTimeRemainingKey = "launchRequestTimeRemaining";

   /**
    * Default CTOR for AbstractLaunchVipaRequest class.
    *
    * @param requestId The req.
    */
   protected AbstractLaunchVipaRequest(String requestId) {
       // Leaves ctx and entitlementScope unset until unpackVipaBody fills them, and leaves both
       // timeouts at -1 so the getters resolve them on first use.
       super(requestId);
   }

   /**
    * @param requestId the requestId for the request
    * @param context the launch context
    * @param scope Global or local
    * @param target the target for this request
    * @param targetId the id of the target
    */
   protected AbstractLaunchVipaRequest(String requestId, LinkedModeLaunchContext context, GlobalEntitlement.Scope scope, Target target, String targetId) {
      // Reads both launch timeouts from the global properties at construction time, then delegates
      // to the full constructor.
      this(requestId, context, scope, target, targetId,
              LinkedModeDataUtil.GlobalPropertiesUtil.getLaunchDesktopRequestTimeout(),
              LinkedModeDataUtil.GlobalPropertiesUtil.getLaunchDesktopSubRequestTimeout());
   }

   /**
    * Alt ctor
    *
    * @param requestId
    * @param context
    * @param scope
    * @param target
    * @param targetId
    */
   protected AbstractLaunchVipaRequest(String requestId, LinkedModeLaunchContext context, GlobalEntitlement.Scope scope, Target target, String targetId, long lmvRequestTimeout, long lmvSubRequestTimeout) {
      // context must be non-null and have a reply, because its authentication context and crumbs
      // flag are read before any field is set here.
      super(requestId, context.getAuthenticationContext(), context.getReply().getCrumbs().isEnabled(), target, targetId);
      requestTimeout = lmvRequestTimeout;
      subRequestTimeout = lmvSubRequestTimeout;
      this.ctx = context;
      this.entitlementScope = scope;

      // Runs after ctx is assigned, because populatePodLoadMap reads the pod load list from ctx.
      populatePodLoadMap(target, targetId);

   }

   /**
    * Fills podLoadMap only when the target is a site and ctx has a non-empty load list; for any
    * other target, or an empty or null list, podLoadMap is left as it was.
    */
   private void populatePodLoadMap(Target target, String targetId) {
      if (target == Target.SITE) {
         // Populate the Pod load map from ctx
         List<PodLoadInformation> podLoadInformationList = ctx.getPodLoadInformationList();
         if (podLoadInformationList != null && !podLoadInformationList.isEmpty()) {
            podLoadMap = new HashMap<>();

            for (PodLoadInformation podLoadInformation : podLoadInformationList) {
               if (podLoadInformation.getSiteId().equalsIgnoreCase(targetId)) {
                  // The site match ignores case, and putIfAbsent keeps the first entry for each
                  // pod. For example, the entries (podA, site1, 0.3), (podA, SITE1, 0.7) and
                  // (podB, site2, 0.5) with targetId "site1" give {podA=0.3}.
                  podLoadMap.putIfAbsent(podLoadInformation.getPodId(), podLoadInformation.getLoadIndex());
                  if (logger.isTraceEnabled()) {
                     logger.trace("PodLoadInformation of site: {}, podId: {}, loadIndex: {}", targetId, podLoadInformation.getPodId(), podLoadInformation.getLoadIndex());
                  }
               }
            }
         }
      }
   }

   @Override
   public NatterMessage toNatterMessage() throws VipaException {
      NatterMessage baseMessage = super.toNatterMessage();

      // This will create a natter message with the callback for encrypting the
      // password
      NatterMessage natterMessage = new NatterMessage(baseMessage.getHeaders(), baseMessage.getBody(), this);
      return natterMessage;
   }

   /**
    * Reports true for the seven "On" sources listed here, and false for every other value,
    * including the Unknown default.
    */
   private boolean isCertSsoSourceActive(CertSsoDefs.CertSsoAuthSource source){
      switch(source){
         case CertificateOn:
         case SamlOn:
         case JwtOn:
         case GssApiOn:
         case UnauthenticatedAccessOn:
         case PodSimulatorOn:
         case UserPasswordOn:
            return true;
         default:
            return false;
      }
   }

   @Override
   protected Map<String, Object> packVipaBody() {
      // No body is built here; the outgoing body is put together in preprocessMessage, which takes
      // the destination pod endpoint id.
      return null;
   }

   @Override
   protected void unpackVipaBody(Map<String, Object> pack) throws VipaException {
      super.unpackVipaBody(pack);
      // Any earlier context is discarded, so everything processMessage later reads comes from this
      // body alone.
      ctx = new LinkedModeLaunchContext();
      ctx.setClientLaunchRemainingTime((String)pack.get(launchRequestTimeRemainingKey));

      ctx.setEntitlementId((String) pack.get(ENTITLEMENT_ID));

      try {
         // An unrecognised or missing scope name falls back to LOCAL rather than failing the request.
         entitlementScope = GlobalEntitlement.Scope.valueOf((String) pack.get(scopeKey));
      } catch (IllegalArgumentException | NullPointerException e) {
         logger.error("LMV: Invalid scope for launch");
         entitlementScope = GlobalEntitlement.Scope.LOCAL;
      }

      ctx.setUserSid((String) pack.get(userSidKey));
      ctx.setEnvInfo((Map<String, String>) pack.get(envInfoKey));
      ctx.setPreferredProtocol((String) pack.get(preferredProtocolKey));
      ctx.setProtocolList((List<String>) pack.get(protocolListKey));

      // These values arrive sealed with a key that was wrapped for this pod. If no wrapped key is
      // present, they are stored in ctx exactly as received.
      String wrappedKey = (String) pack.get(wrappedKeyKey);
      String sealedPwd = (String) pack.get(encPasswordKey);
      String sealedScPin = (String) pack.get(encSmartCardPinKey);
      String sealedWhfbSessionPin = (String) pack.get(whfbSessionPinKey);

      if (wrappedKey != null) {
         // Unwrap the encryption key using the secret of the Pod for which this message is
         // destined

         try (DestroyableString encryptionKey = CPAEncryptionKeyManager.unwrapEncryptionKey(wrappedKey)) {
            sealedPwd = EncryptedDataHandler.unsealAfterVipaTransport(encryptionKey, sealedPwd);
            sealedScPin = EncryptedDataHandler.unsealAfterVipaTransport(encryptionKey, sealedScPin);
            sealedWhfbSessionPin = EncryptedDataHandler.unsealAfterVipaTransport(encryptionKey, sealedWhfbSessionPin);

         } catch (Exception e) {
            logger.error("Could not unwrap CPA encryption key: {}", e.getMessage());
            // One failure clears all three credentials, so ctx never holds a mix of unsealed
            // values and values that were never unsealed.
            sealedPwd = null;
            sealedScPin = null;
            sealedWhfbSessionPin = null;
         }
      } else {
         logger.trace("No wrapped encryption key found");
      }
      ctx.setEncPassword(sealedPwd);


      // The smart card reader and domain are copied only when a PIN came through, so a failed
      // unseal also leaves them unset.
      if(sealedScPin != null)
      {
         ctx.setEncSmartCardPIN(sealedScPin);
         ctx.setSmartCardReader((String) pack.get(smartCardReaderKey));
         ctx.setSmartCardDomain((String) pack.get(smartCardDomainKey));
      }

      ctx.setWhfbSessionPin(sealedWhfbSessionPin);

      ctx.setUserAgent((String) pack.get(userAgentKey));
      ctx.setLocationId((String) pack.get(locationIdKey));
      ctx.setBrokeringEndpointId((String) pack.get(brokeringEndpointIdKey));
      ctx.setBrokerUrl((String) pack.get(brokerUrlKey));
      ctx.setSecurityGatewayId((String) pack.get(securityGatewayIdKey));
      ctx.setConnectionId((String) pack.get(connectionIdKey));
      ctx.setLocale((String) pack.get(localeKey));
      ctx.setRemoteAddr((String) pack.get(remoteAddrKey));
      ctx.setGateways((List<Map<String, Object>>) pack.get(gatewaysKey));
      // An unknown or null source name is logged at debug level only; both certSsoAuthSource and
      // ctx then keep their earlier values.
      if (pack.containsKey(authenticatorCertSsoSourceKey)) {
         String authenticatorCertSsoSourceName = (String) pack.get(authenticatorCertSsoSourceKey);
         try { // set only if a known source is received.
            certSsoAuthSource = CertSsoDefs.CertSsoAuthSource.valueOf(authenticatorCertSsoSourceName);
            ctx.setCertSsoAuthenticatorSource(certSsoAuthSource);
         } catch (IllegalArgumentException | NullPointerException ex) {
            if(logger.isDebugEnabled()) {
               logger.debug("CertSso: Failed to obtain CertSsoAuthSource, Value: " + (StringUtils.isEmpty(authenticatorCertSsoSourceName) ? "Null" : authenticatorCertSsoSourceName) + ", " + ex);
            }
         }
      }
      if (pack.containsKey(passwordAvailableKey)) {
         // The value is unboxed from Boolean, so the sender must send a boolean under this key.
         passwordAvailable = (Boolean) pack.get(passwordAvailableKey);
      }
      ctx.setPasswordAvailable(passwordAvailable);
      ctx.setGatewayType((String) pack.get(gatewayTypeKey));
      ctx.setGatewayLocation((String) pack.get(gatewayLocationKey));
      ctx.setGatewayHost((String) pack.get(gatewayHostKey));
      if (pack.containsKey(certAuthenticatedKey)) {
         certAuthenticated = (Boolean) pack.get(certAuthenticatedKey);
      }
      ctx.setCertAuthenticated(certAuthenticated);
      // The list is turned into a set, so duplicate UPNs collapse and their order is lost.
      List<String> upnList = (List<String>) pack.get(upnsKey);
      if (upnList != null) {
         ctx.setUpns(new HashSet<>(upnList));
      }

      String loginUpn = (String) pack.get(loginUpnKey);
      // Blank or missing values are skipped, so ctx keeps its default login and resolved UPN
      // instead of an empty string.
      if(StringUtils.isNotBlank(loginUpn)) {
         ctx.setLoginUpn(loginUpn);
      }

      String resolvedUpn = (String) pack.get(resolvedUpnKey);
      if(StringUtils.isNotBlank(resolvedUpn)) {
         ctx.setResolvedUpn(resolvedUpn);
      }

      List<String> authMethod = (List<String>) pack.get(authMethodKey);
      if (authMethod != null) {
         ctx.setAuthTypes(new HashSet<>(authMethod));
      }
      String actionId = (String) pack.get(actionIdKey);
      // A missing action id is replaced with a random UUID, so launch timing and logging always
      // have an id to key on.
      if (actionId == null) {
         actionId = UUID.randomUUID().toString();
      }
      ctx.setActionId(actionId);

      if (pack.containsKey(prewarmKey)) {
         Boolean prewarmSession = (Boolean) (pack.get(prewarmKey));
         ctx.setPreWarmSession(prewarmSession);
      }

      // License info is built if any one of the three license keys is present; keys that are
      // absent are passed to initialize as null.
      if (pack.containsKey(licenseClientIdKey) ||
              pack.containsKey(licenseClientStoreKey) ||
              pack.containsKey(licenseDataKey)) {
         RdsLicenseInfo licenseInfo = new RdsLicenseInfo();
         try {
            licenseInfo.initialize((String) pack.get(licenseClientIdKey),
                    (String) pack.get(licenseClientStoreKey),
                    (String) pack.get(licenseDataKey));
            if (pack.containsKey(licenseUpdateTimeKey)) {
               // The update time is transported as epoch milliseconds
               Object l = pack.get(licenseUpdateTimeKey);
               // The update time arrives as epoch milliseconds. Any Number type is accepted, while
               // other types are logged and treated as 0.
               long updateTime = 0;
               if (l != null) {
                  if (l instanceof Number) {
                     updateTime = ((Number) l).longValue();
                  } else {
                     logger.error("LMV: error parsing license update time");
                     if (logger.isDebugEnabled()) {
                        logger.debug("LMV: error parsing license update time: " + l.getClass().getName() + " is not a supported type");
                     }
                  }
               }

               // Only a positive time is applied. For example, 5000 sets the calendar to 5000 ms
               // after the epoch, while 0 or a negative value leaves licenseUpdateTime unset.
               if (updateTime > 0) {
                  Calendar c = new GregorianCalendar(Locale.US);
                  c.setTimeInMillis(updateTime);
                  licenseInfo.licenseUpdateTime = c;
               }
            }
         } catch (IllegalArgumentException e) {
            logger.debug("LMV: Invalid license info: " + e.getMessage());
         }

         ctx.setLicenseInfo(licenseInfo);
      }

      ctx.setReverseConnectionInfo((String) pack.get(reverseConnInfoKey));
      if (pack.containsKey(clientFeaturesKey)) {
         List<String> clientFeatures = (List<String>) pack.get(clientFeaturesKey);
         ctx.setClientFeatures(new HashSet<>(clientFeatures));
      }

      // Rebuilds the pod load entries from the plain maps that the sender wrote. The pod id and
      // site id are copied as strings.
      if (pack.containsKey(podLoadInformationListKey)) {
         List<Map> podLoadInformationMaps = (List<Map>) pack.get(podLoadInformationListKey);
         List<PodLoadInformation> podLoadInformationList = new ArrayList<>();

         for (Map podLoadInformationMap : podLoadInformationMaps) {
            PodLoadInformation podLoadInformation = new PodLoadInformation();
            podLoadInformation.setPodId((String) podLoadInformationMap.get(podIdKey));
            podLoadInformation.setSiteId((String) podLoadInformationMap.get(siteIdKey));
            // The load index is applied only when it was parsed as a Gson LazilyParsedNumber; a
            // value of any other type leaves the entry's load index unset.
            if (podLoadInformationMap.get(loadIndexKey) instanceof LazilyParsedNumber) {
               double loadIndex = ((LazilyParsedNumber) podLoadInformationMap.get(loadIndexKey)).doubleValue();
               podLoadInformation.setLoadIndex(loadIndex);
            }

            podLoadInformationList.add(podLoadInformation);
         }

         ctx.setPodLoadInformationList(podLoadInformationList);
      }

      String machineDnsName = (String) pack.get(machineDnsNameKey);
      ctx.setMachineDnsName(machineDnsName);
      ctx.setPoolDn((String) pack.get(poolDnKey));

      ctx.setEntraLoginId((String) pack.get(entraLoginIdKey));
      ctx.setEntraUserOid((String) pack.get(entraUserOidKey));

      // Records which pod endpoint sent the request; preprocessMessage forwards it again if this
      // request is passed on.
      sourcePodEndpointCn = (String) pack.get("sourcePodEndpointCn");
      logger.debug("The request is received from pod endpoint: {}.", sourcePodEndpointCn);
   }

   /**
    * Builds the outgoing body for one destination pod endpoint. Its keys mirror the ones
    * unpackVipaBody reads, and the credentials are sealed for that pod only.
    */
   protected Map<String, Object> preprocessMessage(String podEndpointId) {
      // Starts from the base class body so that the shared request fields travel along with the
      // launch fields.
      Map<String, Object> pack = super.packVipaBody();

      pack.put(ENTITLEMENT_ID, ctx.getEntitlementId());
      pack.put(scopeKey, entitlementScope.toString());

      pack.put(userSidKey, ctx.getUserSid());
      pack.put(envInfoKey, ctx.getEnvInfo());
      pack.put(preferredProtocolKey, ctx.getPreferredProtocol());
      pack.put(protocolListKey, ctx.getProtocolList());

      String sealedPwd = ctx.getEncPassword();
      String sealedSCPin = ctx.getEncSmartCardPIN();
      String sealedWhfbSessionPin = ctx.getWhfbSessionPin();

      TopologyManager topologyManager = new TopologyManager();
      // If the endpoint id does not map to a known pod, the target id is left unchanged, no
      // wrapped key is added, and the password and PINs are sent as they are held in ctx.
      Pod podFromPodEndpointId = topologyManager.getPodFromPodEndpointId(podEndpointId);
      if (podFromPodEndpointId != null) {
         // The targetId will be set to the Pod Id for which the message is destined.
         setTargetId(podFromPodEndpointId.getId());

         try {
            // The wrapped key is added before sealing. If wrapping or sealing throws, the values
            // are not sent. Order is password, smart card PIN, then WHfB PIN.
            String wrappedEncryptionKey = EncryptedDataHandler.getWrappedEncryptionKey(getTargetId());
            pack.put(wrappedKeyKey, wrappedEncryptionKey);
            sealedPwd = EncryptedDataHandler.sealForVipaTransport(sealedPwd);
            sealedSCPin = EncryptedDataHandler.sealForVipaTransport(sealedSCPin);
            sealedWhfbSessionPin = EncryptedDataHandler.sealForVipaTransport(sealedWhfbSessionPin);

         } catch (Exception e) {
            logger.error("Could not wrap CPA encryption key: {}", e.getMessage());
            sealedPwd = null;
            sealedSCPin = null;
            sealedWhfbSessionPin = null;
         }
      }
      // Null when sealing failed; the receiver then stores a null password.
      pack.put(encPasswordKey, sealedPwd);

      // The smart card PIN, reader and domain are sent only for certificate-authenticated
      // launches; otherwise these keys are absent and the receiver skips them.
      if (ctx.getCertAuthenticated()) {
         pack.put(encSmartCardPinKey, sealedSCPin);
         pack.put(smartCardReaderKey, ctx.getSmartCardReader());
         pack.put(smartCardDomainKey, ctx.getSmartCardDomain());
      }

      pack.put(whfbSessionPinKey, sealedWhfbSessionPin);
      pack.put(userAgentKey, ctx.getUserAgent());
      pack.put(locationIdKey, ctx.getLocationId());
      pack.put(brokeringEndpointIdKey, ctx.getBrokeringEndpointId());

      pack.put(securityGatewayIdKey, ctx.getSecurityGatewayId());
      pack.put(connectionIdKey, ctx.getConnectionId());
      pack.put(localeKey, ctx.getLocale());
      pack.put(remoteAddrKey, ctx.getRemoteAddr());
      // The source name is sent together with a precomputed active flag, so the receiver gets both
      // the name and whether that source counts as active.
      pack.put(authenticatorCertSsoSourceKey, ctx.getCertSsoAuthenticatorSource().toString());
      pack.put(authenticatorCertSsoActiveKey, isCertSsoSourceActive(ctx.getCertSsoAuthenticatorSource()));
      pack.put(passwordAvailableKey, ctx.isPasswordAvailable());
      pack.put(gatewayTypeKey, ctx.getGatewayType());
      pack.put(gatewayLocationKey, ctx.getGatewayLocation());
      pack.put(gatewayHostKey, ctx.getGatewayHost());
      pack.put(certAuthenticatedKey, ctx.getCertAuthenticated());
      pack.put(brokerUrlKey, ctx.getBrokerUrl());
      pack.put(gatewaysKey, ctx.getGateways());

      pack.put(upnsKey, ctx.getUpns());
      pack.put(loginUpnKey, ctx.getLoginUpn());
      pack.put(resolvedUpnKey, ctx.getResolvedUpn());

      if (ctx.getLicenseInfo() != null) {
         RdsLicenseInfo licenseInfo = ctx.getLicenseInfo();
         // A blank client id falls back to the compatible client id, so the receiver gets
         // whichever id the license info has.
         pack.put(licenseClientIdKey, StringUtils.isNotBlank(licenseInfo.clientID) ? licenseInfo.clientID : licenseInfo.compatibleClientID);
         pack.put(licenseDataKey, licenseInfo.licenseData);
         pack.put(licenseClientStoreKey, licenseInfo.clientStore.toString());

         if (licenseInfo.licenseUpdateTime != null) {
            // Sent as epoch milliseconds, which is the form the receiver converts back into a
            // calendar.
            pack.put(licenseUpdateTimeKey, licenseInfo.licenseUpdateTime.getTimeInMillis());
         }
      }

      // The action id is taken from the timing profiler rather than from ctx. With no profiler,
      // the key is omitted and the receiver generates a new UUID.
      LaunchTimingProfiler loggingProfiler = ctx.getTimingProfiler();
      String actionId = null;
      if(null != loggingProfiler) {
         actionId = loggingProfiler.getActionId();
         pack.put(actionIdKey, actionId);
      }

      pack.put(launchRequestTimeRemainingKey, ctx.getClientLaunchRemainingTime());

      pack.put(prewarmKey, ctx.isPrewarmSession());
      pack.put(authMethodKey, ctx.getAuthTypes());
      pack.put(reverseConnInfoKey, ctx.getReverseConnectionInfo());

      pack.put(clientFeaturesKey, ctx.getClientFeatures());

      pack.put(machineDnsNameKey, ctx.getMachineDnsName());

      // Each PodLoadInformation is flattened into a map using the pod, site and load keys that
      // unpackVipaBody reads back.
      if(null != ctx.getPodLoadInformationList()) {
         List<Map> podLoadInformationList = new ArrayList<>();

         for(PodLoadInformation podLoadInformation : ctx.getPodLoadInformationList()) {
            Map<String, Object> podLoadInformationMap = new HashMap<>();

            podLoadInformationMap.put(podIdKey, podLoadInformation.getPodId());
            podLoadInformationMap.put(siteIdKey, podLoadInformation.getSiteId());
            podLoadInformationMap.put(loadIndexKey, podLoadInformation.getLoadIndex());

            podLoadInformationList.add(podLoadInformationMap);
         }

         pack.put(podLoadInformationListKey, podLoadInformationList);
      }

      // These optional keys are added only when they have a value; the receiver reads a missing
      // key as null anyway.
      if(ctx.getPoolDn() != null) {
         pack.put(poolDnKey, ctx.getPoolDn());
      }

      if (sourcePodEndpointCn != null) {
         pack.put("sourcePodEndpointCn", sourcePodEndpointCn);
      }

      if (ctx.getEntraLoginId() != null) {
         pack.put(entraLoginIdKey, ctx.getEntraLoginId());
      }

      if (ctx.getEntraUserOid() != null) {
         pack.put(entraUserOidKey, ctx.getEntraUserOid());
      }

      return pack;
   }

   /**
    * Subclasses supply the profiler type; startLaunchTiming fills it in and registers it.
    */
   protected abstract LaunchTimingProfiler createTimingProfiler();

   /**
    * Builds a three-level timer tree (launch, then broker, then brokerLaunch), all starting at the
    * same timestamp. The launch level is keyed by the context's action id.
    */
   private void startLaunchTiming() {
      LaunchTimingProfiler launchTimingProfiler = createTimingProfiler();
      long currentTime = System.currentTimeMillis();
      launchTimingProfiler.setStart(currentTime);
      launchTimingProfiler.setActionId(ctx.getActionId());
      launchTimingProfiler.setBrokeringEndpointId(ctx.getBrokeringEndpointId());
      TimingProfiler brokerTimingProfiler = launchTimingProfiler.addBreakdown("broker");
      brokerTimingProfiler.setStart(currentTime);
      TimingProfiler lmvTiming = brokerTimingProfiler.addBreakdown("brokerLaunch");
      lmvTiming.setStart(currentTime);

      //Start the chain of timers
      LaunchTimingProfilerManager.getInstance().addTiming(ctx.getActionId(), launchTimingProfiler);
      // Stored in ctx so that endLaunchTiming and preprocessMessage can reach the same profiler.
      ctx.setTimingProfiler(launchTimingProfiler);
   }

   /**
    * Has to run after startLaunchTiming, because it reads the profiler from ctx. It closes all
    * three levels with a single timestamp.
    */
   private void endLaunchTiming() {
      long currentTime = System.currentTimeMillis();
      LaunchTimingProfiler launchTimingProfiler = ctx.getTimingProfiler();
      TimingProfiler brokerTiming = launchTimingProfiler.addBreakdown("broker");
      TimingProfiler lmvTiming = brokerTiming.addBreakdown("brokerLaunch");
      lmvTiming.setEnd(currentTime);
      brokerTiming.setEnd(currentTime);

      launchTimingProfiler.setEnd(currentTime);
   }

   /**
    * Handles a received launch. Every failure returns the reply marked as failed with a message
    * instead of throwing, and only the success path records end times.
    */
   @Override
   public VipaReply processMessage(IVipaServer vipaServer) {
      // Timing starts before validation, so a request that fails validation still has a registered
      // profiler with no end time.
      startLaunchTiming();

      AbstractLaunchVipaReply reply = ctx.getReply();

      // Subclasses can add checks by overriding validateParameter; any non-null message ends the
      // launch here.
      String errorMessage = validateParameter();

      if (null != errorMessage) {
         return reply.markAsFailed(errorMessage);
      }

      if (StringUtils.isEmpty(ctx.getUserSid())) {
         return reply.markAsFailed("userSid missing");
      }

      // A missing envInfo is replaced with an empty map, so code further on always gets a non-null
      // map.
      if (null == ctx.getEnvInfo()) {
         ctx.setEnvInfo(new HashMap<>());
      }

      // Builds a request for this user from the unsealed password and locale;
      // updateUserInfoFromContext then copies more user details from ctx into it.
      VipaHttpServletRequest httpRequest = getServletRequest(vipaServer, ctx.getUserSid(), ctx.getEncPassword(), ctx.getLocale());
      vipaServer.getServerUtils().updateUserInfoFromContext(httpRequest, ctx);

      applyClientProtocols(httpRequest, ctx.getPreferredProtocol(), ctx.getProtocolList(), ctx.getReverseConnectionInfo());

      httpRequest.setHeader("User-Agent", ctx.getUserAgent());
      // The location id is set both as a cookie and as a session attribute, and the connection id
      // is stored in the session as capID.
      httpRequest.setCookie("com.solbevo.vdi.broker.location.id", ctx.getLocationId());
      httpRequest.getSession(true).setAttribute("capID", ctx.getConnectionId());
      httpRequest.getSession(true).setAttribute("locationId", ctx.getLocationId());
      httpRequest.setRemoteAddr(ctx.getRemoteAddr());

      httpRequest.setHeader("gateway-type", ctx.getGatewayType());
      httpRequest.setHeader("gateway-location", ctx.getGatewayLocation());

      final String requestRemainingTime = ctx.getClientLaunchRemainingTime();
      if(requestRemainingTime != null) {
         logger.debug("Setting remaining time received on LMV launch ctx {} ",requestRemainingTime);
         httpRequest.setAttribute("launchReqRemainingTime", requestRemainingTime);
      }

      // Any exception from getConnection is turned into a failed reply carrying that exception's
      // message.
      try {
         Map<String, Object> connInfo = vipaServer.getServerUtils().getConnection(httpRequest, ctx, entitlementScope);
         reply.setReplyStatus("OK");
         reply.setLaunchInfo(connInfo);
         // The end times are set before the reply is returned, so the recorded duration covers the
         // connection lookup.
         endLaunchTiming();
         return reply;

      } catch (Exception e) {
         if(logger.isDebugEnabled()) {
            logger.debug("LMV: Failed to start session for entitlementId " + ctx.getEntitlementId());
         }
         return reply.markAsFailed(e.getMessage());
      }
   }

   /**
    * The preferred protocol and reverse connection info go into one request attribute map, while
    * the supported protocol list goes into the session.
    */
   private void applyClientProtocols(HttpServletRequest httpRequest, String preferredProtocol, List<String> protocolList, String reverseConnectionInfo) {
      // Set the preferred client protocol
      if (null != preferredProtocol) {
         Map<String, Object> clientRequestProtocol = new HashMap<>();
         clientRequestProtocol.put("name", preferredProtocol);
         clientRequestProtocol.put("reverseConnection", reverseConnectionInfo);
         httpRequest.setAttribute("clientRequestProtocol", clientRequestProtocol);
      }

      // Set the list of client protocols
      if (null != protocolList) {
         // For example, the list ["P1", "P2"] becomes [{name=P1}, {name=P2}], and this one list is
         // stored under both the desktop and the application session attributes.
         List<Map> clientSupportedProtos = new ArrayList<>();

         for (String desktopProtocol : protocolList) {
            Map<String, Object> clientSupportedProto = new HashMap<>();
            clientSupportedProto.put("name", desktopProtocol);
            clientSupportedProtos.add(clientSupportedProto);
         }

         // Same list is used for desktop and application protocols
         httpRequest.getSession(true).setAttribute("clientSupportedDesktopProtos", clientSupportedProtos);
         httpRequest.getSession(true).setAttribute("clientSupportedAppProtos", clientSupportedProtos);
      }
   }

   /**
    * These accessors pass straight through to ctx, so they need a context set by a constructor or
    * by unpackVipaBody.
    */
   public Map<String, String> getEnvInfo() {
      return ctx.getEnvInfo();
   }

   public void setEnvInfo(Map<String, String> envInfo) {
      ctx.setEnvInfo(envInfo);
   }

   public List<String> getProtocolList() {
      return ctx.getProtocolList();
   }

   public void setProtocolList(List<String> protocolList) {
      ctx.setProtocolList(protocolList);
   }

   @Override
   protected long getRequestTimeout() {
      // With the full constructor, the value passed in is returned as is; after the requestId-only
      // constructor, the first call reads the global property and caches it.
      if (requestTimeout == -1L) {
         requestTimeout = LinkedModeDataUtil.GlobalPropertiesUtil.getLaunchDesktopRequestTimeout();
      }
      return requestTimeout;
   }

   @Override
   protected long getSubRequestTimeout() {
      if (subRequestTimeout == -1L) {
         subRequestTimeout = LinkedModeDataUtil.GlobalPropertiesUtil.getLaunchDesktopSubRequestTimeout();
      }

      return subRequestTimeout;
   }


   /**
    * Builds a one-line summary of the launch context. The password and PINs are not included,
    * though the smart card reader and domain are.
    */
   @Override
   public String toString() {
      StringBuilder sBuild = new StringBuilder(300);
      sBuild.append("Type=");
      sBuild.append(ctx.getType().toString());
      sBuild.append(", entitlementId=");
      sBuild.append(ctx.getEntitlementId());
      sBuild.append(", scope=");
      sBuild.append(entitlementScope);
      sBuild.append(", certAuthenticated=");
      sBuild.append(ctx.getCertAuthenticated());
      sBuild.append(", brokeringEndpointId=");
      sBuild.append(ctx.getBrokeringEndpointId());
      sBuild.append(", sessionId=");
      sBuild.append(ctx.getSessionId());
      sBuild.append(", upns=");
      sBuild.append(ctx.getUpns());
      sBuild.append(", loginUpn=");
      sBuild.append(ctx.getLoginUpn());
      sBuild.append(", resolvedUpn=");
      sBuild.append(ctx.getResolvedUpn());
      sBuild.append(", maximized=");
      sBuild.append(ctx.isMaximized());
      sBuild.append(", disconnectAllSessions=");
      sBuild.append(ctx.isDisconnectAllSessions());
      sBuild.append(", protocolList=");
      sBuild.append(ctx.getProtocolList() != null ? ctx.getProtocolList() : "[]");
      sBuild.append(", securityGatewayId=");
      sBuild.append(ctx.getSecurityGatewayId());
      sBuild.append(", connectionId=");
      sBuild.append(ctx.getConnectionId());
      sBuild.append(", poolDn=");
      sBuild.append(ctx.getPoolDn());
      sBuild.append(", locale=");
      sBuild.append(ctx.getLocale());
      sBuild.append(", envInfo=");
      sBuild.append(ctx.getEnvInfo() != null ? ctx.getEnvInfo() : "{}");
      sBuild.append(", params=");
      sBuild.append(ctx.getParams() != null ? ctx.getParams() : "{}");
      sBuild.append(", sessionId=");
      sBuild.append(ctx.getSessionId());
      sBuild.append(", maximized=");
      sBuild.append(ctx.isMaximized());
      sBuild.append(", unauthenticatedAccess=");
      sBuild.append(ctx.isUnauthenticatedAccess());
      sBuild.append(", hybridLogonMode=");
      sBuild.append(StringUtils.isEmpty(ctx.getHybridLogonModeString()) ? "Disabled" : ctx.getHybridLogonModeString());
      sBuild.append(", preLaunchSession=");
      sBuild.append(ctx.preLaunchSession());
      sBuild.append(", preWarmSession=");
      sBuild.append(ctx.isPrewarmSession());
      sBuild.append(", authMethod=");
      sBuild.append(String.join(",", ctx.getAuthTypes()));
      sBuild.append(", LaunchRequestRemainingTime=");
      sBuild.append(ctx.getClientLaunchRemainingTime());
      sBuild.append(", smartCardReader=");
      sBuild.append(ctx.getSmartCardReader());
      sBuild.append(", smartCardDomain=");
      sBuild.append(ctx.getSmartCardDomain());
      sBuild.append("]");
      return sBuild.toString();
   }

   /**
    * Returns null when the input is valid, or an error message when it is not; the base check only
    * requires a non-empty entitlement id.
    */
   protected String validateParameter() {
      if (StringUtils.isEmpty(ctx.getEntitlementId())) {
         return ENTITLEMENT_ID + " missing";
      }
      return null;
   }
}
