/*
 * Maps capacity provider entries between directory attributes and CapacityProvider objects, on top
 * of the generic entity handling in AdamEntityManager, through one shared instance. deserialize
 * reads each attribute by name and fills the object, decrypting the secret fields from cipher
 * strings and deriving host and port from the stored URL. serialize does the reverse and writes
 * secrets back as cipher strings. Both directions write or read region and provider id only when
 * the deployment type is AWS_CORE, and both keep the provider version inside a name-value pair
 * attribute instead of a plain one. getByObjectGuid looks up a single provider by scanning every
 * entry.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.crypto.DestroyableString;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdamCapacityProviderManager extends AdamEntityManager<CapacityProvider> {
    /**
     * Deployment type value that turns on the region and provider id fields; it is compared
     * case-insensitively.
     */
    private static final String AWS_CORE = "AWS_CORE";

    /**
     * Key of the version entry inside the name-value pair attribute; it is public, so other code
     * can read the same key.
     */
    public static final String NVP_PROVIDER_VERSION = "cs-providerApiVersion";
    private static final String ATTR_REGION = "pae-Region";
    private static final String ATTR_PROVIDER_ID = "pae-ProviderId";
    private static final String ATTR_PROVIDER_KEY = "pae-ProviderKey";
    private static final String ATTR_PROVIDER_TYPE = "pae-DeploymentType";
    private static final String ATTR_AUTH_TYPE = "pae-AuthType";
    private static final String ATTR_URL = "pae-URL";
    private static final String ATTR_ORG_NAME = "pae-Org";
    private static final String ATTR_USERNAME = "pae-VCUserName";
    private static final String ATTR_PASSWORD = "pae-VCUserPassword";
    private static final String ATTR_CREATE_RAMP_FACTOR = "pae-VCCreateRampFactor";
    private static final String ATTR_DELETE_DAMP_FACTOR = "pae-VCDeleteDampFactor";
    private static final String ATTR_POWER_OPS_RAMP_FACTOR = "pae-PowerOpsRampFactor";
    private static final String ATTR_ALL_REFIT_RAMP_FACTOR = "pae-VCAllRefitRampFactor";
    private static final String ATTR_SSLCERT_THUMBPRINT = "pae-VCSslCertThumbprint";
    private static final String ATTR_SSLCERT_THUMBPRINT_ALGORITHM = "pae-VCSslCertThumbprintAlgorithm";

    /**
     * Multi-valued holder for extra name-value settings; here it holds only the provider version.
     */
    private static final String ATTR_PAE_NAME_VALUE_PAIR = "pae-NameValuePair";

    private static final Logger log = LoggerFactory.getLogger(AdamCapacityProviderManager.class);

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static AdamCapacityProviderManager instance = new AdamCapacityProviderManager();

    public static AdamCapacityProviderManager getInstance() {
        return instance;
    }

    private AdamCapacityProviderManager() {
    }

    /**
     * Override this to tell what kind of entry we are managing.
     *
     * @return
     */
    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-CapacityServer");
    }

    /**
     * Where do these live.
     *
     * @param ctx
     * @return
     */
    @Override
    protected String getRootDir(VDIContext ctx) {
        return ctx.getCapacityServerBaseDN();
    }

    /**
     * An name that uniquely identifies the entry.
     *
     * @param capacityProvider
     * @return
     */
    @Override
    protected String getEntityId(CapacityProvider capacityProvider) {
        return capacityProvider.getCn();
    }

    /**
     * Convert ADAM result attributes to a CapacityProvider.
     *
     * @param attributes
     * @return
     */
    @SuppressWarnings({"squid:S3776", "squid:MethodCyclomaticComplexity"})
    @Override
    protected CapacityProvider deserialize(Attributes attributes) throws ADAMServerException {
        // Every lookup below runs before any field is set; an attribute that is absent is skipped
        // later by the null checks rather than set.
        String id = getAttribute(attributes, "CN");
        String displayName = getAttribute(attributes, "pae-DisplayName");
        String deploymentType = getAttribute(attributes, ATTR_PROVIDER_TYPE);
        String region = getAttribute(attributes, ATTR_REGION);
        String providerId = getAttribute(attributes, ATTR_PROVIDER_ID);
        String providerKey = getAttribute(attributes, ATTR_PROVIDER_KEY);
        // The GUID is read through Utility instead of getAttribute, so it does not go through the
        // plain string path the other fields use.
        String objectGUID = Utility.getObjectGUID(attributes);
        String url = getAttribute(attributes, ATTR_URL);
        String username = getAttribute(attributes, ATTR_USERNAME);
        String password = getAttribute(attributes, ATTR_PASSWORD);
        String createRampFactor = getAttribute(attributes, ATTR_CREATE_RAMP_FACTOR);
        String deleteDampFactor = getAttribute(attributes, ATTR_DELETE_DAMP_FACTOR);
        String powerOpsRampFactor = getAttribute(attributes, ATTR_POWER_OPS_RAMP_FACTOR);
        String allRefitRampFactor = getAttribute(attributes, ATTR_ALL_REFIT_RAMP_FACTOR);
        String vcSslCertThumbprint = getAttribute(attributes, ATTR_SSLCERT_THUMBPRINT);
        String vcSslCertThumbprintAlgo = getAttribute(attributes, ATTR_SSLCERT_THUMBPRINT_ALGORITHM);
        String authType = getAttribute(attributes, ATTR_AUTH_TYPE);
        String orgName = getAttribute(attributes, ATTR_ORG_NAME);
        Map<String, String> nameValuePairs = getNvpAttr(attributes, ATTR_PAE_NAME_VALUE_PAIR);
        // The version has no attribute of its own and is pulled from the name-value map; null is
        // the fallback when the key is missing.
        String version = getNameValue(nameValuePairs, NVP_PROVIDER_VERSION, null);

        CapacityProvider capacityProvider = new CapacityProvider(id, displayName, deploymentType);
        capacityProvider.setObjectGUID(objectGUID);
        // Region and provider id are read only for AWS_CORE providers. For any other type they
        // stay unset even if the entry holds them. The provider key is read for every type.
        if (isAwsCoreProvider(deploymentType)) {
            capacityProvider.setRegion(region);
            if (providerId != null) {
                capacityProvider.setProviderId(DestroyableString.fromCipherString(providerId, true));
            }
        }
        if (providerKey != null) {
            // The stored value is a cipher string and is turned back into a DestroyableString
            // here, so the plain secret never sits in an ordinary String field.
            capacityProvider.setProviderKey(DestroyableString.fromCipherString(providerKey, true));
        }
        capacityProvider.setUrl(url);
        // The deployment type is passed along with the URL. java.net.URL.getPort yields -1 when
        // the URL has no explicit port, so a parsed URL without one stores port -1.
        URL urlObject = Utility.parseUrl(url, deploymentType);
        if (urlObject != null) {
            capacityProvider.setPort(urlObject.getPort());
            capacityProvider.setHostName(urlObject.getHost());
        } else {
            // The raw URL is still kept through setUrl above, so only the derived host and port
            // stay unset when parsing fails.
            log.error("Unable to parse URL '{}'. Hostname and port not set.", url);
        }
        capacityProvider.setUsername(username);
        if (password != null) {
            capacityProvider.setPassword(DestroyableString.fromCipherString(password, true));
        }

        if (createRampFactor != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value such as "fast",
            // and that ends the whole deserialize call. The same holds for the other ramp factors
            // and the auth type below.
            capacityProvider.setCreateRampFactor(Integer.parseInt(createRampFactor));
        }
        if (deleteDampFactor != null) {
            capacityProvider.setDeleteDampFactor(Integer.parseInt(deleteDampFactor));
        }
        if (vcSslCertThumbprint != null) {
            capacityProvider.setSslCertThumbprint(vcSslCertThumbprint);
        }
        if (vcSslCertThumbprintAlgo != null) {
            capacityProvider.setSslCertThumbprintAlgo(vcSslCertThumbprintAlgo);
        }

        if (powerOpsRampFactor != null) {
            capacityProvider.setPowerOpsRampFactor(Integer.parseInt(powerOpsRampFactor));
        }
        if (allRefitRampFactor != null) {
            capacityProvider.setAllRefitRampFactor(Integer.parseInt(allRefitRampFactor));
        }
        if (orgName != null) {
            capacityProvider.setOrgName(orgName);
        }
        if (authType != null) {
            capacityProvider.setAuthType(Integer.parseInt(authType));
        }
        if (version != null) {
            capacityProvider.setVersion(version);
        }
        return capacityProvider;
    }

    @SuppressWarnings({"squid:S3776"})
    @Override
    protected Attributes serialize(CapacityProvider capacityProvider) {
        // Passing true makes attribute IDs case-insensitive, as in "CN" versus "cn".
        Attributes attributes = new BasicAttributes(true);

        // CN is not written here; the entry's name comes from getEntityId, which returns the cn.
        addAttribute(attributes, ATTR_PROVIDER_TYPE, capacityProvider.getProviderType());
        addAttribute(attributes, "pae-DisplayName", capacityProvider.getDisplayName());
        // Mirrors the branch in deserialize, so region and provider id are stored only for
        // AWS_CORE and a round trip keeps them only for that type.
        if (isAwsCoreProvider(capacityProvider.getProviderType())) {
            addAttribute(attributes, ATTR_REGION, capacityProvider.getRegion());
            DestroyableString providerId = capacityProvider.getProviderId();
            if (providerId != null) {
                // Only the cipher form is written, and deserialize decrypts it again with
                // fromCipherString.
                addAttribute(attributes, ATTR_PROVIDER_ID, providerId.getCipherString());
            }
        }

        DestroyableString providerKey = capacityProvider.getProviderKey();
        if (providerKey != null) {
            addAttribute(attributes, ATTR_PROVIDER_KEY, providerKey.getCipherString());
        }

        addAttribute(attributes, ATTR_URL, capacityProvider.getUrl());
        addAttribute(attributes, ATTR_USERNAME, capacityProvider.getUsername());
        DestroyableString password = capacityProvider.getPassword();
        if (password != null) {
            addAttribute(attributes, ATTR_PASSWORD, password.getCipherString());
        }

        // Optional numeric fields are written only when set, so a null factor leaves the attribute
        // out rather than storing an empty value.
        if (capacityProvider.getCreateRampFactor() != null) {
            addAttribute(attributes, ATTR_CREATE_RAMP_FACTOR, capacityProvider.getCreateRampFactor());
        }
        if (capacityProvider.getDeleteDampFactor() != null) {
            addAttribute(attributes, ATTR_DELETE_DAMP_FACTOR, capacityProvider.getDeleteDampFactor());
        }
        if (capacityProvider.getSslCertThumbprint() != null) {
            addAttribute(attributes, ATTR_SSLCERT_THUMBPRINT, capacityProvider.getSslCertThumbprint());
        }
        if (capacityProvider.getSslCertThumbprintAlgo() != null) {
            addAttribute(attributes, ATTR_SSLCERT_THUMBPRINT_ALGORITHM, capacityProvider.getSslCertThumbprintAlgo());
        }

        if (capacityProvider.getPowerOpsRampFactor() != null) {
            addAttribute(attributes, ATTR_POWER_OPS_RAMP_FACTOR, capacityProvider.getPowerOpsRampFactor());
        }
        if (capacityProvider.getAllRefitRampFactor() != null) {
            addAttribute(attributes, ATTR_ALL_REFIT_RAMP_FACTOR, capacityProvider.getAllRefitRampFactor());
        }

        if (capacityProvider.getOrgName() != null) {
            addAttribute(attributes, ATTR_ORG_NAME, capacityProvider.getOrgName());
        }

        if (capacityProvider.getAuthType() != null) {
            addAttribute(attributes, ATTR_AUTH_TYPE, capacityProvider.getAuthType());
        }

        if (capacityProvider.getVersion() != null) {
            // Wraps the version in a single-entry map, the same form getNvpAttr reads back under
            // NVP_PROVIDER_VERSION.
            Map<String, String> nameValuePairs = new HashMap<>();
            nameValuePairs.put(NVP_PROVIDER_VERSION, capacityProvider.getVersion());
            addAttribute(attributes, ATTR_PAE_NAME_VALUE_PAIR, nameValuePairs);
        }

        return attributes;
    }

    /**
     * Get the capacity provider by objectGUID
     *
     * @param ctx
     * @param objectGuid
     * @return
     * @throws ADAMServerException
     */
    public CapacityProvider getByObjectGuid(VDIContext ctx, String objectGuid) throws ADAMServerException {
        // Loads every capacity provider and compares GUIDs in memory, so the cost grows with the
        // number of entries. It returns the first match, or null when none matches.
        return super.getAll(ctx)
                .stream()
                .filter(cs -> cs.getObjectGUID().equals(objectGuid))
                .findFirst()
                .orElse(null);
    }

    private boolean isAwsCoreProvider(String providerType) {
        // String.equalsIgnoreCase returns false for null, so an entry with no deployment type
        // counts as not AWS_CORE.
        return AWS_CORE.equalsIgnoreCase(providerType);
    }
}
