/*
 * Declares a remote managed-object binding for gateway health and the two data types it returns.
 * The list and get methods return nothing directly: each hands its result to the Future argument,
 * either an array of GatewayHealthInfo or one entry picked by GatewayId. GatewayHealthInfo holds
 * one ConnectionData, so the two classes form a tree. Annotations give each type and member its
 * wire name, the version it first appears in, and the fixed property order. Each class is a
 * mutable bean with public fields and accessors, plus a toString that prints every property,
 * nested values included, as an indented multi-line block.
 */
package com.solbevo.vdi.vlsi.binding.vdi.health;

import com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version12;
import com.solbevo.vdi.vlsi.binding.vdi.version.version15;
import com.solbevo.vdi.vlsi.binding.vdi.version.version17;
import com.solbevo.vdi.vlsi.binding.vdi.version.version25;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.list;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.propertyOrder;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * The GatewayHealth managed object gives access to the health information
 * of the gateways.
 */
@fullyQualifiedVmodlName("vdi.health.GatewayHealth")
@managed
@versionClass(version12.class)
@wsdlName("GatewayHealth")
public interface GatewayHealth extends ManagedObject {

    /**
     * Completes the Future with every gateway's health entry, not one record. Because the result
     * is marked optional and a list, a caller must be ready for a null or empty array as well as a
     * populated one.
     */
    @versionClass(version12.class)
    @wsdlName("GatewayHealth_List")
    @list
    void list(@optional @list Future<GatewayHealthInfo[]> $return);

    /**
     * Looks up the health entry for one gateway by its GatewayId. The id parameter carries its own
     * wire name and version so it binds by name. The single result arrives through the Future
     * rather than a return value.
     */
    @versionClass(version12.class)
    @wsdlName("GatewayHealth_Get")
    void get(
            @name("id") @versionClass(version12.class) com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayId id,
            Future<GatewayHealthInfo> $return
    );


    /**
     * The Gateway Status Info
     */
    @versionClass(version12.class)
    @wsdlName("GatewayHealthInfo")
    @data
    @propertyOrder({
            "id",
            "name",
            "address",
            "gatewayZoneInternal",
            "version",
            "type",
            "connectionData",
            "gatewayStatusActive",
            "gatewayStatusStale",
            "gatewayContacted",
            "refId",
            "lastUpdatedTimestamp" })
    class GatewayHealthInfo extends DynamicDataImpl {
        // Public fields are read and written directly as well as through the accessors below; both
        // routes touch the same storage, so there is no validation on either path.
        public GatewayId id;
        public String name;
        public String address;
        // This boolean and the three status booleans below are primitives, so an unset value reads
        // as false and can't be told apart from an explicit false.
        public boolean gatewayZoneInternal;
        public String version;
        public String type;
        // A reference to the nested connection record; toString prints it indented under this
        // entry, or null when unset.
        public ConnectionData connectionData;
        public boolean gatewayStatusActive;
        public boolean gatewayStatusStale;
        public boolean gatewayContacted;
        // The two last fields belong to later versions (version15 and version17 on their
        // accessors) and are reference types, so they stay null when a peer of an older version
        // never fills them.
        public String refId;
        public Long lastUpdatedTimestamp;

