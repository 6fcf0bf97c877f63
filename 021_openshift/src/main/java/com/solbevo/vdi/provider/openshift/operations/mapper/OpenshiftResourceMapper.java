package com.solbevo.vdi.provider.openshift.operations.mapper;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.api.model.ObjectValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.response.GoldenImageInfo;
import com.solbevo.vdi.provider.api.model.response.ImageSnapshotInfo;
import com.solbevo.vdi.provider.api.model.response.NetworkInfo;
import com.solbevo.vdi.provider.api.model.response.WorkloadContainerInfo;
import com.solbevo.vdi.provider.openshift.model.k8s.cni.cncf.io.v1.NetworkAttachmentDefinition;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachine;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineSnapshot;
import com.solbevo.vdi.provider.openshift.model.v1.Namespace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for converting OpenShift/Kubernetes resources to IT models
 */
public final class OpenshiftResourceMapper {

    private static final Logger log = Logger.getLogger(OpenshiftResourceMapper.class);

    // Pre-compiled regex pattern for network attachment type extraction
    private static final Pattern NETWORK_TYPE_PATTERN = Pattern.compile("\"type\"\\s*:\\s*\"([^\"]+)\"");

    // Network data extraction constants
    public static final String CONFIG_NETWORK = "config-network";

    // Private constructor to prevent instantiation of utility class
    private OpenshiftResourceMapper() {
    }

    /**
     * Convert a Namespace to a WorkloadContainerInfo model
     * 
     * @param ns the namespace resource
     * @return converted WorkloadContainerInfo
     */
    public static WorkloadContainerInfo toWorkloadContainerInfo(Namespace ns) {
        // Metadata must be non-null, since only status and the timestamp are null-checked.
        // additional_data is always set, even with an empty list.
        WorkloadContainerInfo container = new WorkloadContainerInfo();
        container.setId(ns.getMetadata().getUid());
        container.setName(ns.getMetadata().getName());

        List<FieldValue> additionalData = new ArrayList<>();
        if (ns.getStatus() != null && ns.getStatus().getPhase() != null) {
            additionalData.add(new PrimitiveValue("phase", ns.getStatus().getPhase()));
        }
        if (ns.getMetadata().getCreationTimestamp() != null) {
            additionalData
                    .add(new PrimitiveValue("creation_timestamp", ns.getMetadata().getCreationTimestamp()));
        }
        ObjectValue dataObj = new ObjectValue("additional_data", additionalData);
        container.setAdditionalData(dataObj);

        return container;
    }

    /**
     * Convert a NetworkAttachmentDefinition to a NetworkInfo model
     * 
     * @param nad the network attachment definition
     * @return converted NetworkInfo
     */
    public static NetworkInfo toNetworkInfo(NetworkAttachmentDefinition nad) {
        NetworkInfo network = new NetworkInfo();
        // The display name is qualified as namespace/name, e.g. "vdi/br-net", while the id stays
        // the metadata UID.
        String name = nad.getMetadata().getNamespace() + "/" + nad.getMetadata().getName();

        network.setId(nad.getMetadata().getUid());
        network.setName(name);

        List<FieldValue> additionalData = new ArrayList<>();
        additionalData.add(new PrimitiveValue("namespace", nad.getMetadata().getNamespace()));

        // Try to extract network config
        if (nad.getSpec() != null && nad.getSpec().getConfig() != null) {
            String config = nad.getSpec().getConfig();
            // Extract type from config if possible
            String networkType = extractNetworkType(config);
            // The type entry is added whenever a config string exists, falling back to "unknown".
            // It is left out only when spec or config is null.
            additionalData.add(new PrimitiveValue("type", networkType));
        }
        ObjectValue dataObj = new ObjectValue("additional_data", additionalData);
        network.setAdditionalData(dataObj);
        return network;
    }

    /**
     * Convert a VirtualMachine to a GoldenImageInfo model
     * 
     * @param vm the virtual machine resource
     * @return converted GoldenImageInfo
     */
    public static GoldenImageInfo toGoldenImageInfo(VirtualMachine vm) {
        GoldenImageInfo gi = new GoldenImageInfo();
        gi.setId(vm.getMetadata().getUid());
        gi.setName(vm.getMetadata().getName());

        List<FieldValue> additionalData = new ArrayList<>();
        if (vm.getStatus() != null && vm.getStatus().getPrintableStatus() != null) {
            additionalData.add(new PrimitiveValue("status", vm.getStatus().getPrintableStatus()));
        }
        if (vm.getMetadata().getLabels() != null) {
            // Extract OS type from labels if present
            Map<String, String> labels = vm.getMetadata().getLabels();
            // Only the exact label key os_type is copied; other labels are ignored.
            if (labels.containsKey("os_type")) {
                additionalData.add(new PrimitiveValue("os_type", labels.get("os_type")));
            }
        }
        if (vm.getMetadata().getCreationTimestamp() != null) {
            additionalData.add(new PrimitiveValue("creation_timestamp", vm.getMetadata().getCreationTimestamp()));
        }
        ObjectValue dataObj = new ObjectValue("additional_data", additionalData);
        gi.setAdditionalData(dataObj);

        return gi;
    }

    /**
     * Returns the value of the first quoted "type" key found in the config text, e.g.
     * {"name":"br1","type":"bridge"} gives bridge. The match is textual, so a nested "type" that
     * appears earlier wins. No match, or any exception, gives "unknown".
     */
    private static String extractNetworkType(String configStr) {
        // Try to extract networkType from the config
        try {
            // Simple extraction - look for "type" field pattern
            Matcher matcher = NETWORK_TYPE_PATTERN.matcher(configStr);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            log.debug("Error parsing network type: {}", e.getMessage());
        }
        return "unknown";
    }

    /**
     * Convert a VirtualMachineSnapshot to an ImageSnapshotInfo model
     * 
     * @param snapshot the virtual machine snapshot resource
     * @return converted ImageSnapshotInfo
     */
    public static ImageSnapshotInfo toImageSnapshotInfo(VirtualMachineSnapshot snapshot) {
        ImageSnapshotInfo si = new ImageSnapshotInfo();
        si.setId(snapshot.getMetadata().getUid());
        si.setName(snapshot.getMetadata().getName());

        List<FieldValue> additionalData = new ArrayList<>();
        // ready_to_use is added whenever a status exists, taking its value straight from
        // isReadyToUse.
        if (snapshot.getStatus() != null) {
            additionalData.add(new PrimitiveValue("ready_to_use", snapshot.getStatus().isReadyToUse()));
        }
        // The key here is creation_time, not creation_timestamp as in the other mappers, so
        // readers must use the matching key.
        if (snapshot.getMetadata().getCreationTimestamp() != null) {
            additionalData.add(new PrimitiveValue("creation_time", snapshot.getMetadata().getCreationTimestamp()));
        }
        ObjectValue dataObj = new ObjectValue("additional_data", additionalData);
        si.setAdditionalData(dataObj);

        return si;
    }
}
