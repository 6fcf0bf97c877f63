/*
 * Records field-level changes to Active Directory domain health data as entries in a map, keyed by
 * a prefix plus the field name. Each nested builder holds a key prefix and a map, and every setter
 * puts prefix + field name → value into it, so a repeated call for the same field overwrites the
 * earlier value. Passing null stores null under the key rather than removing it. Builders built
 * over the same map with different prefixes all add to one combined update set, which the caller
 * reads through its own map reference.
 */
package com.solbevo.vdi.vlsi.updateutil.vdi.health;

import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.health.ADDomainHealth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ADDomainHealthUpdateUtil {

    public static class ConnectionServerConnectionDataUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;

        /**
         * The no-argument form gets an empty prefix and its own new map, so keys are bare field
         * names such as "status".
         */
        public ConnectionServerConnectionDataUpdateUtil() {
            this(null, null);
        }

        /**
         * A null prefix becomes "" and a null map becomes a new HashMap. A supplied map is kept by
         * reference, so every put is visible to its owner; for example, prefix "x." makes
         * setStatus write key "x.status".
         */
        public ConnectionServerConnectionDataUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        public void setConnectionServerName(String connectionServerName)
        {
            updates.put(prefix+"connectionServerName", connectionServerName);
        }

        public void setStatus(String status)
        {
            updates.put(prefix+"status", status);
        }

        public void setTrustRelationship(String trustRelationship)
        {
            updates.put(prefix+"trustRelationship", trustRelationship);
        }

        public void setContactable(String contactable)
        {
            updates.put(prefix+"contactable", contactable);
        }

        public void setRefId(String refId)
        {
            updates.put(prefix+"refId", refId);
        }

    }

    public static class ADDomainHealthInfoUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;

        public ADDomainHealthInfoUpdateUtil() {
            this(null, null);
        }

        public ADDomainHealthInfoUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        public void setNetBiosName(String netBiosName)
        {

            updates.put(prefix+"netBiosName", netBiosName);
        }

        public void setDnsName(String dnsName)
        {

            updates.put(prefix+"dnsName", dnsName);
        }

        /**
         * The primitive parameter is autoboxed, so unlike the other setters this one can never
         * store null.
         */
        public void setNt4Domain(boolean nt4Domain)
        {
            updates.put(prefix+"nt4Domain", nt4Domain);
        }

        /**
         * Copies the list into an array in iteration order, so a two-element list stores a
         * two-element array. A null list and an empty list both store null under the key, never an
         * empty array.
         */
        public void setConnectionServerState(List<ADDomainHealth.ConnectionServerConnectionData> connectionServerState)
        {
            ADDomainHealth.ConnectionServerConnectionData[] data = null;
            if((connectionServerState != null) && (connectionServerState.size() != 0)) {
                data = new ADDomainHealth.ConnectionServerConnectionData[connectionServerState.size()];
                int i = 0;
                for (ADDomainHealth.ConnectionServerConnectionData connectionServerConnectionData : connectionServerState) {
                    data[i] = connectionServerConnectionData;
                    i++;
                }
            }
            updates.put(prefix+"connectionServerState", data);
        }

        /**
         * Stores the given array itself, so later changes to its elements show through the map. An
         * empty array stays empty here, unlike the list overload.
         */
        public void setConnectionServerState(ADDomainHealth.ConnectionServerConnectionData[] connectionServerState)
        {

            updates.put(prefix+"connectionServerState", connectionServerState);
        }

    }

    public static class ServiceAccountUpdateUtil {

        private String prefix;
        private Map<String, Object> updates;

        /**
         * Only a prefix-and-map constructor exists, so this builder is meant to write into a map
         * supplied by the caller.
         */
        public ServiceAccountUpdateUtil(String prefix, Map<String, Object> updates) {
            this.prefix = (prefix == null)? "" : prefix;
            this.updates = (updates == null)? new HashMap<>() : updates;
        }

        /**
         * Update the entity ID
         * @param ownerId Updated entity ID
         */
        public void setOwnerId(UserOrGroupId ownerId)
        {

            updates.put(prefix+"ownerId", ownerId);
        }

        /**
         * Update the username of the service account
         * @param username Updated username of the service account
         */
        public void setUsername(String username)
        {

            updates.put(prefix+"username", username);
        }

        /**
         * Update the state of the service account
         * @param status Updated state of the service account
         */
        public void setStatus(String status)
        {

            updates.put(prefix+"status", status);
        }

    }

}