        // Leaves every reference field null and every boolean false, so callers using this
        // constructor must set the values through the setters or fields.
        public GatewayHealthInfo() {
        }
        /**
         * @param id The ID of the gateway.
         * @param name Name of this gateway.
         * @param address The address of this gateway.
         * @param gatewayZoneInternal This value is <code>true</code> if this gateway
         *    is in an internal zone, and <code>false</code> if this gateway
         *    is in an external zone.
         * @param version The version reported by the gateway.
         * @param type The gateway type.
         * @param connectionData The connection data.
         * @param gatewayStatusActive This value is <code>true</code> if this gateway
         *    is active, and <code>false</code> if this gateway is not active.
         * @param gatewayStatusStale This value is <code>true</code> if this gateway
         *    is stale, and <code>false</code> if this gateway is not stale.
         * @param gatewayContacted This value is <code>true</code> if this gateway
         *    has been contacted, and <code>false</code> if this gateway has not been contacted.
         * @param refId The reference ID of the gateway.
         * @param lastUpdatedTimestamp The time of the last update.
         */
        public GatewayHealthInfo(
            GatewayId id,
            String name,
            String address,
            boolean gatewayZoneInternal,
            String version,
            String type,
            ConnectionData connectionData,
            boolean gatewayStatusActive,
            boolean gatewayStatusStale,
            boolean gatewayContacted,
            String refId,
            Long lastUpdatedTimestamp) {
            // Stores each argument reference as passed, with no checks or copies, so a
            // ConnectionData passed in stays shared with the caller and later changes to it show
            // through here.
            this.id = id;
            this.name = name;
            this.address = address;
            this.gatewayZoneInternal = gatewayZoneInternal;
            this.version = version;
            this.type = type;
            this.connectionData = connectionData;
            this.gatewayStatusActive = gatewayStatusActive;
            this.gatewayStatusStale = gatewayStatusStale;
            this.gatewayContacted = gatewayContacted;
            this.refId = refId;
            this.lastUpdatedTimestamp = lastUpdatedTimestamp;
        }

        @versionClass(version12.class)
        public GatewayId getId() {
            return id;
        }

        @versionClass(version12.class)
        public void setId(GatewayId id) {
            this.id = id;
        }

        @versionClass(version12.class)
        public String getName() {
            return name;
        }

        @versionClass(version12.class)
        public void setName(String name) {
            this.name = name;
        }

        @versionClass(version12.class)
        public String getAddress() {
            return address;
        }

        @versionClass(version12.class)
        public void setAddress(String address) {
            this.address = address;
        }

        // Boolean properties use the is prefix for their getters, while the setters keep the set
        // prefix.
        @versionClass(version12.class)
        public boolean isGatewayZoneInternal() {
            return gatewayZoneInternal;
        }

        @versionClass(version12.class)
        public void setGatewayZoneInternal(boolean gatewayZoneInternal) {
            this.gatewayZoneInternal = gatewayZoneInternal;
        }

        @versionClass(version12.class)
        public String getVersion() {
            return version;
        }

        @versionClass(version12.class)
        public void setVersion(String version) {
            this.version = version;
        }

        @versionClass(version12.class)
        public String getType() {
            return type;
        }

        @versionClass(version12.class)
        public void setType(String type) {
            this.type = type;
        }

        @versionClass(version12.class)
        public ConnectionData getConnectionData() {
            return connectionData;
        }

        @versionClass(version12.class)
        public void setConnectionData(ConnectionData connectionData) {
            this.connectionData = connectionData;
        }

        @versionClass(version12.class)
        public boolean isGatewayStatusActive() {
            return gatewayStatusActive;
        }

        @versionClass(version12.class)
        public void setGatewayStatusActive(boolean gatewayStatusActive) {
            this.gatewayStatusActive = gatewayStatusActive;
        }

        @versionClass(version12.class)
        public boolean isGatewayStatusStale() {
            return gatewayStatusStale;
        }

        @versionClass(version12.class)
        public void setGatewayStatusStale(boolean gatewayStatusStale) {
            this.gatewayStatusStale = gatewayStatusStale;
        }

        @versionClass(version12.class)
        public boolean isGatewayContacted() {
            return gatewayContacted;
        }

        @versionClass(version12.class)
        public void setGatewayContacted(boolean gatewayContacted) {
            this.gatewayContacted = gatewayContacted;
        }

        // Marked optional and tied to version15, unlike the version12 accessors above, so a null
        // return is a normal value and not an error.
        @optional
        @versionClass(version15.class)
        public String getRefId() {
            return refId;
        }

        @optional
        @versionClass(version15.class)
        public void setRefId(String refId) {
            this.refId = refId;
        }

        // Tied to version17 and optional; the wrapper type lets null mean no timestamp was
        // supplied, distinct from any numeric value.
        @optional
        @versionClass(version17.class)
        public Long getLastUpdatedTimestamp() {
            return lastUpdatedTimestamp;
        }

