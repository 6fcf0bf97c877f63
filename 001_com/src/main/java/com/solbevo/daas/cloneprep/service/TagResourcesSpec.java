package com.solbevo.daas.cloneprep.service;

import java.util.List;

/**
 * Clones of a vCenter to tag (or untag) with one tag.
 */
public class TagResourcesSpec {
    public VcConfig.VcConnectionSpec vcSpec;
    public List<String> cloneUuids;
    public String rpMoid;
    public TaggingSpec.CategorySpec catSpec;
    public TaggingSpec.TagSpec tagSpec;
}
