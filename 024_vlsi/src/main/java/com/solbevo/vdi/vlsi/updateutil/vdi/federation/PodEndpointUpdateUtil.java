package com.solbevo.vdi.vlsi.updateutil.vdi.federation;

import java.util.HashMap;
import java.util.Map;

public class PodEndpointUpdateUtil {
    /**
     * Writes endpoint fields into a shared map under the given prefix.
     */
    public static class PodEndpointInfoUpdateUtil {
        private Map<String, Object> updates;
        private String prefix;
        
        /**
         * Construct PodEndpointInfoUpdateUtil object.
         * 
         * @param prefix The prefix for when using keys to set values int
         * the map.  This is generally something like "foo." to indicate
         * that the real value should be "foo.field-name".
         *
         * @param updates The map to fill in values.
         */
        public PodEndpointInfoUpdateUtil(String prefix, Map<String, Object> updates) {
            // A null prefix becomes empty. A null map makes writes private to this object.
            this.prefix = (prefix != null) ? prefix : "";
            this.updates = updates != null ? updates : new HashMap<String, Object>();
        }
        
        /**
         * Sets the refId field in the update map.
         */
        public void setRefId(String refId) {
            // Overwrites any earlier refId. A null argument is stored as a null value.
            this.updates.put(prefix + "refId", refId);
        }
    }
}