        @optional
        @versionClass(version17.class)
        public void setLastUpdatedTimestamp(Long lastUpdatedTimestamp) {
            this.lastUpdatedTimestamp = lastUpdatedTimestamp;
        }

        @Override
        public String toString() {
            // The 560 is only a starting capacity for the builder, which grows as needed if the
            // text runs longer.
            final StringBuilder str_ = new StringBuilder(560);
            str_.append("(vdi.health.GatewayHealthInfo) {\n");
            str_.append("   ");
            str_.append("dynamicType = ");
            // The dynamic type and dynamic property list come from the inherited DynamicDataImpl
            // state, not from fields declared here.
            str_.append(getDynamicType());
            str_.append(",\n");
            str_.append("   ");
            str_.append("dynamicProperty = ");
            // A null property array prints the word null rather than an empty bracketed list, so
            // null and empty arrays look different in the output.
            if (getDynamicProperty() == null) {
                str_.append("null");
            } else {
                str_.append("(vmodl.DynamicProperty) [\n");
                // Writes each element on its own line with a comma after every element but the
                // last; with three elements, commas follow elements 0 and 1 only.
                for (int num_ = 0; num_ < getDynamicProperty().length; num_++) {
                    str_.append("      ");
                    // Concatenating with an empty string turns a null element into the text null
                    // before indent is called, so a null entry can't cause a failure here.
                    str_.append(StringUtil.indent("" + getDynamicProperty()[num_], true));
                    if (num_ < getDynamicProperty().length - 1) {
                        str_.append(",");
                    }
                    str_.append("\n");
                }
                str_.append("   ");
                str_.append("]");
            }
            str_.append(",\n");
            str_.append("   ");
            str_.append("id = ");
            // Nested objects get an explicit null check and are indented so that their own
            // multi-line text sits inside this block.
            if (getId() == null) {
                str_.append("null");
            } else {
                str_.append(StringUtil.indent("" + getId(), false));
            }
            str_.append(",\n");
            str_.append("   ");
            str_.append("name = ");
            // Plain strings are appended as they are; StringBuilder writes null as the four
            // letters null, so no check is needed.
            str_.append(getName());
            str_.append(",\n");
            str_.append("   ");
            str_.append("address = ");
            str_.append(getAddress());
            str_.append(",\n");
            str_.append("   ");
            str_.append("gatewayZoneInternal = ");
            str_.append(isGatewayZoneInternal());
            str_.append(",\n");
            str_.append("   ");
            str_.append("version = ");
            str_.append(getVersion());
            str_.append(",\n");
            str_.append("   ");
            str_.append("type = ");
            str_.append(getType());
            str_.append(",\n");
            str_.append("   ");
            str_.append("connectionData = ");
            if (getConnectionData() == null) {
                str_.append("null");
            } else {
                str_.append(StringUtil.indent("" + getConnectionData(), false));
            }
            str_.append(",\n");
            str_.append("   ");
            str_.append("gatewayStatusActive = ");
            str_.append(isGatewayStatusActive());
            str_.append(",\n");
            str_.append("   ");
            str_.append("gatewayStatusStale = ");
            str_.append(isGatewayStatusStale());
            str_.append(",\n");
            str_.append("   ");
            str_.append("gatewayContacted = ");
            str_.append(isGatewayContacted());
            str_.append(",\n");
            str_.append("   ");
            str_.append("refId = ");
            str_.append(getRefId());
            str_.append(",\n");
            str_.append("   ");
            str_.append("lastUpdatedTimestamp = ");
            // The last property has no trailing comma; the closing brace goes on its own line to
            // end the block.
            str_.append(getLastUpdatedTimestamp());
            str_.append("\n}");
            return str_.toString();
        }

        // Fixes the serialized form's version number so that Java serialization doesn't derive one
        // from the class shape.
        private static final long serialVersionUID = 1L;
    }


