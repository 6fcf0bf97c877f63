package com.solbevo.vdi.linkedmode.data;

import com.solbevo.vdi.linkedmode.ldap.LdapUtil;

import java.util.Collections;
import java.util.List;

/**
 * The site object represents a data center
 *
 */
public class Site {

    /**
     * The id and the DN derived from it are fixed at construction.
     */
    private final String siteId;
    private final String dn;
    private String description;
    private String displayName;
    private String siteUrl;
    /**
     * Defaults to an immutable empty list, so the getter returns null only after
     * setPreferredSites(null).
     */
    private List<String> preferredSites = Collections.emptyList();

    public Site(String siteId) {
        this.siteId = siteId;
        this.dn = LdapUtil.constructSiteDN(this.siteId);
    }

    /**
     * @return Identifier for this site within the cloud
     */
    public String getId() {
        return this.siteId;
    }

    /**
     * For ADAM compatibility
     *
     * @return The RDN of this object
     */
    public String getDn() {
        return this.dn;
    }

    /**
     * @return Administrative description of this object
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * @param description administrative description of this object
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return user friendly name for this site
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * @param displayName user friendly name for this site
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return URL of the HSS for this site
     */
    public String getSiteURL() {
        return this.siteUrl;
    }

    /**
     * @param siteURL URL of the HSS for this site
     */
    public void setSiteURL(String siteURL) {
        this.siteUrl = siteURL;
    }

    /**
     * @return ordered list of preferred sites
     */
    public List<String> getPreferredSites() {
        return this.preferredSites;
    }

    /**
     * @param preferredSites ordered list of preferred sites
     */
    public void setPreferredSites(List<String> preferredSites) {
        // The list is stored by reference, not copied.
        this.preferredSites = preferredSites;
    }
}
