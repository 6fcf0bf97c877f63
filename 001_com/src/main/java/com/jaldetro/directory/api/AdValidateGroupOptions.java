package com.jaldetro.directory.api;

/**
 * What to check when validating a domain's groups.
 */
public class AdValidateGroupOptions {

    private boolean failOnMissingGroup = true;

    public boolean isFailOnMissingGroup() {
        return failOnMissingGroup;
    }

    public AdValidateGroupOptions setFailOnMissingGroup(boolean failOnMissingGroup) {
        this.failOnMissingGroup = failOnMissingGroup;
        return this;
    }
}
