/*
 * Reads pending push image settings out of a string map into typed fields, once, in the
 * constructor. Single settings are plain lookups by fixed key. Networks and storages are stored
 * under numbered keys and gathered into lists by probing the suffixes 1, 2, 3 and onward. After
 * construction the fields and the kept map are independent: setters change only their field, and
 * later edits to the map are not reread.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Pending push image settings read from a name/value attribute map.
 */
public class PushImageAttributes {

    /**
     * Numbered keys are formed by appending the index to the network and storage names, for
     * example pendingNetworkId1 or pendingStorage2.
     */
    private static final String PENDING_RESOURCE_POOL_ID = "pendingResourcePoolId";
    private static final String PENDING_NETWORK_ID = "pendingNetworkId";
    private static final String PENDING_STORAGE = "pendingStorage";
    private static final String PENDING_USE_PARENT_IMAGE_NETWORK = "pendingUseParentImageNetwork";
    private static final String PENDING_COMPUTE_PROFILE_DN = "pendingComputeProfileDn";
    private static final String PENDING_SYSPREP_CUSTOM_SPEC_DN = "pendingSysprepDn";
    private static final String PENDING_DOMAIN_ACCOUNT_ID = "pendingDomainAccountId";
    private static final String PENDING_AD_SITE = "pendingAdSite";
    /**
     * Unlike the other keys, this one is public, so code outside the class can name the same map
     * entry.
     */
    public static final String PENDING_AD_CONTAINER = "pendingAdContainerRDN";
    private static final String PENDING_CUSTOMIZATION_TYPE = "pendingCustomizationType";
    private static final String PENDING_PRIMING_COMPUTER_ACCOUNT = "pendingPrimingComputerAccount";
    private static final String PENDING_REUSE_PRE_EXISTING_ACCOUNTS = "pendingReusePreExistingAccounts";

    private String resourcePool;
    private List<String> networks;
    private List<String> storages;
    private String useParentImageNetwork;
    private String sysprepCustomSpecDn;
    private String customizationType;
    private String domainAccountId;
    private String computeProfileDn;
    private String adSite;
    private String adContainer;
    private String primingComputerAccount;
    private String reusePreExistingAccounts;

    /**
     * The map passed in is kept by reference, not copied, and the getter returns that same map.
     */
    private Map<String, String> pushImageAttributes;

    public PushImageAttributes(Map<String, String> pushImageAttributes) {
        this.pushImageAttributes = pushImageAttributes;
        // A null map leaves every field null, including both lists, so callers of getNetworks and
        // getStorages must handle null.
        if (pushImageAttributes != null) {
            resourcePool = pushImageAttributes.get(PENDING_RESOURCE_POOL_ID);
            networks = new ArrayList<>();
            int i = 1;
            // Probing stops at the first missing index. With pendingNetworkId1 and
            // pendingNetworkId2 present and pendingNetworkId3 absent, two networks are read, and a
            // pendingNetworkId4 would be ignored. Numbering starts at 1, so a value stored under
            // index 0 is never read.
            for (;;) {
                String key = PENDING_NETWORK_ID + i;
                String value = pushImageAttributes.get(key);
                if (value == null) {
                    // No more networks stop the search
                    // However check whether the search was unsuccessful and it is using the legacy attribute
                    String legacyNetwork = pushImageAttributes.get(PENDING_NETWORK_ID);
                    // The unnumbered legacy key is used only when no numbered network was found,
                    // so it never adds to a numbered list; an empty legacy value still counts as
                    // present.
                    if (networks.isEmpty() && legacyNetwork != null) {
                        networks.add(legacyNetwork);
                    }
                    break;
                }
                networks.add(value);
                i++;
            }

            storages = new ArrayList<>();
            int j = 1;
            // Storages use the same numbering from 1 and the same stop at the first gap, but they
            // have no legacy fallback.
            for (;; ) {
                String key = PENDING_STORAGE + j;
                String value = pushImageAttributes.get(key);
                if (value == null) {
                    // No more storages stop the search
                    break;
                }
                storages.add(value);
                j++;
            }
            useParentImageNetwork = pushImageAttributes.get(PENDING_USE_PARENT_IMAGE_NETWORK);
            sysprepCustomSpecDn = pushImageAttributes.get(PENDING_SYSPREP_CUSTOM_SPEC_DN);
            customizationType = pushImageAttributes.get(PENDING_CUSTOMIZATION_TYPE);
            domainAccountId = pushImageAttributes.get(PENDING_DOMAIN_ACCOUNT_ID);
            computeProfileDn = pushImageAttributes.get(PENDING_COMPUTE_PROFILE_DN);
            adSite = pushImageAttributes.get(PENDING_AD_SITE);
            adContainer = pushImageAttributes.get(PENDING_AD_CONTAINER);
            primingComputerAccount = pushImageAttributes.get(PENDING_PRIMING_COMPUTER_ACCOUNT);
            reusePreExistingAccounts = pushImageAttributes.get(PENDING_REUSE_PRE_EXISTING_ACCOUNTS);
        }

    }

    public String getResourcePool() {
        return resourcePool;

    }

    public void setResourcePool(String resourcePool) {
        this.resourcePool = resourcePool;
    }

    /**
     * Returns the list itself, so changes made by the caller are seen by this object.
     */
    public List<String> getNetworks() {
        return networks;
    }

    public void setNetworks(List<String> networks) {
        this.networks = networks;
    }

    public List<String> getStorages() {
        return storages;
    }

    public void setStorages(List<String> storages) {
        this.storages = storages;
    }

    public String getUseParentImageNetwork() {
        return useParentImageNetwork;
    }

    public void setUseParentImageNetwork(String useParentImageNetwork) {
        this.useParentImageNetwork = useParentImageNetwork;
    }

    public Map<String, String> getPushImageAttributes() {
        return pushImageAttributes;
    }

    public void setPushImageAttributes(Map<String, String> pushImageAttributes) {
        this.pushImageAttributes = pushImageAttributes;
    }

    public String getSysprepCustomSpecDn() {
        return sysprepCustomSpecDn;
    }

    public void setSysprepCustomSpecDn(String sysprepCustomSpecDn) {
        this.sysprepCustomSpecDn = sysprepCustomSpecDn;
    }

    public String getCustomizationType() {
        return customizationType;
    }

    public void setCustomizationType(String customizationType) {
        this.customizationType = customizationType;
    }

    public String getDomainAccountId() {
        return domainAccountId;
    }

    public void setDomainAccountId(String domainAccountId) {
        this.domainAccountId = domainAccountId;
    }

    public String getComputeProfileDn() {
        return computeProfileDn;
    }

    public void setComputeProfileDn(String computeProfileDn) {
        this.computeProfileDn = computeProfileDn;
    }

    public String getAdSite() {
        return adSite;
    }

    public void setAdSite(String adSite) {
        this.adSite = adSite;
    }

    public String getAdContainer() {
        return adContainer;
    }

    public void setAdContainer(String adContainer) {
        this.adContainer = adContainer;
    }

    public String getPrimingComputerAccount() {
        return primingComputerAccount;
    }

    public void setPrimingComputerAccount(String primingComputerAccount) {
        this.primingComputerAccount = primingComputerAccount;
    }

    public String getReusePreExistingAccounts() {
        return reusePreExistingAccounts;
    }

    public void setReusePreExistingAccounts(String reusePreExistingAccounts) {
        this.reusePreExistingAccounts = reusePreExistingAccounts;
    }

}
