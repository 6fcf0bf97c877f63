package com.solbevo.vdi.adamwrapper.ad;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

public class EntraIdFspUtil {

    private static final Logger LOG = Logger.getLogger(EntraIdFspUtil.class);

    // Configurable parameters.
    private static final String CS_FSP_CACHE_MAX_SIZE = "cs-fspCacheMaxSize";
    private static final String CS_FSP_CACHE_TTL_SECS = "cs-fspCacheTtlSecs";

    // Default FSP cache settings
    private static final int DFLT_FSP_CACHE_MAX_SIZE = 2000;
    /**
     * A maximum size of 0 is allowed. Guava then keeps no entries, so every translateSid call goes
     * to LDAP.
     */
    private static final int MIN_FSP_CACHE_MAX_SIZE = 0;
    private static final int MAX_FSP_CACHE_MAX_SIZE = 20000;

    /**
     * The TTL defaults to 180 seconds and is clamped to the range 5 to 21600 seconds.
     */
    private static final int DFLT_FSP_CACHE_TTL_SECS = (int)TimeUnit.MINUTES.toSeconds(3);
    private static final int MIN_FSP_CACHE_TTL_SECS = 5;
    private static final int MAX_FSP_CACHE_TTL_SECS = (int)TimeUnit.HOURS.toSeconds(6);

    /**
     * Expands to "CN=<sid>,CN=ForeignSecurityPrincipals", which is resolved relative to the pooled
     * context's base.
     */
    private static final String FSP_RDN = "CN=%s,CN=ForeignSecurityPrincipals";

    // Ldap attribute names.
    private static final String ATTR_DISPLAY_NAME = "displayName";
    private static final String ATTR_DESC = "description";

    // Description attribute keys
    private static final String FSP_SYN_TKN_KEY = "FSPSYNCTOKEN";
    private static final String FSP_USER_KEY = "USER";
    private static final String FSP_NBDOMAIN_KEY = "NBDOMAIN";
    private static final String FSP_DOMAIN_KEY = "DOMAIN";
    private static final String FSP_DISPLAYNAME_KEY = "DISPLAYNAME";
    private static final String FSP_ENTRA_OID_KEY = "ENTRAOID";

    private LoadingCache<String, String> entraIdFspCache;

    private static EntraIdFspUtil instance = new EntraIdFspUtil();

    public static EntraIdFspUtil getInstance() {
      return instance;
    }


    private EntraIdFspUtil() {
      int maxSize = getIntNvpValue(CS_FSP_CACHE_MAX_SIZE, DFLT_FSP_CACHE_MAX_SIZE,
          MIN_FSP_CACHE_MAX_SIZE, MAX_FSP_CACHE_MAX_SIZE);
      int ttlSecs = getIntNvpValue(CS_FSP_CACHE_TTL_SECS, DFLT_FSP_CACHE_TTL_SECS,
          MIN_FSP_CACHE_TTL_SECS, MAX_FSP_CACHE_TTL_SECS);

      LOG.debug("Initialising Entra ID FSP cache with maxSize={}, ttlSecs={}", maxSize, ttlSecs);

      // The loader returns null, so get() on this cache would fail. Only getIfPresent and put are
      // used, and neither calls the loader.
      entraIdFspCache = CacheBuilder.newBuilder().expireAfterWrite(ttlSecs, TimeUnit.SECONDS)
                          .maximumSize(maxSize).concurrencyLevel(Runtime.getRuntime().availableProcessors())
                          .build(new CacheLoader<String, String>() {
                                @Override
                                public String load(String key) {
                                  return null;
                            }
                          });
    }


    //Helper methods.
    private int getIntNvpValue(String name, int defaultValue, int minValue, int maxValue) {
      // Out-of-range config values are pulled to the nearest bound. For example, a TTL of 1
      // becomes 5, and a size of 50000 becomes 20000.
      int value = CommonConfigCache.getInstance().getIntNVP(name, defaultValue);
      value = Math.max(minValue, value);
      value = Math.min(value, maxValue);
      return value;
    }

