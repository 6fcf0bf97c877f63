/*
 * Builds a VirtualMachines page from JSON whose root carries an "entities" array and a "metadata"
 * object. deserialize reads the input as a tree and converts each array element through
 * deserializeEntity. It then maps the root metadata into VirtualMachines.PageMetadata. Each
 * entity's status and spec are read with TypeReferences so their generic resources bind to
 * VmResources, while metadata becomes a plain Metadata. All conversions go through a private
 * ObjectMapper built in the constructor with unknown-property failures disabled.
 */
package com.solbevo.horizon.sg.xpe.lib.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.model.Metadata;
import com.solbevo.horizon.sg.xpe.model.Spec;
import com.solbevo.horizon.sg.xpe.model.Status;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachines;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VmResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class VirtualMachineDeserializer extends JsonDeserializer<VirtualMachines> {

    private final ObjectMapper objectMapper;

    /**
     * Builds a separate mapper per instance; the DeserializationContext passed to deserialize is
     * not used for the nested reads.
     */
    public VirtualMachineDeserializer() {
        this.objectMapper = new ObjectMapper();
        // Extra JSON fields that the VM model classes lack are ignored instead of failing the
        // whole page.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public VirtualMachines deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        VirtualMachines virtualMachines = new VirtualMachines();
        List<VirtualMachine> virtualMachineList = new ArrayList<>();

        JsonNode rootNode = jp.readValueAsTree();
        JsonNode entitiesNode = rootNode.get("entities");

        // When "entities" is missing or not an array, the loop is skipped and an empty list is
        // stored.
        if (entitiesNode != null && entitiesNode.isArray()) {
            for (JsonNode entityNode : entitiesNode) {
                VirtualMachine virtualMachine = deserializeEntity(entityNode);
                virtualMachineList.add(virtualMachine);
            }
        }

        virtualMachines.setEntities(virtualMachineList);
        // The root "metadata" key must be present. Without it, get returns null and the chained
        // traverse() call throws, so no VirtualMachines is returned even when the entities parsed.
        virtualMachines.setMetadata(objectMapper.readValue(rootNode.get("metadata").traverse(), VirtualMachines.PageMetadata.class));

        return virtualMachines;
    }

    /**
     * Converts one array element. Each of status, spec and metadata is optional and set only when
     * its key exists.
     */
    private VirtualMachine deserializeEntity(JsonNode entityNode) throws IOException {
        VirtualMachine virtualMachine = new VirtualMachine();

        JsonNode statusNode = entityNode.get("status");
        // The anonymous subclass keeps the full Status<VmResources> type at runtime, so nested
        // resources bind to VmResources.
        TypeReference<Status<VmResources>> statusReference = new TypeReference<Status<VmResources>>() {};
        if (statusNode != null) {
            Status<VmResources> status = objectMapper.readValue(statusNode.traverse(), statusReference);
            virtualMachine.setStatus(status);
        }

        JsonNode specNode = entityNode.get("spec");
        // Same technique as for status: the Spec's type argument is fixed to VmResources.
        TypeReference<Spec<VmResources>> specReference = new TypeReference<Spec<VmResources>>() {};
        if (specNode != null) {
            Spec<VmResources> spec = objectMapper.readValue(specNode.traverse(), specReference);
            virtualMachine.setSpec(spec);
        }

        JsonNode metadataNode = entityNode.get("metadata");
        if (metadataNode != null) {
            Metadata metadata = objectMapper.treeToValue(metadataNode, Metadata.class);
            virtualMachine.setMetadata(metadata);
        }

        return virtualMachine;
    }
}
