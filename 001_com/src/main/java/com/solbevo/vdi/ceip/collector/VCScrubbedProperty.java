/*
 * Turns a VC into a flat map of telemetry properties, returning an empty map for a null VC. Each
 * value is passed through ScrubUtil.addProp together with a scrubber chosen per field, and the
 * resulting map is returned.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.adamwrapper.objects.VC;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Scrubbed property logic for Virtual Center
 */
public class VCScrubbedProperty implements IScrubbedProperty<VC> {

    @Override
    public Map<String, Object> getProps(VC vc) {
        if (vc == null) {
            // Collections.emptyMap is immutable, so callers must not add to the map returned for a
            // null VC.
            return Collections.emptyMap();
        }
        
        Map<String, Object> props = new HashMap<>();

        ScrubUtil.addProp(props, vc.getAllRefitDampFactor(), "allRefitDampFactor", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vc.getCBRCRequiredCacheSize(), "cbrcRequiredCacheSize", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vc.getCreateDampFactor(), "createDampFactor", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vc.getDeleteDampFactor(), "deleteDampFactor", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vc.getDisabled(), "disabled", ScrubUtil.getNullScrubber());
        // The display name is the only field in this map given the hash scrubber; every other
        // field uses the null scrubber.
        ScrubUtil.addProp(props, vc.getDisplayName(), "displayName", ScrubUtil.getHashScrubber());
        ScrubUtil.addProp(props, vc.getSviCreateDampFactor(), "sviCreateDampFactor", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vc.getSviType(), "sviType", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vc.getUseSSL(), "useSSL", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vc.getUseSviSSL(), "useSVISSL", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vc.isCBRCEnable(), "cbrcEnabled", ScrubUtil.getNullScrubber());
        ScrubUtil.addProp(props, vc.isSeSparseReclamationEnable(), "seSparseReclamationEnabled", ScrubUtil.getNullScrubber());

        return props;
    }

}
