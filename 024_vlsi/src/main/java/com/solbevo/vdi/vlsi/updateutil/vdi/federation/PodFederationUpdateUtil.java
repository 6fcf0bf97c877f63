package com.solbevo.vdi.vlsi.updateutil.vdi.federation;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.solbevo.vdi.vlsi.binding.vdi.federation.PodFederation;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.updateutil.UpdateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups builders that record field updates in a shared map. Each key is the builder's prefix
 * followed by the field name.
 */
public class PodFederationUpdateUtil {

    /**
     * Usually obtained from PodFederationInfoUpdateUtil.getDataUpdateUtil with the prefix "data.",
     * so setDisplayName writes the key "data.displayName" into the parent's map.
     */
    public static class PodFederationDataUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;

        public PodFederationDataUpdateUtil(String prefix, Map<String, Object> updates) {
            // A null prefix becomes "", so keys are bare field names. A null map is replaced by
            // one owned only by this instance, and this class has no getter for it.
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        /**
         * Update the display name of this Federation
         * @param displayName Updated display name of the Federation
         */
        public void setDisplayName(String displayName)
        {
            updates.put(prefix+"displayName", displayName);
        }

    }

    public static class LocalConnectionServerStatusUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;

        public LocalConnectionServerStatusUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        /**
         * Update the ID of the local Connection Server
         * @param id Updated ID of the local Connection Server
         */
        public void setId(ConnectionServerId id)
        {
            updates.put(prefix+"id", id);
        }

        /**
         * Update the Name of the local Connection Server
         * @param name Updated Name of the local Connection Server
         */
        public void setName(String name)
        {
            updates.put(prefix+"name", name);
        }

        /**
         * Update the status of the local Connection Server
         * @param status Updated Status of the local Connection Server
         */
        public void setStatus(String status)
        {
            updates.put(prefix+"status", status);
        }

        /**
         * Update the progress completion percentage of the local Connection Server
         * @param pendingPercentage Updated progress completion percentage of the local Connection Server
         */
        public void setPendingPercentage(Integer pendingPercentage)
        {
            updates.put(prefix+"pendingPercentage", pendingPercentage);
        }

        /**
         * Update the error message of the local Connection Server
         * @param errorMessage Updated error message of the local Connection Server
         */
        public void setErrorMessage(String errorMessage)
        {
            updates.put(prefix+"errorMessage", errorMessage);
        }

        /**
         * Update the error message ID of the local Connection Server
         * @param errorMessageId Updated error message ID of the local Connection Server
         */
        public void setErrorMessageId(String errorMessageId)
        {
            updates.put(prefix+"errorMessageId", errorMessageId);
        }

        /**
         * A null or empty list stores null under the key, not an empty array. Otherwise the
         * elements are copied into a new array in iteration order.
         */
        public void setErrorMessageValues(List<MapEntry> errorMessageValues)
        {
            MapEntry[] values = null;
            if((errorMessageValues != null) && (errorMessageValues.size() != 0)) {
                values = new MapEntry[errorMessageValues.size()];
                int i = 0;
                for (MapEntry value : errorMessageValues) {
                    values[i] = value;
                    i++;
                }
            }
            updates.put(prefix+"errorMessageValues", values);
        }

        /**
         * Update the error message values of the local Connection Server
         * @param errorMessageValues Updated error message values of the local Connection Server
         */
        public void setErrorMessageValues(MapEntry[] errorMessageValues)
        {
            // The array is stored as given, so an empty array stays empty and later changes to it
            // show in the map.
            updates.put(prefix+"errorMessageValues", errorMessageValues);
        }

    }

    public static class LocalPodStatusUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;

        public LocalPodStatusUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        /**
         * Update the health Status of the local Pod
         * @param status Updated health Status of the local Pod
         */
        public void setStatus(String status)
        {
            updates.put(prefix+"status", status);
        }

        /**
         * Same rule as the other list overloads: a null or empty list stores null, otherwise an
         * array copy in list order.
         */
        public void setLocalConnectionServerStatuses(List<PodFederation.LocalConnectionServerStatus> localConnectionServerStatuses)
        {
            PodFederation.LocalConnectionServerStatus[] statuses = null;
            if((localConnectionServerStatuses != null) && (localConnectionServerStatuses.size() != 0)) {
                statuses = new PodFederation.LocalConnectionServerStatus[localConnectionServerStatuses.size()];
                int i = 0;
                for (PodFederation.LocalConnectionServerStatus localConnectionServerStatuse : localConnectionServerStatuses) {
                    statuses[i] = localConnectionServerStatuse;
                    i++;
                }
            }
            updates.put(prefix+"localConnectionServerStatuses", statuses);
        }

        /**
         * Update the health status information for each connection server in the local Pod
         * @param localConnectionServerStatuses Updated health status information for each connection server in the local Pod
         */
        public void setLocalConnectionServerStatuses(PodFederation.LocalConnectionServerStatus[] localConnectionServerStatuses)
        {
            updates.put(prefix+"localConnectionServerStatuses", localConnectionServerStatuses);
        }

    }

    public static class PodFederationInfoUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;
        /**
         * Created on the first getDataUpdateUtil call and reused after that, keeping the prefix it
         * was built with.
         */
        private PodFederationDataUpdateUtil dataUpdateUtil = null;

        /**
         * An empty prefix and a fresh map, which is read back through getUpdateMap.
         */
        public PodFederationInfoUpdateUtil() {
            this(null, null);
        }

        public PodFederationInfoUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        public MapEntry[] getUpdateMap() {
            // Includes every entry written so far, also those written through the data child,
            // since the child shares this map.
            return UpdateUtil.getUpdates(updates);
        }

        public PodFederationDataUpdateUtil getDataUpdateUtil() {
            if(null == dataUpdateUtil) {
                // The child writes into this same map. Prefix "" gives keys like
                // "data.displayName"; prefix "fed." gives "fed.data.displayName".
                dataUpdateUtil = new PodFederationDataUpdateUtil(prefix+"data.", updates);
            }
            return dataUpdateUtil;
        }

        /**
         * Update the spec data of the Federation
         * @param data Updated spec data of the Federation
         */
        public void setData(PodFederation.PodFederationData data)
        {
            // Stores the whole object under "data". Any "data.*" keys already set stay in the map,
            // so both go to getUpdateMap.
            updates.put(prefix+"data", data);
        }

    }

}