    /**
     * The ConnectionData class represents the connection status information
     * associated with a gateway.
     */
    @versionClass(version12.class)
    @wsdlName("GatewayHealthConnectionData")
    @data
    @propertyOrder({
            "numActiveConnections",
            "numPcoipConnections",
            "numBlastConnections",
            "unrecognizedPcoipRequestsCount",
            "unrecognizedBlastRequestsCount",
            "unrecognizedTunnelRequestsCount",
            "unrecognizedXMLApiRequestsCount" })
    class ConnectionData extends DynamicDataImpl {
        // The three connection counts are primitive ints, so they default to 0 and can never be
        // null, unlike the four counters that follow.
        public int numActiveConnections;
        public int numPcoipConnections;
        public int numBlastConnections;
        // These four counters are wrapper Integers tied to version25 and marked optional on their
        // accessors, so null means not reported and 0 means reported as none.
        public Integer unrecognizedPcoipRequestsCount;
        public Integer unrecognizedBlastRequestsCount;
        public Integer unrecognizedTunnelRequestsCount;
        public Integer unrecognizedXMLApiRequestsCount;

        // Leaves the three int counts at 0 and the four Integer counters null until they are set.
        public ConnectionData() {
        }
        /**
         * @param numActiveConnections The number of active connection to this gateway.
         * @param numPcoipConnections The number of active PCoIP connections.
         * @param numBlastConnections The number of active Blast connections.
         * @param unrecognizedPcoipRequestsCount Number of unrecognized PCoIP requests.
         * @param unrecognizedBlastRequestsCount Number of unrecognized Blast requests.
         * @param unrecognizedTunnelRequestsCount Number of unrecognized Tunnel requests.
         * @param unrecognizedXMLApiRequestsCount Number of unrecognized XMLAPI requests.
         */
        public ConnectionData(
            int numActiveConnections,
            int numPcoipConnections,
            int numBlastConnections,
            Integer unrecognizedPcoipRequestsCount,
            Integer unrecognizedBlastRequestsCount,
            Integer unrecognizedTunnelRequestsCount,
            Integer unrecognizedXMLApiRequestsCount) {
            // Assigns each argument straight to its field, with no range or sign checks, so
            // negative counts are stored as given.
            this.numActiveConnections = numActiveConnections;
            this.numPcoipConnections = numPcoipConnections;
            this.numBlastConnections = numBlastConnections;
            this.unrecognizedPcoipRequestsCount = unrecognizedPcoipRequestsCount;
            this.unrecognizedBlastRequestsCount = unrecognizedBlastRequestsCount;
            this.unrecognizedTunnelRequestsCount = unrecognizedTunnelRequestsCount;
            this.unrecognizedXMLApiRequestsCount = unrecognizedXMLApiRequestsCount;
        }

        @versionClass(version12.class)
        public int getNumActiveConnections() {
            return numActiveConnections;
        }

        @versionClass(version12.class)
        public void setNumActiveConnections(int numActiveConnections) {
            this.numActiveConnections = numActiveConnections;
        }

        @versionClass(version12.class)
        public int getNumPcoipConnections() {
            return numPcoipConnections;
        }

        @versionClass(version12.class)
        public void setNumPcoipConnections(int numPcoipConnections) {
            this.numPcoipConnections = numPcoipConnections;
        }

        @versionClass(version12.class)
        public int getNumBlastConnections() {
            return numBlastConnections;
        }

        @versionClass(version12.class)
        public void setNumBlastConnections(int numBlastConnections) {
            this.numBlastConnections = numBlastConnections;
        }

        // Like the other three optional counters, this getter may return null, so callers that
        // unbox the result to int must check it first.
        @optional
        @versionClass(version25.class)
        public Integer getUnrecognizedPcoipRequestsCount() {
            return unrecognizedPcoipRequestsCount;
        }

        @optional
        @versionClass(version25.class)
        public void setUnrecognizedPcoipRequestsCount(Integer unrecognizedPcoipRequestsCount) {
            this.unrecognizedPcoipRequestsCount = unrecognizedPcoipRequestsCount;
        }

