package com.solbevo.daas.cloneprep.service.adobject;

import java.util.ArrayList;
import java.util.List;

/**
 * The sites of an Active Directory forest.
 */
public class AdSites {
    public List<AdSite> sites = new ArrayList<>();
}
