package com.solbevo.vdi.vlsi.updateutil.vdi.federation;

import java.util.HashMap;
import java.util.Map;

public class PodAssignmentUpdateUtil {
    /**
     * Has no setters. It only normalises the prefix and the map.
     */
    public static class PodAssignmentDataUpdateUtil {
        private Map<String, Object> updates;
        private String prefix;
        
        /**
         * Construct PodAssignmentDataUpdateUtil object.
         * 
         * @param prefix The prefix for when using keys to set values int
         * the map.  This is generally something like "foo." to indicate
         * that the real value should be "foo.field-name".
         *
         * @param updates The map to fill in values.
         */
        public PodAssignmentDataUpdateUtil(String prefix, Map<String, Object> updates) {
            // A null prefix becomes empty, so keys would be bare field names.
            this.prefix = (prefix != null) ? prefix : "";
            this.updates = updates != null ? updates : new HashMap<String, Object>();
        }
    }
    
    /**
     * Has no setters, child getters or getUpdateMap, so nothing can be written or read through it.
     */
    public static class PodAssignmentInfoUpdateUtil {
        private Map<String, Object> updates;
        private String prefix;
        
        /**
         * Uses an empty prefix and a new private map.
         */
        public PodAssignmentInfoUpdateUtil() {
            this(null, null);
        }
        
        /**
         * Construct PodAssignmentInfoUpdateUtil object.
         * 
         * @param prefix The prefix for when using keys to set values int
         * the map.  This is generally something like "foo." to indicate
         * that the real value should be "foo.field-name".
         *
         * @param updates The map to fill in values.
         */
        public PodAssignmentInfoUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix != null) ? prefix : "";
            this.updates = updates != null ? updates : new HashMap<String, Object>();
        }
        
    }
}