        @optional
        @versionClass(version25.class)
        public Integer getUnrecognizedBlastRequestsCount() {
            return unrecognizedBlastRequestsCount;
        }

        @optional
        @versionClass(version25.class)
        public void setUnrecognizedBlastRequestsCount(Integer unrecognizedBlastRequestsCount) {
            this.unrecognizedBlastRequestsCount = unrecognizedBlastRequestsCount;
        }

        @optional
        @versionClass(version25.class)
        public Integer getUnrecognizedTunnelRequestsCount() {
            return unrecognizedTunnelRequestsCount;
        }

        @optional
        @versionClass(version25.class)
        public void setUnrecognizedTunnelRequestsCount(Integer unrecognizedTunnelRequestsCount) {
            this.unrecognizedTunnelRequestsCount = unrecognizedTunnelRequestsCount;
        }

        @optional
        @versionClass(version25.class)
        public Integer getUnrecognizedXMLApiRequestsCount() {
            return unrecognizedXMLApiRequestsCount;
        }

        @optional
        @versionClass(version25.class)
        public void setUnrecognizedXMLApiRequestsCount(Integer unrecognizedXMLApiRequestsCount) {
            this.unrecognizedXMLApiRequestsCount = unrecognizedXMLApiRequestsCount;
        }

        @Override
        public String toString() {
            // Uses a smaller starting capacity than GatewayHealthInfo since there are fewer
            // properties; the builder still grows if needed.
            final StringBuilder str_ = new StringBuilder(360);
            str_.append("(vdi.health.ConnectionData) {\n");
            str_.append("   ");
            str_.append("dynamicType = ");
            str_.append(getDynamicType());
            str_.append(",\n");
            str_.append("   ");
            str_.append("dynamicProperty = ");
            // Same dynamic property printing as in GatewayHealthInfo: null prints null, and a
            // non-null array prints each entry indented and separated by commas.
            if (getDynamicProperty() == null) {
                str_.append("null");
            } else {
                str_.append("(vmodl.DynamicProperty) [\n");
                for (int num_ = 0; num_ < getDynamicProperty().length; num_++) {
                    str_.append("      ");
                    str_.append(StringUtil.indent("" + getDynamicProperty()[num_], true));
                    if (num_ < getDynamicProperty().length - 1) {
                        str_.append(",");
                    }
                    str_.append("\n");
                }
                str_.append("   ");
                str_.append("]");
            }
            str_.append(",\n");
            str_.append("   ");
            str_.append("numActiveConnections = ");
            // An int count is appended as its decimal text, so an unset count prints as 0.
            str_.append(getNumActiveConnections());
            str_.append(",\n");
            str_.append("   ");
            str_.append("numPcoipConnections = ");
            str_.append(getNumPcoipConnections());
            str_.append(",\n");
            str_.append("   ");
            str_.append("numBlastConnections = ");
            str_.append(getNumBlastConnections());
            str_.append(",\n");
            str_.append("   ");
            str_.append("unrecognizedPcoipRequestsCount = ");
            // A null Integer is passed to append as an object and prints as null, which keeps a
            // missing counter visible in the output.
            str_.append(getUnrecognizedPcoipRequestsCount());
            str_.append(",\n");
            str_.append("   ");
            str_.append("unrecognizedBlastRequestsCount = ");
            str_.append(getUnrecognizedBlastRequestsCount());
            str_.append(",\n");
            str_.append("   ");
            str_.append("unrecognizedTunnelRequestsCount = ");
            str_.append(getUnrecognizedTunnelRequestsCount());
            str_.append(",\n");
            str_.append("   ");
            str_.append("unrecognizedXMLApiRequestsCount = ");
            str_.append(getUnrecognizedXMLApiRequestsCount());
            // The final counter has no trailing comma, and the brace closes the block.
            str_.append("\n}");
            return str_.toString();
        }

        // Keeps a fixed serialization version, as the sibling data class does.
        private static final long serialVersionUID = 1L;
    }
}