    /** Creates the FSP description.
    *
    * @param ctx the context for the update
    * @param podFSPSyncToken the first sync token that the pod remembers (sticky sync token)
    * @return the map of name value pairs that will be written to the FSP
    */
    private Map<String, String> buildFspDescription(EntraIdFspUpdateContext ctx, long podFSPSyncToken) {
      Map<String, String> nvps = new HashMap<String, String>();

      // Add the pods' sticky FSP sync token
      nvps.put(FSP_SYN_TKN_KEY, String.valueOf(podFSPSyncToken));

      // The user part of the user principle name.
      nvps.put(FSP_USER_KEY, NoTrustFspUtil.empty4Null(ctx.getUser()));

      // Netbios domain name
      nvps.put(FSP_NBDOMAIN_KEY, NoTrustFspUtil.empty4Null(ctx.getDomain()));

      // Add the domain UPN suffix
      DomainInfo di = DomainInfoCache.getInstance().getDomainInfoByNetbiosOrDnsName(ctx.getDomain());
      // A domain missing from DomainInfoCache gets an empty DOMAIN value instead of failing.
      String dnsDomainName = (di != null) ? di.getDnsName() : "";
      nvps.put(FSP_DOMAIN_KEY, NoTrustFspUtil.empty4Null(dnsDomainName));

      // Add the displayName
      nvps.put(FSP_DISPLAYNAME_KEY, NoTrustFspUtil.empty4Null(ctx.getEntraLoginId()));

      // Add the Entra OID
      nvps.put(FSP_ENTRA_OID_KEY, NoTrustFspUtil.empty4Null(ctx.getEntraUserOid()));

      return nvps;
    }


    /**
     * Replace the Description attribute of the FSP object with the given NVPs
     * and the displayName with the user sid.
     *
     * @param ctx the context for the update
     * @param rdn relative DN of the FSP
     * @param ldapContext LDAP connection instance
     * @param nvps NVPs to write to the description attribute
     * @throws NamingException
     */
    private void updateFspDescription(EntraIdFspUpdateContext ctx, String rdn,
                                      LdapContext ldapContext, Map<String, String> nvps)
                                      throws NamingException
    {
      // displayName holds the NT user SID. getAlternateSid reads it back so translateSid can map
      // the Entra SID to it.
      BasicAttribute displayNameAttr = new BasicAttribute(ATTR_DISPLAY_NAME, ctx.getUserSid());
      BasicAttribute descAttr = new BasicAttribute(ATTR_DESC);
      for (Map.Entry<String, String> nvp : nvps.entrySet()) {
        // Each pair becomes one "KEY=value" entry in the multi-valued description. REPLACE drops
        // any value not listed here.
        descAttr.add(nvp.getKey() + "=" + nvp.getValue());
      }

      ModificationItem[] modifications = new ModificationItem[2];
      modifications[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, displayNameAttr);
      modifications[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, descAttr);

      ldapContext.modifyAttributes(rdn, modifications);
    }

    /**
     * Updates a FSP.<br>
     *  - An FSP is created if one is not read upon retrieve.<br>
     *  - Description of FSP is only updated if any of the desired values differ,
     *   or the FSP is being created.
     *
     * @param ctx with information necessary for the FSP update
     *
     * @return boolean, false if the FSP could not be created or updated.
     */
    public boolean updateSingleUserOrGroupFsp(EntraIdFspUpdateContext ctx) {
      LdapContext ldapContext = null;
      try {
          // Get the entra user sid from OID.
          final String entraUserSid = Utility.entraOidToSid(ctx.getEntraUserOid());

          // Retrieve attributes of the FSP object.
          String rdn = String.format(FSP_RDN, entraUserSid);
          ldapContext = LdapContextManager.getInstance().getLdapContext();
          boolean isCreate = false;
          Attributes fspAttributes = null;
          // Any NamingException on read is treated as a missing FSP, not only a not-found error.
          try {
              fspAttributes = ldapContext.getAttributes(rdn);
          } catch (NamingException ne) {
            // We expect no FSP to exist - so we need to create it.
            LOG.trace("No FSP found for {}, creating one.", entraUserSid);
            isCreate = true;
          }

          // Create the fsp object if not present.
          if (isCreate) {
            try {
              NoTrustFspUtil.getInstance().createFspObject(entraUserSid, ldapContext);
              LOG.debug("Created FSP for {}", entraUserSid);
            } catch (Exception e) {
              LOG.error("Exception while creating FSP for {}: {}", entraUserSid, e.getMessage());
              return false;
            }
          }

          // Update the FSP if necessary.
          boolean isUpdate = false;

          // Get the pods current sticky FSP Sync token
          long podFSPSyncToken = AdminUtils.getPodFSPSyncToken(null, false);
          Map<String, String> desired = buildFspDescription(ctx, podFSPSyncToken);

          // Fetch the existing description attributes.
          if (!isCreate) {
            // Extra keys already on the FSP are ignored in the comparison. They are still removed
            // whenever an update replaces the description.
            Map<String, String> current = Util.processNameValuePairAttr(fspAttributes, rdn, ATTR_DESC, false);
            // Only care about the attributes that are in desired.
            current.keySet().removeIf(k -> !desired.containsKey(k));

            // Only update if anything has changed.
            isUpdate = !desired.equals(current);
          }

          // Perform FSP update only if there is an update necessary.
          if (isCreate || isUpdate) {
            updateFspDescription(ctx, rdn, ldapContext, desired);
            LOG.debug("Successfully updated FSP for entraSid={}, sid={}, oid={}, loginId={}",
                      entraUserSid, ctx.getUserSid(), ctx.getEntraUserOid(), ctx.getEntraLoginId());
          }
          return true;
      } catch (Exception e) {
          LOG.error("Failed to update FSP for sid={}, oid={}, loginId={}: {}",
                    ctx.getUserSid(), ctx.getEntraUserOid(), ctx.getEntraLoginId(), e);
      } finally {
          // The context is closed on every path, including the early return after a failed create.
          Util.closeContext(ldapContext, true);
      }
      return false;
    }

    // Return alternate sid
    private String getAlternateSid(String sid) {
      LdapContext ldapCtx = null;
      String rdn = String.format(FSP_RDN, sid);

      try {
        ldapCtx = LdapContextManager.getInstance().getLdapContext();
        Attributes memberEntry = ldapCtx.getAttributes(rdn, new String[] {ATTR_DISPLAY_NAME});
        return Util.processStringAttr(memberEntry, ATTR_DISPLAY_NAME);
      } catch (Exception e) {
        LOG.debug("Error reading from LDAP: {}", e);
        return null;
      }
      finally {
        Util.closeContext(ldapCtx, true);
      }
    }

    /**
     * Translates an Entra ID sid to its NT domain sid if one exists.
     *
     * @param sid Entra ID sid or any other sid.
     * @return the NT domain sid, or the given sid if no translation is found.
     */
    public String translateSid(String sid) {
      String altSid;
      // SIDs that are not Entra ID SIDs are returned unchanged without any LDAP access.
      if (Utility.isEntraIdSid(sid)) {
        altSid = null;
        try {
          altSid = entraIdFspCache.getIfPresent(sid);
          // A cached value counts as a hit only if it is an NT domain SID. Otherwise LDAP is
          // queried.
          if (Utility.isNtDomainSid(altSid)) {
            LOG.trace("translateSid, cache hit: {} -> {}", sid, altSid);
            return altSid;
          }
        } catch (Exception e) {
          // Cache errors are logged and the code falls through to the LDAP lookup.
          LOG.error("Error reading from cache: {}", e);
        }

        altSid = getAlternateSid(sid);
        if (Utility.isNtDomainSid(altSid)) {
          LOG.trace("translateSid, cache miss: {} -> {}", sid, altSid);
          // Only successful translations are cached, so a failed SID hits LDAP again on every
          // call.
          entraIdFspCache.put(sid, altSid);
          return altSid;
        }

        LOG.error("translateSid failed for {}", sid);
      }
      // When translation fails, the input SID is returned as is.
      return sid;
    }
}
